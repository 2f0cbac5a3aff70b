package net.ralsania.dataviewer.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.Icon;

import net.ralsania.dataviewer.ui.LookAndFeelService.LafMode;
import net.ralsania.swing.lnf.OsTheme;

/**
 * The Light/Dark toggle: a tooltip that names the target the toggle switches
 * to and an icon that shows the shown mode, with a badge while the setting is
 * {@link LafMode#AUTO Automatic}.
 */
public final class ThemeToggle {

   private static final String AUTOMATIC = "Automatic";

   private ThemeToggle() { }

   /** The tooltip of the toggle for the current state. */
   public static String currentTooltip() {
      var svc = LookAndFeelService.getInstance();

      return tooltip(svc.getMode(), svc.resolveEffective(), svc.observedOsTheme());
   }

   public static String tooltip(LafMode aMode, LafMode aShown, OsTheme aOs) {
      // The text names the target the toggle switches to, not the current mode; aMode is the
      // stored setting and may be Automatic.
      var target = LookAndFeelService.toggleTarget(aShown, aOs);
      var sb = new StringBuilder("Switch to ");

      if (target == LafMode.AUTO) {
         // For the Automatic target the OS theme is named as the mode that will be shown.
         sb.append(AUTOMATIC).append(": ").append(name(aOs)).append(" like the OS (now: ").append(name(aMode)).append(')');
      } else {
         sb.append(name(target)).append(" (now: ").append(name(aMode));
         // The OS theme is added only when known, and an unknown one is reported only while the
         // setting is Automatic.
         if (aOs != OsTheme.UNKNOWN) {
            sb.append(", OS is ").append(name(aOs));
         } else if (aMode == LafMode.AUTO) {
            sb.append(", OS theme unknown");
         }
         sb.append(')');
      }

      return sb.toString();
   }

   private static String name(LafMode aMode) {
      return switch (aMode) {
         case LIGHT -> "Light";
         case DARK -> "Dark";
         case AUTO -> AUTOMATIC;
      };
   }

   private static String name(OsTheme aTheme) {
      // An unknown OS theme is named Light.
      return aTheme == OsTheme.DARK ? "Dark" : "Light";
   }

   /**
    * The icon of the toggle button: the base icon of the shown mode, looked
    * up by name, plus a small "A" badge while the setting is Automatic.
    */
   public static final class ToggleIcon implements Icon {

      /** The badge edge as a fraction of the icon size. */
      private static final double BADGE = 0.5;

      private static final Color BADGE_FILL = new Color(0xF2, 0xA9, 0x00);
      private static final Color BADGE_RING = new Color(0x5A, 0x3E, 0x00);
      private static final Color BADGE_TEXT = new Color(0x22, 0x18, 0x00);

      private final int size;
      private final Supplier<LafMode> shown;
      private final BooleanSupplier automatic;

      /** Follows the live state of the {@link LookAndFeelService}. */
      public ToggleIcon(int aSize) {
         // Both suppliers query the service at paint time, so the icon follows later mode changes
         // without being rebuilt.
         this(aSize, () -> LookAndFeelService.getInstance().resolveEffective(),
               () -> LookAndFeelService.getInstance().getMode() == LafMode.AUTO);
      }

      /** Takes the shown mode and the automatic flag from the given suppliers. */
      public ToggleIcon(int aSize, Supplier<LafMode> aShown, BooleanSupplier aAutomatic) {
         size = aSize;
         shown = aShown;
         automatic = aAutomatic;
      }

      /** {@code lnf-dark} while dark is shown, {@code lnf-light} otherwise. */
      public String baseIconName() {
         return shown.get() == LafMode.DARK ? "lnf-dark" : "lnf-light";
      }

      public boolean hasBadge() {
         return automatic.getAsBoolean();
      }

      @Override
      public void paintIcon(Component aC, Graphics aG, int aX, int aY) {
         // The base icon is painted first so that the badge is drawn on top of it.
         IconRegistry.getInstance().getIconForName(baseIconName(), size).paintIcon(aC, aG, aX, aY);

         if (!hasBadge()) {
            return;
         }
         // Drawing happens on a copy, so the rendering hints, stroke and colour changed here do
         // not leak into the caller's Graphics.
         var g = (Graphics2D) aG.create();
         try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            // The badge takes the bottom-right quarter of the icon; for a size of 16 it is an
            // 8-pixel circle at offset (8, 8).
            double d = size * BADGE;
            double bx = aX + size - d;
            double by = aY + size - d;

            var badge = new Ellipse2D.Double(bx, by, d, d);
            g.setColor(BADGE_FILL);
            g.fill(badge);
            g.setColor(BADGE_RING);
            // The ring grows with the icon but never goes below one pixel: 1 up to size 24, 2 at
            // size 48.
            g.setStroke(new BasicStroke((float) Math.max(1.0, size / 24.0)));
            g.draw(badge);

            // The font size only seeds deriveFont; the glyph height is 78% of the badge, about 6.2
            // for an 8-pixel badge.
            var f = new Font(Font.SANS_SERIF, Font.BOLD, 10).deriveFont((float) (d * 0.78));
            GlyphVector gv = f.createGlyphVector(g.getFontRenderContext(), "A");
            Rectangle2D b = gv.getVisualBounds();

            // The glyph's visual bounds, not font metrics, centre the "A"; the offsets remove the
            // bounds' origin relative to the baseline.
            float tx = (float) (bx + (d - b.getWidth()) / 2 - b.getX());
            float ty = (float) (by + (d - b.getHeight()) / 2 - b.getY());

            g.setColor(BADGE_TEXT);
            g.fill(gv.getOutline(tx, ty));
         } finally {
            g.dispose();
         }
      }

      @Override
      public int getIconWidth() {
         return size;
      }

      @Override
      public int getIconHeight() {
         return size;
      }
   }
}
