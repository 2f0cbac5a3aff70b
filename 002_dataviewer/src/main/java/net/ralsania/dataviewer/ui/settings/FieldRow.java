package net.ralsania.dataviewer.ui.settings;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jspecify.annotations.Nullable;

/**
 * One field's row: display label, widget, and a state display for the widget (icon + text, plus an optional
 * action button for blocked fields).
 * <ul>
 * <li>The state display follows the field's state automatically on every field change.</li>
 * <li>The state reason is also set as the widget's tooltip.</li>
 * <li>The row registers itself on its widget, so that rows can be collected from a whole container and refreshed
 *    together.</li>
 * </ul>
 *
 */
public final class FieldRow {

   /**
    * The class object serves as the key, so it cannot collide with string client-property keys.
    */
   private static final Object ROW_KEY = FieldRow.class;

   private final SettingsField<?> field;
   private final JComponent widget;
   private final @Nullable JLabel label;
   private final JLabel stateLine = new StateLine();
   private final JButton stateAction = new JButton();
   private boolean visible = true;

   /**
    * Assembles the row and takes ownership of its visibility and state display. {@link #refresh()} runs once.
    *
    * @param aField the owning field (non-{@code null})
    * @param aWidget the input widget (non-{@code null})
    * @param aLabelText display label, or {@code null} for the field's own label; an empty text gets no label
    */
   public FieldRow(final SettingsField<?> aField, final JComponent aWidget, final @Nullable String aLabelText) {
      field = Objects.requireNonNull(aField, "field");
      widget = Objects.requireNonNull(aWidget, "widget");
      final String labelText = aLabelText != null ? aLabelText : aField.label();
      // A null label text falls back to the field label, but an explicit or field empty text gets
      // no label at all.
      if (labelText.isEmpty()) {
         label = null;
      } else {
         // Linking the label to the widget gives it mnemonic and accessibility focus handling.
         final JLabel l = new JLabel(labelText + ":");
         l.setLabelFor(aWidget);
         label = l;
      }
      stateAction.setVisible(false);
      stateAction.addActionListener(event -> {
         // The action is read from the state at click time, not when the row was built, so it
         // follows state changes.
         final Runnable action = field.state().action();
         if (action != null) {
            action.run();
         }
      });
      // Small left inset for the state line.
      stateLine.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
      // Registering on the widget is what lets rows() find this row later from any container
      // holding the widget.
      aWidget.putClientProperty(ROW_KEY, this);
      aField.addListener(this::follow);
      // This runs before the row is added to a parent, so the revalidation step is skipped the
      // first time.
      refresh();
   }

   /**
    * @return the owning field
    */
   public SettingsField<?> field() {
      return field;
   }

   /**
    * @return the input widget to place in the row
    */
   public JComponent widget() {
      return widget;
   }

   /**
    * @return the label to place left of the widget, or {@code null} for an empty text
    */
   public @Nullable JLabel label() {
      return label;
   }

   /**
    * @return the state display (text + icon; hidden while editable)
    */
   public JLabel stateLine() {
      return stateLine;
   }

   /**
    * @return the action button for blocked fields that offer an action
    */
   public JButton stateAction() {
      return stateAction;
   }

   /**
    * @return whether the row is currently shown
    */
   public boolean isVisible() {
      return visible;
   }

   /**
    * Shows or hides the row — label, widget, state display, and action together.
    *
    * @param aVisible the new visibility
    */
   public void setVisible(final boolean aVisible) {
      visible = aVisible;
      if (label != null) {
         label.setVisible(aVisible);
      }
      widget.setVisible(aVisible);
      // Refreshing after the change reapplies the state display, which renderer calls would
      // otherwise turn visible again.
      refresh();
   }

   private void follow(final SettingsField<?> aChanged) {
      refresh();
   }

   /**
    * Re-renders the state display from the field's current state and revalidates the widget's parent. Called
    * automatically on every field change.
    */
   public void refresh() {
      FieldStateRenderer.apply(widget, stateLine, stateAction, field.state());
      // The renderer may show the state line and action; for a hidden row they are switched off
      // again right after.
      if (!visible) {
         // A hidden row also hides its state display and action.
         stateLine.setVisible(false);
         stateAction.setVisible(false);
      }
      final Container parent = widget.getParent();
      if (parent != null) {
         parent.revalidate();
         parent.repaint();
      }
   }

   /**
    * The state line, re-deriving its font whenever Swing installs a new UI delegate (look-and-feel change).
    */
   private static final class StateLine extends JLabel {

      private static final long serialVersionUID = 1L;

      @Override
      public void updateUI() {
         super.updateUI();
         // Without this override a look-and-feel switch would leave the state line with the old
         // font until the next refresh.
         setFont(FieldStateRenderer.stateFont());
      }
   }

   // -------------------------------------------------------------------------
   // Tree helpers
   // -------------------------------------------------------------------------

   /**
    * Returns the row whose widget this component is, or {@code null} when it is not a row widget.
    *
    * @param aComponent a candidate child (non-{@code null})
    * @return the owning row, or {@code null}
    */
   private static @Nullable FieldRow of(final Component aComponent) {
      // Only a JComponent can carry the client property; plain AWT components never count as rows.
      return aComponent instanceof final JComponent j && j.getClientProperty(ROW_KEY) instanceof final FieldRow r ? r
            : null;
   }

   /**
    * Collects every row under a container, in component order, recursing into nested containers.
    *
    * @param aContainer the subtree root (non-{@code null})
    * @return the rows in component order
    */
   public static List<FieldRow> rows(final Container aContainer) {
      final List<FieldRow> res = new ArrayList<>();
      collect(aContainer, res);
      return res;
   }

   private static void collect(final Container aContainer, final List<FieldRow> aRows) {
      for (final Component c : aContainer.getComponents()) {
         final FieldRow row = of(c);
         if (row != null) {
            aRows.add(row);
         }
         // Recursion continues even into a row widget, so rows nested inside another row's widget
         // are also collected.
         if (c instanceof final Container inner) {
            collect(inner, aRows);
         }
      }
   }

   /**
    * Re-renders every row under the container.
    *
    * @param aContainer the subtree root (non-{@code null})
    */
   public static void refreshStates(final Container aContainer) {
      for (final FieldRow row : rows(aContainer)) {
         row.refresh();
      }
   }
}
