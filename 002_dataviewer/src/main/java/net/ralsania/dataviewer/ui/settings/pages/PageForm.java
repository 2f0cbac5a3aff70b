package net.ralsania.dataviewer.ui.settings.pages;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ConstantSize;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.ralsania.dataviewer.ui.settings.FieldBinder;
import net.ralsania.dataviewer.ui.settings.FieldRow;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.settings.ValueField;
import net.ralsania.dataviewer.ui.widgets.WrappedText;

import org.jspecify.annotations.Nullable;

/**
 * Lays a settings page out on a {@link FormLayout} grid of {@code label : widget [action]}, with each {@link FieldRow}'s state line
 * placed under its row.
 *
 * <p>
 * Cell constraints are built per call, since a {@link CellConstraints} is mutable. Rows are only ever appended at the end of the grid.
 * </p>
 *
 * <p>
 * Every line but the first is preceded by a {@link Gap} row that only takes space when the line shows and some earlier line shows, so
 * hidden lines leave no stray air. A {@link Section} collects the cells placed while it is open and can hide or show them as one.
 * </p>
 */
public class PageForm implements SettingsPage {

  /** The grid columns «label : widget [action]». */
  static final String COLUMNS = "max(80dlu;pref), 4dlu, fill:default:grow, 4dlu, pref";

  /** Wrap width in characters for {@link #note notes}. */
  private static final int PROSE_CHARS = 70;

  /** The air between two rows. */
  private static final ConstantSize ROW_GAP = Sizes.DLUY3;
  /** The air before a heading. */
  private static final ConstantSize HEADING_GAP = Sizes.DLUY9;

  private static final int LABEL_COLUMN = 1;
  private static final int WIDGET_COLUMN = 3;
  private static final int STATUS_COLUMN = 5;
  private static final int ALL_COLUMNS = 5;

  private final JPanel panel;
  private final FormLayout layout;
  private final JPanel content;

  /** Every line of the page, in order. */
  private final List<Line> lines = new ArrayList<>();
  /** The section the next cell belongs to, or {@code null} between sections. */
  private @Nullable Section open;

  public PageForm() {
    panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    layout = new FormLayout(COLUMNS, "");
    content = new JPanel(layout);
    content.setOpaque(false);
    panel.add(content, BorderLayout.NORTH);
  }

  @Override
  public JComponent component() {
    return panel;
  }

  /** Opens a new grid line at the end, preceded by a gap row unless it is the first, and answers its record. */
  private Line nextLine(ConstantSize aGap) {
    // The index is the line's position in lines, which Gap.taken walks backwards from; lines are
    // only appended, so it stays valid.
    var line = new Line(lines.size());
    // The first line gets no gap row, so a page with one line has exactly one grid row before any
    // state line.
    if (layout.getRowCount() > 0) {
      layout.appendRow(RowSpec.decode("pref"));
      // The gap sits in the label column alone; its width is always 0, so only its height shapes
      // the row.
      content.add(new Gap(lines, line, aGap), new CellConstraints().xy(LABEL_COLUMN, layout.getRowCount()));
    }

    layout.appendRow(RowSpec.decode("pref"));
    // Recorded after the gap row is appended, so for every line but the first this is the gap
    // row's index plus one.
    line.row = layout.getRowCount();
    lines.add(line);
    return line;
  }

  /** Places a component in the grid — adopting the open section, if there is one. */
  private void place(Line aLine, JComponent aComponent, CellConstraints aAt) {
    content.add(aComponent, aAt);
    aLine.components.add(aComponent);
    var s = open;
    if (s != null) {
      s.components.add(aComponent);
    }
  }

  /** A full-width note, wrapping at {@link #PROSE_CHARS}. */
  public PageForm note(String aText) {
    var line = nextLine(ROW_GAP);
    place(line, WrappedText.label(aText, PROSE_CHARS), new CellConstraints().xyw(LABEL_COLUMN, line.row, ALL_COLUMNS));
    return this;
  }

