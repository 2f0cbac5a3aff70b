package net.ralsania.dataviewer.ui.settings;

import java.awt.Component;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * The confirmation dialogs the settings dialog asks, behind an interface so they can be substituted.
 */
public interface SettingsPrompter {

    /** What to do about unsaved changes before something else happens. */
    enum CloseChoice {
        SAVE,
        DISCARD,
        CANCEL
    }

    /** Ask what happens to the dirty changes; {@code aGoOn} names the action that follows the choice. */
    CloseChoice askUnsaved(Component aParent, String aTitle, String aText, String aGoOn);

    /** Ask for explicit confirmation; true for approval. */
    boolean confirm(Component aParent, String aTitle, List<String> aLines);

    /** The production implementation: plain Swing dialogs. */
    SettingsPrompter DIALOGS = new SettingsPrompter() {

        @Override
        public CloseChoice askUnsaved(final Component aParent, final String aTitle, final String aText, final String aGoOn) {
            // The buttons name the action that follows, so the user can see what each choice leads
            // to.
            final var save = "Save and " + aGoOn;
            final var discard = "Discard and " + aGoOn;
            final Object[] options = { save, discard, "Cancel" };
            // The option index follows the options array, so Save is 0 and Discard is 1. Closing
            // the window returns another value, which counts as Cancel.
            final var res = JOptionPane.showOptionDialog(
                    aParent,
                    aText,
                    aTitle,
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);
            return switch (res) {
                case 0 -> CloseChoice.SAVE;
                case 1 -> CloseChoice.DISCARD;
                default -> CloseChoice.CANCEL;
            };
        }

        @Override
        public boolean confirm(final Component aParent, final String aTitle, final List<String> aLines) {
            // Each line becomes its own row in the dialog. Only OK means approval; Cancel or
            // closing the window means refusal.
            return JOptionPane.showConfirmDialog(
                    aParent,
                    String.join("\n", aLines),
                    aTitle,
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
        }

    };

}
