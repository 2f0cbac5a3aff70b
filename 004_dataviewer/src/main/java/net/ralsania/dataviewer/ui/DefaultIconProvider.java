/*
 * Supplies 16-pixel icons from the shared IconRegistry for file-chooser entries: a named folder
 * icon for directories, an empty icon when no path is given, otherwise an icon looked up by file
 * name.
 */
package net.ralsania.dataviewer.ui;

import java.nio.file.Path;

import javax.swing.Icon;

import net.ralsania.dataviewer.ui.filechooser.FileIconProvider;

import org.jspecify.annotations.Nullable;

public class DefaultIconProvider implements FileIconProvider {

    @Override
    public Icon getIcon(@Nullable Path aPath, boolean aIsDirectory) {
        if (aIsDirectory) return IconRegistry.getInstance().getIconForName("folder-blue", 16);
        if (aPath == null) return IconRegistry.getInstance().getEmptyIcon(16);
        var fname = aPath.getFileName().toString();
        return IconRegistry.getInstance().getIconForFileName(fname, 16);
    }

}