  /** A full-width titled separator, with more air above it than a row. */
  public PageForm heading(String aText) {
    var line = nextLine(HEADING_GAP);
    place(line, DefaultComponentFactory.getInstance().createSeparator(aText),
        new CellConstraints().xyw(LABEL_COLUMN, line.row, ALL_COLUMNS));
    return this;
  }

  /** Adds a widget row, with its state line directly under it, spanning the widget and action columns. */
  public PageForm row(FieldRow aRow) {
    var line = nextLine(ROW_GAP);

    var widget = aRow.widget();
    var label = aRow.label();
    if (label != null) {
      // Added directly rather than through place, so a row's label, widget and action never join
      // the open section's components; the section hides them through the FieldRow instead.
      content.add(label, labelAt(line.row, widget));
      line.components.add(label);
    }

    content.add(widget, widgetAt(line.row, widget));
    // The action is anchored left so a short status control sits right after the widget instead of
    // stretching across the pref-sized column.
    content.add(aRow.stateAction(), new CellConstraints().xy(STATUS_COLUMN, line.row, "left, center"));
    line.components.add(widget);
    line.components.add(aRow.stateAction());

    // This extra row gets no gap and no Line, so Gap.shows never looks at the state line; its row
    // index is not recorded either.
    layout.appendRow(RowSpec.decode("pref"));
    // A span of WIDGET_COLUMN (3) from column 3 covers columns 3 to 5, the widget, its spacer and
    // the action column.
    content.add(aRow.stateLine(), new CellConstraints().xyw(WIDGET_COLUMN, layout.getRowCount(), WIDGET_COLUMN));
    // The state line is set apart, not placed: the section decides its visibility from the row.

    var s = open;
    if (s != null) {
      s.rows.add(aRow);
    }

    return this;
  }

  public PageForm labelled(JLabel aLabel, JComponent aComponent) {
    var line = nextLine(ROW_GAP);
    aLabel.setLabelFor(aComponent);
    place(line, aLabel, labelAt(line.row, aComponent));
    place(line, aComponent, widgetAt(line.row, aComponent));
    return this;
  }

  public PageForm labelled(String aLabel, JComponent aComponent) {
    return labelled(new JLabel(aLabel + ":"), aComponent);
  }

  private static CellConstraints labelAt(int aRow, JComponent aWidget) {
    // A label beside a multi-line widget is pinned to the top so it lines up with the first
    // visible entry.
    return new CellConstraints().xy(LABEL_COLUMN, aRow, isList(aWidget) ? "left, top" : "left, center");
  }

  private static CellConstraints widgetAt(int aRow, JComponent aWidget) {
    // Compact widgets stay at preferred width, left-aligned; all others fill the grow column.
    return new CellConstraints().xy(WIDGET_COLUMN, aRow, keepsPreferredWidth(aWidget) ? "left, center" : "fill, center");
  }

  /**
   * Spinners, combo boxes and check boxes take no more space than they need; everything else (field, scroll pane) takes the full column
   * width.
   */
  private static boolean keepsPreferredWidth(JComponent aWidget) {
    return aWidget instanceof JComboBox || aWidget instanceof JSpinner || aWidget instanceof JCheckBox;
  }

  /** A list that owns several lines wants its label anchored top, not floating mid-height above the first one. */
  private static boolean isList(JComponent aWidget) {
    return aWidget instanceof JScrollPane || aWidget instanceof JList || aWidget instanceof JTable;
  }

  /** Adds a full-width widget. */
  public PageForm add(JComponent aComponent) {
    var line = nextLine(ROW_GAP);
    place(line, aComponent, new CellConstraints().xyw(LABEL_COLUMN, line.row, ALL_COLUMNS));
    return this;
  }

  /** Adds a widget spanning the widget and action columns, aligned with fields. */
  public PageForm addInFieldColumn(JComponent aComponent) {
    var line = nextLine(ROW_GAP);
    // The span of 3 starting at column 3 reaches the action column, matching a row's state line.
    place(line, aComponent, new CellConstraints().xyw(WIDGET_COLUMN, line.row, WIDGET_COLUMN));
    return this;
  }

