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

import javax.swing.tree.TreePath;

import lombok.NonNull;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableColumnMetaComparator;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IFormatCatalogRef;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.UIHelper;

import org.jdesktop.swingx.treetable.AbstractTreeTableModel;
import org.jspecify.annotations.Nullable;

/**
 * Tree table model for the library view. The root holds a marker bean, its children are the
 * registered libraries, and deeper levels are loaded lazily through fetchChildBeans.
 */
public class LibraryTreeModel extends AbstractTreeTableModel
{
	private static final System.Logger LOGGER = System.getLogger(LibraryTreeModel.class.getName());
	/**
	 * Compared by identity in isLeaf and fetchChildBeans, so the root node must hold exactly this
	 * instance.
	 */
	private static final String ROOT_BEAN = "root";
	private List<IDataTableLibraryRef> libraries = new ArrayList<>();
	
	/**
	 * Creates the model with a logical root node whose children are the libraries.
	 */
	
	public LibraryTreeModel()
	{
		// The root node cannot be built before the super constructor runs, so null is passed and
		// the field is assigned directly afterwards.
		super(null);
		root = new CachingNode(null, ROOT_BEAN);
	}
    
	/**
	 * Builds the path by walking parent links, so it holds only while every node's parent chain
	 * ends at the root. A node two levels down yields [root, library, node].
	 */
	protected TreePath getPathFor(CachingNode aNode)
	{
		int count = 0;
		CachingNode node = aNode;
		//
		// Count our way to the root.
		//
		while (node != null) {
			count++;
			node = node.getParent();
		}
		Object[] nodes = new Object[count];
		//
		// Build the path array.
		//
		int i = nodes.length;
		node = aNode;
		// Fills the array from the end so the root lands at index 0, as TreePath expects.
		while (i > 0 && node != null) {
			i--;
			nodes[i] = node;
			node = node.getParent();
		}
		return new TreePath(nodes);
	}
	
	@Override
	public @Nullable String getColumnName(int aColumn)
	{
		return UIHelper.getUIString("library.title.text");
	}
	
	@Override
	public int getColumnCount()
	{
		return 1;
	}
	
	@Override
	public @Nullable Object getValueAt(Object aNode, int aColumn)
	{
		if (aColumn == 0) {
			return ((CachingNode)aNode).getBean();
		}
		return null;
	}
	
	@Override
	public int getChildCount(Object aParent)
	{
		return ((CachingNode)aParent).getChildCount();
	}
	
	@Override
	public CachingNode getChild(Object aParent, int aIndex)
	{
		return ((CachingNode)aParent).getChildAt(aIndex);
	}

	public int getChildIndexForBean(Object aParent, Object aBean)
	{
		return ((CachingNode)aParent).getChildIndexForBean(aBean);
	}
	
	public @Nullable CachingNode getChildForBean(Object aParent, Object aBean)
	{
		int idx = getChildIndexForBean(aParent, aBean);
		return idx >= 0 ? ((CachingNode)aParent).getChildAt(idx) : null;
	}
	
	@Override
	public int getIndexOfChild(Object aParent, Object aChild)
	{
		if (aChild instanceof CachingNode cn) {
			// Matches by bean rather than by node instance, so a newly built node with an equal
			// bean reports the index of the cached child.
			return ((CachingNode)aParent).getChildIndexForBean(cn.getBean());
		}
		return -1;
	}
	
	public List<IDataTableLibraryRef> getLibraries()
	{
		return Collections.unmodifiableList(libraries);
	}
	
	/**
	 * Rebuilds the root's children synchronously on the calling thread, so the returned path is
	 * valid at once. Returns null if the library bean is not found among the children.
	 */
	public @Nullable TreePath addLibrary(IDataTableLibraryRef aLibrary)
	{
		libraries.add(aLibrary);
		CachingNode rn = (CachingNode)getRoot();
		updateChildNodes(rn, libraries);
		int idx = rn.getChildIndexForBean(aLibrary);
		if (idx < 0) {
			return null;
		}
		CachingNode cn = rn.getChildAt(idx);
		return getPathFor(cn);
	}
	
