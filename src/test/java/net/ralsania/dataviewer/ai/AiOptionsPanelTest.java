/*
 * Builds the AI options panel on the event thread after setting the stored voice threshold to -70
 * in a fresh configuration, and passes when construction returns a panel.
 */
package net.ralsania.dataviewer.ai;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import javax.swing.SwingUtilities;

import net.ralsania.dataviewer.ui.AppConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The AI options panel is built from the stored configuration. */
class AiOptionsPanelTest {

    @Test
    void panelOpensWithStoredThresholdOutsideSpinnerRange(@TempDir Path aDir) throws Exception {
        AppConfig.initialize(aDir.resolve("config.json"));
        AppConfig.get().whisperVoiceThresholdDbfs.set(-70);
        AiOptionsPanel[] panel = new AiOptionsPanel[1];
        // The one-element array lets the lambda hand the panel back; invokeAndWait returns only
        // after the constructor has run on the event thread.
        SwingUtilities.invokeAndWait(() -> panel[0] = new AiOptionsPanel());
        assertNotNull(panel[0]);
    }
}
