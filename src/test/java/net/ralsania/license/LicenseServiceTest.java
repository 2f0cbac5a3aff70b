/*
 * Points the shared LicenseService at a file in a temporary folder and checks the state it reports
 * when the file is absent, when it holds a well-formed license and when it holds text that is not
 * JSON. It also checks the Status line of LicenseStatusPanel. reset clears the override after each
 * test, so later users of LicenseService.get() do not read this file.
 */
package net.ralsania.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.ralsania.dataviewer.license.LicenseStatusPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseServiceTest {

    @AfterEach
    void reset() {
        LicenseService.get().setOverridePath(null);
    }

    @Test
    void everyLicenceIsRefused(@TempDir Path aDir) throws Exception {
        Path file = aDir.resolve("license.json");
        LicenseService.get().setOverridePath(file.toString());
        assertEquals(LicenseState.MISSING, LicenseService.get().status().getState());
        assertTrue(LicenseStatusPanel.entries().get("Status").startsWith("Missing"));

        Files.writeString(file, "{\"licensee\":\"ACME\",\"expiresAt\":\"2999-12-31\",\"features\":[\"all\"],"
                + "\"trial\":false,\"signature\":\"AAAA\"}");
        // reload is called after each write so the service reads the new file content.
        LicenseStatus status = LicenseService.get().reload();
        assertEquals(LicenseState.INVALID, status.getState());
        assertNull(status.getLicense());
        assertTrue(LicenseStatusPanel.entries().get("Status").startsWith("Invalid"));

        Files.writeString(file, "not json");
        assertEquals(LicenseState.INVALID, LicenseService.get().reload().getState());
    }
}
