package net.ralsania.dataviewer.ui.libview;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.manager.Feature;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IDataTableManager;
import net.ralsania.datatable.manager.IFormatCatalogRef;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.dataviewer.ui.AsyncToolTipSupport;
import net.ralsania.dataviewer.ui.FeatureGate;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.icons.StackedIcon;
import net.ralsania.dataviewer.ui.stored.ManagerIdentity;
import net.ralsania.dataviewer.ui.stored.StoredSettingsMarkers;
import net.ralsania.dataviewer.ui.tableview.ReportHighlightBus;

import org.jspecify.annotations.Nullable;

public class LibraryTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long          serialVersionUID = 2901141863667782787L;
	private static final System.Logger LOGGER           = System.getLogger(LibraryTreeCellRenderer.class.getName());

	private transient @Nullable Object bean;
	private transient @Nullable JTree  rendererTree;

	/**
	 * Icon name of the stored-settings marker emblem.
	 */
	public static final String STORED_MARKER = "emblem-information";

	@Override
	public String getToolTipText(MouseEvent aEvent) {
		// Each branch must match the bean types handled in getTreeCellRendererComponent, or the
		// row falls back to the default tooltip.
		if (this.bean instanceof IDataTableLibraryRef l) {
			return new ToolTipBuilder().append(l).build();
		}
		if (this.bean instanceof ILibraryMemberRef x) {
			// Quick tooltip (name and label) is shown instantly; the full one loads
			// in the background. The key ties the tooltip to name and URI.
			ToolTipBuilder quickBuilder = new ToolTipBuilder();
			quickBuilder.append("Name", x.getName());
			quickBuilder.appendOpt("Label", x.getLabel());
			String quickTip = quickBuilder.build();
			// A list of fixed parts gives a value-equal key, so the same member maps to the same
			// cached tooltip across repaints.
			Object cacheKey = List.of("member", x.getName(), x.getUri());
			// Falls back to the renderer itself when no tree has been painted yet, so the
			// scheduler always gets a component.
			return AsyncToolTipSupport.scheduleTooltip(this.rendererTree != null ? this.rendererTree : this, cacheKey, quickTip,
					() -> new ToolTipBuilder().append(x).build());
		}
		if (this.bean instanceof DataTableColumnMeta x) {
			return new ToolTipBuilder().append(x).build();
		}
		if (this.bean instanceof IFormatCatalogRef x) {
			return new ToolTipBuilder().append(x).build();
		}
		if (this.bean instanceof IFormatRef x) {
			return new ToolTipBuilder().append(x).build();
		}
		return super.getToolTipText(aEvent);
	}

	protected Icon getIconForMember(ILibraryMemberRef aMember) {
		return IconRegistry.getInstance().getIconForUri(aMember.getUri());
	}

	@Override
	public Component getTreeCellRendererComponent(JTree aTree, Object aValue, boolean aSel, boolean aExpanded, boolean aLeaf, int aRow,
			boolean aHasFocus) {
		// The renderer is shared across all rows, so the tree and bean kept here are those of the
		// row painted last; tooltips read them after painting.
		this.rendererTree = aTree;
		// Tree nodes wrap their beans; unwrapping lets the type checks below see the bean, while
		// the node itself is kept for the report filter lookup.
		CachingNode node = aValue instanceof CachingNode cn ? cn : null;
		if (node != null) {
			aValue = node.getBean();
		}
		this.bean = aValue;

		String name = null;
		String label = null;
		Icon ico = null;
		if (aValue instanceof IDataTableLibraryRef l) {
			String icoName = UIHelper.getUIString("library.libraries.folder-lib.icon");
			ico = IconRegistry.getInstance().getIconForName(icoName);
			name = l.getName();
			label = l.getLabel();
			boolean memoryLocked = false;
			try {
				IDataTableManager libManager = l.getManager();
				// The feature check runs first, so managers without the memory lock feature are
				// never asked; any failure only drops the emblem rather than the row.
				memoryLocked = FeatureGate.isSupported(libManager, Feature.LIBRARY_MEMORY_LOCK) && libManager.isLibraryMemoryLocked(l);
			} catch (Exception ex) {
				LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
			}
			if (memoryLocked) {
				// Stack the memory lock emblem onto the library icon, placed like
				// the warning emblem of members.
				int emblSize = UIHelper.getIconHeight() / 2;
				Icon lockIco = IconRegistry.getInstance().getIconForName("emblem-locked", emblSize);
				ico = new StackedIcon(ico, lockIco, StackedIcon.HorizontalAlignment.RIGHT, StackedIcon.VerticalAlignment.BOTTOM);
			}
			// Overlay the stored-settings marker if this library URI is marked
			// under its manager's identity.
			Runnable repaint = () -> SwingUtilities.invokeLater(aTree::repaint);
			String libManagerId = ManagerIdentity.cached(l.getManager(), repaint);
			// A null identity means it is not yet resolved, so no marker is drawn on this paint.
			if (libManagerId != null && StoredSettingsMarkers.get().libraryMarked(libManagerId, l.getUri(), repaint)) {
				ico = withStoredMarker(ico);
			}
		} else if (aValue instanceof IFormatCatalogRef) {
			String icoName = UIHelper.getUIString("library.format-catalog.icon");
			ico = IconRegistry.getInstance().getIconForName(icoName);
			name = "FORMATS";
		} else if (aValue instanceof IFormatRef f) {
			name = f.getName();
			// A leading "$" selects the character-format icon; every other name gets the numeric
			// one.
			if (name.startsWith("$")) {
				String icoName = UIHelper.getUIString("library.formats.char-format.icon");
				ico = IconRegistry.getInstance().getIconForName(icoName);
			} else {
				String icoName = UIHelper.getUIString("library.formats.num-format.icon");
				ico = IconRegistry.getInstance().getIconForName(icoName);
			}
			label = f.getLabel();
			boolean realMapping = f.isRealMapping();
			if (realMapping) {
				int ih = UIHelper.getIconHeight() / 2;
				String sign = UIHelper.getUIString("library.formats.real-mapping.icon");
				Icon okIco = IconRegistry.getInstance().getIconForName(sign, ih);
				ico = new StackedIcon(ico, okIco, StackedIcon.HorizontalAlignment.RIGHT, StackedIcon.VerticalAlignment.BOTTOM);
			}
		} else if (aValue instanceof ILibraryMemberRef x) {
			name = x.getName();
			label = x.getLabel();
			int icoSize = UIHelper.getIconHeight();
			int emblSize = icoSize / 2;
			ico = getIconForMember(x);
			boolean issues = false;
			try {
				// A failure here is logged and treated as no findings, so rendering continues.
				issues = x.containsFindings();
			} catch (Exception ex) {
				LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
			}
			// Show the warning emblem only while a finding of the member is visible
			// under the current report filter. Without a cached node it is always shown.
			if (issues && isEmblemVisibleUnderFilter(node, x)) {
				Icon icoWarning = IconRegistry.getInstance().getIconForName("emblem-warning", emblSize);
				StackedIcon si = new StackedIcon(ico, icoWarning, StackedIcon.HorizontalAlignment.RIGHT, StackedIcon.VerticalAlignment.BOTTOM);
				ico = si;
			}
			// Overlay the stored-settings marker if this member URI is marked
			// under its manager's identity.
			String memManagerId = ManagerIdentity.cached(x.getManager(), () -> SwingUtilities.invokeLater(aTree::repaint));
			if (memManagerId != null && StoredSettingsMarkers.get().memberMarked(memManagerId, x.getUri())) {
				ico = withStoredMarker(ico);
			}
		} else if (aValue instanceof DataTableColumnMeta x) {
			if (x.getType() == DataValueType.STRING) {
				ico = IconRegistry.getInstance().getIconForName("column-char");
			} else {
				ico = IconRegistry.getInstance().getIconForName("column-num");
			}
			name = x.getName();
			label = x.getLabel();
		}
		// Beans of unknown type leave name null, so the original value is passed on unchanged.
		if (name != null) {
			if (!CDT.isBlankOrNull(label)) {
				Color c = UIHelper.getLabelTextColor();
				if (aSel) {
					c = getTextSelectionColor();
				}
				// The label color is written as an HTML hex color, e.g. RGB 128,0,255 gives
				// "#8000ff"; the selection color keeps the label readable on a selected row.
				String colStr = String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
				// Name and label are escaped, so markup characters in them are shown as text.
				aValue = "<html>" + UIHelper.escapeHtml(name, false) + " - <span color=" + colStr + ">" + UIHelper.escapeHtml(label, false) + "</span></html>";
			} else {
				aValue = name;
			}
		}
		super.getTreeCellRendererComponent(aTree, aValue, aSel, aExpanded, aLeaf, aRow, aHasFocus);
		// The icon is set after the superclass call, which would otherwise overwrite it with the
		// default leaf or folder icon.
		if (ico != null) {
			this.setIcon(ico);
		}
		return this;
	}

	/**
	 * Overlays the stored-settings marker emblem on the given icon, always at the
	 * left-bottom slot so it never collides with a right-slot issue warning.
	 */
	static Icon withStoredMarker(Icon aIcon) {
		int emblSize = UIHelper.getIconHeight() / 2;
		Icon marker = IconRegistry.getInstance().getIconForName(STORED_MARKER, emblSize);
		return new StackedIcon(aIcon, marker, StackedIcon.HorizontalAlignment.LEFT, StackedIcon.VerticalAlignment.BOTTOM);
	}

	/**
	 * Whether the given member's finding is visible under the current filter,
	 * resolved from the owning library URI of the cached node and the member name
	 * ({@link ReportHighlightBus}). Without a cached node or owning library URI the
	 * emblem is shown.
	 */
	private static boolean isEmblemVisibleUnderFilter(@Nullable CachingNode aNode, ILibraryMemberRef aMember) {
		if (aNode == null) {
			return true;
		}
		IDataTableLibraryRef lib = null;
		// Walks up from the parent to the nearest library ancestor; the root bean and other node
		// types are skipped.
		for (CachingNode cursor = aNode.getParent(); cursor != null; cursor = cursor.getParent()) {
			Object bean = cursor.getBean();
			if (bean instanceof IDataTableLibraryRef l) {
				lib = l;
				break;
			}
		}
		// With no library or no URI the answer is true, so the emblem is shown rather than hidden.
		return lib == null || lib.getUri() == null || ReportHighlightBus.getInstance().hasVisibleForMember(lib.getUri(), aMember.getName());
	}

}
