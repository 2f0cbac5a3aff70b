package net.ralsania.dataviewer.ui.settings;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.jspecify.annotations.Nullable;

/**
 * Standard Swing binders that connect a {@link ValueField} to a component in both directions: widget edits flow
 * into the field, field changes update the widget.
 * <p>
 * Every binding holds one re-entrancy guard covering both directions, so a field→widget update does not echo back
 * into the field, and a widget→field edit does not rewrite the widget.
 *
 */
public final class FieldBinder {

   /** The placeholder a stored credential is shown as; never literal credential text. Eight bullets. */
   public static final String SECRET_PLACEHOLDER = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";

   private FieldBinder() {
   }

   /** Shared re-entrancy guard: binders suppress events raised while they write the widget from the model. */
   private static final class Guard {
      /**
       * Not thread-safe; the binders rely on all their calls happening on one thread.
       */
      boolean updating;

      void run(final Runnable aTask) {
         // A nested call made while updating is dropped rather than queued, which is what stops
         // the echo in both directions.
         if (updating) {
            return;
         }
         updating = true;
         try {
            aTask.run();
         } finally {
            updating = false;
         }
      }
   }
   /**
    * Two-way binds a text component: widget edits flow into the field, field changes update
    * the widget when its text differs.
    *
    * @param aText the text component (non-{@code null})
    * @param aField the target field (non-{@code null})
    */
   public static void bind(final JTextComponent aText, final ValueField<String> aField) {
      final Guard guard = new Guard();
      aText.setText(aField.value());
      aText.getDocument().addDocumentListener(new DocumentListener() {

         @Override
         public void insertUpdate(final DocumentEvent aE) {
            // Edits pass the whole current text, not the changed span, so repeated events write
            // the same value again.
            guard.run(() -> aField.edit(aText.getText()));
         }

         @Override
         public void removeUpdate(final DocumentEvent aE) {
            guard.run(() -> aField.edit(aText.getText()));
         }

         @Override
         public void changedUpdate(final DocumentEvent aE) {
            guard.run(() -> aField.edit(aText.getText()));
         }
      });
      aField.addListener(field -> guard.run(() -> {
         // Setting the text only when it differs avoids resetting the caret and firing document
         // events for nothing.
         if (!Objects.equals(aText.getText(), aField.value())) {
            aText.setText(aField.value());
         }
      }));
   }

   /**
    * Two-way binds a check box.
    *
    * @param aBox the check box (non-{@code null})
    * @param aField the target field (non-{@code null})
    */
   public static void bind(final JCheckBox aBox, final ValueField<Boolean> aField) {
      final Guard guard = new Guard();
      aBox.setSelected(aField.value());
      aBox.addItemListener(event -> guard.run(() -> aField.edit(aBox.isSelected())));
      aField.addListener(field -> guard.run(() -> {
         if (aBox.isSelected() != aField.value()) {
            aBox.setSelected(aField.value());
         }
      }));
   }

   /**
    * Two-way binds an integer {@link JSpinner}.
    *
    * @param aSpinner the spinner (its values must be numbers)
    * @param aField the target field (non-{@code null})
    */
   public static void bind(final JSpinner aSpinner, final ValueField<Integer> aField) {
      final Guard guard = new Guard();
      aSpinner.setValue(aField.value());
      // Spinner values are read as Number and truncated to int, so a non-integer model loses its
      // fraction.
      aSpinner.addChangeListener(event -> guard.run(() -> aField.edit(((Number) aSpinner.getValue()).intValue())));
      aField.addListener(field -> guard.run(() -> {
         if (((Number) aSpinner.getValue()).intValue() != aField.value()) {
            aSpinner.setValue(aField.value());
         }
      }));
   }

