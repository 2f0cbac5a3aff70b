/*
 * Answers the agent's questions about the running viewer by reading the root pane and its views,
 * and hands UI mutations to the bridge passed in at construction. Each Swing read runs inside
 * AWTExecutor.callAndWait. A null result from that call becomes an empty list, and an
 * EdtInvocationException is logged and yields an empty list or null, so callers never see that
 * exception. Name lookups on libraries and open tables build on these snapshots: findLibrary and
 * findMember reuse openLibraries, and findOpenTable takes the first hit of findOpenTables.
 */
package net.ralsania.dataviewer.ai;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IDataTableRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.EdtInvocationException;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.region.WindowRegistry;
import net.ralsania.dataviewer.ui.tableview.TableView;

import org.jspecify.annotations.Nullable;

/// [ViewerRootPane]-backed implementation of [ViewerAgentContext]. The class reaches into the viewer's public API
/// ([ViewerRootPane#getLibView()], [ViewerRootPane#getAllViews()], the [WindowRegistry]).
///
/// All methods route their actual reads through [AWTExecutor#callAndWait(Callable)] when they touch Swing state so
/// callers on a worker thread get a coherent snapshot.
final class ViewerAgentContextImpl implements ViewerAgentContext {

  private static final System.Logger LOGGER = System.getLogger(ViewerAgentContextImpl.class.getName());

  private final ViewerRootPane rootPane;
  private final AgentUiBridge bridge;

  ViewerAgentContextImpl(ViewerRootPane aRootPane, AgentUiBridge aBridge) {
    rootPane = aRootPane;
    bridge = aBridge;
  }

  @Override
  public List<IDataTableLibraryRef> openLibraries() {
    if (rootPane == null) {
      return Collections.emptyList();
    }
    try {
      return Objects.requireNonNullElseGet(AWTExecutor.callAndWait(() -> {
        if (rootPane.getLibView() == null) {
          return Collections.<IDataTableLibraryRef>emptyList();
        }
        // The copy is taken on the EDT, so later tree changes do not alter the list handed to the
        // caller.
        return List.copyOf(rootPane.getLibView().getTreeModel().getLibraries());
      }), Collections::emptyList);
    } catch (EdtInvocationException ex) {
      LOGGER.log(System.Logger.Level.WARNING, "openLibraries failed: " + ex.getMessage(), ex);
      return Collections.emptyList();
    }
  }

  @Override
  public @Nullable IDataTableLibraryRef findLibrary(@Nullable String aName) {
    if (aName == null) {
      return null;
    }
    // One snapshot serves both passes, so the exact and substring searches look at the same
    // libraries.
    List<IDataTableLibraryRef> libs = openLibraries();
    for (IDataTableLibraryRef lib : libs) {
      if (aName.equalsIgnoreCase(lib.getName())) {
        return lib;
      }
    }
    // Fuzzy fallback: substring match on the library name.
    for (IDataTableLibraryRef lib : libs) {
      String n = lib.getName();
      if (n != null && n.toLowerCase(Locale.ROOT).contains(aName.toLowerCase(Locale.ROOT))) {
        return lib;
      }
    }
    return null;
  }

  @Override
  public @Nullable ILibraryMemberRef findMember(@Nullable String aLibrary, @Nullable String aTable)
      throws IOException {
    // A null library name resolves to no library, so this also covers aLibrary being null.
    IDataTableLibraryRef lib = findLibrary(aLibrary);
    if (lib == null || aTable == null) {
      return null;
    }
    IDataTableManager dtm = lib.getManager();
    // The member stream is fully read into a list here; an IOException from the manager is passed
    // on to the caller.
    List<? extends ILibraryMemberRef> members = dtm.getLibraryMembers(lib).toList();
    for (ILibraryMemberRef m : members) {
      if (aTable.equalsIgnoreCase(m.getName())) {
        return m;
      }
    }
    return null;
  }

  /**
   * Pairs a matching table with its view's member, captured on the EDT, so the library check can
   * run afterwards off the EDT.
   */
  private record OpenTableCandidate(IDataTableRef ref, @Nullable ILibraryMemberRef member) {}

  @Override
  public @Nullable IDataTableRef findOpenTable(@Nullable String aLibrary, @Nullable String aTable) {
    List<IDataTableRef> all = findOpenTables(aLibrary, aTable);
    return all.isEmpty() ? null : all.get(0);
  }

