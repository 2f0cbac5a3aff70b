/*
 * Saves an edit of the table.pageSize field through SettingsModel, then initializes AppConfig
 * again from the same file to check that the new value was written there. AppConfig.initialize
 * comes first because the context and the save hook both read AppConfig.get().
 */
package net.ralsania.dataviewer.ui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.ralsania.dataviewer.ext.ExtensionRegistry;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.settings.pages.CoreSettingsGroups;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An edit in the Settings model is saved to the user config file and read back from it. */
class SettingsSaveTest {

  @Test
  void editedFieldIsSavedToConfigFile(@TempDir Path aDir) {
    Path file = aDir.resolve("config.json");
    AppConfig.initialize(file);
    CoreSettingsGroups.register();
    // Runnable::run runs each task handed to the context at once on the test thread.
    SettingsContext ctx = new SettingsContext(AppConfig.get(), null, Runnable::run);
    SettingsModel model = new SettingsModel(ctx, SettingsGroups.collect(ctx, (ExtensionRegistry) null),
        () -> AppConfig.get().trySave());
    @SuppressWarnings("unchecked")
    ValueField<Integer> pageSize = (ValueField<Integer>) model.fields().stream()
        .filter(f -> f.id().equals("table.pageSize")).findFirst().orElseThrow();

    // Adding 16 to the saved value guarantees a change, so the model turns dirty.
    pageSize.edit(pageSize.saved() + 16);
    assertTrue(model.isDirty());
    SaveResult res = model.save(id -> null);

    assertTrue(res.isComplete(), res.lines().toString());
    assertFalse(model.isDirty());
    int saved = pageSize.saved();
    // Initializing again reads the file anew, so a match shows that the saved value reached the
    // file and did not only stay in memory.
    AppConfig.initialize(file);
    assertEquals(saved, AppConfig.get().pageSize.value());
  }
}
