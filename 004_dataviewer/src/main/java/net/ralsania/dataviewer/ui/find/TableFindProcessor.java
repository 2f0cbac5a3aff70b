/*
 * Searches a Swing JTable cell by cell for a regular-expression pattern, forward or backward from
 * the selected cell, optionally wrapping around and optionally limited to a frozen selection
 * scope. The feature callbacks keep the scope, direction, incremental, regexp and highlight
 * features consistent with each other and with the table. Switching the scope to SELECTION
 * snapshots the selected rows and columns into selectionScope and wraps every column renderer so
 * that scope is tinted. perform handles only the find tasks: performFind picks a direction, the
 * scan methods walk the cells, getRowValues turns a row into strings according to the table type,
 * and matches tests each cell. highlightFinding then selects and scrolls to the hit, and close
 * restores the wrapped renderers.
 */
package net.ralsania.dataviewer.ui.find;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.lang.System.Logger.Level;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.tables.RangeListSelectionModel;
import net.ralsania.dataviewer.ui.tableview.AsyncUiTableModel;
import net.ralsania.dataviewer.ui.tableview.IUiTable;
import net.ralsania.dataviewer.ui.tableview.IUiTableModel;
import net.ralsania.dataviewer.ui.tableview.TableView;

import org.jspecify.annotations.Nullable;

public class TableFindProcessor extends AbstractFindProcessor<JTable> implements IFindFeatures
{

    private static final System.Logger LOGGER = System.getLogger( TableFindProcessor.class.getName() );

    /**
     * Null means the whole table is searched. Only handleScopeChanged sets it, when the scope
     * becomes SELECTION. Every scope change and initializeUIFeatures clear it. The scan methods
     * read it, and so do the wrapped renderers each time they paint.
     */
    private @Nullable ITableSelection selectionScope;

    /**
     * Client property marking a default renderer whose unselected background holds the scope tint.
     */
    private static final Object SCOPE_TINT_KEY = new Object();

    /**
     * @param aWorker worker which launched this find op.
     * @param aComponent component on which we performed parts of the search.
     */
    public TableFindProcessor(
            GenericSwingFindWorker aWorker,
            JTable aComponent )
    {
        super( aWorker, aComponent );
    }

    /**
     * Every feature is first unlocked and the scope set to ALL. Then highlight is forced off and
     * locked, and incremental is locked off while the current direction is backward, which is the
     * same rule handleDirectionChanged enforces.
     */
    @Override
    public void initializeUIFeatures()
    {
        // Here we prepare the UI to search in tables.
        setFeatureLocked( FEATURE_CASE_SENSITIVE, null, false );
        setFeatureLocked( FEATURE_DIRECTION, null, false );
        setFeatureLocked( FEATURE_INCREMENTAL, null, false );
        setFeatureLocked( FEATURE_REG_EXP, null, false );
        setFeatureLocked( FEATURE_REPLACE_TEXT, null, false );
        setFeatureLocked( FEATURE_RESTART, null, false );
        setFeatureLocked( FEATURE_SCOPE, SearchScope.ALL, false );
        setFeatureLocked( FEATURE_SEARCH_TEXT, null, false );
        setFeatureLocked( FEATURE_WHOLE_WORDS, null, false );

        // Re-initialise a couple of features.
        setFeatureLocked( FEATURE_HIGHLIGHT, Boolean.FALSE, true );
        if ( getFeature( FEATURE_DIRECTION ) == SearchDirection.BACKWARD )
        {
            // Incremental search is not available for backward searches.
            setFeatureLocked( FEATURE_INCREMENTAL, false, true );
        }

        JTable table = getSearchComponent();
        int selCols = table.getSelectedColumnCount();
        int selRows = table.getSelectedRowCount();
        // A zero count on either axis leaves no selected cell for a SELECTION scope to cover, so
        // the scope is pinned to ALL and locked.
        if (( selCols == 0 ) || ( selRows == 0 ))
        {
            setFeatureLocked( FEATURE_SCOPE, SearchScope.ALL, true );
        }

        // Drops a scope left from an earlier session; column renderers installed earlier are not
        // touched here.
        selectionScope = null;
    }

