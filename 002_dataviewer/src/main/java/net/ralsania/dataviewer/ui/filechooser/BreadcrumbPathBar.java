package net.ralsania.dataviewer.ui.filechooser;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serial;
import java.nio.file.FileSystem;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.jspecify.annotations.Nullable;

/// Breadcrumb path navigation widget.
/// Displays a clickable path bar with separators (›).
/// Clicking the bar toggles to a text field for manual path entry.
public final class BreadcrumbPathBar extends JPanel {

	@Serial
	private static final long serialVersionUID = -6413899577957666653L;

	private static final String CARD_BREADCRUMB = "breadcrumb";
	private static final String CARD_EDIT = "edit";

	/// Number of leading segments to always show when space is tight
	private static final int KEEP_LEADING = 2;

	/**
	 * The card layout switches between the breadcrumb panel and the text field. breadcrumbVisible
	 * mirrors which card is shown.
	 */
	private final CardLayout cardLayout;
	private final JPanel cardPanel;
	private final JPanel breadcrumbPanel;
	private final JTextField editField;

	private transient @Nullable Path currentPath;
	private transient @Nullable FileSystem fileSystem;
	private String rootName = "Computer";
	private transient @Nullable Consumer<Path> navigationListener;

	/// All breadcrumb segments in order: root, then each path element.
	/// Each entry is the button and its preceding separator (null for the root).
	private final transient List<SegmentInfo> allSegments = new ArrayList<>();

	private boolean breadcrumbVisible = true;

