/*
 * Swing dialog that collects the settings for seeding or refreshing the metadata store archive:
 * the target store file, a repository tag or branch, an optional local source folder, and refresh
 * and dry-run flags. The OK button is enabled only while the target field parses to a path through
 * MetadataCacheSelection.parse. A document listener and the Browse buttons keep that check
 * current. After the dialog closes, a caller reads getSelectedTarget and passes that path to
 * request, which picks a local-folder or download SeedRequest from the fields' state.
 */
package net.ralsania.dataviewer.ui.metadatacache;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.ralsania.datatable.metadatacache.MetadataCacheLocator;
import net.ralsania.datatable.metadatacache.SeedRequest;
import net.ralsania.dataviewer.ui.DefaultIconProvider;
import net.ralsania.dataviewer.ui.filechooser.NioFileChooserPanel;
import net.ralsania.dataviewer.ui.widgets.SimpleDialog;

import org.jspecify.annotations.Nullable;

/**
 * Dialog for seeding or updating a metadata cache archive from the Python engine's cache.
 */
public final class MetadataCacheDialog extends SimpleDialog {

  private static final long serialVersionUID = 1L;

  /**
   * The components are transient, so they are not part of the dialog's Java serialization.
   */
  private final transient JTextField targetField;
  private final transient JTextField refField;
  private final transient JTextField localSourceField;
  private final transient JCheckBox refresh;
  private final transient JCheckBox dryRun;

  /**
   * Creates the dialog.
   *
   * @param aParent  The parent component.
   * @param aInitialTarget  The initial cache archive to display.
   * @param aFileSystem  The file system used by the file browser.
   */
  public MetadataCacheDialog(@Nullable Component aParent, Path aInitialTarget, FileSystem aFileSystem) {
    // The content panel is created here so that the same instance reaches both super() and build;
    // a field cannot be set before super() runs.
    this( aParent, new JPanel( new BorderLayout( 8, 8 ) ), aInitialTarget, aFileSystem );
  }

  private MetadataCacheDialog(@Nullable Component aParent, JPanel aContent, Path aInitialTarget, FileSystem aFileSystem) {
    // OK_CANCEL gives the dialog the OK button that updateButtons enables and disables.
    super( aParent, aContent, DialogOption.OK_CANCEL );
    targetField = new JTextField( aInitialTarget.toString(), 40 );
    refField = new JTextField( "v0.17.1", 14 );
    localSourceField = new JTextField( "", 40 );
    refresh = new JCheckBox( "Refresh everything (ignore what the store already holds)" );
    refresh.setToolTipText( "<html>Without this, content the existing store already provided is carried " //$NON-NLS-1$
        + "forward instead of re-fetched<br>" //$NON-NLS-1$
        + "— re-running never silently rewrites content a run already validated against.</html>" ); //$NON-NLS-1$
    dryRun = new JCheckBox( "Dry run (resolve and report only, write nothing)" );
    dryRun.setToolTipText( "<html>The download still happens — only the final store replacement " //$NON-NLS-1$
        + "is suppressed.</html>" ); //$NON-NLS-1$
    // The widgets must exist before build lays them out and attaches the listener. pack() comes
    // after build so the size fits every row, and lockAsMinimumSize() comes after pack() so that
    // packed size becomes the floor.
    build( aContent, aFileSystem );
    setTitle( "Update Metadata Cache" ); //$NON-NLS-1$
    // Runs once up front, so OK starts disabled when the initial target does not parse.
    updateButtons();
    pack();
    setLocationRelativeTo( aParent );
    lockAsMinimumSize();
  }

  private void build(JPanel aContent, FileSystem aFileSystem) {
    aContent.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

    JPanel top = new JPanel( new BorderLayout( 6, 4 ) );
    top.add( pathRow( "Store file:", //$NON-NLS-1$
        targetField, aFileSystem, NioFileChooserPanel.SelectionMode.FILES_AND_DIRECTORIES ), BorderLayout.NORTH );
    JPanel notes = new JPanel( new GridLayout( 0, 1 ) );
    notes.add( new JLabel( "(Re)seeds the unified metadata store — a single zip supplying the run's standards " //$NON-NLS-1$
        + "and controlled-terminology metadata — from the Python engine's repository " //$NON-NLS-1$
        + "(github.com/cdisc-org/cdisc-rules-engine, resources/cache), so validation metadata resolves " //$NON-NLS-1$
        + "offline without an API key." ) ); //$NON-NLS-1$
    notes.add( new JLabel( "Downloads one ≈ 82 MB archive and temporarily extracts about 420 MB. " //$NON-NLS-1$
        + "The seeding reports no progress, and a transfer in progress cannot be stopped — " //$NON-NLS-1$
        + "Abort takes effect after the download, before the store is replaced. " //$NON-NLS-1$
        + "An existing store is only ever replaced whole, never left partial." ) ); //$NON-NLS-1$
    notes.add( new JLabel( "Applies to this machine. A library opened through a remote manager uses the store " //$NON-NLS-1$
        + "on that server." ) ); //$NON-NLS-1$
    top.add( notes, BorderLayout.CENTER );
    aContent.add( top, BorderLayout.NORTH );

    JPanel middle = new JPanel( new GridLayout( 0, 1, 0, 4 ) );
    JPanel refRow = new JPanel( new FlowLayout( FlowLayout.LEADING, 6, 0 ) );
    refRow.add( new JLabel( "Repository tag or branch:" ) ); //$NON-NLS-1$
    refRow.add( refField );
    refRow.add( new JLabel( "— the tested pin is v0.17.1; change it to move ahead of a release." ) ); //$NON-NLS-1$
    middle.add( refRow );
    middle.add( pathRow( "Seed from a local folder instead (air-gapped) — a copy of resources/cache; " //$NON-NLS-1$
        + "leave blank to download:", //$NON-NLS-1$
        localSourceField, aFileSystem, NioFileChooserPanel.SelectionMode.DIRECTORIES_ONLY ) );
    aContent.add( middle, BorderLayout.CENTER );

    JPanel switches = new JPanel( new GridLayout( 0, 1 ) );
    switches.add( refresh );
    switches.add( dryRun );
    aContent.add( switches, BorderLayout.SOUTH );

    // Only the target field drives the OK state; edits to the ref or local-source fields never
    // enable or disable OK.
    targetField.getDocument().addDocumentListener( new DocumentListener() {

      @Override
      public void insertUpdate(DocumentEvent aEvent) {
        updateButtons();
      }

      @Override
      public void removeUpdate(DocumentEvent aEvent) {
        updateButtons();
      }

      @Override
      public void changedUpdate(DocumentEvent aEvent) {
        updateButtons();
      }
    } );
  }