    @Override
    public void uiFeatureChanged( FeatureChangedEvent aEvent )
    {
        // These are separate ifs rather than else-if, but a feature id equals at most one of the
        // three constants, so at most one handler runs per event.
        if ( FEATURE_SCOPE.equals( aEvent.getFeature() ) )
        {
            handleScopeChanged( aEvent );
        }
        if ( FEATURE_DIRECTION.equals( aEvent.getFeature() ) )
        {
            handleDirectionChanged( aEvent );
        }
        if ( FEATURE_HIGHLIGHT.equals( aEvent.getFeature() ) )
        {
            handleHighlightChanged( aEvent );
        }
    }

    private void handleScopeChanged( FeatureChangedEvent aEvent )
    {
        // Reset the selection scope as we might have a new scope.
        selectionScope = null;

        // Any other value, including null, removes the renderer wrappers.
        if ( aEvent.getNewValue() == SearchScope.SELECTION )
        {
            // The wrappers go in before the scope is built. If building fails, the scope stays
            // null, so the wrappers tint nothing and searches cover the whole table.
            installscopeHighlighter();
            try
            {
                JTable table = getSearchComponent();
                ListSelectionModel colSelModel =
                        table.getColumnModel().getSelectionModel();
                // getSelectedIndices returns indices in ascending order, and the binarySearch
                // lookups in both selection classes rely on that order.
                int[] cols = colSelModel.getSelectedIndices();

                // Get the row selection model.
                ListSelectionModel rowSelModel = table.getSelectionModel();
                // A range model is kept as a model, so its rows are asked per index rather than
                // copied into an array.
                if ( rowSelModel instanceof RangeListSelectionModel rlsm )
                {
                    selectionScope = new ListSelectionModelSelection(
                            rlsm, cols );
                }
                else
                {
                    // Default implementation can only freeze what is currently
                    // in there and be done with it.
                    int[] rows = rowSelModel.getSelectedIndices();
                    // Rows and columns are frozen here, so later changes to the table selection do
                    // not move the scope.
                    selectionScope = new TableSelection(
                            rows, cols );
                }
            }
            catch ( Exception ex )
            {
                // The error is only logged; selectionScope remains null and searches fall back to
                // the full table.
                LOGGER.log(
                        Level.ERROR,
                        ex.getMessage(),
                        ex );
            }
        }
        else
        {
            uninstallscopeHighlighter();
        }
    }

    private void handleDirectionChanged( FeatureChangedEvent aEvent )
    {
        // Backward searches lock incremental and regexp off. Forward or null unlocks both, passing
        // a null value.
        if ( aEvent.getNewValue() == SearchDirection.BACKWARD )
        {
            setFeatureLocked( FEATURE_INCREMENTAL, false, true );
            setFeatureLocked( FEATURE_REG_EXP, false, true );
        }
        else
        {
            setFeatureLocked( FEATURE_INCREMENTAL, null, false );
            setFeatureLocked( FEATURE_REG_EXP, null, false );
        }
    }

    private void handleHighlightChanged( FeatureChangedEvent aEvent )
    {
        // Direction stays locked while highlight is on; false or null unlocks it.
        setFeatureLocked( FEATURE_DIRECTION, null, Boolean.TRUE.equals( aEvent.getNewValue() ) );
    }