	public void fireLibraryChanged(@NonNull IDataTableLibraryRef aLibrary)
	{
		CachingNode libNode = getChildForBean(getRoot(), aLibrary);
		if (libNode != null) {
			modelSupport.firePathChanged(getPathFor(libNode));
		}
	}
	
	public boolean removeLibrary(IDataTableLibraryRef aLibrary)
	{
		if (libraries.remove(aLibrary)) {
			//
			// Just call the regular update to handle this.
			//
			updateChildNodes((CachingNode)getRoot());
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isLeaf(Object aNode)
	{
		if (aNode instanceof CachingNode cn) {
			//
			// Dispatch on bean type.
			//
			Object b = cn.getBean();
			// Identity check on purpose: only the marker instance counts as the root bean.
			if (b == ROOT_BEAN) {
				//
				// The root is not a leaf.
				//
				return false;
			}
			if (b instanceof IDataTableLibraryRef) {
				return false;
			}
			else if (b instanceof ILibraryMemberRef) {
				return false;
			}
			else if (b instanceof IFormatCatalogRef) {
				return false;
			}
			else if (b instanceof DataTableColumnMeta) {
				return true;
			}
			else if (b instanceof IFormatRef) {
				return true;
			}
			else {
				// Unknown bean types are logged and shown as leaves, so they are never expanded.
				LOGGER.log(System.Logger.Level.INFO, "Called with bean of type {0}", b.getClass());
				return true;
			}
		}
		//
		// Anything that is no caching node is not treated as a leaf.
		//
		return false;
	}
	
	/**
	 * Fetch children for the given bean from the data table interface. This method is called in the background
	 * thread and might need some time to complete. It is invoked by {@link #updateChildNodes(CachingNode)} in a
	 * background thread.
	 * 
	 * @param aBean The bean to fetch children for.
	 * @return A list of all child beans for the parent.
	 * @throws IOException In case the manager fails to read properties from any source.
	 */
	
	protected List<Object> fetchChildBeans(Object aBean) throws IOException
	{
		List<Object> res = new ArrayList<>();
		if (aBean == ROOT_BEAN) {
			res.addAll(libraries);
		}
		else if (aBean instanceof IDataTableLibraryRef lib) {
			IDataTableManager dtm = lib.getManager();
			IFormatCatalogRef fmtCat = dtm.getFormatCatalog(lib);
			// The format catalog, when present, always comes first, ahead of the sorted members.
			if (fmtCat != null) {
				res.add(fmtCat);
			}
			List<ILibraryMemberRef> mems = new ArrayList<>();
			mems.addAll(dtm.getLibraryMembers(lib).toList());
			Collections.sort(mems, new MemberRefComparator());
			res.addAll(mems);
		}
		else if (aBean instanceof ILibraryMemberRef mem) {
			IDataTableManager dtm = mem.getManager();
			List<DataTableColumnMeta> cols = new ArrayList<>();
			cols.addAll(dtm.getColumns(mem).toList());
			Collections.sort(cols, new DataTableColumnMetaComparator());
			res.addAll(cols);
		}
		else if (aBean instanceof IFormatCatalogRef fc) {
			IDataTableManager dtm = fc.getManager();
			List<IFormatRef> formats = new ArrayList<>();
			formats.addAll(dtm.getFormats(fc).toList());
			Collections.sort(formats, new FormatRefComparator());
			res.addAll(formats);
		}
		return res;
	}

	/**
	 * This method fetches a current list of all child beans in a background thread. The result is handed over to
	 * {@link #updateChildNodes(CachingNode, List)}. This method returns immediately after setting up the 
	 * background job without waiting for it to complete.
	 * 
	 * @param aNode The node for which to (re-)fetch the child node beans and update the child nodes.
	 */
	
	public void updateChildNodes(CachingNode aNode)
	{
		// The checked IOException is wrapped because a Supplier cannot throw it. It surfaces in
		// handleUpdateChildNodesException.
		Supplier<List<?>> s = () -> {
			try { 
				return fetchChildBeans(aNode.getBean());
			}
			catch (IOException ex) { throw new UncheckedIOException(ex); }
		};
		Consumer<List<?>> c = l -> updateChildNodes(aNode, l);
		// Fetching runs in the common pool, while applying the result runs on AWTExecutor.E, so
		// node lists and listener events are only touched there. exceptionally also catches
		// failures from the consumer step.
		CompletableFuture.supplyAsync(s).thenAcceptAsync(c, AWTExecutor.E)
			.exceptionally(this::handleUpdateChildNodesException);
	}
	
	protected List<CachingNode> fetchChildNodes(CachingNode aNode) throws IOException
	{
		return fetchChildBeans(aNode.getBean()).stream().map(b -> new CachingNode(aNode, b)).toList();
	}
	
	/**
	 * Update the child node list for the given node by comparing which childs have to be removed, which have to be
	 * inserted and which can be kept. The parent node children is updated accordingly and all changed indices
	 * fired to registered listeners.
	 * 
	 * @param aNode The node to update childs of.
	 * @param aNewBeans A list with all new child beans. The list was read e.g. from the data table interface 
	 *                  by calling {@link #fetchChildBeans(Object)}.
	 */
	
	protected void updateChildNodes(CachingNode aNode, List<?> aNewBeans)
	{
		List<Integer> removedIndices = new ArrayList<>();
		List<Object> removedChildren = new ArrayList<>();
		TreePath parentPath = getPathFor(aNode);
		
		//
		// Remove the children whose beans are gone and fire the removal before handling insertions,
		// so the fired indices match the child list at that point.
		//
		for (int i = aNode.getChildCount()-1; i >= 0; i--) {
			CachingNode child = aNode.getChildAt(i);
			// Membership uses equals, so a bean that is equal but not identical keeps its node.
			if (!aNewBeans.contains(child.getBean())) {
				//
				// Child has to be removed.
				//
				removedIndices.add(0, i);
				removedChildren.add(0, child);
				aNode.removeChild(i);
			}
		}
		if (!removedIndices.isEmpty()) {
			int[] indices = removedIndices.stream().mapToInt(Integer::intValue).toArray();
			Object[] children = removedChildren.toArray();
			modelSupport.fireChildrenRemoved(parentPath, indices, children);
		}

		//
		// Now the inverse case. Check which new beans are not present in the node.
		//
		Map<Object, CachingNode> existingByBean = new LinkedHashMap<>();
		for (int i = 0; i < aNode.getChildCount(); i++) {
			CachingNode child = aNode.getChildAt(i);
			existingByBean.put(child.getBean(), child);
		}
		List<Integer> insertedIndices = new ArrayList<>();
		List<Object> insertedChildren = new ArrayList<>();
		List<Integer> changedIndices = new ArrayList<>();
		List<Object> changedChildren = new ArrayList<>();
		// Clears the list and rebuilds it in aNewBeans order. Kept nodes are fired as changed at
		// their new index, even if their position moved.
		aNode.setChilds(null);
		for (int i = 0; i < aNewBeans.size(); i++) {
			Object newBean = aNewBeans.get(i);
			CachingNode existing = existingByBean.remove(newBean);
			if (existing != null) {
				// Swaps in the fresh instance when it is only equal to the old bean, so the node
				// shows the newest object.
				if (existing.getBean() != newBean) {
					existing.setBean(newBean);
				}
				aNode.addChild(i, existing);
				changedIndices.add(i);
				changedChildren.add(existing);
			} else {
				CachingNode newChild = new CachingNode(aNode, newBean);
				aNode.addChild(i, newChild);
				insertedIndices.add(i);
				insertedChildren.add(newChild);
			}
		}
		if (!insertedIndices.isEmpty()) {
			int[] indices = insertedIndices.stream().mapToInt(Integer::intValue).toArray();
			Object[] children = insertedChildren.toArray();
			modelSupport.fireChildrenAdded(parentPath, indices, children);
		}
		if (!changedIndices.isEmpty()) {
			int[] indices = changedIndices.stream().mapToInt(Integer::intValue).toArray();
			Object[] children = changedChildren.toArray();
			modelSupport.fireChildrenChanged(parentPath, indices, children);
		}
	}
	
	protected @Nullable Void handleUpdateChildNodesException(Throwable aT)
	{
		// Always returns null so the future completes normally after logging.
		LOGGER.log(System.Logger.Level.WARNING, aT.getMessage(), aT);
		return null;
	}
}