  private JPanel pathRow(String aLabel, JTextField aField, FileSystem aFileSystem, NioFileChooserPanel.SelectionMode aMode) {
    JPanel row = new JPanel( new BorderLayout( 6, 0 ) );
    row.add( new JLabel( aLabel ), BorderLayout.WEST );
    row.add( aField, BorderLayout.CENTER );
    JButton browse = new JButton( "Browse…" ); //$NON-NLS-1$
    browse.addActionListener( event -> {
      // The field's current text, if it parses, becomes the chooser's starting location.
      Path chosen = choose( aFileSystem, MetadataCacheSelection.parse( aField.getText() ), aMode );
      if( chosen != null ) {
        // In file-or-directory mode, picking a folder targets a store file inside it, named like
        // the default store's file. For example, choosing folder /data gives /data/ plus that file
        // name.
        if( aMode == NioFileChooserPanel.SelectionMode.FILES_AND_DIRECTORIES && Files.isDirectory( chosen ) ) {
          chosen = chosen.resolve( MetadataCacheLocator.defaultStore().getFileName().toString() );
        }
        aField.setText( chosen.toString() );
        // This re-checks the OK state after a pick; it changes OK only when the edited field is
        // the target field.
        updateButtons();
      }
    } );
    row.add( browse, BorderLayout.EAST );
    return row;
  }

  /**
   * Returns null on cancel, when nothing is selected, or when the pick comes from the chooser's
   * own file system; otherwise the path is mapped through onDefaultProvider.
   */
  private @Nullable Path choose(FileSystem aFileSystem, @Nullable Path aStartAt, NioFileChooserPanel.SelectionMode aMode) {
    NioFileChooserPanel chooser = new NioFileChooserPanel( aFileSystem, null, Collections.emptyList(),
        new DefaultIconProvider() );
    chooser.setSelectionMode( aMode );
    chooser.setMultiSelectionEnabled( false );
    // A start path that is not a directory is replaced by its parent, so /x/store.zip opens the
    // chooser in /x. Navigation is skipped unless that directory exists.
    Path startDir = aStartAt != null && !Files.isDirectory( aStartAt ) ? aStartAt.getParent() : aStartAt;
    if( startDir != null && Files.isDirectory( startDir ) ) {
      chooser.navigateTo( startDir );
    }
    // The chooser is owned by the enclosing window when there is one, and by this dialog
    // otherwise.
    Component root = SwingUtilities.getWindowAncestor( this );
    if( chooser.showOpenDialog( root != null ? root : this ) != JFileChooser.APPROVE_OPTION ) {
      return null;
    }
    Path selected = chooser.getSelectedPath();
    return selected == null ? null : MetadataCacheSelection.onDefaultProvider( selected );
  }

  private void updateButtons() {
    // A null from parse means the text is blank or not a usable path, so OK stays disabled.
    setOkEnabled( MetadataCacheSelection.parse( targetField.getText() ) != null );
  }

  /**
   * Gets the cache archive currently entered in the store file field.
   *
   * @return The selected cache archive, or <code>null</code> if the field holds no valid path.
   */
  public @Nullable Path getSelectedTarget() {
    return MetadataCacheSelection.parse( targetField.getText() );
  }

  /**
   * Builds the seeding request from the dialog's current state.
   *
   * @param aTarget  The target cache archive — the one {@link #getSelectedTarget()} returned.
   * @return The seeding request.
   */
  public SeedRequest request(Path aTarget) {
    // A local folder takes precedence and the ref field is then ignored. When the local text does
    // not parse, including blank, the request downloads using the trimmed ref.
    Path localSource = MetadataCacheSelection.parse( localSourceField.getText() );
    if( localSource != null ) {
      return SeedRequest.fromLocalDirectory( aTarget, localSource, refresh.isSelected(), dryRun.isSelected() );
    }
    return SeedRequest.download( aTarget, refField.getText().trim(), refresh.isSelected(), dryRun.isSelected() );
  }

  /**
   * Reports whether the dialog is set to dry-run.
   *
   * @return <code>true</code> when the checkbox is selected.
   */
  public boolean isDryRun() {
    // Lets the caller tell a dry run apart without reading it back from the SeedRequest.
    return dryRun.isSelected();
  }
}