  /** Arranges small widgets side by side in one row. */
  public static JPanel inline(JComponent... aParts) {
    var columns = new StringBuilder();
    for (int i = 0; i < aParts.length; i++) {
      // Three parts give "default, 4dlu, default, 4dlu, default"; no parts give an empty column
      // spec.
      columns.append(i == 0 ? "default" : ", 4dlu, default");
    }

    var res = new JPanel(new FormLayout(columns.toString(), "pref"));
    res.setOpaque(false);
    for (int i = 0; i < aParts.length; i++) {
      // Parts go in the odd columns 1, 3, 5, skipping the 4dlu spacers.
      res.add(aParts[i], new CellConstraints().xy(LABEL_COLUMN + 2 * i, 1, "fill, center"));
    }

    return res;
  }

  /** Collects the cells {@code aContent} places into a {@link Section}. Sections do not nest. */
  public Section section(Runnable aContent) {
    // A nested call would otherwise overwrite open and then clear it in the finally, dropping
    // cells from the outer section.
    if (open != null) {
      throw new IllegalStateException("sections do not nest");
    }

    var s = new Section();
    open = s;
    try {
      aContent.run();
    } finally {
      // Cleared even if aContent throws, so a failed section never captures later cells.
      open = null;
    }
    return s;
  }

  /** One grid line: its index, its grid row and the cells it holds, for {@link Gap gaps} to ask. */
  private static final class Line {
    private final int index;
    private final List<Component> components = new ArrayList<>();
    private int row;

    Line(int aIndex) {
      index = aIndex;
    }

    /** Whether anything on it can be seen — a visible label with neither icon nor text does not count. */
    boolean shows() {
      for (var c : components) {
        // A label counts only with an icon or non-empty text, so the empty label a check row
        // passes leaves its line's gap to the widget alone.
        if (c.isVisible() && (!(c instanceof JLabel l) || l.getIcon() != null || l.getText() != null && !l.getText().isEmpty())) {
          return true;
        }
      }
      return false;
    }
  }

  /** The air before one line; it collapses to nothing unless there is something to separate. */
  private static final class Gap extends JComponent {
    private static final long serialVersionUID = 1;

    private final transient List<Line> lines;
    private final transient Line line;
    private final transient ConstantSize size;

    Gap(List<Line> aLines, Line aLine, ConstantSize aSize) {
      lines = aLines;
      line = aLine;
      size = aSize;
    }

    /** Whether this gap has anything to separate: the line shows, and something comes before it that shows. */
    private boolean taken() {
      if (!line.shows()) {
        return false;
      }
      // Scans every earlier line on each size query, so layout cost grows with the square of the
      // line count.
      for (int i = line.index - 1; i >= 0; i--) {
        if (lines.get(i).shows()) {
          return true;
        }
      }
      return false;
    }

    @Override
    public Dimension getPreferredSize() {
      // Returning the same size for minimum, preferred and maximum keeps the layout from
      // stretching or shrinking a gap row.
      return new Dimension(0, taken() ? size.getPixelSize(this) : 0);
    }

    @Override
    public Dimension getMinimumSize() {
      return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
      return getPreferredSize();
    }
  }

  /**
   * A run of cells the page hides or shows as one. Built inside {@link PageForm#section(Runnable)}; the section remembers its components
   * and rows, and which of them were visible when it was hidden.
   */
  public final class Section {

    private final List<JComponent> components = new ArrayList<>();
    private final List<FieldRow> rows = new ArrayList<>();
    private final List<Boolean> componentsShown = new ArrayList<>();
    private final List<Boolean> rowsShown = new ArrayList<>();
    private boolean shown = true;

    private Section() {
    }