   /**
    * Two-way binds a non-editable combo to a field of its element type.
    *
    * @param <E> the element type
    * @param aCombo the combo box (its model should already hold every chosen value)
    * @param aField the target field (non-{@code null})
    * @see #bindEditable for editable combos onto a {@code String} field
    */
   public static <E> void bind(final JComboBox<E> aCombo, final ValueField<E> aField) {
      // The no-op action keeps this overload's behaviour apart from the extra callback.
      bind(aCombo, aField, o -> {
      });
   }

   /**
    * Two-way binds a non-editable combo to a field, like {@link #bind(JComboBox, ValueField)}, with one extra action
    * on a selection made in the widget: {@code aOnUserEdit} runs after the field edit.
    *
    * @param <E> the element type
    * @param aCombo the combo box (its model should already hold every chosen value)
    * @param aField the target field (non-{@code null})
    * @param aOnUserEdit runs after a selection in the widget is passed to the field; not for field→widget sync
    */
   public static <E> void bind(final JComboBox<E> aCombo, final ValueField<E> aField,
                               final Consumer<E> aOnUserEdit) {
      final Guard guard = new Guard();
      aCombo.setSelectedItem(aField.value());
      aCombo.addItemListener(e -> guard.run(() -> {
         // The cast is unchecked; the model must hold only values of the field's type.
         final E selected = (E) aCombo.getSelectedItem();
         // A null selection, as during model changes, is not passed to the field.
         if (selected != null) {
            aField.edit(selected);
            // Item events come as a DESELECTED/SELECTED pair; the field is edited on both, but the
            // extra action runs only once, on SELECTED.
            if (e.getStateChange() == ItemEvent.SELECTED) {
               aOnUserEdit.accept(selected);
            }
         }
      }));
      aField.addListener(field -> guard.run(() -> {
         if (!Objects.equals(aCombo.getSelectedItem(), aField.value())) {
            aCombo.setSelectedItem(aField.value());
         }
      }));
   }

   /**
    * Two-way binds a radio-button group by field value: the button mapped to the current value is selected and
    * selecting any button stores its key. The buttons are put into one {@link ButtonGroup}.
    *
    * @param <E> the value type
    * @param aButtons value → button map
    * @param aField the target field (non-{@code null})
    */
   public static <E> void bindRadios(final Map<E, ? extends AbstractButton> aButtons, final ValueField<E> aField) {
      final Guard guard = new Guard();
      final ButtonGroup group = new ButtonGroup();
      for (final Map.Entry<E, ? extends AbstractButton> e : aButtons.entrySet()) {
         group.add(e.getValue());
         // A button is selected only when its key equals the current value; with no match, none is
         // selected.
         e.getValue().setSelected(Objects.equals(e.getKey(), aField.value()));
         e.getValue().addItemListener(ev -> {
            // Deselection events are ignored, so each click writes the new key only once.
            if (ev.getStateChange() == ItemEvent.SELECTED) {
               guard.run(() -> aField.edit(e.getKey()));
            }
         });
      }
      aField.addListener(field -> guard.run(() -> {
         // A value without a button leaves the current selection as it is, since a ButtonGroup
         // cannot be emptied this way.
         final AbstractButton b = aButtons.get(aField.value());
         if (b != null && !b.isSelected()) {
            b.setSelected(true);
         }
      }));
   }

