/*
 * Wraps a LibraryTree in a scroll pane that fills the view's center, and presents it as a
 * navigator view that cannot be closed. The tree's model and a lazily created controller are
 * reached through getters.
 */
package net.ralsania.dataviewer.ui.libview;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

import net.ralsania.dataviewer.ui.AbstractView;
import net.ralsania.dataviewer.ui.region.RegionRole;

import org.jspecify.annotations.Nullable;

public class LibraryView extends AbstractView
{
	private static final long serialVersionUID = 7733626634367902011L;
	
	private LibraryTree tree;
	private transient @Nullable LibraryViewController controller;
	
	public LibraryView()
	{
		setLayout(new BorderLayout());
		tree = new LibraryTree();
		JScrollPane scp = new JScrollPane(tree);
		add(scp, "Center");
	}

	@Override
	public boolean canClose()
	{
		return false;
	}

	@Override
	public String viewKind()
	{
		return "library";
	}

	@Override
	public RegionRole preferredRole()
	{
		return RegionRole.NAVIGATOR;
	}
	
	public LibraryTree getTree()
	{
		return tree;
	}
	
	public LibraryTreeModel getTreeModel()
	{
		return (LibraryTreeModel)tree.getTreeTableModel();
	}
	
	public LibraryViewController getController()
	{
		if (controller == null) {
			// The controller is built on first request and then cached. Because the field is
			// transient, a deserialized view builds a new controller on its next call.
			controller = new LibraryViewController(this);
		}
		return controller;
	}
}
