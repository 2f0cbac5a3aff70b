/*
 * Swing file-chooser filter that lists every directory and any file whose whole name matches a
 * case-insensitive (Unicode-aware) regular expression, built from a FileInfo or from raw pattern
 * and description strings.
 */
package net.ralsania.dataviewer.ui;

import java.io.File;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

import lombok.Getter;

import net.ralsania.datatable.io.FileInfo;

import org.jspecify.annotations.Nullable;

public class DefaultFileFilter extends FileFilter {

    @Getter
    private @Nullable FileInfo fileInfo;

    private final Pattern pattern;
    private final String description;

    public DefaultFileFilter(FileInfo aFileInfo) {
        this(aFileInfo.getFileNamePattern(), aFileInfo.getDescription());
        // fileInfo is set only here, so filters built from raw strings report null.
        this.fileInfo = aFileInfo;
    }

    public DefaultFileFilter(String aPattern, String aDescription) {
        description = aDescription;
        pattern = Pattern.compile(aPattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    @Override
    public boolean accept(File aF) {
        if (aF.isDirectory()) { return true; }
        // matches() must fit the entire name, not a substring.
        return pattern.matcher(aF.getName()).matches();
    }

    @Override
    public String getDescription() {
        return description;
    }
}
