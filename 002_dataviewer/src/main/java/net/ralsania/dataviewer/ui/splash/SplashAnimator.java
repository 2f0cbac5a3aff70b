package net.ralsania.dataviewer.ui.splash;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SplashScreen;
import java.awt.geom.Arc2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;

/**
 * Implements {@link StartupProgress} by drawing over the splash screen a determinate
 * progress bar, a spinner and an animated steam.
 *
 * <p>
 * Everything is scaled by one factor derived from the height the {@code bar=} entry was
 * measured with (see {@code Layout}), so the whole HUD keeps its proportions on high-DPI
 * displays. The bar approaches the reported progress with easing. A background thread
 * repaints the HUD about 30 times per second and the main thread only sets the target
 * progress.
 * </p>
 */
public final class SplashAnimator implements StartupProgress {

    private static final System.Logger LOGGER = System.getLogger(SplashAnimator.class.getName());

    /** Height, in pixels, the {@code bar=} entry geometry is meant for. */
    static final int REFERENCE_BAR_H = 10;

    /** A dark green, used for all text, the filled bar and the spinner. */
    private static final Color INK = new Color(0x1F, 0x4A, 0x3C);

    /** The ink washed out, used for the empty bar and the spinner track. */
    private static final Color TRACK = new Color(0x1F, 0x4A, 0x3C, 45);

    /** The highlight sweeping over the filled bar. */
    private static final Color GLOW = new Color(255, 255, 255, 70);

