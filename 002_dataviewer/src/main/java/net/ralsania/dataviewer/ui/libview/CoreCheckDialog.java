package net.ralsania.dataviewer.ui.libview;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.ralsania.dataviewer.ui.propertypanel.PropertyPanel;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

/**
 * Hosts the coreJ rule-selection property panel offered when running a core
 * check. The checks applied on OK live in {@link CoreCheckValidation}.
 */
public final class CoreCheckDialog extends SimpleDialog {
    private static final long serialVersionUID = 1L;

    private final transient PropertyPanel panel;
    private final transient Set<String> offered;
    /**
     * Whether {@code Dictionaries Directory} names a store on this machine; only
     * then is the store checked for existence.
     */
    private final transient boolean storeIsOnThisMachine;

    public CoreCheckDialog(@Nullable Component aParent, PropertyPanel aPanel,
            Set<String> aOffered, boolean aStoreIsOnThisMachine) {
        this(aParent, aPanel, aOffered, aStoreIsOnThisMachine, null);
    }

    public CoreCheckDialog(@Nullable Component aParent, PropertyPanel aPanel,
            Set<String> aOffered, boolean aStoreIsOnThisMachine, @Nullable String aNote) {
        // The wrapper is built before the superclass sees the content, hence the static helper.
        super(aParent, withNote(aPanel, aNote), DialogOption.OK_CANCEL);
        panel = aPanel;
        // The offered names are copied at construction, so later changes to the caller's set do
        // not alter what is validated.
        offered = Set.copyOf(aOffered);
        storeIsOnThisMachine = aStoreIsOnThisMachine;
    }

    /**
     * Puts the panel under a short informational note, or returns the panel
     * itself when there is no note.
     */
    static JPanel withNote(PropertyPanel aPanel, @Nullable String aNote) {
        // A blank note is treated like no note, so the dialog content is the bare panel.
        if (aNote == null || aNote.isBlank())
            return aPanel;
        JPanel wrapper = new JPanel(new BorderLayout(0, 6));
        JLabel label = new JLabel(aNote);
        label.setName(NOTE_LABEL_NAME);
        label.setIcon(UIManager.getIcon("OptionPane.informationIcon"));
        wrapper.add(label, BorderLayout.NORTH);
        wrapper.add(aPanel, BorderLayout.CENTER);
        return wrapper;
    }

    /** Name of the note label, so a caller (or a test) can find it again. */
    static final String NOTE_LABEL_NAME = "coreCheckNote";

    /**
     * OK is refused with a warning when {@link CoreCheckValidation#validateOnOk}
     * reports a problem with the selection.
     */
    @Override
    protected void doOk() {
        String missing = CoreCheckValidation.validateOnOk(panel.getPropertyValuesByName(), offered,
                storeIsOnThisMachine);
        // Returning without calling super keeps the dialog open so the selection can be corrected.
        if (missing != null) {
            JOptionPane.showMessageDialog(this, missing, "Check Using coreJ",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        super.doOk();
    }
}
