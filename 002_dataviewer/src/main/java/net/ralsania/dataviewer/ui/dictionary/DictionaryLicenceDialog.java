package net.ralsania.dataviewer.ui.dictionary;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

/**
 * Shows the dictionary's own licence text and requires explicit acknowledgement.
 *
 * <p>The checkbox is never defaulted: OK stays disabled until the operator has ticked it. The text is the supplier's own words, displayed verbatim.</p>
 */
public final class DictionaryLicenceDialog {
	private DictionaryLicenceDialog() {
		// not meant to be instantiated
	}

	/**
	 * Shows the supplier's licence text and asks whether it is accepted.
	 *
	 * @param aParent the owning component, or {@code null}
	 * @param aLabel the dictionary's label, for the heading and the title
	 * @param aNotice the supplier's own notice, displayed verbatim; blank means the authority publishes none
	 * @return true when the operator ticks the acknowledgement and confirms
	 */
	public static boolean acknowledge(@Nullable Component aParent, String aLabel, String aNotice) {
		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// The label is escaped because the JLabel renders HTML; a label containing "<" or "&"
		// would otherwise change the markup.
		panel.add(new JLabel("<html><b>" + escape(aLabel) + "</b> — the supplier's own notice, shown as published:</html>"),
				BorderLayout.NORTH);

		// A blank notice still gets text, so the operator always has something to acknowledge
		// before OK is possible.
		JTextArea text = new JTextArea(
				aNotice.isBlank()
						? "The authority publishes no licence or terms-of-use notice for this dictionary.\n\nInstalling it still "
								+ "places third-party terminology on this machine; you remain responsible for the terms under "
								+ "which you obtained it."
						: aNotice);
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		// Scrolls to the start of the notice, so a long text opens at its first line.
		text.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(620, 320));
		panel.add(scroll, BorderLayout.CENTER);

		JCheckBox accept = new JCheckBox("I have read the notice above and accept it for this installation");
		panel.add(accept, BorderLayout.SOUTH);

		SimpleDialog dialog = new SimpleDialog(aParent, panel, SimpleDialog.DialogOption.OK_CANCEL);
		dialog.setTitle("Dictionary licence — " + aLabel);
		// OK starts disabled, so the checkbox must be ticked at least once before confirming.
		dialog.setOkEnabled(false); // OK stays off until the notice is acknowledged

		// Follows every tick and untick, so unticking turns OK off again.
		accept.addActionListener(event -> dialog.setOkEnabled(accept.isSelected()));

		dialog.lockAsMinimumSize();
		// Checks the box again on return, so the answer is true only for OK with the box still
		// ticked.
		return dialog.askUser() == SimpleDialog.ResultOption.OK && accept.isSelected();
	}

	private static String escape(String aText) {
		// The ampersand is replaced first; doing it later would turn the "&" of the entities
		// already written into "&amp;".
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
