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
 * Regex input content: an editable combo box paired with flag checkboxes. The effective
 * pattern is the typed text with the checkbox-derived inline-flag prefix prepended.
 *
 * <p><b>Combo-box behaviour:</b> the dropdown is pre-populated from the supplied
 * {@link RegexHistory} but is fully editable.</p>
 *
 * <p><b>Checkboxes:</b> two flags (case insensitive, dot-all) that translate to inline-flag
 * prefixes.</p>
 */
class RegexInputPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  /** Editable combo box holding the pattern history. */
  private final JComboBox<String> patternCombo;

  /** Cached handle to the combo box's editor component - drives the validity feedback. */
  private final JTextField editor;

  private final JCheckBox caseInsensitive;

  private final JCheckBox dotAll;

  private final JLabel errorLabel;

  /**
   * Optional observer fired whenever the validity of the typed pattern changes. May be null.
   */
  private transient @Nullable Consumer<Boolean> validityListener;

  /** Cached last validity-check result - drives {@link #validityListener} only on transitions. */
  private boolean valid = false;

  RegexInputPanel(RegexHistory aHistory) {

    super(new BorderLayout(0, 6));

    // A null history gives an empty dropdown, not an error.
    patternCombo = new JComboBox<>(aHistory == null ? new String[0] : aHistory.getPatterns());
    patternCombo.setEditable(true);
    // Starts with an empty editor instead of the first history entry, so the dialog opens invalid
    // until something is typed.
    patternCombo.setSelectedItem("");
    editor = (JTextField) patternCombo.getEditor().getEditorComponent();

    caseInsensitive = new JCheckBox("Case insensitive");

    dotAll = new JCheckBox("Dot matches newline");

    // A single space, not "", keeps the label's height, so the layout does not jump when an error
    // appears.
    errorLabel = new JLabel(" ");
    // Uses the look-and-feel's "Actions.Red" color; if the key is not defined the label falls back
    // to plain red below.
    errorLabel.setForeground(UIManager.getColor("Actions.Red"));
    if (errorLabel.getForeground() == null) {
      errorLabel.setForeground(Color.RED);
    }

    JPanel form = new JPanel(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();
    gc.gridx = 0;
    gc.gridy = 0;
    gc.gridwidth = 2;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.weightx = 1.0;
    gc.insets = new Insets(0, 0, 4, 0);
    form.add(new JLabel("Enter regex pattern to filter for."), gc);

    gc.gridy = 1;
    form.add(patternCombo, gc);

    gc.gridy = 2;
    gc.gridwidth = 1;
    gc.weightx = 0.0;
    gc.insets = new Insets(6, 0, 0, 12);
    form.add(caseInsensitive, gc);
    gc.gridx = 1;
    gc.weightx = 1.0;
    gc.insets = new Insets(6, 0, 0, 0);
    form.add(dotAll, gc);

    gc.gridx = 0;
    gc.gridy = 3;
    gc.gridwidth = 2;
    gc.insets = new Insets(4, 0, 0, 0);
    form.add(errorLabel, gc);

    add(form, BorderLayout.CENTER);
    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    // Live compile-validation: every edit in the editor runs the typed text
    // through Pattern.compile; on failure the error label shows the
    // PatternSyntaxException's description.
    DocumentListener dl = new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent aE) {
        revalidatePattern();
      }

      @Override
      public void removeUpdate(DocumentEvent aE) {
        revalidatePattern();
      }

      @Override
      public void changedUpdate(DocumentEvent aE) {
        revalidatePattern();
      }
    };
    editor.getDocument().addDocumentListener(dl);
    // Sets the initial state, which is invalid because the text is empty, before any listener is
    // attached.
    revalidatePattern();
  }

  /**
   * Recompiles the typed pattern (without the flag prefix) and surfaces the result through
   * the error label and the {@link #validityListener}. An empty pattern counts as invalid.
   */
  private void revalidatePattern() {

    String text = getPattern();
    boolean nowValid;
    String errorText = " ";
    if (text.isEmpty()) {
      nowValid = false;
    } else {
      try {
        Pattern.compile(text);
        nowValid = true;
      } catch (PatternSyntaxException ex) {
        nowValid = false;
        errorText = "Invalid: " + ex.getDescription();
      }
    }
    // Error outline via the "JComponent.outline" client property on both the
    // editor and the combo; cleared as soon as the pattern compiles.
    String outline = (!nowValid && !text.isEmpty()) ? "error" : null;
    editor.putClientProperty("JComponent.outline", outline);
    patternCombo.putClientProperty("JComponent.outline", outline);
    editor.repaint();
    patternCombo.repaint();
    errorLabel.setText(errorText);
    // Listeners are told only on changes; repeated edits that stay valid do not fire again.
    if (nowValid != valid) {
      valid = nowValid;
      if (validityListener != null) {
        validityListener.accept(valid);
      }
    }
  }

  /** Returns the user-typed combo-box text (without checkbox prefix). */
  String getPattern() {

    Object sel = patternCombo.getEditor().getItem();
    // Leading and trailing spaces are trimmed, so they are never part of the pattern;
    // whitespace-only text counts as empty.
    return sel == null ? "" : sel.toString().trim();
  }

  /**
   * Returns the checkbox-derived inline-flag prefix, e.g. {@code "(?is)"} for
   * case-insensitive + dot-all, or the empty string when no checkboxes are on.
   */
  String getFlagPrefix() {

    StringBuilder sb = new StringBuilder();
    if (caseInsensitive.isSelected()) {
      sb.append('i');
    }
    if (dotAll.isSelected()) {
      sb.append('s');
    }
    // With no flags this returns "" instead of "(?)", which would not compile.
    if (sb.isEmpty()) {
      return "";
    }
    return "(?" + sb + ")";
  }

  /**
   * Returns the full pattern - checkbox-derived inline-flag prefix + free-form pattern string.
   */
  String getEffectivePattern() {

    return getFlagPrefix() + getPattern();
  }

  /** Reports whether the typed pattern is non-empty and compiles via {@link Pattern#compile}. */
  boolean isPatternValid() {

    return valid;
  }

  /**
   * Registers an observer to be notified on validity transitions; it is called once right away
   * with the current state. Replaces any prior listener.
   */
  void setValidityListener(Consumer<Boolean> aListener) {

    // Replaces any earlier listener instead of adding to it; passing null removes notification.
    validityListener = aListener;
    if (aListener != null) {
      // Called at once, so the caller can set up dependent controls such as an OK button without
      // waiting for an edit.
      aListener.accept(valid);
    }
  }

  /** Points keyboard focus at the combo-box editor field. */
  void focusEditor() {

    editor.requestFocusInWindow();
  }
}
