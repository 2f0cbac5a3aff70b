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

/**
 * A path navigation bar that displays the current directory as clickable breadcrumbs
 * (e.g. "Computer › Users › Bob › Documents") and allows switching to a text field
 * for manual path editing by clicking on empty space.
 *
 * <p>Long paths are collapsed with ellipsis when the available width is insufficient.
 * The ellipsis is computed automatically based on the component's actual width.</p>
 */
@SuppressWarnings("java:S110")
public class BreadcrumbPathBar extends JPanel {

	private static final long serialVersionUID = -6413899577957666653L;

	private static final String CARD_BREADCRUMB = "breadcrumb";
	private static final String CARD_EDIT = "edit";

	/** Number of leading breadcrumb segments to always show (e.g. "Computer" and first drive). */
	private static final int KEEP_LEADING = 2;

	private final CardLayout cardLayout = new CardLayout();
	private final JPanel cardPanel = new JPanel( cardLayout );
	private final JPanel breadcrumbPanel = new JPanel();
	private final JTextField editField = new JTextField();

	/** Full path for path editing and display. */
	private transient @Nullable Path currentPath;
	/** File system for path resolution. */
	private transient @Nullable FileSystem fileSystem;
	/** Root segment name shown for the absolute root. */
	private String rootName = "Computer";
	/** Callback invoked when the user navigates to a path via breadcrumbs or text entry. */
	private transient @Nullable Consumer<Path> navigationListener;

	/** All segment buttons and separators. Kept in sync with {@link #breadcrumbPanel}. */
	private final transient List<SegmentInfo> allSegments = new ArrayList<>();

	private record SegmentInfo(JButton button, @Nullable JLabel separator, boolean leading) {
	}

	/** Whether breadcrumbs are currently shown (false = text field is showing). */
	private boolean breadcrumbVisible = true;

