package net.ralsania.dataviewer.ui.tableview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.ralsania.dataviewer.ui.beans.RegexHistory;

import org.jspecify.annotations.Nullable;

/**
 * Input for a regex pattern to filter for: an editable combo box with recently used patterns, switches for case
 * insensitivity and dot-matches-newline, and an inline error message for invalid patterns.
 */
final class RegexInputPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JComboBox<String> patternCombo;

	private final JTextField editor;

	private final JCheckBox caseInsensitive;

	private final JCheckBox dotAll;

	private final JLabel errorLabel;

	private transient @Nullable Consumer<Boolean> validityListener;

	private boolean valid = false;

	/**
	 * Constructor.
	 *
	 * @param aHistory recently used regular expressions (may be null).
	 */
	RegexInputPanel(RegexHistory aHistory) {
		super(new BorderLayout(0, 6));

		// A null history gives an empty list of suggestions instead of failing.
		patternCombo = new JComboBox<>(aHistory == null ? new String[0] : aHistory.getPatterns());
		patternCombo.setEditable(true);
		// Starts with an empty pattern rather than the first history entry, so nothing is filtered
		// until the user types.
		patternCombo.setSelectedItem("");
		editor = (JTextField) patternCombo.getEditor().getEditorComponent();

		caseInsensitive = new JCheckBox("Case insensitive");
		dotAll = new JCheckBox("Dot matches newline");

		errorLabel = new JLabel(" ");
		errorLabel.setForeground(UIManager.getColor("Actions.Red"));
		// Falls back to plain red when the look and feel has no "Actions.Red" colour.
		if (errorLabel.getForeground() == null) {
			errorLabel.setForeground(Color.RED);
		}

		JPanel lForm = new JPanel(new GridBagLayout());
		GridBagConstraints lGc = new GridBagConstraints();
		lGc.gridx = 0;
		lGc.gridy = 0;
		lGc.gridwidth = 2;
		lGc.fill = GridBagConstraints.HORIZONTAL;
		lGc.weightx = 1;
		lGc.insets = new Insets(0, 0, 4, 0);
		lForm.add(new JLabel("Enter regex pattern to filter for."), lGc);
		lGc.gridy = 1;
		lForm.add(patternCombo, lGc);
		lGc.gridy = 2;
		lGc.gridwidth = 1;
		lGc.weightx = 0;
		lGc.insets = new Insets(6, 0, 0, 12);
		lForm.add(caseInsensitive, lGc);
		lGc.gridx = 1;
		lGc.weightx = 1;
		lGc.insets = new Insets(6, 0, 0, 0);
		lForm.add(dotAll, lGc);
		lGc.gridx = 0;
		lGc.gridy = 3;
		lGc.gridwidth = 2;
		lGc.insets = new Insets(4, 0, 0, 0);
		lForm.add(errorLabel, lGc);
		add(lForm, BorderLayout.CENTER);

		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		DocumentListener lDl = new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent aE) {
				revalidatePattern();
			}

			@Override public void removeUpdate(DocumentEvent aE) {
				revalidatePattern();
			}

			@Override public void changedUpdate(DocumentEvent aE) {
				revalidatePattern();
			}
		};
		editor.getDocument().addDocumentListener(lDl);
		// Sets the initial validity and error text before any listener is registered.
		revalidatePattern();
	}

	/**
	 * Compiles the current pattern and reports an invalid expression inline (error outline on the field
	 * plus message).
	 */
	private void revalidatePattern() {
		String lText = getPattern();
		boolean lValid;
		String lError = " ";
		// The pattern is trimmed before this check, so a text of only spaces counts as empty too.
		if (lText.isEmpty()) {
			// an empty pattern is not a filter criterion, but also not an error
			lValid = false;
		} else {
			try {
				Pattern.compile(lText);
				lValid = true;
			} catch (PatternSyntaxException lException) {
				lValid = false;
				lError = "Invalid: " + lException.getDescription();
			}
		}
		// The error outline appears only for text that fails to compile, not for an empty field,
		// which also stays invalid.
		Object lOutline = (!lValid && !lText.isEmpty()) ? "error" : null;
		editor.putClientProperty("JComponent.outline", lOutline);
		patternCombo.putClientProperty("JComponent.outline", lOutline);
		editor.repaint();
		patternCombo.repaint();
		errorLabel.setText(lError);

		// The listener hears only about changes, not about every keystroke.
		if (lValid != valid) {
			valid = lValid;
			if (validityListener != null) {
				validityListener.accept(Boolean.valueOf(valid));
			}
		}
	}

	/**
	 * The regex pattern as currently entered.
	 *
	 * @return the pattern (trimmed, possibly empty).
	 */
	String getPattern() {
		Object lSel = patternCombo.getEditor().getItem();
		return (lSel == null) ? "" : lSel.toString().trim();
	}

	/**
	 * Flags derived from the case-insensitive/dot-matches-all switches, as a regex prefix, e.g. "(?is)" for both.
	 *
	 * @return the flag prefix or an empty string if no flag is set.
	 */
	String getFlagPrefix() {
		StringBuilder lFlags = new StringBuilder();
		if (caseInsensitive.isSelected()) {
			lFlags.append('i');
		}
		if (dotAll.isSelected()) {
			lFlags.append('s');
		}
		if (lFlags.isEmpty()) {
			return "";
		}
		return "(?" + lFlags + ")";
	}

	/**
	 * The actual filter expression: flag prefix + pattern.
	 *
	 * @return the effective pattern.
	 */
	String getEffectivePattern() {
		// The prefix goes in front, so the flags apply to the whole pattern; e.g. both switches
		// with "ab" give "(?is)ab".
		return getFlagPrefix() + getPattern();
	}

	/**
	 * Is the current pattern a valid (parseable) regular expression?
	 *
	 * @return true if the pattern compiles, false otherwise (also if empty).
	 */
	boolean isPatternValid() {
		return valid;
	}

	/**
	 * Registers a listener informed whenever the validity of the pattern changes; it is called once right away
	 * with the current validity.
	 *
	 * @param aListener the listener.
	 */
	void setValidityListener(Consumer<Boolean> aListener) {
		validityListener = aListener;
		// The immediate call lets the caller set up state such as an OK button without waiting for
		// the first edit.
		if (aListener != null) {
			aListener.accept(Boolean.valueOf(valid));
		}
	}

	/**
	 * Puts the keyboard focus into the pattern editor.
	 */
	void focusEditor() {
		editor.requestFocusInWindow();
	}
}
