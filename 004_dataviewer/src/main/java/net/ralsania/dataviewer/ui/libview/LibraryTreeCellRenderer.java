/*
 * Draws each tree node by unwrapping a CachingNode to its bean and choosing an icon and text by
 * the bean's type: library, format catalog, format, library member or column. Small bottom-right
 * emblems mark memory-locked libraries, formats with a real mapping, and members whose findings
 * pass the current report highlight filter. A name with a label is shown as HTML with the label in
 * a separate colour. The bean from the latest render call is kept so getToolTipText can describe
 * it, with member tooltips showing name and label at once and their full details scheduled in the
 * background.
 */
package net.ralsania.dataviewer.ui.libview;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.help.CDT;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.IFormatCatalogRef;
import net.ralsania.datatable.manager.IFormatRef;
import net.ralsania.datatable.manager.ILibraryMemberRef;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.dataviewer.ui.AsyncToolTipSupport;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.icons.StackedIcon;
import net.ralsania.dataviewer.ui.tableview.ReportHighlightBus;

import org.jspecify.annotations.Nullable;

public class LibraryTreeCellRenderer extends DefaultTreeCellRenderer {
  private static final long serialVersionUID = 2901141863667782787L;
  private static final Logger LOGGER = System.getLogger(LibraryTreeCellRenderer.class.getName());

  /**
   * Overwritten on every render call; getToolTipText reads whatever bean was rendered last.
   */
  private transient @Nullable Object bean;

  @Override
  public String getToolTipText(MouseEvent aEvent) {
    if (bean instanceof IDataTableLibraryRef lib) {
      return new ToolTipBuilder().append(lib).build();
    }
    if (bean instanceof ILibraryMemberRef mem) {
      // Phase 1: show name/label immediately
      ToolTipBuilder quickBuilder = new ToolTipBuilder();
      quickBuilder.append("Name", mem.getName());
      quickBuilder.appendOpt("Label", mem.getLabel());
      String quickTip = quickBuilder.build();

      // Phase 2: full details loaded in background
      Object key = List.of("member", mem.getName(), mem.getUri());
      return AsyncToolTipSupport.scheduleTooltip(
          key,
          quickTip,
          () -> new ToolTipBuilder().append(mem).build());
    }
    if (bean instanceof DataTableColumnMeta col) {
      return new ToolTipBuilder().append(col).build();
    }
    if (bean instanceof IFormatCatalogRef fc) {
      return new ToolTipBuilder().append(fc).build();
    }
    if (bean instanceof IFormatRef fmt) {
      return new ToolTipBuilder().append(fmt).build();
    }
    return super.getToolTipText(aEvent);
  }

  /**
   * Member icons are looked up by URI; subclasses can override this to change them.
   */
  protected Icon getIconForMember(ILibraryMemberRef aMember) {
    return IconRegistry.getInstance().getIconForUri(aMember.getUri());
  }

