package net.ralsania.dataviewer.ui.libview;

import java.awt.Component;
import java.util.Set;

import javax.swing.JOptionPane;

import net.ralsania.dataviewer.ui.propertypanel.PropertyPanel;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

/**
 * The CORE check dialog over a {@link PropertyPanel}. OK is refused while
 * {@link CoreCheckValidation#validateOnOk} reports a problem with the entered values.
 */
public final class CoreCheckDialog extends SimpleDialog {

	private static final long serialVersionUID = 1L;

	private final transient PropertyPanel panel;
	/** The property names the run can use. */
	private final transient Set<String> offered;
	/** Whether a named dictionary store can be checked on this machine's disk. */
	private final transient boolean storeIsOnThisMachine;

	/**
	 * Creates the dialog over an already-built panel.
	 *
	 * @param aParent                the parent component
	 * @param aPanel                 the property panel
	 * @param aOffered               the property names the run can actually use
	 * @param aStoreIsOnThisMachine  whether a managed dictionary store lives on this machine's disk
	 */
	public CoreCheckDialog(@Nullable Component aParent, PropertyPanel aPanel, Set<String> aOffered,
			boolean aStoreIsOnThisMachine) {
		super(aParent, aPanel, DialogOption.OK_CANCEL);
		this.panel = aPanel;
		// The set is copied once so that later changes to the caller's set cannot alter what OK
		// accepts; Set.copyOf also rejects a null element.
		this.offered = Set.copyOf(aOffered);
		this.storeIsOnThisMachine = aStoreIsOnThisMachine;
	}

	@Override
	protected void doOk() {
		// Values are read fresh from the panel on every OK press, so each attempt checks what is
		// on screen now.
		String problem = CoreCheckValidation.validateOnOk(
				panel.getPropertyValuesByName(), offered, storeIsOnThisMachine);
		if (problem != null) { // keep the dialog open so the field can be corrected
			JOptionPane.showMessageDialog(this, problem, "Check Using CORE", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Only reached with no problem reported; this is what lets the dialog close as accepted.
		super.doOk();
	}
}
