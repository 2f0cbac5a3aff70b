package net.ralsania.dataviewer.ui.widgets;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeListener;
import java.util.function.ToIntFunction;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import org.jspecify.annotations.Nullable;

/**
 * Wrapping, multi-line text for a {@link JLabel}, that re-wraps as the label's width changes.
 *
 * <p>The text is rendered as HTML. Its wrap width is limited to a number of columns of the label's font, and
 * narrowed further to the label's actual width when it is resized. Long paths are broken at separators, since
 * the HTML view only breaks at whitespace.
 */
public final class WrappedText {

    private static final String TEXT_KEY = "WrappedText.wrap";
    private static final String LISTENER_KEY = "WrappedText.listener";

    private WrappedText() {
        // Static utility class.
    }

    /**
     * Creates a wrapping, multi-line label.
     *
     * @param aText
     *            The text.
     * @return A label that wraps its text at the default width.
     */
    public static JLabel label(final String aText) {
        return label(aText, DEFAULT_COLUMNS);
    }

    /**
     * Creates a wrapping, multi-line label.
     *
     * @param aText
     *            The text. Newlines become visible line breaks.
     * @param aColumns
     *            The width to wrap at, in characters of the label's font.
     * @return A label that wraps its text at most that wide, and further when its actual width is given.
     */
    public static JLabel label(final String aText, final int aColumns) {
        final JLabel label = new JLabel();
        setText(label, aText, aColumns);
        return label;
    }