  @Override
  public Component getTreeCellRendererComponent(
      final JTree aTree,
      Object aValue,
      final boolean aSel,
      final boolean aExpanded,
      final boolean aLeaf,
      final int aRow,
      final boolean aHasFocus) {
    // Values that are not CachingNodes are rendered as given.
    CachingNode node = aValue instanceof CachingNode cn ? cn : null;
    if (node != null) {
      aValue = node.getBean();
    }
    bean = aValue;

    String name = null;
    String label = null;
    Icon ico = null;

    if (aValue instanceof IDataTableLibraryRef lib) {
      ico = IconRegistry.getInstance().getIconForName(UIHelper.getUIString("library.libraries.folder-lib.icon"));
      name = lib.getName();
      label = lib.getLabel();

      // mark memory-locked libraries with a lock emblem
      boolean memoryLocked = false;
      // A failing lock check is logged and treated as not locked, so rendering continues.
      try {
        memoryLocked = lib.getManager().isLibraryMemoryLocked(lib);
      } catch (Exception ex) {
        LOGGER.log(Level.ERROR, ex.getMessage(), ex);
      }
      if (memoryLocked) {
        // Emblems are half the normal icon height and stacked at the bottom right of the base
        // icon.
        int emblSize = UIHelper.getIconHeight() / 2;
        Icon lockIco = IconRegistry.getInstance().getIconForName("emblem-locked", emblSize);
        ico = new StackedIcon(ico, lockIco, StackedIcon.HorizontalAlignment.RIGHT, StackedIcon.VerticalAlignment.BOTTOM);
      }
    } else if (aValue instanceof IFormatCatalogRef) {
      ico = IconRegistry.getInstance().getIconForName(UIHelper.getUIString("library.format-catalog.icon"));
      name = "FORMATS";
    } else if (aValue instanceof IFormatRef fmt) {
      name = fmt.getName();
      // Names starting with "$" get the character-format icon; all other names get the numeric
      // one.
      if (name.startsWith("$")) {
        ico = IconRegistry.getInstance().getIconForName(UIHelper.getUIString("library.formats.char-format.icon"));
      } else {
        ico = IconRegistry.getInstance().getIconForName(UIHelper.getUIString("library.formats.num-format.icon"));
      }
      label = fmt.getLabel();

      // check for real mapping
      boolean realMapping = fmt.isRealMapping();
      if (realMapping) {
        int ih = UIHelper.getIconHeight() / 2;
        Icon okIco = IconRegistry.getInstance().getIconForName(UIHelper.getUIString("library.formats.real-mapping.icon"), ih);
        ico = new StackedIcon(ico, okIco, StackedIcon.HorizontalAlignment.RIGHT, StackedIcon.VerticalAlignment.BOTTOM);
      }

    } else if (aValue instanceof ILibraryMemberRef mem) {
      name = mem.getName();
      label = mem.getLabel();
      int icoSize = UIHelper.getIconHeight();
      int emblSize = icoSize / 2;

      ico = getIconForMember(mem);

      // show the warning emblem only if the member has findings that are visible under the
      // current highlight filter
      boolean issues = false;
      // A failing findings check is logged and treated as no findings, so no emblem is drawn.
      try {
        issues = mem.containsFindings();
      } catch (Exception ex) {
        LOGGER.log(Level.ERROR, ex.getMessage(), ex);
      }
      if (issues && isEmblemVisibleUnderFilter(node, mem)) {
        Icon icoWarning = IconRegistry.getInstance().getIconForName("emblem-warning", emblSize);
        var si = new StackedIcon(ico, icoWarning, StackedIcon.HorizontalAlignment.RIGHT, StackedIcon.VerticalAlignment.BOTTOM);
        ico = si;
      }

    } else if (aValue instanceof DataTableColumnMeta meta) {
      // Only STRING columns get the character icon; every other value type gets the numeric icon.
      if (meta.getType() == DataValueType.STRING) {
        ico = IconRegistry.getInstance().getIconForName("column-char");
      } else {
        ico = IconRegistry.getInstance().getIconForName("column-num");
      }

      name = meta.getName();
      label = meta.getLabel();
    }

    // apply label colors
    if (name != null) {
      // The label color becomes the selection text color on selected rows, so it stays readable.
      // Name and label are escaped before they are put into the HTML.
      if (!CDT.isBlankOrNull(label)) {
        Color c = UIHelper.getLabelTextColor();
        if (aSel) {
          c = getTextSelectionColor();
        }
        // Formats the colour as a hex RGB string, for example red 0, green 128, blue 255 gives
        // #0080ff.
        String colStr = String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
        aValue = "<html>" + UIHelper.escapeHtml(name, false) + " - <span color=" + colStr + ">" + UIHelper.escapeHtml(label, false) + "</span></html>";
      } else {
        aValue = name;
      }
    }
    // The super call sets text and the default icon, so the chosen icon must be set afterwards to
    // replace it.
    super.getTreeCellRendererComponent(aTree, aValue, aSel, aExpanded, aLeaf, aRow, aHasFocus);
    if (ico != null) {
      setIcon(ico);
    }
    // One shared component is returned and reconfigured for every cell.
    return this;
  }

  /**
   * The emblem is hidden only when the nearest library ancestor has a URI and the highlight bus
   * reports nothing visible for this member name; without a node, a library ancestor or a URI it
   * is shown.
   */
  private static boolean isEmblemVisibleUnderFilter(@Nullable CachingNode aNode, ILibraryMemberRef aMember) {
    if (aNode == null) {
      return true;
    }
    // find the enclosing library by walking parent nodes
    CachingNode cursor = aNode.getParent();
    IDataTableLibraryRef lib = null;
    while (cursor != null) {
      Object bean = cursor.getBean();
      if (bean instanceof IDataTableLibraryRef l) {
        lib = l;
        break;
      }
      cursor = cursor.getParent();
    }
    if (lib == null || lib.getUri() == null) {
      return true;
    }
    return ReportHighlightBus.getInstance().hasVisibleForMember(lib.getUri(), aMember.getName());
  }
}
