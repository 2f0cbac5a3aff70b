package net.ralsania.dataviewer.ui.tableview;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.geom.Dimension2D;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.fonts.ChainedFont;
import net.ralsania.dataviewer.ui.fonts.FontHelper;
import net.ralsania.dataviewer.ui.text.HexBoxPlaceholderPainter;
import net.ralsania.dataviewer.ui.text.StyledText;
import net.ralsania.dataviewer.ui.text.StyledTextPainter;
import net.ralsania.dataviewer.ui.text.StyledTextSpan;

import org.jspecify.annotations.Nullable;

/**
 * Cell renderer for data values that may carry a formatted form: the first model column shows
 * {@code Value - FormattedValue} (with the formatted part in the label color) when the two differ,
 * all other columns show the formatted value only.
 */
final class DecodedValueCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;
    static final String SEPARATOR = " - ";

    private final transient StyledTextPainter painter = new StyledTextPainter();
    private transient @Nullable List<StyledTextSpan> spans;
    private transient @Nullable StyledText styledText;
    private transient @Nullable Font chainBase;
    private transient @Nullable ChainedFont chainedFont;

    DecodedValueCellRenderer() {
        // Single line only; text that does not fit is cut.
        painter.setAllowLineWrapping(false);
        painter.setCutOnOverflow(true);
    }

    @Override
    public Component getTableCellRendererComponent(final JTable aTable, final @Nullable Object aValue, final boolean aIsSelected, final boolean aHasFocus, final int aRow, final int aColumn) {
        // The renderer is shared across cells, so the styled state from the previous cell is
        // cleared first.
        spans = null;
        styledText = null;
        // The column test uses the model index, so the value-plus-decoding form follows the first
        // model column even when the user reorders columns.
        final int midx = aTable.convertColumnIndexToModel(aColumn);
        var shown = aValue;
        String nativeStr = null;
        String decode = null;

        if (aValue instanceof final IDataValue dv) {
            nativeStr = dv.getValueAsString();
            final String formatted = dv instanceof final DataValueFormatted dvf ? dvf.getFormattedValue() : nativeStr;

            if (midx == 0) {
                // When the formatted text equals the native text, the cell stays plain and no
                // styled spans are built.
                if (!Objects.equals(nativeStr, formatted)) {
                    decode = formatted;
                    shown = nativeStr + SEPARATOR + formatted;
                }
                else {
                    shown = nativeStr;
                }
            }
            else {
                shown = formatted;
            }
        }

        // The lead-selection row is drawn with a focus border even when the table has no focus, so
        // the current row stays visible.
        final var lsi = aTable.getSelectionModel().getLeadSelectionIndex();
        // The combined text is still set on the label; paintComponent clears it only while
        // painting the chrome.
        final var c = super.getTableCellRendererComponent(aTable, shown, aIsSelected, aHasFocus || lsi == aRow, aRow, aColumn);

        if (decode != null) {
            final Color foreground = getForeground();
            // On the selected row the decoded part uses the selection foreground, so the whole
            // row reads uniformly.
            final Color label = aIsSelected ? foreground : UIHelper.getLabelTextColor();

            // A null native string is shown as empty, so the first span always has text.
            spans   = decodedSpans(nativeStr != null ? nativeStr : "", decode, foreground, label, chainedFont(getFont()));
            styledText = StyledText.create(spans.toArray(StyledTextSpan[]::new));
        }

        return c;
    }

    /**
     * The three spans of a decoded value: the native value and the {@link #SEPARATOR separator} in
     * {@code foreground}, and the decoded text in {@code label}.
     * The caller passes {@link UIHelper#getLabelTextColor()}, or the selection {@code foreground} on the
     * selected row.
     */
    private static List<StyledTextSpan> decodedSpans(final String aNative, final String aDecode, final Color aForeground, final Color aLabel, final ChainedFont aFont) {
        return List.of(
                StyledTextSpan.builder().font(aFont).foreground(aForeground).text(aNative).build(),
                StyledTextSpan.builder().font(aFont).foreground(aForeground).text(SEPARATOR).build(),
                StyledTextSpan.builder().font(aFont).foreground(aLabel).text(aDecode).build()
        );
    }

    /** Test hook: the spans painted for the last rendered cell, or {@code null} for a plain cell. */
    @Nullable List<StyledTextSpan> spansForTest() {
        return spans;
    }

    /**
     * Returns — caching it per base font while the table font is unchanged — the font chain used for
     * the styled text: the table font first, then the shared fallback, symbol and emoji fonts at the
     * same size. A font change rebuilds the chain and updates the painter's cut indicator and
     * placeholder fonts.
     */
    private ChainedFont chainedFont(final Font aFont) {
        var res = chainedFont;
        // Font equality rather than identity decides the rebuild, so an equal font from a new call
        // reuses the chain.
        if (res == null || !aFont.equals(chainBase)) {
            final var fh = FontHelper.getSharedInstance();
            final float size = aFont.getSize2D();
            // All fallback fonts take the table font size, so mixed-script text in one cell keeps
            // a single line height.
            res = new ChainedFont(aFont, fh.getFallbackFont(size), fh.getSymbolFont(size), fh.getEmojiFont(size));
            chainedFont = res;
            chainBase = aFont;
            // Cut indicator in the table font.
            painter.setCutIndicatorFont(aFont);
            // Characters that cannot be shown are painted as red hex boxes.
            painter.setPlaceholderPainter(new HexBoxPlaceholderPainter(aFont, Color.red, null, Color.red, 1, 0));
        }
        return res;
    }

    @Override
    public Dimension getPreferredSize() {
        final Dimension plain = super.getPreferredSize();
        final StyledText text = styledText;

        // An explicitly set preferred size wins; the styled measurement only replaces the label's
        // own estimate.
        if (text != null && !isPreferredSizeSet()) {
            // A decoded cell is painted by the styled painter, so measure it with the same painter.
            final var i = getInsets();
            final var size = painter.calculateSize(text, 0d, this);

            return new Dimension(
                    (int) Math.ceil(size.getWidth()) + i.left + i.right,
                    Math.max(plain.height, (int) Math.ceil(size.getHeight()) + i.top + i.bottom)
            );
        }

        return plain;
    }

    @Override
    protected void paintComponent(final Graphics aG) {
        final StyledText text = styledText;

        if (text == null) {
            super.paintComponent(aG);
            return;
        }

        // Border and background via the default label painting, with the text cleared so only
        // the chrome is drawn.
        final var plain = getText();
        // The label text is restored right after the chrome is painted because getPreferredSize
        // and accessibility still read it.
        setText("");
        super.paintComponent(aG);
        setText(plain);

        final var g2 = (Graphics2D) aG.create();

        try {
            @SuppressWarnings("unchecked")
            final var hints = (Map<Object, Object>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");

            if (hints != null) {
                g2.addRenderingHints(hints);
            }

            final var i = getInsets();
            final double textHeight = painter.calculateSize(text, 0d, this).getHeight();
            // Vertical centring within the cell; a cell shorter than the text gives a negative y
            // and is clipped.
            final int y = (int) ((getHeight() - textHeight) / 2d);

            // The available width excludes the insets, so cut-on-overflow trims within the border.
            painter.paint(text, (double) getWidth() - i.left - i.right, this, g2, i.left, y);
        }
        finally {
            g2.dispose();
        }
    }
}