  @Override
  public List<IDataTableRef> findOpenTables(@Nullable String aLibrary, @Nullable String aTable) {
    if (rootPane == null || aTable == null) {
      return List.of();
    }
    final String tableName = aTable;
    List<OpenTableCandidate> candidates;
    try {
      candidates =
          Objects.requireNonNullElseGet(
              AWTExecutor.callAndWait(
                  () ->
                      rootPane.getAllViews().filter(TableView.class::isInstance)
                          .map(v -> (TableView) v)
                          .map(
                              tv -> {
                                IDataTableRef ref = tv.getDataTable();
                                // Only the table name is checked on the EDT; the library
                                // constraint is applied in the loop below.
                                if (ref != null && tableName.equalsIgnoreCase(ref.getName())) {
                                  return new OpenTableCandidate(ref, tv.getMember());
                                }
                                return null;
                              })
                          .filter(Objects::nonNull).toList()),
              Collections::emptyList);
    } catch (EdtInvocationException ex) {
      LOGGER.log(System.Logger.Level.WARNING, "findOpenTable failed: " + ex.getMessage(), ex);
      return List.of();
    }
    List<IDataTableRef> res = new ArrayList<>();
    for (OpenTableCandidate c : candidates) {
      ILibraryMemberRef mem = c.member();
      // With no library asked for, or no member known for the view, every table whose name
      // matches is taken.
      if (aLibrary == null || mem == null) {
        res.add(c.ref());
        continue;
      }
      // A library name that cannot be found is treated as a match, so the table stays in the
      // result rather than being dropped.
      String libName = safeLibraryName(mem);
      if (libName == null || aLibrary.equalsIgnoreCase(libName)) {
        res.add(c.ref());
      }
    }
    return res;
  }

  private static @Nullable String safeLibraryName(ILibraryMemberRef aMem) {
    // Any exception from the manager lookup is swallowed and reported as an unknown library
    // (null).
    try {
      IDataTableLibraryRef libRef = aMem.getManager().getLibraryRef(aMem);
      return libRef != null ? libRef.getName() : null;
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public List<IDataTableRef> openTables() {
    if (rootPane == null) {
      return Collections.emptyList();
    }
    try {
      return Objects.requireNonNullElseGet(AWTExecutor.callAndWait(
              () -> rootPane.getAllViews().filter(TableView.class::isInstance).map(v -> ((TableView) v).getDataTable())
                  .filter(Objects::nonNull).toList()),
          Collections::emptyList);
    } catch (EdtInvocationException ex) {
      LOGGER.log(System.Logger.Level.WARNING, "openTables failed: " + ex.getMessage(), ex);
      return Collections.emptyList();
    }
  }

  @Override
  public @Nullable IDataTableRef focusedTable() {
    if (rootPane == null) {
      return null;
    }
    try {
      // The selected table view falls back to the last focused one while the chat has the focus;
      // none yields null.
      return AWTExecutor.callAndWait(() -> rootPane.getSelectedTableView() instanceof TableView tv
          ? tv.getDataTable() : null);
    } catch (EdtInvocationException ex) {
      LOGGER.log(System.Logger.Level.WARNING, "focusedTable failed: " + ex.getMessage(), ex);
      return null;
    }
  }

  /// A tab opened from a library member is [TabOrigin#LIBRARY]; one without a member is
  /// [TabOrigin#DERIVED] when the engine computed it (no source URI), else [TabOrigin#OPAQUE].
  @Override
  public TabOrigin origin(IDataTableRef aRef) {
    ILibraryMemberRef member = null;
    try {
      member = rootPane == null ? null : AWTExecutor.callAndWait(() -> rootPane.getAllViews()
          .filter(v -> v instanceof TableView tv && tv.getDataTable() == aRef)
          .map(v -> ((TableView) v).getMember()).filter(Objects::nonNull).findFirst().orElse(null));
    } catch (EdtInvocationException ex) {
      LOGGER.log(System.Logger.Level.WARNING, "origin failed: " + ex.getMessage(), ex);
    }
    // If the EDT read fails, member stays null and only the URI decides. A tab with no member and
    // a null URI is DERIVED; one with no member and a URI is OPAQUE.
    return member != null ? TabOrigin.LIBRARY : aRef.getUri() == null ? TabOrigin.DERIVED : TabOrigin.OPAQUE;
  }

  @Override
  public AgentUiBridge ui() {
    // The same bridge given to the constructor is returned on every call.
    return bridge;
  }
}