	/**
	 * Creates a new empty breadcrumb bar.
	 */
	public BreadcrumbPathBar() {
		setLayout( new BorderLayout() );

		breadcrumbPanel.setLayout( new BoxLayout( breadcrumbPanel, BoxLayout.X_AXIS ) );
		breadcrumbPanel.setOpaque( true );

		JPanel breadcrumbWrapper = new JPanel( new BorderLayout() );
		breadcrumbWrapper.add( breadcrumbPanel, BorderLayout.WEST );
		breadcrumbWrapper.setOpaque( true );

		cardPanel.add( breadcrumbWrapper, CARD_BREADCRUMB );
		cardPanel.add( editField, CARD_EDIT );
		add( cardPanel, BorderLayout.CENTER );

		updateTextFieldStyle();

		breadcrumbWrapper.addMouseListener( new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent aEvent) {
				setEditing( true );
			}
		} );

		editField.setBorder( BorderFactory.createEmptyBorder( 1, 2, 1, 2 ) );

		// Text field: Enter confirms, Escape cancels
		editField.addKeyListener( new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent aEvent) {
				if ( aEvent.getKeyCode() == KeyEvent.VK_ENTER ) {
					confirmEdit();
					aEvent.consume();
				} else if ( aEvent.getKeyCode() == KeyEvent.VK_ESCAPE ) {
					cancelEdit();
					aEvent.consume();
				}
			}
		} );

		// Focus lost: cancel editing
		editField.addFocusListener( new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent aEvent) {
				cancelEdit();
			}
		} );

		// Dynamically adjust ellipsis when component is resized
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (breadcrumbVisible) {
					applyEllipsis();
				}
			}
		});
	}

	@Override
	public void updateUI() {
		super.updateUI();
		updateTextFieldStyle();
	}

	/**
	 * Sets the current path without triggering the navigation listener.
	 *
	 * @param aPath the path to display, or {@code null} to clear.
	 */
	public void setPath(@Nullable Path aPath) {
		this.currentPath = aPath;
		if ( aPath != null ) {
			this.fileSystem = aPath.getFileSystem();
		}
		rebuildBreadcrumbs();
		cardLayout.show( cardPanel, CARD_BREADCRUMB );
		breadcrumbVisible = true;
	}

	/**
	 * Sets the file system used for path resolution.
	 *
	 * @param aFileSystem the file system.
	 */
	public void setFileSystem(FileSystem aFileSystem) {
		this.fileSystem = aFileSystem;
	}

	/**
	 * Sets the root segment name displayed when navigating to the absolute root (path = null).
	 *
	 * @param aName the root display name.
	 */
	public void setRootName(String aName) {
		rootName = aName != null ? aName : "Computer";
		if ( breadcrumbVisible ) {
			rebuildBreadcrumbs();
		}
	}

	/**
	 * Returns the current path.
	 *
	 * @return the current path, or {@code null} for the root computer view.
	 */
	public @Nullable Path getPath() {
		return currentPath;
	}

	/**
	 * Sets a listener that is called when the user navigates via breadcrumb button
	 * or text entry. The listener receives the target path, or {@code null} for
	 * the root computer view.
	 *
	 * @param aListener the navigation listener.
	 */
	public void setNavigationListener(Consumer<Path> aListener) {
		this.navigationListener = aListener;
	}

	/**
	 * Switches to edit mode showing the full path in the text field.
	 *
	 * @param aEditing {@code true} for edit mode, {@code false} for breadcrumb mode.
	 */
	public void setEditing(boolean aEditing) {
		if ( aEditing ) {
			editField.setText( currentPath != null ? currentPath.toString() : "" );
			editField.setForeground( UIManager.getColor( "TextField.foreground" ) );
			cardLayout.show( cardPanel, CARD_EDIT );
			breadcrumbVisible = false;
			editField.requestFocusInWindow();
			editField.selectAll();
		} else {
			cardLayout.show( cardPanel, CARD_BREADCRUMB );
			breadcrumbVisible = true;
		}
	}

	private void updateTextFieldStyle() {
		// updateUI runs from the JPanel super constructor before this class's field initializers,
		// so cardPanel can still be null here; this guard keeps that early call from failing.
		if ( cardPanel == null ) {
			return;
		}
		setBorder( UIManager.getBorder( "TextField.border" ) );
		Color bg = UIManager.getColor( "TextField.background" );
		cardPanel.setBackground( bg );
		cardPanel.setOpaque( true );
		breadcrumbPanel.setBackground( bg );
		if ( cardPanel.getComponentCount() > 0 ) {
			// Component 0 is the breadcrumb wrapper, added first in the constructor; it has no
			// field of its own, so it is reached by index.
			cardPanel.getComponent( 0 ).setBackground( bg );
		}
	}

	/** Rebuilds the complete list of all segments, then applies ellipsis. */
	private void rebuildBreadcrumbs() {
		allSegments.clear();

		// The root segment has no separator and navigates to null, which listeners read as the
		// root computer view.
		allSegments.add( new SegmentInfo( createSegmentButton( rootName, rootName, null ), null, true ) );

		if ( currentPath != null ) {
			List<Path> segments = new ArrayList<>();
			Path root = currentPath.getRoot();
			if ( root != null ) {
				segments.add( root );
			}
			for ( int i = 0; i < currentPath.getNameCount(); i++ ) {
				// Each prefix is resolved against the root so segment paths stay absolute; for
				// "/a/b" this yields "/", "/a", "/a/b". Relative paths have no root and keep
				// relative prefixes.
				segments.add( root != null ? root.resolve( currentPath.subpath( 0, i + 1 ) ) : currentPath.subpath( 0, i + 1 ) );
			}

			for ( int i = 0; i < segments.size(); i++ ) {
				Path segmentPath = segments.get( i );
				// The root's getFileName() is null, so the first segment of an absolute path is
				// labelled with root.toString() instead.
				String label = (i == 0 && root != null) ? root.toString() : segmentPath.getFileName().toString();
				JLabel sep = createSeparator();
				JButton btn = createSegmentButton( label, segmentPath.toString(), segmentPath );
				allSegments.add( new SegmentInfo( btn, sep, false ) );
			}
		}

		applyEllipsis();
	}

	/**
	 * Measures all segments and decides whether to show them all or collapse
	 * the middle with an ellipsis. Called whenever the path changes or the
	 * component is resized.
	 */
	private void applyEllipsis() {
		// Segments are re-added from allSegments on every call, so the panel only ever holds the
		// subset chosen for the current width.
		breadcrumbPanel.removeAll();

		int totalSegments = allSegments.size();
		if ( totalSegments == 0 ) {
			breadcrumbPanel.revalidate();
			breadcrumbPanel.repaint();
			return;
		}

		// If width is not yet available, show all segments
		int availableWidth = getWidth();
		// Before the first layout the width is zero; showing everything avoids collapsing against
		// a meaningless width, and the resize listener recomputes once a real width exists.
		if ( availableWidth <= 0 ) {
			for ( SegmentInfo segment : allSegments ) {
				if ( segment.separator != null ) {
					breadcrumbPanel.add( segment.separator );
				}
				breadcrumbPanel.add( segment.button );
			}
			breadcrumbPanel.revalidate();
			breadcrumbPanel.repaint();
			return;
		}

		// Calculate preferred width for each segment
		int[] widths = new int[totalSegments];
		for ( int i = 0; i < totalSegments; i++ ) {
			SegmentInfo segment = allSegments.get( i );
			int buttonWidth = segment.button.getPreferredSize().width;
			int separatorWidth = segment.separator != null ? segment.separator.getPreferredSize().width : 0;
			widths[i] = buttonWidth + separatorWidth;
		}

		// Check if all segments fit
		int totalWidth = 0;
		for ( int w : widths ) {
			totalWidth += w;
		}

		if ( totalWidth > availableWidth ) {
			// Collapse middle: keep leading segments + "…" + trailing segments that fit
			int leadingCount = Math.min( KEEP_LEADING, totalSegments );
			int leadingWidth = 0;
			for ( int i = 0; i < leadingCount; i++ ) {
				leadingWidth += widths[i];
			}

			// Measure ellipsis
			JLabel ellipsis = createSeparator();
			ellipsis.setText( " … " );
			int ellipsisWidth = ellipsis.getPreferredSize().width;

			// How many trailing segments fit in the remaining width?
			int budget = availableWidth - leadingWidth - ellipsisWidth;
			int trailingStart = totalSegments;
			int trailingWidth = 0;
			for ( int i = totalSegments - 1; i >= leadingCount; i-- ) {
				int w = widths[i];
				// The check only applies after one trailing segment was taken, so the current
				// directory is always shown even if it does not fit. Example: widths
				// [60,40,50,50,80], available 200, ellipsis 20 gives budget 100; 80 is taken,
				// 80+50 exceeds it, so the bar shows 60,40,…,80.
				if ( trailingWidth + w > budget && trailingStart < totalSegments ) {
					break; // don't include more than what fits (but always include at least the last)
				}
				trailingWidth += w;
				trailingStart = i;
			}

			// Render leading
			for ( int i = 0; i < leadingCount; i++ ) {
				SegmentInfo segment = allSegments.get( i );
				if ( segment.separator != null ) {
					breadcrumbPanel.add( segment.separator );
				}
				breadcrumbPanel.add( segment.button );
			}

			// Render ellipsis if there is a gap between leading and trailing
			if ( trailingStart > leadingCount ) {
				breadcrumbPanel.add( ellipsis );
			}

			// Render trailing
			for ( int i = trailingStart; i < totalSegments; i++ ) {
				SegmentInfo segment = allSegments.get( i );
				if ( segment.separator != null ) {
					breadcrumbPanel.add( segment.separator );
				}
				breadcrumbPanel.add( segment.button );
			}
		} else {
			// All fit: render all
			for ( SegmentInfo segment : allSegments ) {
				if ( segment.separator != null ) {
					breadcrumbPanel.add( segment.separator );
				}
				breadcrumbPanel.add( segment.button );
			}
		}

		breadcrumbPanel.revalidate();
		breadcrumbPanel.repaint();
	}

	private JButton createSegmentButton(String aLabel, String aTooltip, @Nullable Path aNavigateTo) {
		JButton btn = new JButton( aLabel );
		btn.setBorderPainted( false );
		btn.setContentAreaFilled( false );
		btn.setFocusPainted( false );
		btn.setOpaque( false );
		btn.setMargin( new Insets( 0, 2, 0, 2 ) );
		btn.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
		btn.setToolTipText( aTooltip );
		// aNavigateTo is captured per button, so each segment fires its own path; null means the
		// root view.
		btn.addActionListener( event -> fireNavigation( aNavigateTo ) );
		return btn;
	}

	private JLabel createSeparator() {
		JLabel sep = new JLabel( "\u203A" );
		sep.setForeground( UIManager.getColor( "Label.disabledForeground" ) );
		return sep;
	}

	private void confirmEdit() {
		// Enter on an empty field cancels instead of navigating, and nothing happens until a file
		// system is known from setPath or setFileSystem.
		String text = editField.getText().trim();
		if ( !text.isEmpty() && fileSystem != null ) {
			try {
				Path newPath = fileSystem.getPath( text );
				// Back to breadcrumbs before firing, so the listener sees breadcrumb mode and can
				// call setPath to show the new location.
				setEditing( false );
				fireNavigation( newPath );
			} catch ( InvalidPathException e ) {
				// The field stays in edit mode with red text so the user can correct the input;
				// setEditing(true) resets the colour.
				editField.setForeground( Color.RED );
			}
		} else {
			cancelEdit();
		}
	}

	private void cancelEdit() {
		// Leaves currentPath untouched; the next setEditing(true) refills the field from it.
		setEditing( false );
	}

	private void fireNavigation(@Nullable Path aPath) {
		if ( navigationListener != null ) {
			navigationListener.accept( aPath );
		}
	}
}
