/*
 * Orders recent files with pinned ones first, then by newer timestamp, with null elements placed
 * last.
 */
package net.ralsania.dataviewer.ui.beans;

import java.util.Comparator;

public class RecentFileComparator implements Comparator<RecentFile> {

    @Override
    public int compare(RecentFile aO1, RecentFile aO2) {
        if (aO1 == null) {
            return (aO2 == null) ? 0 : 1;
        }
        if (aO2 == null) {
            return -1;
        }
        if (aO1.isPinned() != aO2.isPinned()) {
            return aO1.isPinned() ? -1 : 1;
        }
        long ts1 = aO1.getTimestamp();
        long ts2 = aO2.getTimestamp();
        // Explicit comparison instead of subtraction keeps the sign correct for any pair of long
        // timestamps.
        if (ts1 == ts2) {
            return 0;
        }
        return (ts1 > ts2) ? -1 : 1;
    }
}