    /** The base font, scaled with the layout. */
    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 14);

    private static final int FRAME_DELAY_MILLIS = 33;

    /** How much of the remaining distance is closed per frame. */
    private static final double EASING = 0.18;

    /** Smallest visible advance per frame, so the tail end does not creep forever. */
    private static final double MIN_PROGRESS_STEP = 0.02;

    /** Upper bound for {@link #finish()}. */
    private static final long FINISH_TIMEOUT_MILLIS = 600;

    private static final long JOIN_TIMEOUT_MILLIS = 300;

    /** The steam animation. */
    private static final String STEAM_GIF = "/net/ralsania/dataviewer/ui/steam.gif";

    /** {@code null} plays the frames as authored. */
    private static final @Nullable Color STEAM_TINT = INK;

    /** Opacity of the steam: leaves some of the background showing through. */
    private static final float STEAM_ALPHA = 0.85F;

    private final SplashScreen splash;

    private final Thread thread;

    /**
     * This ensures the body of abort runs once, even when finish and abort race or are both
     * called.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /** The message currently displayed above the bar. */
    private volatile String status = "";

    /** Highest reported progress, the value the bar approaches. */
    private volatile double targetProgress;

    /** The progress value currently drawn, 0.0 up to 1.0. */
    private volatile double shownProgress;

    private volatile boolean running = true;

    /**
     * Starts an animation over the splash screen, or returns an inert instance when no
     * splash is shown or Java does not allow it (headless run).
     *
     * @return the tracker, never {@code null}
     */
    public static StartupProgress startIfShown() {
        // Returns the inert tracker before the splash screen is touched at all.
        if (GraphicsEnvironment.isHeadless()) {
            return NONE;
        }
        try {
            SplashScreen splash = SplashScreen.getSplashScreen();
            if (splash == null) {
                LOGGER.log(System.Logger.Level.DEBUG, "No splash screen shown, start-up progress is not displayed.");
                return NONE;
            }
            SplashAnimator animator = new SplashAnimator(splash);
            animator.thread.start();
            return animator;
        } catch (IllegalStateException | UnsupportedOperationException ex) {
            LOGGER.log(System.Logger.Level.DEBUG, "Splash screen not animated: {0}", ex.toString());
            return NONE;
        }
    }

    private SplashAnimator(SplashScreen splash) {
        this.splash = splash;
        thread = new Thread(this::loop, "splash-animator");
        // As a daemon, the painter never keeps the JVM alive on its own.
        thread.setDaemon(true);
    }

    @Override
    public void step(String status, double progress) {
        this.status = status;
        double clamped = Math.clamp(progress, 0.0, 1.0);
        // The target only ever rises, so a lower report never moves the bar backwards. The status
        // text is still replaced.
        if (clamped > targetProgress) {
            targetProgress = clamped;
        }
    }

    @Override
    public void finish() {
        step("Ready", 1.0);
        long deadline = System.currentTimeMillis() + FINISH_TIMEOUT_MILLIS;
        // This waits until the bar is drawn full, the painter stops, or 600 ms pass, whichever
        // comes first. An interrupt ends the wait early.
        while (running && shownProgress < 1.0 && System.currentTimeMillis() < deadline) {
            if (!sleep(20)) {
                break;
            }
        }
        abort();
    }

    @Override
    public void abort() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        running = false;
        try {
            // The join is bounded so closing is not held up. It comes before close so the painter
            // is usually stopped before the splash goes away.
            thread.join(JOIN_TIMEOUT_MILLIS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        try {
            splash.close();
        } catch (IllegalStateException ex) {
            LOGGER.log(System.Logger.Level.TRACE, "Splash screen already closed.", ex);
        }
    }

    private void loop() {
        Graphics2D g = null;
        try {
            g = splash.createGraphics();
            Layout layout = Layout.of(splash.getSize(), SplashImageText.read(splash.getImageURL()));
            // The steam is decoded at physical pixel width so it stays sharp on high-DPI screens.
            // For example, a 100 px area at scale 2.0 is decoded at 200 px.
            double deviceScale = Math.max(1.0, g.getTransform().getScaleX());
            GifAnimation steam = layout.steamArea().isEmpty()
                    ? null
                    : GifAnimation.loadQuietly(STEAM_GIF, (int) Math.round(layout.steamArea().width * deviceScale),
                            STEAM_TINT);
            long startMillis = System.currentTimeMillis();
            long frame = 0;
            do {
                // The flag is checked before every frame so abort stops painting within one frame
                // delay.
                if (!running) {
                    return;
                }
                paintFrame(g, layout, frame++, steam, System.currentTimeMillis() - startMillis);
            } while (sleep(FRAME_DELAY_MILLIS));
        } catch (IllegalStateException ex) {
            // The splash screen has been closed.
            LOGGER.log(System.Logger.Level.TRACE, "Splash screen closed while animating.", ex);
        } catch (RuntimeException ex) {
            LOGGER.log(System.Logger.Level.WARNING, "Splash screen animation failed.", ex);
        } finally {
            running = false;
            if (g != null) {
                g.dispose();
            }
        }
    }

    private void paintFrame(Graphics2D g, Layout layout, long frame, @Nullable GifAnimation steam, long elapsedMillis) {
        double target = targetProgress;
        // The bar eases toward the target. With target 1.0 and shown 0.5, it advances by max(0.09,
        // 0.02) to 0.59. Once 0.02 or less remains, it snaps to the target.
        double remaining = target - shownProgress;
        double shown = remaining <= MIN_PROGRESS_STEP ? target : shownProgress + Math.max(remaining * EASING,
                MIN_PROGRESS_STEP);

        // Clear the HUD and steam areas so the semi-transparent bar and the steam do not
        // pile up over earlier frames.
        g.setComposite(AlphaComposite.Clear);
        g.fill(layout.hudArea());
        g.fill(layout.steamArea());
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(layout.font());

        if (steam != null) {
            drawSteam(g, layout, steam, elapsedMillis);
        }
        drawStatusLine(g, layout, shown);
        drawProgressBar(g, layout, frame, shown);
        drawSpinner(g, layout, frame);

        splash.update();
        // This is stored only after update, so finish sees 1.0 only once the full bar has actually
        // been pushed to the screen.
        shownProgress = shown;
    }

    /** Draws the current steam frame at {@link #STEAM_ALPHA} opacity. */
    private static void drawSteam(Graphics2D g, Layout layout, GifAnimation steam, long elapsedMillis) {
        Composite old = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, STEAM_ALPHA));
        BufferedImage frame = steam.frameAt(elapsedMillis);
        int width = layout.steamArea().width;
        // The frame is drawn at the layout width, and its height follows the frame's aspect ratio.
        int height = Math.round(frame.getHeight() * (float) width / frame.getWidth());
        g.drawImage(frame, layout.steamArea().x, layout.steamArea().y, width, height, null);
        g.setComposite(old);
    }

    /** Draws the status message left and the percentage right, both above the bar. */
    private void drawStatusLine(Graphics2D g, Layout layout, double shown) {
        int barX = layout.barX();
        int barY = layout.barY();
        int barW = layout.barW();
        FontMetrics fm = g.getFontMetrics();
        g.setColor(INK);
        // The baseline sits 16 reference pixels above the bar, scaled.
        int baseline = barY - layout.scaled(16);
        g.drawString(status, barX, baseline);
        String percent = Math.round(shown * 100) + " %";
        g.drawString(percent, barX + barW - fm.stringWidth(percent), baseline);
    }

    private static void drawProgressBar(Graphics2D g, Layout layout, long frame, double shown) {
        int barX = layout.barX();
        int barY = layout.barY();
        int barW = layout.barW();
        int barH = layout.barH();
        g.setColor(TRACK);
        g.fill(new RoundRectangle2D.Float(barX, barY, barW, barH, barH, barH));
        float filled = (float) (barW * shown);
        // Less than one pixel of fill draws only the track.
        if (filled < 1) {
            return;
        }
        // The fill is at least barH wide, so its rounded ends stay a full half circle.
        RoundRectangle2D bar = new RoundRectangle2D.Float(barX, barY, Math.max(filled, barH), barH, barH, barH);
        g.setColor(INK);
        g.fill(bar);
        Shape oldClip = g.getClip();
        g.clip(bar);
        float scale = layout.scale();
        // The glow moves 6 reference pixels per frame. It starts 80 to the left of the bar and
        // wraps after barW plus 160, so it enters and leaves off the bar.
        float sweep = (frame * 6 * scale) % (barW + 160 * scale) - 80 * scale;
        g.setColor(GLOW);
        g.fill(new RoundRectangle2D.Float(barX + sweep, barY, 60 * scale, barH, barH, barH));
        g.setClip(oldClip);
    }

    /**
     * Draws the spinner in a fixed colour: a ring as a faint track, over which a dark arc
     * of 100 degrees circles clockwise.
     */
    private static void drawSpinner(Graphics2D g, Layout layout, long frame) {
        int spinR = layout.spinR();
        int spinX = layout.spinX();
        int spinY = layout.spinY();
        g.setStroke(new BasicStroke(3 * layout.scale(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(TRACK);
        g.draw(new Arc2D.Double(spinX - spinR, spinY - spinR, spinR * 2, spinR * 2, 0, 360, Arc2D.OPEN));
        // Arc2D angles run counter-clockwise, so the negated angle of 7 degrees per frame turns
        // the arc clockwise.
        double angle = (frame * 7) % 360;
        g.setColor(INK);
        g.draw(new Arc2D.Double(spinX - spinR, spinY - spinR, spinR * 2, spinR * 2, -angle, 100, Arc2D.OPEN));
    }

    /** The concrete geometry of the HUD (bar, spinner, area to repaint). */
    private record Layout(int barX, int barY, int barW, int barH, Rectangle hudArea, Rectangle steamArea) {

        /** The spinner radius at reference size, scaled by {@link #scaled}. */
        private static final int SPIN_R = 10;

        /**
         * Derives the HUD geometry from what the splash image declares about itself.
         *
         * @param size the size of the splash screen, used when the image declares no card size
         * @param text the {@code tEXt} entries found in the image metadata
         */
        static Layout of(Dimension size, Map<String, String> text) {
            int[] card = ints(text.get("card"), 2);
            int w = card == null ? size.width : card[0];
            int h = card == null ? size.height : card[1];
            int[] bar = ints(text.get("bar"), 4);
            int barX = bar == null ? Math.round(w * 0.10F) : bar[0];
            int barY = bar == null ? Math.round(h * 0.58F) : bar[1];
            int barW = bar == null ? Math.round(w * 0.50F) : bar[2];
            // A missing or non-positive bar height falls back to the reference height. A bar
            // height of 20 gives a scale of 2.0.
            int barH = bar != null && bar[3] > 0 ? bar[3] : REFERENCE_BAR_H;
            float scale = barH / (float) REFERENCE_BAR_H;
            // The repainted area spans from x 0 to past the spinner, and from above the status
            // line to below the bar.
            Rectangle hud = new Rectangle(0, barY - Math.round(46 * scale),
                    barX + barW + Math.round(50 * scale),
                    barH + Math.round(80 * scale));
            int[] steam = ints(text.get("steam"), 3);
            Rectangle steamArea = steam == null
                    ? new Rectangle()
                    :
                    // The GIF's height follows from its width and aspect ratio.
                    new Rectangle(steam[0], steam[1], steam[2], Math.round(steam[2] * 360f / 330f) + 1);
            return new Layout(barX, barY, barW, barH, hud, steamArea);
        }

        /** Size ratio to the height the base geometry was measured with. */
        float scale() {
            return barH / (float) REFERENCE_BAR_H;
        }

        /** Scales a reference-size extent (pixels) to this image's resolution. */
        int scaled(int size) {
            return Math.round(size * scale());
        }

        /** The base font, scaled together with the rest of the HUD. */
        Font font() {
            return FONT.deriveFont(FONT.getSize2D() * scale());
        }

        /** Radius of the spinner circle. */
        int spinR() {
            return scaled(SPIN_R);
        }

        /** X of the spinner centre: just right of the bar. */
        int spinX() {
            return barX + barW + scaled(26);
        }

        /** Y of the spinner centre: vertically centred on the bar. */
        int spinY() {
            return barY + barH / 2;
        }

        private static int @Nullable [] ints(@Nullable String value, int count) {
            if (value == null) {
                return null;
            }
            // A limit of -1 keeps trailing empty parts, so "1,2," counts as three parts and is
            // rejected. The whole entry is dropped if any part is not an integer.
            String[] parts = value.split(",", -1);
            if (parts.length != count) {
                return null;
            }
            int[] out = new int[count];
            try {
                for (int i = 0; i < count; i++) {
                    out[i] = Integer.parseInt(parts[i].trim());
                }
                return out;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Returns false when interrupted and restores the flag, so callers stop looping.
     */
    private static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

}
