/*
 * Checks DictionaryInstaller on a dictionary folder, run through the install helper with different
 * Options. The runs go in order against one store folder. A check-only run must leave the store
 * unwritten. A real install records the version and copies the licence. A repeat can be skipped by
 * option, and a folder with a missing file fails.
 */
package net.ralsania.datatable.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DictionaryInstallerTest {

    @TempDir
    Path dir;

    /**
     * The cancel check always answers false and the progress consumer does nothing, so every run
     * goes to its end.
     */
    private List<InstallOutcome> install(Path aStore, Options aOptions, InstallRequest... aRequests) {
        return DictionaryInstaller.install(aStore, List.of(aRequests), aOptions, () -> false, s -> { });
    }

    @Test
    void meddraIsInstalledFromAFolder() throws IOException {
        // The release file gives the version 26.1. LICENSE.txt sits beside the ascii folder, which
        // is the folder the request names.
        Path src = Files.createDirectories(dir.resolve("MedDRA_26_1/ascii"));
        Files.writeString(src.resolve("meddra_release.asc"), "26.1$English$$\n");
        Files.writeString(src.resolve("llt.asc"), "1$x$\n");
        Files.writeString(src.resolve("pt.asc"), "1$x$\n");
        Files.writeString(src.resolveSibling("LICENSE.txt"), "Licensed to you.");
        Path store = dir.resolve("store");
        InstallRequest req = new InstallRequest("meddra", src.getParent());

        // With the third flag set, the run only reports VALID, and the store folder is not even
        // created.
        assertEquals(InstallOutcome.Status.VALID, install(store, new Options(true, false, true), req).get(0).status());
        assertFalse(Files.exists(store));

        InstallOutcome o = install(store, new Options(true, false, false), req).get(0);
        assertEquals(InstallOutcome.Status.INSTALLED, o.status());
        assertEquals("26.1", o.version());
        assertEquals(Map.of("meddra", "26.1"), DictionaryInstaller.selectedVersions(store));
        assertEquals(List.of("26.1"), DictionaryInstaller.installedVersions(store, "meddra"));
        // The licence is copied into LICENSES under the version folder of the store.
        assertTrue(Files.isRegularFile(store.resolve("meddra/26.1/LICENSES/LICENSE.txt")));
        DictionaryInstallation i = DictionaryInstaller.installation(store, "meddra", "26.1");
        assertFalse(i.predatesDecodes());
        assertTrue(i.reinstallEligible());
        assertEquals("Licensed to you.", DictionaryInstaller.licenceNotice(src.getParent()));

        // With the second flag set, a version already installed is SKIPPED. Once pt.asc is
        // deleted, the same full install fails.
        assertEquals(InstallOutcome.Status.SKIPPED, install(store, new Options(true, true, false), req).get(0).status());
        Files.delete(src.resolve("pt.asc"));
        assertEquals(InstallOutcome.Status.FAILED, install(store, new Options(true, false, false), req).get(0).status());
    }
}
