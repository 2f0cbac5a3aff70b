package net.ralsania.dataviewer.ai;

import java.io.IOException;
import java.util.List;

import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;

import org.jspecify.annotations.Nullable;

/// Read-only-ish view of the running viewer used to resolve free-text library/table references
/// emitted by the LLM into concrete [IDataTableRef]s, and to provide a snapshot of what the user
/// currently has open.
///
/// All side-effect-free introspection lives here; mutating actions (open, focus, apply filter/sort, …) are routed
/// through [#ui()].
///
/// Implementations must be safe to call from any thread: [net.ralsania.dataviewer.ui.AWTExecutor#callAndWait(Callable)] is
/// used internally wherever rootPane state has to be sampled on the EDT.
public interface ViewerAgentContext {

  /// Snapshot of every library currently registered in the project tree, in tree order.
  ///
  /// @return the open libraries, never `null` (an empty list when nothing is open)
  List<IDataTableLibraryRef> openLibraries();

  /// Resolves a library by name. The match is exact case-insensitive; if no exact match exists, the first library whose
  /// name *contains* `aName` (case-insensitive) wins. Returns `null` when nothing matches.
  ///
  /// @param aName library name as the LLM emitted it
  /// @return the matching library or `null`
  @Nullable IDataTableLibraryRef findLibrary(@Nullable String aName);

  /// Resolves a library member (table) by library and table name. The library is resolved via
  /// [#findLibrary(String)]; the table name must match exactly, case-insensitive.
  ///
  /// @param aLibrary library name as the LLM emitted it
  /// @param aTable   table name as the LLM emitted it
  /// @return the matching member or `null`
  /// @throws IOException when the underlying [IDataTableManager] cannot enumerate library members
  @Nullable ILibraryMemberRef findMember(@Nullable String aLibrary, @Nullable String aTable) throws IOException;

  /// Looks up a [IDataTableRef] currently held by an open table window. When `aLibrary` is `null` only the table name
  /// is matched against `IDataTableRef.getName()`; when `aLibrary` is given and the open table's library is known,
  /// that library must also match. Match is exact case-insensitive.
  ///
  /// @param aLibrary optional library name; pass `null` to ignore the library constraint
  /// @param aTable   table name to match
  /// @return the matching open table or `null`
  @Nullable IDataTableRef findOpenTable(@Nullable String aLibrary, @Nullable String aTable);

  /// Every open table [#findOpenTable(String, String)] matches, in tab order.
  ///
  /// @param aLibrary optional library name; pass `null` to ignore the library constraint
  /// @param aTable   table name to match
  /// @return the matching open tables, never `null`
  List<IDataTableRef> findOpenTables(@Nullable String aLibrary, @Nullable String aTable);

  /// Snapshot of every table currently open in a table window.
  ///
  /// @return the open tables, never `null`
  List<IDataTableRef> openTables();

  /// Returns the table of the last-focused view, if that view is a [net.ralsania.dataviewer.ui.tableview.TableView].
  /// `null` when no table view is the last-focused view.
  ///
  /// @return the focused table or `null`
  @Nullable IDataTableRef focusedTable();

  /// Returns the adapter that drives UI mutations.
  ///
  /// @return the UI bridge used for all UI mutations
  AgentUiBridge ui();

  /// How an open table came to be open.
  ///
  /// @param aRef an open table
  /// @return its origin
  TabOrigin origin(IDataTableRef aRef);

  /// The number of open tabs the session may not see; none unless a policy hides some.
  default int inaccessibleTableCount() {
    return 0;
  }

  /// Notes that a table's metadata was named to the model; nothing is kept by default.
  default void noteMetadataNamed(IDataTableRef aRef) {
  }

  /// The data access policy of the session, read from the AI settings.
  default AiPolicy policy() {
    return AiPolicy.fromConfig(AiConfig.current());
  }
}
