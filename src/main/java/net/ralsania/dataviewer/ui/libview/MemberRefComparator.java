package net.ralsania.dataviewer.ui.libview;

import java.util.Comparator;

import net.ralsania.datatable.manager.ILibraryMemberRef;

/**
 * Orders library members by name, ignoring case; null members and names sort first.
 */
public class MemberRefComparator implements Comparator<ILibraryMemberRef>
{
    private static final Comparator<String> BY_NAME = Comparator.nullsFirst(String::compareToIgnoreCase);

    @Override
    public int compare(ILibraryMemberRef aO1, ILibraryMemberRef aO2)
    {
        // A null member compares like a null name, so both sort first. "abc" and "ABC" compare
        // equal.
        return BY_NAME.compare(aO1 != null ? aO1.getName() : null, aO2 != null ? aO2.getName() : null);
    }
}
