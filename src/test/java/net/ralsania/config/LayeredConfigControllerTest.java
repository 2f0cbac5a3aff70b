/*
 * Checks a two-layer settings controller, where a user file is read by load and written by save,
 * and an admin file can override user values. The admin file's $policy.locked list names the paths
 * an admin value fixes. Each test builds the pair through layered, then calls load before asking
 * for elements. The elements are read through typed getters that take a withDefault fallback. The
 * first test recreates the controller on the same user file, so what a controller sees depends on
 * what the earlier one saved. The later tests write the JSON files by hand before building, so the
 * files on disk decide the sources each element reports.
 */
package net.ralsania.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.ralsania.dataviewer.ui.settings.ConfigElementStore;
import net.ralsania.dataviewer.ui.settings.FieldState;
import net.ralsania.dataviewer.ui.settings.FieldWriteException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayeredConfigControllerTest {

    /**
     * The admin controller is given the user controller's mapper, so admin values are parsed with
     * the same mapper, including what AwtModule adds to it, such as the Rectangle used for
     * window.bounds.
     */
    private static LayeredConfigController layered(Path aUser, Path aAdmin) {
        ConfigController user = new ConfigController(aUser).addModule(new AwtModule());
        return new LayeredConfigController(user, new ConfigController(aAdmin, user.getMapper()));
    }

    @Test
    void savedValuesComeBackAfterRestart(@TempDir Path aDir) throws Exception {
        Path userFile = aDir.resolve("user/config.json");
        // none.json is never written, so there is no admin layer, and load must still succeed with
        // only a user file that does not exist yet.
        LayeredConfigController first = layered(userFile, aDir.resolve("none.json"));
        first.load();
        StringConfigElement mode = first.stringElement("appearance.lafMode").withDefault("AUTO");
        // No user value exists yet, so the value comes from withDefault and the reported source is
        // DEFAULT.
        assertEquals(ConfigSource.DEFAULT, mode.getSource());
        mode.set("DARK");
        first.element("window.bounds", Rectangle.class).set(new Rectangle(1, 2, 300, 400));
        // save has to run here, because the second controller reads nothing but the user file on
        // disk.
        first.save();

        LayeredConfigController second = layered(userFile, aDir.resolve("none.json"));
        second.load();
        StringConfigElement again = second.stringElement("appearance.lafMode").withDefault("AUTO");
        assertEquals("DARK", again.value());
        assertEquals(ConfigSource.USER, again.getSource());
        assertEquals(new Rectangle(1, 2, 300, 400), second.element("window.bounds", Rectangle.class).get().orElseThrow());
        // remove drops the user value, so value falls back to the "AUTO" given to withDefault.
        again.remove();
        assertEquals("AUTO", again.value());
    }

    @Test
    void adminLockWinsAndPurgesUserValue(@TempDir Path aDir) throws Exception {
        Path userFile = aDir.resolve("config.json");
        Path adminFile = aDir.resolve("admin.json");
        // The user file sets both flags false and the admin file sets both true, but only
        // doublePeriods is locked. So doublePeriods reads true from the admin layer, while
        // showToolTips keeps the user's false with source USER.
        Files.writeString(userFile, "{\"display\":{\"doublePeriods\":false,\"showToolTips\":false}}");
        Files.writeString(adminFile, "{\"$policy\":{\"locked\":[\"display.doublePeriods\"]},"
                + "\"display\":{\"doublePeriods\":true,\"showToolTips\":true}}");
        LayeredConfigController c = layered(userFile, adminFile);
        c.load();
        BooleanConfigElement locked = c.booleanElement("display.doublePeriods").withDefault(false);
        BooleanConfigElement free = c.booleanElement("display.showToolTips").withDefault(true);

        assertTrue(c.isLocked("display.doublePeriods"));
        assertEquals(ConfigSource.LOCKED, locked.getSource());
        assertFalse(locked.isWritable());
        assertTrue(locked.value());
        // The settings UI store sees the lock as a LOCKED state, and a write through it throws
        // instead of reaching the user layer.
        ConfigElementStore<Boolean> store = new ConfigElementStore<>(locked);
        assertEquals(FieldState.Kind.LOCKED, store.state().kind());
        assertThrows(FieldWriteException.class, () -> store.write(false));
        assertEquals(ConfigSource.USER, free.getSource());
        assertFalse(free.value());

        // purgeLockedOverridePaths returns each path whose user value a lock hid and deletes that
        // value from the user layer. The readString check shows the user file on disk is rewritten
        // too.
        assertEquals(List.of("display.doublePeriods"), c.purgeLockedOverridePaths());
        assertTrue(locked.getUserValue().isEmpty());
        assertFalse(Files.readString(userFile).contains("doublePeriods"));
    }

    @Test
    void unusableAdminFileIsRefused(@TempDir Path aDir) throws Exception {
        Path adminFile = aDir.resolve("admin.json");
        // The five admin texts are an unclosed object, a duplicate key, two top-level values, a
        // locked list that is a string, and an unknown policy key lock. Every one must make load
        // throw AdminConfigException.
        for (String bad : List.of("{\"a\":1", "{\"a\":1,\"a\":2}", "{} {}", "{\"$policy\":{\"locked\":\"a\"}}",
                "{\"$policy\":{\"lock\":[\"a\"]}}")) {
            Files.writeString(adminFile, bad);
            assertThrows(AdminConfigException.class, () -> layered(aDir.resolve("u.json"), adminFile).load(), bad);
        }
        Files.writeString(adminFile, "{\"$policy\":{\"locked\":[\"window\"]}}");
        LayeredConfigController refusing = layered(aDir.resolve("u.json"), adminFile);
        // A validator that returns a message refuses that lock prefix, so locking "window" makes
        // load throw; returning Optional.empty() lets a prefix through.
        refusing.setLockPrefixValidator(p -> p.equals("window") ? Optional.of("\"window\" is application state") : Optional.empty());
        assertThrows(AdminConfigException.class, refusing::load);

        Files.writeString(adminFile, "{\"$policy\":{\"locked\":[\"table\"]},\"table\":{\"pageSize\":\"big\"}}");
        LayeredConfigController typed = layered(aDir.resolve("u.json"), adminFile);
        typed.load();
        // load accepts the admin string "big". Only once an int element is registered for
        // table.pageSize does checkAdminValueTypes find the mismatch and throw.
        typed.intElement("table.pageSize").withDefault(512);
        assertThrows(AdminConfigException.class, typed::checkAdminValueTypes);
    }
}