    /**
     * Wraps the column renderers so that unselected cells within the
     * selection scope get a highlighted background.
     */
    protected void installscopeHighlighter()
    {
        JTable table = getSearchComponent();
        for ( int col = 0; col < table.getColumnCount(); col++ )
        {
            TableColumn tc = table.getColumnModel().getColumn( col );
            TableCellRenderer existing = tc.getCellRenderer();
            // A column without its own renderer paints with the table's default renderer for its
            // class, so that renderer is the one wrapped.
            if (existing == null) 
            {
                existing = table.getDefaultRenderer(table.getColumnClass(col));
            }
            else if (existing instanceof WrappedTableCellRenderer wtcr)
            {
                // Unwrapping first means a repeated install replaces the wrapper instead of
                // stacking wrappers around wrappers.
                existing = wtcr.getBase();
            }
            TableCellRenderer wrapped = new WrappedTableCellRenderer(existing);
            tc.setCellRenderer( wrapped );
        }
        // Forces a repaint so the tint appears at once rather than on the next update.
        table.revalidate();
        table.repaint();
    }

    protected void uninstallscopeHighlighter()
    {
        JTable table = getSearchComponent();
        for ( int col = 0; col < table.getColumnCount(); col++ )
        {
            TableColumn tc = table.getColumnModel().getColumn( col );
            TableCellRenderer renderer = tc.getCellRenderer();
            // Only wrapped columns are changed. clearTint runs first so a default renderer shared
            // with other columns does not keep the tint as its background.
            if (renderer instanceof WrappedTableCellRenderer wtcr)
            {
                wtcr.clearTint();
                tc.setCellRenderer( wtcr.getBase() );
            }
        }
        table.revalidate();
        table.repaint();
    }

    @Override
    public void close()
    {
        // Renderers are restored before the parent closes, so the table is left without tinting.
        uninstallscopeHighlighter();
        super.close();
    }

    /**
     *
     * @param aRow row being sanitized.
     * @param aColumn column being sanitized.
     * @param aCellData value to format as string.
     * @return sanitized value as string.
     */
    protected @Nullable String getCellValue( int aRow, int aColumn, @Nullable Object aCellData )
    {
        // A formatted value yields both parts, for example a raw value 1234.5 with a formatted
        // value 1,234.50 gives "1234.5 - 1,234.50". A pattern can therefore hit either part or the
        // joining " - ".
        if ( aCellData instanceof IDataValue dv )
        {
            if ( dv instanceof DataValueFormatted dvf )
            {
                return dvf.getValueAsString() + " - " + dvf.getFormattedValue();
            }
            else
            {
                return dv.getValueAsString();
            }
        }
        // A null cell stays null, and matches then skips that cell.
        return aCellData != null ? aCellData.toString() : null;
    }

    protected Object[] getRowValuesFast( AsyncUiTableModel aModel, int aRow )
    {
        // How we prefer to receive the data.
        int colCount = aModel.getColumnCount();
        Object[] res = new Object[ colCount ];
        for ( int col = 0; col < colCount; col++ )
        {
            DataValueFormatted dv = aModel.getFormattedValueAtSync( aRow, col );
            // An empty cell becomes "" rather than null, so it is still tested, and a pattern such
            // as ^$ matches it. Cells are always combined as raw and formatted here, whatever the
            // view's display mode.
            res[ col ] = ( dv == null )
                    ? ""
                    : dv.getValueAsString() + " - " + dv.getFormattedValue();
        }
        return res;
    }

    protected Object[] getRowValuesUITable( IUiTable aTable, int aRow )
    {
        // Read the values through the table model.
        IUiTableModel m = aTable.getModel();
        // Async models are read through their synchronous accessor.
        if ( m instanceof AsyncUiTableModel atm )
        {
            return getRowValuesFast( atm, aRow );
        }

        // Not a fast model, only do what we officially can.
        int colCount = m.getColumnCount();
        Object[] res = new Object[ colCount ];
        for ( int col = 0; col < colCount; col++ )
        {
            DataValueFormatted dv = m.getFormattedValueAt( aRow, col );
            res[ col ] = ( dv == null )
                    ? ""
                    : dv.getValueAsString() + " - " + dv.getFormattedValue();
        }
        return res;
    }

