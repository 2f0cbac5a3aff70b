package net.ralsania.dataviewer.ui;

import java.util.stream.Stream;

import net.ralsania.dataviewer.ui.tableview.TableView;

import org.jspecify.annotations.Nullable;

/**
 * Tab-hosting surface of one viewer window.
 * 
 */
public interface TableViewContainer {
    /**
     * Currently open tab views.
     * 
     * @return the open tab views
     */
    Stream<TableView> tableViews();

    /**
     * The tab view the user is looking at.
     * 
     * @return the visible tab, or {@code null} when there is none
     */
    @Nullable TableView visibleTableView();

    /**
     * Makes the given tab view the visible one.
     * 
     * @param aTableView the tab view to show
     * 
     * @return the host's result of showing it
     */
    boolean showTableView(TableView aTableView);
}