    /** Hides or shows the whole run; on showing, each cell gets back the visibility it had when hidden. */
    public void setVisible(boolean aVisible) {
      // Returning early keeps a second hide from overwriting the remembered visibilities with
      // all-false.
      if (aVisible == shown) {
        return;
      }

      shown = aVisible;
      if (aVisible) {
        for (int i = 0; i < components.size(); i++) {
          // componentsShown lines up with components by index; it is only filled on hiding, and
          // showing is only reached after a hide because shown starts true.
          components.get(i).setVisible(componentsShown.get(i));
        }
        for (int i = 0; i < rows.size(); i++) {
          rows.get(i).setVisible(rowsShown.get(i));
        }
      } else {
        componentsShown.clear();
        rowsShown.clear();
        for (var c : components) {
          componentsShown.add(c.isVisible());
          c.setVisible(false);
        }
        for (var r : rows) {
          rowsShown.add(r.isVisible());
          r.setVisible(false);
        }
      }

      // Gap heights depend on visibility, so the grid must be laid out again after any change.
      content.revalidate();
      content.repaint();
    }
  }

  // ------------------------------------------------------------------------
  // Field factories — each adds a FieldRow whose widget is bound to its field.
  // ------------------------------------------------------------------------

  private static final System.Logger LOGGER = System.getLogger(PageForm.class.getName());
  /** The level at which an out-of-range spinner value is logged. */
  private static final System.Logger.Level WARNING_LEVEL = System.Logger.Level.WARNING;

  /** A one-line text field in a row. */
  public PageForm text(ValueField<String> aField, int aColumns) {
    var t = new JTextField(aColumns);
    FieldBinder.bind(t, aField);
    return row(new FieldRow(aField, t, null));
  }

  /** A boolean field — a check box carrying the field's label. */
  public PageForm check(ValueField<Boolean> aField) {
    var box = new JCheckBox(aField.label());
    FieldBinder.bind(box, aField);
    return row(new FieldRow(aField, box, ""));
  }

  /**
   * A spinner over {@code aMin}–{@code aMax} in steps of {@code aStep}.
   *
   * <p>
   * A stored value outside the range is logged and shown clamped to the range; if the field is writable, the clamped value is set on the
   * spinner so it is written back.
   * </p>
   */
  public PageForm spinner(ValueField<Integer> aField, int aMin, int aMax, int aStep) {
    var stored = aField.value();
    // For stored 150 with range 0..100, shown is 100 and the warning reports 150; Math.clamp
    // throws if aMin exceeds aMax.
    var shown = Math.clamp(stored, aMin, aMax);
    if (shown != stored) {
      LOGGER.log(WARNING_LEVEL, "{0} = {1} is outside {2}..{3}; the page shows {4}", aField.id(), stored, aMin, aMax, shown);
    }

    // SpinnerNumberModel needs min <= value <= max, which the clamp above guarantees.
    var s = new JSpinner(new SpinnerNumberModel(shown, aMin, aMax, aStep));
    FieldBinder.bind(s, aField);
    // A read-only field keeps its stored value; the spinner only displays the clamped one.
    if (shown != stored && aField.state().isWritable()) {
      // Setting the value after binding writes the clamped value back to the field.
      s.setValue(shown);
    }
    return row(new FieldRow(aField, s, null));
  }

  /** Paints a list value through its presentation text. */
  private static final class TextRenderer<E> extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1;

    private final transient Function<E, String> text;

    TextRenderer(Function<E, String> aText) {
      text = aText;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Component getListCellRendererComponent(JList<?> aList, Object aValue, int aIndex, boolean aSelected, boolean aFocus) {
      super.getListCellRendererComponent(aList, aValue, aIndex, aSelected, aFocus);
      // A null value, such as an empty combo selection, keeps the text the superclass set rather
      // than reaching the function.
      if (aValue != null) {
        setText(text.apply((E) aValue));
      }
      return this;
    }
  }

  /**
   * A combo box over {@code aValues}, shown through {@code aRenderer} when given.
   */
  public <E> PageForm combo(ValueField<E> aField, List<E> aValues, @Nullable Function<E, String> aRenderer) {
    var combo = new JComboBox<E>();
    for (var v : aValues) {
      // Items are added before binding so the binder finds the stored value among them.
      combo.addItem(v);
    }

    if (aRenderer != null) {
      combo.setRenderer(new TextRenderer<>(aRenderer));
    }
    FieldBinder.bind(combo, aField);
    return row(new FieldRow(aField, combo, null));
  }
}
