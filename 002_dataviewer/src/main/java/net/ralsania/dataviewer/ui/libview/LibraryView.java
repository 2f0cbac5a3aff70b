/*
 * Shows the library tree as a navigator panel: a LibraryTree sits in a scroll pane, and any event
 * from its tree table model refreshes action states through ActionEnabler. The view reports that
 * it cannot be closed. Its controller is built on the first getController call and then kept.
 */
package net.ralsania.dataviewer.ui.libview;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import net.ralsania.dataviewer.ui.AbstractView;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.actions.ActionEnabler;
import net.ralsania.dataviewer.ui.region.RegionRole;

import org.jspecify.annotations.Nullable;

public final class LibraryView extends AbstractView {

	private static final long                 serialVersionUID = 7733626634367902011L;

	private final LibraryTree  tree;

	private transient @Nullable LibraryViewController controller;

	public LibraryView() {
		super();
		this.setLayout(new BorderLayout());
		this.tree = new LibraryTree();
		// Update action states
		this.tree.getTreeTableModel().addTreeModelListener(new TreeModelListener() {
			@Override
			public void treeNodesChanged(TreeModelEvent aE) {
				// Each of the four callbacks only calls ActionEnabler.touch, so any change,
				// insertion, removal or restructuring of nodes in the model leads to a refresh of
				// action states.
				ActionEnabler.touch(LibraryView.this);
			}
			@Override
			public void treeNodesInserted(TreeModelEvent aE) {
				ActionEnabler.touch(LibraryView.this);
			}
			@Override
			public void treeNodesRemoved(TreeModelEvent aE) {
				ActionEnabler.touch(LibraryView.this);
			}
			@Override
			public void treeStructureChanged(TreeModelEvent aE) {
				ActionEnabler.touch(LibraryView.this);
			}             
	    });
		JScrollPane scp = new JScrollPane(this.tree);
		this.add(scp, BorderLayout.CENTER);
	}

	@Override
	public boolean canClose() {
		return false;
	}

	@Override
	public Icon getIcon() {
		return IconRegistry.getInstance().getIconForName("library");
	}

	@Override
	public String viewKind() {
		return "library";
	}

	@Override
	public RegionRole preferredRole() {
		return RegionRole.NAVIGATOR;
	}

	public LibraryTree getTree() {
        return this.tree;
	}

	public LibraryTreeModel getTreeModel() {
		return (LibraryTreeModel) this.tree.getTreeTableModel();
	}

	public LibraryViewController getController() {
		// The controller is transient, so after deserialization it is null and the next call
		// builds a new one.
		if (this.controller == null) {
			this.controller = new LibraryViewController(this);
		}
		return this.controller;
	}

}
