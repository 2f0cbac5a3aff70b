package net.ralsania.dataviewer.ui.libview;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import lombok.NonNull;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableColumnMetaComparator;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IFormatCatalogRef;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.ext.ExtensionRegistry;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerRootPane;

import org.jdesktop.swingx.treetable.AbstractTreeTableModel;
import org.jspecify.annotations.Nullable;

public class LibraryTreeModel extends AbstractTreeTableModel {

	private static final System.Logger	LOGGER		= System.getLogger(LibraryTreeModel.class.getName());

	private static final String		ROOT_BEAN	= "root";

	private final List<IDataTableLibraryRef>	libraries		= new ArrayList<>();

	/** Cleanup hooks run when a library is removed. */
	private final List<Consumer<IDataTableLibraryRef>> removalHooks = new ArrayList<>();

	public LibraryTreeModel() {
		super(null);
		// The root holds a fixed marker bean that is compared by identity in isLeaf and
		// fetchChildBeans.
		this.root = new CachingNode(null, ROOT_BEAN);
	}

	protected TreePath getPathFor(CachingNode aNode) {
		// First pass counts the depth, e.g. root, library, member gives 3, so the array can be
		// filled from the end in the second pass.
		int count = 0;
		CachingNode node = aNode;
		while (node != null) {
			count++;
			node = node.getParent();
		}
		Object[] nodes = new Object[count];
		// build path
		int i = nodes.length;
		node = aNode;
		while ((i > 0) && (node != null)) {
			i--;
			nodes[i] = node;
			node = node.getParent();
		}
		return new TreePath(nodes);
	}