    /**
     * Sets the text of a label, wrapped and rendered as HTML.
     *
     * @param aLabel
     *            The label to set the text on.
     * @param aText
     *            The text. Newlines become visible line breaks.
     * @param aColumns
     *            The width to wrap at, in characters of the label's font.
     */
    public static void setText(final JLabel aLabel, final String aText, final int aColumns) {
        // Remember the text for re-wrapping when the font or the width changes.
        aLabel.putClientProperty(TEXT_KEY, new Wrap(aText, aColumns));
        // Add the listeners only once per label.
        if (aLabel.getClientProperty(LISTENER_KEY) == null) {
            // Re-wrap when the font changes.
            final PropertyChangeListener rewrap = aEvent -> rewrap(aLabel);
            aLabel.putClientProperty(LISTENER_KEY, rewrap);
            aLabel.addPropertyChangeListener("font", rewrap);
            // Fit the wrapped text to the new width on resize.
            aLabel.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(final ComponentEvent aEvent) {
                    fit(aLabel);
                }
            });
        }
        wrap(aLabel, aText, aColumns);
    }

    private static void rewrap(final JLabel aLabel) {
        // Only re-wrap while the label still shows the text set through this class.
        if (aLabel.getClientProperty(TEXT_KEY) instanceof final Wrap w && w.html.equals(aLabel.getText())) {
            wrap(aLabel, w.text, w.columns);
        }
    }

    private static void wrap(final JLabel aLabel, final String aText, final int aColumns) {
        // Clear any earlier fixed size so the label is measured afresh.
        aLabel.setPreferredSize(null);
        final FontMetrics fm = aLabel.getFontMetrics(aLabel.getFont());
        final int wrapWidth = aColumns * fm.charWidth('n'); // Columns measured in widths of 'n'.
        // Break long paths before handing the text to the HTML view, which only breaks at whitespace.
        final String html = html(breakLongPaths(aText, fm::stringWidth, wrapWidth));
        aLabel.setText(html);
        // Wrap is stored before this call, so html is recorded after setText; rewrap and fit
        // compare against it to detect foreign text.
        if (aLabel.getClientProperty(TEXT_KEY) instanceof final Wrap w) {
            w.html = html;
        }
        // Rebuild the HTML view for the new text.
        BasicHTML.updateRenderer(aLabel, html);
        if (aLabel.getClientProperty(BasicHTML.propertyKey) instanceof final View view) {
            // Size the view to the wrap width, so the preferred size reports the wrapped height instead of
            // a single long line.
            float width = Math.min(wrapWidth, view.getPreferredSpan(View.X_AXIS)); // Not wider than needed.
            width = Math.max(width, view.getMinimumSpan(View.X_AXIS)); // Never narrower than longest word.
            // A zero height lets the view lay out by width alone; the Y preferred span is then
            // read for that width.
            view.setSize(width, 0f);
            final float height = view.getPreferredSpan(View.Y_AXIS);
            final Insets insets = aLabel.getInsets();
            aLabel.setPreferredSize(new Dimension( //
                    (int) Math.ceil(width) + insets.left + insets.right, //
                    (int) Math.ceil(height) + insets.top + insets.bottom));
            if (aLabel.getClientProperty(TEXT_KEY) instanceof final Wrap w) {
                w.view = view;
                w.width = width;
                // fitted starts equal to width, so the first fit with enough room finds nothing to
                // change and returns.
                w.fitted = width;
            }
            // Applies the current actual width at once, since a label already sized would get no
            // resize event.
            fit(aLabel);
            return;
        }
    }

    private static void fit(final JLabel aLabel) {
        // Only fit while the label still shows the text set through this class.
        if (aLabel.getClientProperty(TEXT_KEY) instanceof final Wrap w && w.html.equals(aLabel.getText())
                && aLabel.getClientProperty(BasicHTML.propertyKey) instanceof final View view) {
            final Insets insets = aLabel.getInsets();
            final int available = aLabel.getWidth() - insets.left - insets.right;
            // An unlaid-out label has width 0; fitting then would squeeze the view to its minimum
            // span.
            if (available <= 0) {
                return;
            }
            // With enough room keep the wrap width, otherwise wrap at the available width, but never
            // narrower than the view's minimum.
            final float target = available >= Math.ceil(w.width) ? w.width
                    : Math.max(available, view.getMinimumSpan(View.X_AXIS));
            // Skip when the same view is already fitted to this width.
            if (view == w.view && Float.compare(target, w.fitted) == 0) {
                return;
            }
            view.setSize(target, 0f);
            w.view = view;
            w.fitted = target;
            // Apply the recalculated height, keeping the preferred width.
            final int height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)) + insets.top + insets.bottom;
            final Dimension pref = aLabel.getPreferredSize();
            // Only height is adjusted; the preferred width stays the wrap width so layouts do not
            // shrink the label step by step.
            if (pref.height != height) {
                aLabel.setPreferredSize(new Dimension(pref.width, height));
                aLabel.revalidate();
                aLabel.repaint();
            }
            return;
        }
    }

    /**
     * Per-label state kept as a client property: the source text and columns, the last HTML set,
     * and the view and widths last applied.
     */
    private static final class Wrap {
        private final String text;
        private final int columns;
        private String html = "";
        private @Nullable View view;
        /**
         * The width the text was wrapped at, between the view's minimum and the wrap width.
         */
        private float width;
        /**
         * The width the view was last sized to; equals width unless the label is narrower.
         */
        private float fitted;

        Wrap(final String aText, final int aColumns) {
            this.text = aText;
            this.columns = aColumns;
        }
    }

    /**
     * Breaks words wider than the maximum width that contain path separators, by inserting a newline after
     * a separator wherever the next segment would exceed the maximum width.
     *
     * @param aText
     *            The text that may include scattered paths.
     * @param aWidth
     *            Measures the width of a string.
     * @param aMaxWidth
     *            The allowed width to be filled with text.
     * @return The text with all long paths wrapped on their separators.
     */
    static String breakLongPaths(final String aText, final ToIntFunction<String> aWidth, final int aMaxWidth) {
        final StringBuilder out = new StringBuilder(aText.length() + 16);
        // The limit -1 keeps trailing empty strings, so trailing newlines and spaces survive the
        // round trip.
        final String[] lines = aText.split("\n", -1);
        // Process every line separately.
        for (int l = 0; l < lines.length; l++) {
            if (l > 0) {
                out.append('\n');
            }
            final String[] words = lines[l].split(" ", -1);
            // Process every token between spaces separately, keeping the spaces.
            for (int w = 0; w < words.length; w++) {
                if (w > 0) {
                    out.append(' ');
                }
                final String word = words[w];
                // Break only too wide words that contain a path separator.
                if (aWidth.applyAsInt(word) > aMaxWidth //
                        && (word.indexOf('\\') >= 0 || word.indexOf('/') >= 0)) {
                    final StringBuilder chunk = new StringBuilder();
                    int start = 0;
                    // Runs one step past the end so the final segment after the last separator is
                    // flushed like the others.
                    for (int i = 0; i <= word.length(); i++) {
                        final boolean end = i == word.length();
                        if (end || word.charAt(i) == '\\' || word.charAt(i) == '/') {
                            // Segment up to and including the separator, or the rest at the end.
                            final String segment = word.substring(start, end ? i : i + 1);
                            start = end ? i : i + 1;
                            // Break before the segment when adding it would exceed the maximum width.
                            if (!segment.isEmpty() && chunk.length() > 0 //
                                    && aWidth.applyAsInt(chunk + segment) > aMaxWidth) {
                                out.append(chunk).append('\n');
                                chunk.setLength(0);
                            }
                            chunk.append(segment);
                        }
                    }
                    // Place the rest of the path on the last line.
                    out.append(chunk);
                }
                // Other tokens are placed as is.
                else
                    out.append(word);
            }
        }
        return out.toString();
    }

    /**
     * Escapes the text and wraps it as HTML, turning newlines into visible line breaks.
     */
    static String html(final String aText) {
        // The ampersand goes first so the entities added for angle brackets are not escaped again.
        final String escaped = aText //
                .replace("&", "&amp;") //
                .replace("<", "&lt;") //
                .replace(">", "&gt;") //
                .replace("\n", "<br>");
        return "<html>" + escaped + "</html>";
    }

    /** Default wrap width, in characters. */
    public static final int DEFAULT_COLUMNS = 90;
}
