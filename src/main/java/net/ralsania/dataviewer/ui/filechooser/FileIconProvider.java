package net.ralsania.dataviewer.ui.filechooser;

import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.jspecify.annotations.Nullable;

/**
 * Supplies the icon shown for a file or directory in the file chooser.
 */
@FunctionalInterface
public interface FileIconProvider {

    Icon getIcon(@Nullable Path aPath, boolean aIsDirectory);

    /** The look and feel's plain file and directory icons. */
    static FileIconProvider defaultProvider() {
        // The path is ignored; UIManager.getIcon gives null when the look and feel defines no such
        // icon.
        return (aPath, aIsDirectory) -> UIManager.getIcon(aIsDirectory ? "FileView.directoryIcon" : "FileView.fileIcon");
    }
}
