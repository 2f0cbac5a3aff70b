/*
 * Swing file-chooser filter built from a FileInfo. It always shows directories so the user can
 * navigate, and shows a file only when its whole name matches the FileInfo's regex, ignoring case.
 */
package net.ralsania.dataviewer.ui;

import java.io.File;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

import lombok.Getter;

import net.ralsania.datatable.io.FileInfo;

public class ExportFileFilter extends FileFilter {

    private final Pattern pattern;
    private final String description;

    @Getter
    private final FileInfo info;

    public ExportFileFilter(FileInfo aInfo) {
        info = aInfo;
        description = aInfo.getDescription();
        // The whole name must match, so ".*\.csv" accepts "DATA.CSV" but rejects "data.csv.bak".
        pattern = Pattern.compile(aInfo.getFileNamePattern(),
                                  Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    @Override
    public boolean accept(File aF) {
        if (aF.isDirectory()) {
            return true;
        }
        return pattern.matcher(aF.getName()).matches();
    }

    @Override
    public String getDescription() {
        return description;
    }
}
