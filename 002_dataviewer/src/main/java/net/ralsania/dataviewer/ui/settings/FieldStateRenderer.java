package net.ralsania.dataviewer.ui.settings;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.UIHelper;

import org.jspecify.annotations.Nullable;

/**
 * Renders a {@link FieldState} onto a widget + state line + optional action button — the single
 * place that knows how state looks.
 * <p>
 * <b>Panels:</b> disabling a JPanel does not reach its children, so the children of panel widgets are disabled
 * recursively and marked, so that only those disabled here are enabled again.
 * <p>
 * The state line uses a font derived from the current label font (smaller, italic) rather than its own color, so
 * it follows the look-and-feel.
 *
 */
public final class FieldStateRenderer {

   // Client property marking panel parts that were disabled because of the field state.
   private static final String DISABLED_BY_STATE = "FieldStateRenderer.disabledByState";

   private FieldStateRenderer() {
   }

   /**
    * Applies a state to one field's display.
    *
    * @param aWidget the row's widget (non-{@code null})
    * @param aStateLine the row's state line (non-{@code null}); hidden and empty when editable
    * @param aStateAction the row's action button (may be {@code null}); shown only for a blocked field
    * carrying an action
    * @param aState the state to render
    */
   public static void apply(final JComponent aWidget, final JLabel aStateLine, final @Nullable JButton aStateAction,
                            final FieldState aState) {
      final boolean writable = aState.isWritable();

      setEnabled(aWidget, writable);
      final String reason = aState.reason();
      // An empty reason clears the tooltip instead of leaving an empty one.
      aWidget.setToolTipText(reason.isEmpty() ? null : reason);

      // The icon shows the kind, the text the reason; the tooltip shows the full reason on hover.
      if (aState.kind() == FieldState.Kind.EDITABLE) {
         aStateLine.setVisible(false);
         aStateLine.setText("");
         aStateLine.setIcon(null);
      } else {
         aStateLine.setVisible(true);
         aStateLine.setIcon(iconFor(aState));
         aStateLine.setText(reason);
         aStateLine.setToolTipText(reason);
         // Re-derive the font on every render, so it follows the current look-and-feel.
         aStateLine.setFont(stateFont());
      }

      // The action button appears for blocked fields that carry an action.
      if (aStateAction != null) {
         // A button needs both a label and an action; either one missing keeps it hidden.
         final boolean offered = aState.kind() == FieldState.Kind.BLOCKED && aState.actionLabel() != null
               && aState.action() != null;
         aStateAction.setVisible(offered);
         if (offered) {
            aStateAction.setText(aState.actionLabel());
         }
      }
   }

   /**
    * The state line's derived font: label font minus one point (min 9), italic.
    *
    * @return the font
    */
   public static Font stateFont() {
      Font base = UIManager.getFont("Label.font");
      if (base == null) {
         // Falls back to a 12-point dialog font when the look-and-feel sets no label font.
         base = new Font(Font.DIALOG, Font.PLAIN, 12);
      }
      // Size is label size minus one, but at least 9: a 12-point label gives 11, a 9-point label
      // stays 9. The UIResource wrapper lets a look-and-feel change replace the font.
      return new FontUIResource(base.deriveFont(Font.ITALIC, Math.max(9.0F, base.getSize2D() - 1.0F)));
   }

   static void setEnabled(final JComponent aWidget, final boolean aEnabled) {
      aWidget.setEnabled(aEnabled);
      if (aWidget instanceof JPanel) {
         setPartsEnabled(aWidget, aEnabled);
      }
   }

   private static void setPartsEnabled(final JComponent aComposite, final boolean aEnabled) {
      for (final Component c : aComposite.getComponents()) {
         if (c instanceof final JComponent part) {
            // Only parts that are enabled now are marked, so a part disabled for another reason
            // stays disabled on re-enable.
            if (!aEnabled && part.isEnabled()) {
               part.putClientProperty(DISABLED_BY_STATE, true);
               part.setEnabled(false);
            } else if (aEnabled && part.getClientProperty(DISABLED_BY_STATE) != null) {
               part.putClientProperty(DISABLED_BY_STATE, null);
               part.setEnabled(true);
            }
            if (part instanceof JPanel) {
               // Nested panels are walked too, since disabling a panel does not reach its
               // children.
               setPartsEnabled(part, aEnabled);
            }
         }
      }
   }

   static Icon iconFor(final FieldState aState) {
      final String name = aState.kind() == FieldState.Kind.LOCKED ? "emblem-locked" : "emblem-information";
      // The icon is four pixels below the current icon height, but at least 10.
      return IconRegistry.getInstance().getIconForName(name, Math.max(10, UIHelper.getIconHeight() - 4));
   }
}
