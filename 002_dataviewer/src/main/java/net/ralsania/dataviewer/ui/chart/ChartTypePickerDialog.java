package net.ralsania.dataviewer.ui.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serial;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.ralsania.dataviewer.ui.IconRegistry;

import org.jspecify.annotations.Nullable;

/**
 * Modal dialog displaying available chart types as clickable tiles in a responsive grid with icon and display name. Selected tile
 * is highlighted; double-click or OK button selects and closes.
 */
public final class ChartTypePickerDialog extends JDialog {

  @Serial
  private static final long serialVersionUID = 63922050794688583L;

  /** Icon size in pixels within each tile */
  private static final int ICON_SIZE = 96;

  private final transient List<ChartTypeDefinition> chartTypes;
  private final transient List<ChartTypeTile> tiles = new ArrayList<>();
  private final JTextArea typeDescription;
  private @Nullable ChartTypeTile selectedTile;
  private transient @Nullable ChartTypeDefinition selected;

  private ChartTypePickerDialog(@Nullable Window aParent) {
    super(aParent, "Select Chart Type", Dialog.ModalityType.APPLICATION_MODAL);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    this.chartTypes = ChartTypeRegistry.getInstance().getTypes();

    // Header
    JLabel header = new JLabel("Select Chart Type");
    header.setFont(header.getFont().deriveFont(Font.BOLD, header.getFont().getSize() + 4f));
    header.setBorder(BorderFactory.createEmptyBorder(10, 15, 5, 15));

    // Chart type description
    typeDescription = new JTextArea(2, 40);
    typeDescription.setEditable(false);
    typeDescription.setLineWrap(true);
    typeDescription.setWrapStyleWord(true);
    typeDescription.setFont(UIManager.getFont("Label.font"));
    typeDescription.setBackground(UIManager.getColor("Panel.background"));
    typeDescription.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    // Grid of chart type tiles
    JPanel tileGrid = createTileGrid();
    JScrollPane tileScroll = new JScrollPane(tileGrid);
    tileScroll.setBorder(BorderFactory.createEmptyBorder());
    tileScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    tileScroll.getVerticalScrollBar().setUnitIncrement(16);

    // Re-layout the tile grid whenever the scroll pane is resized so
    // that the layout wraps tiles into the available width.
    tileScroll.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        // Deferred so the revalidate runs after the scroll pane's own resize handling, when the
        // viewport extent already reflects the new width that WrapLayout reads.
        SwingUtilities.invokeLater(() -> {
          tileGrid.revalidate();
          tileGrid.repaint();
        });
      }
    });

    JPanel center = new JPanel(new BorderLayout(0, 10));
    center.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));
    center.add(tileScroll, BorderLayout.CENTER);
    center.add(typeDescription, BorderLayout.SOUTH);

    // Buttons
    JButton btnOk = new JButton("OK");
    btnOk.addActionListener(event -> doOk());

    JButton btnCancel = new JButton("Cancel");
    btnCancel.addActionListener(event -> dispose());

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
    buttons.add(btnOk);
    buttons.add(btnCancel);

    // Compose
    JPanel content = new JPanel(new BorderLayout());
    content.add(header, BorderLayout.NORTH);
    content.add(center, BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);

    setContentPane(content);
    setPreferredSize(new Dimension(800, 550));
    pack();
    setLocationRelativeTo(aParent);

    // Pre-select the first tile
    if (!tiles.isEmpty()) {
      // Runs after pack so the description text is filled in from the start; with no registered
      // types nothing is selected and OK returns null.
      selectTile(tiles.get(0));
    }
  }

  /**
   * Build a fixed-size tile grid where all tiles share the same width (wide enough for the longest display name) and height
   * (enough for the icon plus the label). Dynamic layout reflows on the parent container resize.
   */
  private JPanel createTileGrid() {
    Font tileFont = UIManager.getFont("Label.font");
    if (tileFont == null) {
      tileFont = new Font("SansSerif", Font.PLAIN, 11);
    }
    FontMetrics fm = new JLabel().getFontMetrics(tileFont);

    // Compute tile size based on largest name
    int maxNameWidth = 0;
    for (ChartTypeDefinition type : chartTypes) {
      maxNameWidth = Math.max(maxNameWidth, fm.stringWidth(type.getName()));
    }
    // Width = max(icon width, label width), horizontal padding = 12 + 12
    int tileWidth = Math.max(ICON_SIZE, maxNameWidth) + 24;
    // Height = icon + label + padding above/below
    int tileHeight = ICON_SIZE + fm.getHeight() + 30;
    final Dimension tileSize = new Dimension(tileWidth, tileHeight);

    JPanel grid = new JPanel(new WrapLayout(FlowLayout.LEFT, 10, 10));
    grid.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

    for (ChartTypeDefinition type : chartTypes) {
      ChartTypeTile tile = new ChartTypeTile(type, tileSize);
      tiles.add(tile);
      grid.add(tile);
    }

    return grid;
  }

  private void selectTile(ChartTypeTile aTile) {
    // Re-selecting the current tile is a no-op, which avoids a needless repaint on every click of
    // the same tile.
    if (selectedTile == aTile) {
      return;
    }
    if (selectedTile != null) {
      selectedTile.setSelected(false);
    }
    selectedTile = aTile;
    if (selectedTile != null) {
      selectedTile.setSelected(true);
      typeDescription.setText(selectedTile.chartType.getDescription());
    } else {
      typeDescription.setText("");
    }
  }

  private void doOk() {
    // Captured before dispose so showDialog can read it after setVisible returns.
    selected = selectedTile != null ? selectedTile.chartType : null;
    dispose();
  }

  /**
   * Show the dialog and return the selected chart type definition, or null if cancelled.
   *
   * @param aParent
   *          parent component
   * @return the selected chart type definition, or null if the dialog was cancelled
   */
  public static @Nullable ChartTypeDefinition showDialog(Component aParent) {
    // A Window parent is used directly; otherwise its nearest Window ancestor is used, which may
    // be null and yields an unowned dialog.
    Window window = (aParent instanceof Window w) ? w : (Window)SwingUtilities.getAncestorOfClass(Window.class, aParent);
    ChartTypePickerDialog dlg = new ChartTypePickerDialog(window);
    // Blocks until the dialog is disposed because it is application-modal; selected is only set by
    // doOk, so Cancel or closing the window returns null.
    dlg.setVisible(true);
    return dlg.selected;
  }

  /**
   * Pre-select the tile matching the given chart type name (case-insensitive). If no match is found, the current selection is
   * kept.
   *
   * @param aName
   *          the chart type name to select, or null for no pre-selection
   */
  public void preselect(@Nullable String aName) {
    if (aName == null || aName.isEmpty()) {
      return;
    }
    for (ChartTypeTile tile : tiles) {
      if (aName.equalsIgnoreCase(tile.chartType.getName())) {
        selectTile(tile);
        return;
      }
    }
  }

  /**
   * Tile displaying a chart type's icon and name. Clicking selects the tile; double-clicking selects and closes the dialog.
   */
  private final class ChartTypeTile extends JPanel {

    private static final long serialVersionUID = 1L;

    final transient ChartTypeDefinition chartType;
    private final Dimension fixedSize;
    private boolean selected;

    ChartTypeTile(ChartTypeDefinition aType, Dimension aSize) {
      this.chartType = aType;
      this.fixedSize = aSize;

      setLayout(new BorderLayout(0, 6));
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      setOpaque(false);
      setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

      JLabel iconLabel = new JLabel();
      iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
      String iconName = aType.getIconName();
      if (iconName != null) {
        Icon icon = IconRegistry.getInstance().getIconForName(iconName, ICON_SIZE);
        iconLabel.setIcon(icon);
      }
      add(iconLabel, BorderLayout.CENTER);

      JLabel nameLabel = new JLabel(aType.getName());
      nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
      add(nameLabel, BorderLayout.SOUTH);

      MouseAdapter ma = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          // Selection happens on every click, so a double-click's first click already selects the
          // tile before the second closes the dialog.
          selectTile(ChartTypeTile.this);
          if (e.getClickCount() == 2) {
            doOk();
          }
        }
      };
      // Registered on the child labels as well, since they receive the mouse events over their own
      // area and the panel would miss those clicks.
      addMouseListener(ma);
      iconLabel.addMouseListener(ma);
      nameLabel.addMouseListener(ma);
    }

    void setSelected(boolean aSelected) {
      this.selected = aSelected;
      repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
      // Painting goes through a copy so the antialiasing hint and colours do not leak into the
      // children painted with the original Graphics.
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      int arc = 12;
      if (selected) {
        Color selBg = UIManager.getColor("List.selectionBackground");
        if (selBg == null) {
          selBg = new Color(0x33, 0x7a, 0xb7);
        }
        // The fill is the selection colour at alpha 60 of 255, a light tint, with the full colour
        // used for the outline.
        g2.setColor(new Color(selBg.getRed(), selBg.getGreen(), selBg.getBlue(), 60));
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
        g2.setColor(selBg);
        // Width and height are reduced by one because the outline's right and bottom edges would
        // otherwise fall outside the component.
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
      }

      g2.dispose();
      // Called after the highlight so the icon and name labels are drawn on top of it; the tile is
      // non-opaque, so the superclass does not paint over the highlight.
      super.paintComponent(g);
    }

    /**
     * Preferred, minimum and maximum all return the same shared size so layouts never stretch or
     * shrink a tile.
     */
    @Override
    public Dimension getPreferredSize() {
      return fixedSize;
    }

    @Override
    public Dimension getMinimumSize() {
      return fixedSize;
    }

    @Override
    public Dimension getMaximumSize() {
      return fixedSize;
    }
  }

  /**
   * FlowLayout that wraps components within scroll panes.
   */
  private static class WrapLayout extends FlowLayout {

    private static final long serialVersionUID = 1L;

    WrapLayout(int aAlign, int aHgap, int aVgap) {
      super(aAlign, aHgap, aVgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container aTarget) {
      return computeWrappedSize(aTarget);
    }

    @Override
    public Dimension minimumLayoutSize(Container aTarget) {
      // Minimum equals preferred so the scroll pane reserves the full wrapped height and scrolls
      // vertically instead of squeezing rows.
      return computeWrappedSize(aTarget);
    }

    private Dimension computeWrappedSize(Container aTarget) {
      synchronized (aTarget.getTreeLock()) {
        // Find the viewport width available for wrapping.
        // Try the viewport's extent size first, then the target's own width,
        // then the parent component's width. Fall back to Integer.MAX_VALUE
        // so that nothing wraps before any ancestor has a laid-out size.
        int maxWidth = 0;
        if (aTarget.getParent() instanceof JViewport viewport) {
          maxWidth = viewport.getExtentSize().width;
        }
        if (maxWidth <= 0) {
          maxWidth = aTarget.getWidth();
        }
        if (maxWidth <= 0 && aTarget.getParent() != null) {
          maxWidth = aTarget.getParent().getWidth();
        }
        if (maxWidth <= 0) {
          // First pass – no size info yet; report "no wrap" so that
          // all tiles are laid out in a single row.
          maxWidth = Integer.MAX_VALUE;
        }

        Insets insets = aTarget.getInsets();

        // Subtracts insets and both outer gaps so the wrap decision matches where FlowLayout
        // actually places components.
        int availableWidth = maxWidth - insets.left - insets.right - getHgap() * 2;
        int x = 0;
        int y = 0;
        int rowHeight = 0;

        for (int i = 0; i < aTarget.getComponentCount(); i++) {
          Component c = aTarget.getComponent(i);
          if (!c.isVisible()) {
            continue;
          }

          Dimension d = c.getPreferredSize();

          // Start new row if current row is full
          if (x > 0 && x + d.width > availableWidth) {
            y += rowHeight + getVgap();
            x = 0;
            rowHeight = 0;
          }

          x += d.width + getHgap();
          rowHeight = Math.max(rowHeight, d.height);
        }

        y += rowHeight;
        // Width is the measured width rather than the row width, so the grid fills the viewport
        // and never asks for horizontal scrolling.
        return new Dimension(maxWidth, y + insets.top + insets.bottom + getVgap() * 2);
      }
    }
  }
}