   /**
    * Two-way binds a credential {@link JPasswordField}: shows a fixed placeholder when a credential is stored
    * (never literal credential text), so only typing replaces the credential. Emptying the field falls back to the
    * saved credential; the clear button stores the empty credential and empties the field.
    *
    * @param aField the password field (non-{@code null})
    * @param aClear the clear button (non-{@code null})
    * @param aCredential the credential field (non-{@code null})
    */
   public static void bindCredential(final JPasswordField aField, final AbstractButton aClear,
                                     final ValueField<String> aCredential) {
      final Guard guard = new Guard();
      final Runnable show = () -> guard.run(() -> {
         // Show the placeholder, never literal credential text.
         final String v = aCredential.value();
         // An empty credential shows an empty field; any stored value shows the same eight
         // bullets, so its length is not revealed.
         aField.setText(v.isEmpty() ? "" : SECRET_PLACEHOLDER);
      });
      show.run();
      aField.getDocument().addDocumentListener(new DocumentListener() {

         private void typed() {
            guard.run(() -> {
               final char[] pw = aField.getPassword();
               final String text = new String(pw);
               // The character copy is overwritten straight away so the typed secret does not
               // linger in that array.
               Arrays.fill(pw, ' ');
               if (text.equals(SECRET_PLACEHOLDER)) {
                  // The placeholder is never stored as the new credential.
                  return;
               }
               // Emptying the field reverts to the saved credential instead of storing an empty
               // one; only the clear button stores empty.
               aCredential.edit(text.isEmpty() ? aCredential.saved() : text);
            });
         }

         @Override
         public void insertUpdate(final DocumentEvent aE) {
            typed();
         }

         @Override
         public void removeUpdate(final DocumentEvent aE) {
            typed();
         }

         @Override
         public void changedUpdate(final DocumentEvent aE) {
            typed();
         }
      });
      aClear.addActionListener(event -> {
         // Clearing stores the empty credential.
         aCredential.edit("");
         guard.run(() -> aField.setText(""));
      });
      aField.addFocusListener(new FocusAdapter() {

         @Override
         public void focusGained(final FocusEvent aE) {
            // Entering the field removes the placeholder, so typing starts a new credential.
            final char[] pw = aField.getPassword();
            final boolean placeholder = new String(pw).equals(SECRET_PLACEHOLDER);
            Arrays.fill(pw, ' ');
            if (placeholder) {
               guard.run(() -> aField.setText(""));
            }
         }

         @Override
         public void focusLost(final FocusEvent aE) {
            // A field left empty while a credential is stored restores the placeholder.
            if (aField.getPassword().length == 0 && !aCredential.value().isEmpty()) {
               show.run();
            }
         }
      });
      aCredential.addListener(field -> {
         // Once the credential is no longer dirty, the placeholder replaces any typed text.
         if (!aCredential.isDirty()) {
            show.run();
         }
      });
   }

   /**
    * Two-way binds an editable combo onto a {@code String} field. Both item events and edits in the combo's
    * text editor are passed to the field, trimmed; a {@code null} item becomes the empty string.
    *
    * @see #bind(JComboBox, ValueField) for non-editable combos
    *
    * @param aCombo the editable combo (non-{@code null})
    * @param aField the target {@code String} field (non-{@code null})
    */
   public static void bindEditable(final JComboBox<String> aCombo, final ValueField<String> aField) {
      final Guard guard = new Guard();
      aCombo.setEditable(true);
      aCombo.setSelectedItem(aField.value());
      // Values are trimmed on the way in, so " a " is stored as "a".
      final Consumer<@Nullable Object> push = item -> guard.run(() -> aField.edit(item == null ? "" : item.toString().trim()));
      // Selections arrive as item events, typing as document changes of the editor component.
      aCombo.addItemListener(event -> push.accept(aCombo.getEditor().getItem()));
      // Only a text editor component gets document listening; other editors report just item
      // events.
      if (aCombo.getEditor().getEditorComponent() instanceof final JTextComponent text) {
         text.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(final DocumentEvent aE) {
               push.accept(text.getText());
            }

            @Override
            public void removeUpdate(final DocumentEvent aE) {
               push.accept(text.getText());
            }

            @Override
            public void changedUpdate(final DocumentEvent aE) {
               push.accept(text.getText());
            }
         });
      }
      aField.addListener(field -> guard.run(() -> {
         final Object item = aCombo.getEditor().getItem();
         // The comparison trims too, so text that differs only in surrounding spaces is not
         // overwritten.
         final String text = (item == null ? "" : item.toString()).trim();
         if (!Objects.equals(text, aField.value())) {
            aCombo.setSelectedItem(aField.value());
         }
      }));
   }
}
