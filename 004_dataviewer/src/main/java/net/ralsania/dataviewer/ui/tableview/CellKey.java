package net.ralsania.dataviewer.ui.tableview;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Schlüssel einer Zelle aus Member-Name, Variablen-Name (beide in Großschreibung) und Zeile.
 */
public record CellKey(String memberName, String variableName, int rowIndex) {

    public static CellKey of(@Nullable String aMember, @Nullable String aVariable, int aRowIndex) {
        // Null turns into an empty string and names are uppercased in Locale.ROOT, so "abc" and
        // "ABC" give equal keys independent of the default locale.
        return new CellKey(((aMember == null) ? "" : aMember.toUpperCase(Locale.ROOT)),
                ((aVariable == null) ? "" : aVariable.toUpperCase(Locale.ROOT)), aRowIndex);
    }

}