    protected @Nullable Object[] getRowValuesJTable( JTable aTable, int aRow )
    {
        // Table access has to happen on the EDT.
        if ( !SwingUtilities.isEventDispatchThread() )
        {
            return getRowValuesJTableOnEdt( aTable, aRow );
        }

        int colCount = aTable.getColumnCount();
        // IUiTable tables yield typed values; any other JTable goes through getValueAt.
        if ( aTable instanceof IUiTable uit )
        {
            return getRowValuesJTableUi( uit, aRow, colCount );
        }
        return getRowValuesJTablePlain( aTable, aRow, colCount );
    }

    private Object[] getRowValuesJTableOnEdt( JTable aTable, int aRow )
    {
        // Dispatch to the EDT and wait for the result.
        Object[] res = new Object[ 1 ];
        try
        {
            SwingUtilities.invokeAndWait( () -> res[ 0 ] = getRowValuesJTable( aTable, aRow ) );
            // Both EDT branches return an array, so the result is not null once invokeAndWait
            // returns normally.
            return ( Object[] ) Objects.requireNonNull( res[ 0 ] );
        }
        catch ( InterruptedException ex )
        {
            // The interrupt flag is set again before wrapping, so callers further up can still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(
                    "Interrupted while reading row values on EDT", ex );
        }
        catch ( InvocationTargetException ex )
        {
            // An exception thrown while reading on the EDT reaches the caller wrapped here.
            throw new IllegalStateException(
                    "EDT failed to read row values", ex );
        }
    }

    private @Nullable String[] getRowValuesJTablePlain( JTable aTable, int aRow,
                                                        int colCount )
    {
        // Not an IUiTable, only use what it offers publicly, on the EDT.
        @Nullable String[] res = new @Nullable String[ colCount ];
        for ( int col = 0; col < colCount; col++ )
        {
            Object val = aTable.getValueAt( aRow, col );
            // Null cells stay null; every other value is turned into text with toString.
            res[ col ] = val != null ? val.toString() : null;
        }
        return res;
    }

    private String[] getRowValuesJTableUi( IUiTable uit, int aRow, int colCount )
    {
        // These tables provide raw and formatted values.
        // The value display mode is taken from the parent TableView.
        // Default: NATIVE.
        TableView tv = ( TableView ) SwingUtilities.getAncestorOfClass(
                TableView.class,
                uit.asComponent() );
        // A table not placed inside a TableView has no ancestor to ask, so it falls back to
        // NATIVE.
        TableView.ValueDisplayMode vdm = (tv != null)
                ? tv.getValueDisplayMode()
                : TableView.ValueDisplayMode.NATIVE;
        // A null mode counts as NATIVE. Any other mode adds the formatted part for
        // DataValueFormatted cells, for example "1234.5 - 1,234.50", while other values give the
        // raw string only.
        boolean nativeOnly = vdm == null
                || vdm == TableView.ValueDisplayMode.NATIVE;

        String[] res = new String[ colCount ];
        for ( int col = 0; col < colCount; col++ )
        {
            IDataValue dv = uit.getValueAt( aRow, col );
            if ( dv == null )
            {
                // Empty cells become "" so they are still tested, as in the model-based readers.
                res[ col ] = "";
            }
            else if ( !nativeOnly && dv instanceof DataValueFormatted dvf )
            {
                // Formatted values requested.
                res[ col ] = dvf.getValueAsString() + " - " + dvf.getFormattedValue();
            }
            else
            {
                // No formatted values requested or we cannot provide them.
                res[ col ] = dv.getValueAsString();
            }
        }
        return res;
    }

    protected @Nullable Object[] getRowValues( int aRow )
    {
        JTable table = getSearchComponent();
        // IUiTable tables are read through their model without any EDT dispatch. Other tables go
        // through getRowValuesJTable, which moves the read to the EDT when needed.
        if (table instanceof IUiTable uitbl) {
            return getRowValuesUITable( uitbl, aRow );
        }
        else 
        {
            return getRowValuesJTable( table, aRow );
        }
    }

    @Override
    public @Nullable FindResult perform( FindRequest aRequest )
    {
        SearchTask t = aRequest.getTask();

        List<FindResult.IFinding> findings = new ArrayList<>();
        List<FindResult.IReplacement> replacements = new ArrayList<>();
        // The pattern is built once per request and reused for every cell tested.
        Pattern p = getFindPattern( aRequest );
        switch ( t )
        {
            case FIND:
            case FIND_INCREMENTAL:
                // Findings hold at most one entry, the first hit in scan order, and replacements
                // stay empty. A null finding still returns a result, just with no findings.
                TableFinding f = performFind( aRequest, p );
                if ( f != null )
                {
                    findings.add( f );
                }
                return new FindResult(
                        aRequest,
                        p,
                        findings,
                        replacements );
            default:
                // REPLACE, REPLACE_FIND and REPLACE_ALL are not handled here and give null.
                return null;
        }
    }

    @Override
    public void highlightFinding( FindResult aFinding )
    {
        List<? extends FindResult.IFinding> lfs = aFinding.getFindings();
        if ( CDT.isEmptyOrNull( lfs ) )
        {
            return;
        }
        // Only the first finding is shown. The cast assumes the result came from this processor's
        // perform.
        TableFinding tf = ( TableFinding ) lfs.get( 0 );
        JTable table = getSearchComponent();
        int row = tf.getRow();
        int col = tf.getColumn();
        // Clearing first and then adding one row and one column interval leaves exactly the found
        // cell selected. That cell is where the next find starts.
        table.clearSelection();
        table.addRowSelectionInterval( row, row );
        table.addColumnSelectionInterval( col, col );
        try
        {
            // Move to visible
            Rectangle cellRec = table.getCellRect( row, col, true );
            // Scroll failures are logged at TRACE only, so the selection change still stands.
            table.scrollRectToVisible( cellRec );
        }
        catch ( Exception ex )
        {
            LOGGER.log(
                    Level.TRACE,
                    ex.getMessage(),
                    ex );
        }
    }

    protected @Nullable TableFinding performFind( FindRequest aRequest, Pattern aPattern )
    {
        SearchDirection direction = aRequest.getDirection();
        // A missing direction is only logged; perform then returns a result without findings.
        if ( direction == null )
        {
            LOGGER.log(
                    Level.WARNING,
                    "Received find request with no direction." );
            return null;
        }

        TableFinding finding;
        switch ( direction )
        {
            case FORWARD:
                finding = performFindForward( aRequest, aPattern );
                break;
            case BACKWARD:
                finding = performFindBackward( aRequest, aPattern );
                break;
            default:
                // Only reachable if SearchDirection gains constants not handled above.
                LOGGER.log(
                        Level.WARNING,
                        "Received request to each in unknown direction {0}.",
                        direction );
                finding = null;
                break;
        }
        return finding;
    }

    /**
     * Uses find, not matches, so a cell qualifies when the pattern occurs anywhere in its text.
     * The matcher comes back positioned on the first occurrence, so group() gives that matched
     * text.
     */
    protected @Nullable Matcher matches( @Nullable Object[] rowData, Pattern aPattern, int aRow, int aColumn )
    {
        String valStr = getCellValue(
                aRow,
                aColumn,
                rowData[ aColumn ] );
        if ( valStr != null )
        {
            Matcher m = aPattern.matcher( valStr );
            if ( m.find() )
            {
                return m;
            }
        }
        return null;
    }

    protected @Nullable TableFinding performFindForward( FindRequest aRequest,
                                                         Pattern aPattern )
    {
        // Start at the next cell when possible..
        JTable table = getSearchComponent();
        // getSelectedRow returns -1 when nothing is selected, so the scan then starts at row 0.
        int vrow = Math.max( 0, table.getSelectedRow() );
        int vcol;
        // With cell (3, 2) selected, FIND starts at (3, 3) and FIND_INCREMENTAL at (3, 2), so the
        // cell matching the growing text stays found while typing. With nothing selected, -1 + 1
        // gives column 0 in both cases. If the last column is selected, vcol equals colCount, row
        // 3 is skipped and the scan continues at column 0 of the next row.
        if ( aRequest.getTask() == SearchTask.FIND_INCREMENTAL )
        {
            // While typing, the currently selected cell must be searched too.
            vcol = Math.max( 0, table.getSelectedColumn() );
        }
        else
        {
            // Otherwise start at the next cell.
            vcol = Math.max( 0, table.getSelectedColumn() + 1 );
        }
        int startCol = vcol;
        int startRow = vrow;

        int rowCount = table.getRowCount();
        int colCount = table.getColumnCount();

        // Without a scope every cell qualifies.
        ITableSelection usedSelection = ( selectionScope != null )
                ? selectionScope
                : new FullTableSelection();

        // Forward scan first.
        for ( int row = vrow; row < rowCount; row++ )
        {
            // Cancellation is checked once per row, so a cancel takes effect at the next row
            // boundary.
            if ( aRequest.isCanceled() )
            {
                return null;
            }
            if ( usedSelection.isRowSelected( row ) )
            {
                // Row values are fetched only for rows in scope, which keeps EDT round trips down
                // for tables outside the IUiTable path.
                @Nullable Object[] rowData = getRowValues( row );
                for ( int col = vcol; col < colCount; col++ )
                {
                    if ( usedSelection.isColumnSelected( col ) )
                    {
                        Matcher m = matches(
                                rowData,
                                aPattern,
                                row,
                                col );
                        if ( m != null )
                        {
                            return new TableFinding(
                                    row,
                                    col,
                                    m.group() );
                        }
                    }
                }
            }
            // Only the first row starts mid-row; every later row starts at column 0.
            vcol = 0;
        }

        // Nothing found yet, wrap around to the start if restart is enabled.
        if ( !aRequest.isRestart() )
        {
            return null;
        }
        // Starting at (3, 3), the wrap covers rows 0 to 2 fully and row 3 columns 0 to 2. Together
        // with the first pass, each cell is tested once. For FIND_INCREMENTAL, startCol is the
        // selected column, which the first pass already tested.
        for ( int row = 0; row <= startRow; row++ )
        {
            if ( aRequest.isCanceled() )
            {
                return null;
            }
            if ( usedSelection.isRowSelected( row ) )
            {
                @Nullable Object[] rowData = getRowValues( row );
                int endCol = ( row == startRow )
                        ? startCol
                        : colCount;
                for ( int col = 0; col < endCol; col++ )
                {
                    if ( usedSelection.isColumnSelected( col ) )
                    {
                        Matcher m = matches(
                                rowData,
                                aPattern,
                                row,
                                col );
                        if ( m != null )
                        {
                            return new TableFinding(
                                    row,
                                    col,
                                    m.group() );
                        }
                    }
                }
            }
        }
        return null;
    }

    protected @Nullable TableFinding performFindBackward( FindRequest aRequest,
                                                          Pattern aPattern )
    {
        // Start at the previous cell when possible..
        JTable table = getSearchComponent();
        // For example with cell (3, 2) selected the scan starts at (3, 1); from column 0 it moves
        // on to the end of the previous row.
        int vcol = ( table.getSelectedColumn() < 0 ) ? 0 : table.getSelectedColumn() - 1;
        // Column 0 selected gives vcol -1, so the start row's inner loop does nothing and the scan
        // begins at the last column of the previous row. With nothing selected, vcol and vrow are
        // 0, so the first pass tests only (0, 0).
        int vrow = Math.max( 0, table.getSelectedRow() );
        int startCol = vcol;
        int startRow = vrow;

        int rowCount = table.getRowCount();
        int colCount = table.getColumnCount();

        ITableSelection usedSelection = ( selectionScope != null )
                ? selectionScope
                : new FullTableSelection();

        // Backward scan first.
        for ( int row = vrow; row >= 0; row-- )
        {
            // As in the forward scan, cancellation is checked once per row.
            if ( aRequest.isCanceled() )
            {
                return null;
            }
            if ( usedSelection.isRowSelected( row ) )
            {
                @Nullable Object[] rowData = getRowValues( row );
                for ( int col = vcol; col >= 0; col-- )
                {
                    if ( usedSelection.isColumnSelected( col ) )
                    {
                        Matcher m = matches(
                                rowData,
                                aPattern,
                                row,
                                col );
                        if ( m != null )
                        {
                            return new TableFinding(
                                    row,
                                    col,
                                    m.group() );
                        }
                    }
                }
            }
            // Rows after the first are scanned from their last column.
            vcol = colCount - 1;
        }

        // Nothing found yet, wrap around to the end if restart is enabled.
        if ( !aRequest.isRestart() )
        {
            return null;
        }
        // Starting at (3, 1), the first pass covered row 3 columns 1 and 0 and rows 2 to 0. The
        // wrap covers the last row down to row 4 fully, then row 3 columns colCount - 1 down to 2,
        // so the selected cell (3, 2) is tested last.
        for ( int row = rowCount - 1; row >= startRow; row-- )
        {
            if ( aRequest.isCanceled() )
            {
                return null;
            }
            if ( usedSelection.isRowSelected( row ) )
            {
                @Nullable Object[] rowData = getRowValues( row );
                int endCol = ( row == startRow )
                        ? startCol + 1
                        : 0;
                for ( int col = colCount - 1; col >= endCol; col-- )
                {
                    if ( usedSelection.isColumnSelected( col ) )
                    {
                        Matcher m = matches(
                                rowData,
                                aPattern,
                                row,
                                col );
                        if ( m != null )
                        {
                            return new TableFinding(
                                    row,
                                    col,
                                    m.group() );
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Immutable hit record with Lombok getters and builder. Jackson can rebuild it through the
     * builder, and highlightFinding uses row and column directly as table selection indices.
     */
    @Getter
    @Builder
    @JsonDeserialize(builder = TableFinding.TableFindingBuilder.class)
    public static class TableFinding implements FindResult.IFinding
    {

        private final int row;

        private final int column;

        private String text;

        @Override
        public String getLocation()
        {
            // For example, row 3 and column 2 give "Row 3 Column 2".
            return "Row %d Column %d".formatted( row, column );
        }

        /**
         * Lombok fills this builder in. The annotation lets Jackson call row, column and text
         * without a set prefix, then build.
         */
        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        public static class TableFindingBuilder
        {
        }

    }

    /**
     * The scans ask about rows first and then columns, while the tint renderer asks about single
     * cells.
     */
    public interface ITableSelection
    {

        boolean isCellSelected( int aRow, int aColumn );

        boolean isRowSelected( int aRow );

        boolean isColumnSelected( int aColumn );

    }

    /**
     * Stands in whenever selectionScope is null, so the scans need no null checks.
     */
    private static class FullTableSelection implements ITableSelection
    {

        @Override
        public boolean isCellSelected( int aRow, int aColumn )
        {
            return true;
        }

        @Override
        public boolean isRowSelected( int aRow )
        {
            return true;
        }

        @Override
        public boolean isColumnSelected( int aColumn )
        {
            return true;
        }
        
    }

    @Getter
    @AllArgsConstructor
    private static class TableSelection implements ITableSelection
    {

        private final int[] rows;

        private final int[] columns;

        @Override
        public boolean isCellSelected( int aRow, int aColumn )
        {
            // binarySearch needs ascending arrays, which getSelectedIndices provides. The column
            // test runs first, and a cell is in scope only when both its row and its column are.
            if ( Arrays.binarySearch( columns, aColumn ) < 0 )
            {
                return false;
            }
            return ( Arrays.binarySearch( rows, aRow ) >= 0 );
        }

        @Override
        public boolean isRowSelected( int aRow )
        {
            return ( Arrays.binarySearch( rows, aRow ) >= 0 );
        }

        @Override
        public boolean isColumnSelected( int aColumn )
        {
            return ( Arrays.binarySearch( columns, aColumn ) >= 0 );
        }

    }

    /**
     * Rows are asked of the model returned by copy(), not of the table's own selection model,
     * which highlightFinding rewrites on every hit. Columns come from the fixed ascending array.
     */
    private static class ListSelectionModelSelection implements ITableSelection
    {

        private ListSelectionModel rowModel;

        private final int[] columns;

        ListSelectionModelSelection(
                RangeListSelectionModel aRowModel,
                int[] aColumns )
        {
            this.rowModel = aRowModel.copy();
            this.columns = aColumns;
        }

        @Override
        public boolean isRowSelected( int aRow )
        {
            return rowModel.isSelectedIndex( aRow );
        }

        @Override
        public boolean isColumnSelected( int aColumn )
        {
            return ( Arrays.binarySearch( columns, aColumn ) >= 0 );
        }

        @Override
        public boolean isCellSelected( int aRow, int aColumn )
        {
            return isRowSelected( aRow ) && isColumnSelected( aColumn );
        }

    }

    /**
     * An inner class, so each paint reads the processor's current selectionScope. When the scope
     * is null or has just been reset, nothing is tinted.
     */
    private class WrappedTableCellRenderer implements TableCellRenderer
    {

        @Getter
        private TableCellRenderer base;

        private final Color selectionBgColorLight;

        private final Color selectionBgColorDark;

        WrappedTableCellRenderer(TableCellRenderer aBase)
        {
            this.base = aBase;
            this.selectionBgColorLight = new Color(185, 176, 180);
            this.selectionBgColorDark = new Color(94, 86, 90);
        }

        /**
         * Clears the unselected background that the tint left on a default renderer.
         */
        private void clearTint()
        {
            // DefaultTableCellRenderer keeps a background set through setBackground as its
            // unselected background for later cells. The client property marks a tint set by this
            // wrapper, so only that tint is reset and other backgrounds are left alone.
            if ( base instanceof DefaultTableCellRenderer dtcr
                    && dtcr.getClientProperty( SCOPE_TINT_KEY ) != null )
            {
                dtcr.putClientProperty( SCOPE_TINT_KEY, null );
                dtcr.setBackground( null );
            }
        }

        @Override
        public Component getTableCellRendererComponent( JTable aTable,
                                                        Object aValue,
                                                        boolean aIsSelected,
                                                        boolean aHasFocus,
                                                        int aRow,
                                                        int aColumn )
        {
            // Cleared before every render so a tint left by an in-scope cell does not spread to
            // out-of-scope cells painted by the same renderer instance.
            clearTint();
            Component c = base.getTableCellRendererComponent(
                    aTable,
                    aValue,
                    aIsSelected,
                    aHasFocus,
                    aRow,
                    aColumn );
            // Selected cells keep their selection colors; only unselected cells inside the scope
            // get the tint. The theme is checked on each render, so a theme switch takes effect on
            // the next paint.
            if ( !aIsSelected
                    && ( selectionScope != null )
                    && selectionScope.isCellSelected( aRow, aColumn ) )
            {
                if (UIHelper.isDarkTheme()) {
                    c.setBackground(selectionBgColorDark);
                }
                else {
                    c.setBackground(selectionBgColorLight);
                }
                if ( c instanceof DefaultTableCellRenderer dtcr )
                {
                    // Marks the tint so that clearTint resets it before the next render and when
                    // the wrapper is removed.
                    dtcr.putClientProperty( SCOPE_TINT_KEY, Boolean.TRUE );
                }
            }
            return c;
        }
    }

}
