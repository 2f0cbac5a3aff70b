/*
 * Orders format references by name, ignoring case and one leading dollar sign. Null references and
 * null names sort first.
 */
package net.ralsania.dataviewer.ui.libview;

import java.util.Comparator;

import net.ralsania.datatable.manager.IFormatRef;

public class FormatRefComparator implements Comparator<IFormatRef>
{

    @Override
    public int compare(IFormatRef aO1, IFormatRef aO2)
    {
        String n1 = aO1 != null ? aO1.getName() : null;
        String n2 = aO2 != null ? aO2.getName() : null;
        if (n1 == null) {
            return n2 == null ? 0 : -1;
        }
        if (n2 == null) {
            return 1;
        }
        // Only one leading "$" is dropped, so "$date" and "DATE" compare equal (0).
        if (n1.startsWith("$")) {
            n1 = n1.substring(1);
        }
        if (n2.startsWith("$")) {
            n2 = n2.substring(1);
        }
        return n1.compareToIgnoreCase(n2);
    }
}