	@Override
	public @Nullable String getColumnName(int aColumn) {
		return UIHelper.getUIString("library.title.text");
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public @Nullable Object getValueAt(Object aNode, int aColumn) {
		if (aColumn == 0) {
			return ((CachingNode) aNode).getBean();
		}
		return null;
	}

	@Override
	public int getChildCount(Object aParent) {
		return ((CachingNode) aParent).getChildCount();
	}

	@Override
	public CachingNode getChild(Object aParent, int aIndex) {
		return ((CachingNode) aParent).getChildAt(aIndex);
	}

	/**
	 * Returns the index of the child of the given parent node which holds the
	 * given bean, or a negative value if there is none.
	 */
	public int getChildIndexForBean(Object aParent, Object aBean) {
		return ((CachingNode) aParent).getChildIndexForBean(aBean);
	}

	public @Nullable CachingNode getChildForBean(Object aParent, Object aBean) {
		int idx = getChildIndexForBean(aParent, aBean);
		return idx >= 0 ? ((CachingNode) aParent).getChildAt(idx) : null;
	}

	/**
	 * Looks the child up by its bean, so a fresh {@link CachingNode} for the same
	 * bean resolves to the index of the live child node.
	 */
	@Override
	public int getIndexOfChild(Object aParent, Object aChild) {
		if (aChild instanceof CachingNode cn) {
			// Matching by bean instead of by node identity keeps indices stable after children are
			// rebuilt with new node objects.
			return ((CachingNode) aParent).getChildIndexForBean(cn.getBean());
		}
		return -1;
	}

	public List<IDataTableLibraryRef> getLibraries() {
		return Collections.unmodifiableList(this.libraries);
	}

	/**
	 * Outcome of {@link #admitLibrary(IDataTableLibraryRef)}.
	 *
	 * @param path  the library's tree path, or {@code null} if no node was found
	 * @param held  the reference held by the model — on {@code added == true} the
	 *              offered reference itself; otherwise the already-held, equal
	 *              reference
	 * @param added {@code true} if newly added, {@code false} if an equal library
	 *              was already present
	 */
	public record Admission(@Nullable TreePath path, IDataTableLibraryRef held, boolean added) {}

	/**
	 * Admits a library reference. If the held collection already contains an equal
	 * library, nothing is added and the held reference is reported instead.
	 */
	public Admission admitLibrary(IDataTableLibraryRef aLibrary) {
		for (IDataTableLibraryRef lib : libraries) {
			// Uses equals, while removeLibrary uses identity, so only the held reference returned
			// here can be removed.
			if (lib.equals(aLibrary)) {
				// Library already present — idempotent no-op.
				return new Admission(pathOf(lib), lib, false);
			}
		}
		// Add the library to the model
		this.libraries.add(aLibrary);
		// Update tree nodes
		updateChildNodes((CachingNode) this.root, libraries);
		// The path is null if no node for the library is found.
		return new Admission(pathOf(aLibrary), aLibrary, true);
	}

	/**
	 * Adds a library via {@link #admitLibrary(IDataTableLibraryRef)} and returns its
	 * tree path, for callers which do not need to know whether it was actually added.
	 */
	public @Nullable TreePath addLibrary(IDataTableLibraryRef aLibrary) {
		return admitLibrary(aLibrary).path();
	}

	private @Nullable TreePath pathOf(IDataTableLibraryRef aHeld) {
		CachingNode rn = (CachingNode) this.root;
		int idx = rn.getChildIndexForBean(aHeld);
		return idx < 0 ? null : getPathFor(rn.getChildAt(idx));
	}

	/**
	 * Fires a change event for the library node.
	 */
	public void fireLibraryChanged(@NonNull IDataTableLibraryRef aLibrary) {
		CachingNode libNode = getChildForBean(root, aLibrary);
		if (libNode != null) {
			this.modelSupport.firePathChanged(getPathFor(libNode));
		}
	}

	public boolean removeLibrary(IDataTableLibraryRef aLibrary) {
		// Find library
		int idx = -1; 
		for (int i=0; i<this.libraries.size() && idx < 0; i++) {
			if (this.libraries.get(i) == aLibrary) {
				idx = i;
			}
		}
		if (idx < 0) {
			return false;
		}
		// The list is changed before the relist, so the root rebuild no longer sees the library;
		// hooks run only after the tree is updated.
		this.libraries.remove(idx);
		// Update tree nodes
		updateChildNodes((CachingNode) this.root);
		// Run cleanup hooks of the removed library
		for (Consumer<IDataTableLibraryRef> hook : List.copyOf(this.removalHooks)) {
			hook.accept(aLibrary);
		}
		return true;
	}

	/**
	 * Registers a cleanup hook which runs when a library is removed.
	 */
	public void addRemovalHook(Consumer<IDataTableLibraryRef> aHook) {
		this.removalHooks.add(aHook);
	}

	@Override
	public boolean isLeaf(Object aNode) {
		if (aNode instanceof CachingNode cn) {
			// Determine leaf state based on type of bean
			Object b = cn.getBean();
			if (b == ROOT_BEAN) {
				// Root folder is never a leaf
				return false;
			} else if (b instanceof IDataTableLibraryRef) {
				// Library ref has members
				return false;
			} else if (b instanceof ILibraryMemberRef) {
				// Member ref has columns
				return false;
			} else if (b instanceof IFormatCatalogRef) {
				// Format catalog ref has formats
				return false;
			} else if (b instanceof DataTableColumnMeta) {
				// Column is leaf
				return true;
			} else if (b instanceof IFormatRef) {
				// Format ref is leaf
				return true;
			}
			// No more types defined
			LOGGER.log(System.Logger.Level.INFO, "Called with bean of type {0}", b.getClass());
			// Unknown bean types are logged and shown as leaves, so they are never expanded.
			return true;
		}
		return false;
	}

	protected List<Object> fetchChildBeans(Object aBean) throws IOException {
		List<Object> res = new ArrayList<>();
		if (aBean == ROOT_BEAN) {
			// Show all libraries in root folder
			res.addAll(this.libraries);
		} else if (aBean instanceof IDataTableLibraryRef lib) {
			// Show all members of library, add format catalog as first child
			IDataTableManager dtm = lib.getManager();
			// The format catalog is placed first and is not sorted with the members.
			IFormatCatalogRef fmtCat = dtm.getFormatCatalog(lib);
			if (fmtCat != null) {
				res.add(fmtCat);
			}
			List<ILibraryMemberRef> mems = new ArrayList<>();
			mems.addAll(dtm.getLibraryMembers(lib).toList());
			// Sort members
			Collections.sort(mems, new MemberRefComparator());
			res.addAll(mems);
		} else if (aBean instanceof ILibraryMemberRef mem) {
			// Show all columns of member
			IDataTableManager dtm = mem.getManager();
			List<DataTableColumnMeta> cols = new ArrayList<>();
			cols.addAll(dtm.getColumns(mem).toList());
			// Sort columns
			Collections.sort(cols, new DataTableColumnMetaComparator());
			res.addAll(cols);
		} else if (aBean instanceof IFormatCatalogRef fc) {
			// Show all formats of format catalog
			IDataTableManager dtm = fc.getManager();
			List<IFormatRef> formats = new ArrayList<>();
			formats.addAll(dtm.getFormats(fc).toList());
			// Sort formats
			Collections.sort(formats, new FormatRefComparator());
			res.addAll(formats);
		}
		return res;
	}

	/**
	 * Relists the child nodes of a node.
	 * @param aNode the node to relist
	 */
	public void updateChildNodes(CachingNode aNode) {
		listChildNodes(aNode);
	}

	/**
	 * Lists the child nodes of a node. The child beans of the root are taken from
	 * the held libraries; all others are fetched in the background.
	 *
	 * <p>The returned {@link CompletableFuture} completes once a <em>surviving</em>
	 * listing of this node has been applied ({@link #updateChildNodes(CachingNode, List)}).
	 *
	 * <p>Concurrency: only the <em>newest</em> issued listing of a node may reconcile it.
	 * A new listing supersedes all older listings
	 * ({@link CachingNode#beginListing(CompletableFuture)}); an older listing then
	 * completes with the newer one and is not applied.
	 */
	public CompletableFuture<Void> listChildNodes(CachingNode aNode) {
		// Root children come from the in-memory list, so no background IO is needed; off the event
		// thread the update is handed to the AWT executor.
		if (aNode == root) {
			// Root bean is updated without IO on the EDT
			Runnable apply = () -> updateChildNodes(aNode, new ArrayList<>(this.libraries));
			if (SwingUtilities.isEventDispatchThread()) {
				apply.run();
				return CompletableFuture.completedFuture(null);
			}
			// The copy is taken when the task runs, not when it is scheduled.
			return CompletableFuture.runAsync(apply, AWTExecutor.E);
		}
		// Fetch child beans in the background and apply them on the AWT executor.
		Supplier<List<?>> s = () -> {
            try {
				return fetchChildBeans(aNode.getBean());
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
        };
		CompletableFuture<Void> updated = new CompletableFuture<>();
		// Claim the newest-listing slot BEFORE issuing the IO, so this listing
		// supersedes all older listings of the node already in flight.
		long generation = aNode.beginListing(updated);
		CompletableFuture.<List<?>>supplyAsync(s)
		.whenCompleteAsync((l, ex) -> {
			// The check runs on the AWT executor, the same thread that applies listings, so a
			// listing cannot become stale between this check and the apply.
			if (!aNode.isNewestListing(generation)) {
				// A newer listing of this node is in flight or was applied; that one
				// reconciles the node.
				if (ex != null) {
					LOGGER.log(System.Logger.Level.DEBUG, "Superseded listing of {0} failed; a newer listing counts: {1}", aNode.getBean(), ex);
				}
				// Completion-aware: a superseded caller may chain on this future, but
				// the listing which will actually reconcile this node is the newest one.
				aNode.getListingNewerThan(generation).whenCompleteAsync((v, fex) -> complete(updated, fex), AWTExecutor.E);
				return;
			}
			if (ex == null) {
				updateChildNodes(aNode, l);
				updated.complete(null);
				return;
			}
			// Report the failure on the AWT executor, offering a retry of the listing.
			AWTExecutor.E.execute(() -> {
				ViewerRootPane pane = ViewerRootPane.getFirst().map(ViewerRootPane.class::cast).orElse(null);
				// The retry relists the node from scratch and takes a new generation; a library's URI
				// lets a database library offer to sign in again.
				String uri = aNode.getBean() instanceof IDataTableLibraryRef lib ? lib.getUri() : null;
				ExtensionRegistry.of(pane).handleOpenError(pane, null, ex, uri, () -> updateChildNodes(aNode), null);
			});
			handleUpdateChildNodesException(ex);
			updated.completeExceptionally(ex);
		}, AWTExecutor.E);
		return updated;
	}

	private static void complete(CompletableFuture<Void> aTarget, @Nullable Throwable aFailure) {
		if (aFailure == null) {
			aTarget.complete(null);
		} else {
			aTarget.completeExceptionally(aFailure);
		}
	}

	protected List<CachingNode> fetchChildNodes(CachingNode aNode) throws IOException {
		return fetchChildBeans(aNode.getBean()).stream().map(b -> new CachingNode(aNode, b)).toList();
	}

	protected void updateChildNodes(CachingNode aNode, List<?> aNewBeans) {
		// Remove old nodes from tree
		List<Integer> removedIndices = new ArrayList<>();
		List<Object> removedChildren = new ArrayList<>();
		TreePath parentPath = getPathFor(aNode);
		for (int i = aNode.getChildCount() - 1; i >= 0; i--) {
			CachingNode child = aNode.getChildAt(i);
			// Removal walks backward so the indices of children not yet visited stay valid while
			// children are removed.
			if (!aNewBeans.contains(child.getBean())) {
				// Inserting at the front gives ascending indices, which the removal event
				// requires.
				removedIndices.add(0, i);                 // Insert at beginning to maintain order
				removedChildren.add(0, child);           // Insert at beginning to maintain order
				aNode.removeChild(i);
			}
		}
		if (!removedIndices.isEmpty()) {
			// Convert to arrays for the event
			int[] indices = removedIndices.stream().mapToInt(Integer::intValue).toArray();
			Object[] children = removedChildren.toArray();
			this.modelSupport.fireChildrenRemoved(parentPath, indices, children);
		}
		// Sync with new data - use beans for comparison, not nodes
		Map<Object, CachingNode> existingByBean = new LinkedHashMap<>();
		for (int i = 0; i < aNode.getChildCount(); i++) {
			CachingNode child = aNode.getChildAt(i);
			existingByBean.put(child.getBean(), child);
		}
		List<Integer> insertedIndices = new ArrayList<>();
		List<Object> insertedChildren = new ArrayList<>();
		List<Integer> changedIndices = new ArrayList<>();
		List<Object> changedChildren = new ArrayList<>();
		// Rebuild the children list in the correct order
		aNode.setChilds(null);  // Clear existing children list
		for (int i = 0; i < aNewBeans.size(); i++) {
			Object newBean = aNewBeans.get(i);
			// Removing each entry as it is used means a duplicate bean makes only its first
			// occurrence reuse the node; later ones get new nodes.
			CachingNode existing = existingByBean.remove(newBean);  // Remove from map as we process it
			if (existing != null) {
				// Reuse existing node at the correct position (preserves UI state like expansion)
				// Swap in the newest bean object; it is equal to the held one, so the
				// bean lookup keeps working.
				if (existing.getBean() != newBean) {
					existing.setBean(newBean);
				}
				aNode.addChild(i, existing);
				// Every reused node is reported as changed, even when its bean is the same object.
				changedIndices.add(i);
				changedChildren.add(existing);
			} else {
				// Insert new node at the correct position
				CachingNode newChild = new CachingNode(aNode, newBean);
				aNode.addChild(i, newChild);
				insertedIndices.add(i);
				insertedChildren.add(newChild);
			}
		}

		// Fire accumulated changes
		if (!insertedIndices.isEmpty()) {
			int[] indices = insertedIndices.stream().mapToInt(Integer::intValue).toArray();
			Object[] children = insertedChildren.toArray();
			this.modelSupport.fireChildrenAdded(parentPath, indices, children);
		}
		if (!changedIndices.isEmpty()) {
			int[] indices = changedIndices.stream().mapToInt(Integer::intValue).toArray();
			Object[] children = changedChildren.toArray();
			this.modelSupport.fireChildrenChanged(parentPath, indices, children);
		}
	}

	/**
	 * Only logs; the user-facing report is made separately in listChildNodes.
	 */
	protected @Nullable Void handleUpdateChildNodesException(Throwable aT) {
		LOGGER.log(System.Logger.Level.WARNING, aT.getMessage(), aT);
		return null;
	}

}