	public BreadcrumbPathBar() {
		this.cardLayout = new CardLayout();
		this.cardPanel = new JPanel(cardLayout);

		// Breadcrumb panel
		this.breadcrumbPanel = new JPanel();
		breadcrumbPanel.setLayout(new BoxLayout(breadcrumbPanel, BoxLayout.X_AXIS));
		breadcrumbPanel.setOpaque(true);
		// Wrapper to align breadcrumbs to the left
		JPanel breadcrumbWrapper = new JPanel(new BorderLayout());
		breadcrumbWrapper.add(breadcrumbPanel, BorderLayout.WEST);
		breadcrumbWrapper.setOpaque(true);
		cardPanel.add(breadcrumbWrapper, CARD_BREADCRUMB);

		// Edit text field
		this.editField = new JTextField();
		cardPanel.add(editField, CARD_EDIT);

		this.setLayout(new BorderLayout());
		this.add(cardPanel, BorderLayout.CENTER);
		this.updateTextFieldStyle();

		// Clicking the bar enters edit mode
		breadcrumbWrapper.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				BreadcrumbPathBar.this.setEditing(true);
			}
		});

		// Setup edit field
		editField.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
		editField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					BreadcrumbPathBar.this.confirmEdit();
					e.consume();
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					BreadcrumbPathBar.this.cancelEdit();
					e.consume();
				}
			}
		});
		editField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Losing focus discards the edit. Enter is handled in keyPressed, which comes
				// before focus moves away.
				BreadcrumbPathBar.this.cancelEdit();
			}
		});

		// Handle resize for ellipsis
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Ellipsis is only recomputed while the breadcrumbs are visible. setPath and
				// setRootName rebuild them on return.
				if (breadcrumbVisible) {
					BreadcrumbPathBar.this.applyEllipsis();
				}
			}
		});
	}

	@Override
	public void updateUI() {
		super.updateUI();
		this.updateTextFieldStyle();
	}

	/// Sets the path to display in the breadcrumb.
	public void setPath(@Nullable Path aPath) {
		this.currentPath = aPath;
		// A null path keeps the previous file system, so edit mode can still parse typed paths.
		if (aPath != null) {
			this.fileSystem = aPath.getFileSystem();
		}
		this.rebuildBreadcrumbs();
		cardLayout.show(cardPanel, CARD_BREADCRUMB);
		this.breadcrumbVisible = true;
	}

	/// Sets the file system context (for path parsing in edit mode)
	public void setFileSystem(FileSystem aFileSystem) {
		this.fileSystem = aFileSystem;
	}

	/// Sets the display name of the file system root (e.g. "Computer", "server.example")
	public void setRootName(String aName) {
		// Null falls back to the default root label. The rebuild is deferred while editing;
		// setPath rebuilds later.
		this.rootName = aName != null ? aName : "Computer";
		if (breadcrumbVisible) {
			this.rebuildBreadcrumbs();
		}
	}

	/// Returns the current path
	public @Nullable Path getPath() {
		return this.currentPath;
	}

	/// Sets the navigation listener that is fired when the user selects a segment or enters a path
	public void setNavigationListener(Consumer<Path> aListener) {
		this.navigationListener = aListener;
	}

	/// Switches between edit mode and breadcrumb mode
	public void setEditing(boolean editing) {
		if (editing) {
			editField.setText(currentPath != null ? currentPath.toString() : "");
			editField.setForeground(UIManager.getColor("TextField.foreground"));
			cardLayout.show(cardPanel, CARD_EDIT);
			breadcrumbVisible = false;
			editField.requestFocusInWindow();
			editField.selectAll();
		} else {
			cardLayout.show(cardPanel, CARD_BREADCRUMB);
			breadcrumbVisible = true;
		}
	}

	/**
	 * updateUI is called by the JPanel constructor before this class's fields are assigned.
	 */
	private void updateTextFieldStyle() {
		// cardPanel is null during super constructor call before fields are initialized
		if (cardPanel == null) {
			return;
		}
		this.setBorder(UIManager.getBorder("TextField.border"));
		Color bg = UIManager.getColor("TextField.background");
		cardPanel.setBackground(bg);
		cardPanel.setOpaque(true);
		breadcrumbPanel.setBackground(bg);
		// Update the wrapper panel background too
		if (cardPanel.getComponentCount() > 0) {
			// Component 0 is the breadcrumb wrapper, because it is the first card added in the
			// constructor.
			cardPanel.getComponent(0).setBackground(bg);
		}
	}

	private void rebuildBreadcrumbs() {
		allSegments.clear();

		// Add root button
		allSegments.add(new SegmentInfo(createSegmentButton(rootName, rootName, null), null, true));

		if (currentPath != null) {
			// Collect path segments
			List<Path> segments = new ArrayList<>();
			Path root = currentPath.getRoot();
			if (root != null) {
				segments.add(root);
			}
			for (int i = 0; i < currentPath.getNameCount(); i++) {
				// Each segment is an absolute prefix of the path. For /a/b, the segments are /,
				// /a, /a/b. For a relative path the root step is absent.
				Path segmentPath = root != null ? root.resolve(currentPath.subpath(0, i + 1)) : currentPath.subpath(0, i + 1);
				segments.add(segmentPath);
			}

			for (int i = 0; i < segments.size(); i++) {
				Path segmentPath = segments.get(i);
				// The root segment has no file name, so its label is the root's own string form.
				String label = i == 0 && root != null ? root.toString() : segmentPath.getFileName().toString();

				JLabel sep = createSeparator();
				JButton btn = createSegmentButton(label, segmentPath.toString(), segmentPath);
				allSegments.add(new SegmentInfo(btn, sep, false));
			}
		}

		applyEllipsis();
	}

	/// Lays out breadcrumb segments, using "…" ellipsis if they don't fit.
	/// Always keeps the first [#KEEP_LEADING] segments and the last segments
	/// that fit, replacing the middle gap with "…".
	@SuppressWarnings("javadoc")
	private void applyEllipsis() {
		breadcrumbPanel.removeAll();

		int totalSegments = allSegments.size();
		if (totalSegments == 0) {
			breadcrumbPanel.revalidate();
			breadcrumbPanel.repaint();
			return;
		}

		int availableWidth = this.getWidth();
		// Before the first layout the width is 0, so everything is added and the resize listener
		// trims it later.
		if (availableWidth <= 0) {
			// Component not yet laid out — add all segments and let it resize later
			for (SegmentInfo info : allSegments) {
				if (info.separator != null) {
					breadcrumbPanel.add(info.separator);
				}
				breadcrumbPanel.add(info.button);
			}
			breadcrumbPanel.revalidate();
			breadcrumbPanel.repaint();
			return;
		}

		// Measure each segment width (button + its preceding separator)
		int[] widths = new int[totalSegments];
		for (int i = 0; i < totalSegments; i++) {
			SegmentInfo info = allSegments.get(i);
			int w = info.button.getPreferredSize().width;
			if (info.separator != null) {
				w += info.separator.getPreferredSize().width;
			}
			widths[i] = w;
		}

		// Check if everything fits
		int totalWidth = 0;
		for (int w : widths) {
			totalWidth += w;
		}

		if (totalWidth <= availableWidth) {
			// Everything fits — show all
			for (SegmentInfo info : allSegments) {
				if (info.separator != null) {
					breadcrumbPanel.add(info.separator);
				}
				breadcrumbPanel.add(info.button);
			}
			breadcrumbPanel.revalidate();
			breadcrumbPanel.repaint();
			return;
		}

		// Need ellipsis — keep first KEEP_LEADING segments
		int leadingCount = Math.min(KEEP_LEADING, totalSegments);
		int leadingWidth = 0;
		for (int i = 0; i < leadingCount; i++) {
			leadingWidth += widths[i];
		}

		// Ellipsis label width
		JLabel ellipsis = createSeparator();
		ellipsis.setText(" … ");
		int ellipsisWidth = ellipsis.getPreferredSize().width;

		// The budget can be negative. The trailing loop still takes at least the last segment, so
		// the current directory is always shown even if it overflows.
		int budget = availableWidth - leadingWidth - ellipsisWidth;

		// Collect trailing segments from the end that fit
		int trailingStart = totalSegments;
		int trailingWidth = 0;
		for (int i = totalSegments - 1; i >= leadingCount; i--) {
			int w = widths[i];
			// The check trailingStart < totalSegments lets the first (last-path) segment in
			// regardless of the budget. Scanning stops at the first segment that doesn't fit,
			// keeping the trailing run contiguous.
			if (trailingWidth + w > budget && trailingStart < totalSegments) {
				break;
			}
			trailingWidth += w;
			trailingStart = i;
		}

		// Add leading segments
		for (int i = 0; i < leadingCount; i++) {
			SegmentInfo info = allSegments.get(i);
			if (info.separator != null) {
				breadcrumbPanel.add(info.separator);
			}
			breadcrumbPanel.add(info.button);
		}

		// Add ellipsis if there's a gap between leading and trailing
		if (trailingStart > leadingCount) {
			breadcrumbPanel.add(ellipsis);
		}

		// Add trailing segments
		for (int i = trailingStart; i < totalSegments; i++) {
			SegmentInfo info = allSegments.get(i);
			if (info.separator != null) {
				breadcrumbPanel.add(info.separator);
			}
			breadcrumbPanel.add(info.button);
		}

		breadcrumbPanel.revalidate();
		breadcrumbPanel.repaint();
	}

	private JButton createSegmentButton(String aLabel, String aTooltip, @Nullable Path aNavigateTo) {
		JButton btn = new JButton(aLabel);
		btn.setBorderPainted(false);
		btn.setContentAreaFilled(false);
		btn.setFocusPainted(false);
		btn.setOpaque(false);
		btn.setMargin(new Insets(0, 2, 0, 2));
		btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		btn.setToolTipText(aTooltip);
		// Each button fires navigation to its own path, including null for the root-name button.
		btn.addActionListener(event -> fireNavigation(aNavigateTo));
		return btn;
	}

	private JLabel createSeparator() {
		JLabel sep = new JLabel("›");
		sep.setForeground(UIManager.getColor("Label.disabledForeground"));
		return sep;
	}

	private void confirmEdit() {
		String text = editField.getText().trim();
		// Empty text or no known file system cancels instead of navigating.
		if (text.isEmpty() || fileSystem == null) {
			this.cancelEdit();
			return;
		}
		try {
			Path newPath = fileSystem.getPath(text);
			this.setEditing(false);
			this.fireNavigation(newPath);
		} catch (InvalidPathException e) {
			// On an invalid path the field stays open with red text. setEditing(true) resets the
			// color on the next entry.
			editField.setForeground(Color.RED);
		}
	}

	private void cancelEdit() {
		this.setEditing(false);
	}

	private void fireNavigation(@Nullable Path aPath) {
		if (navigationListener != null) {
			navigationListener.accept(aPath);
		}
	}

	private record SegmentInfo(JButton button, @Nullable JLabel separator, boolean leading) {
	}
}
