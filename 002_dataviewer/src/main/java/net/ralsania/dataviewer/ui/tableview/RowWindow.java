package net.ralsania.dataviewer.ui.tableview;

/**
 * The <em>row window</em>: a fixed-size slice of a long data set that the grid actually holds, so
 * the heap no longer scales with the total row count. It is bookkeeping only - which slice is
 * loaded - and knows nothing of tables, cells or the UI; the {@link TableView TableView} loads
 * rows into the slice and converts indices with it.
 * <p>
 * A large set is shown in slices: the vertical scrollbar covers the slice, not the set, and
 * scrolling near an edge of a full slice shifts it ({@link #setStart}) before the user reaches the
 * end. Sets that fit are shown whole and scroll like any other table.
 */
public final class RowWindow {

	/** The pixel budget that decides how many rows fit. */
	static final int PIXEL_BUDGET = Integer.MAX_VALUE / 2;

	/**
	 * The largest number of rows whose height still fits the pixel budget - also the largest
	 * window worth loading.
	 *
	 * @param aRowHeight the grid's row height in pixels
	 * @return the capacity, at least 1
	 */
	public static int capacityFor(int aRowHeight) {
		// The long cast keeps the division exact, and the floor of 1 covers a zero or negative row
		// height. For example, a row height of 20 gives 1073741823 / 20 = 53687091 rows.
		return (int) Math.max(1L, (long) PIXEL_BUDGET / Math.max(1, aRowHeight));
	}

	private long start;

	/**
	 * This starts unbounded, so every set counts as whole until setCapacity is called.
	 */
	private int capacity = Integer.MAX_VALUE;

	/**
	 * The absolute position of the first held row.
	 *
	 * @return the start (0 when the set is whole)
	 */
	public long start() {
		return start;
	}

	/**
	 * The window size - the number of rows the grid holds at most.
	 *
	 * @return the capacity
	 */
	public int capacity() {
		return capacity;
	}

	/**
	 * Sets the window size, bounded below at 1 to protect against calculation errors.
	 *
	 * @param aCapacity the new capacity
	 */
	public void setCapacity(int aCapacity) {
		this.capacity = Math.max(1, aCapacity);
	}

	/**
	 * Moves the window.
	 *
	 * @param aStart the new first absolute row (clipped to zero)
	 */
	public void setStart(long aStart) {
		this.start = Math.max(0, aStart);
	}

	/**
	 * Whether a set of the given size is windowed at all, i.e. has more rows than the capacity.
	 * <em>Careful:</em> should be checked with the total size, not only with the visible rows.
	 *
	 * @param aRows the size of the data set
	 * @return yes/no
	 */
	public boolean isWindowed(long aRows) {
		return aRows > capacity;
	}

	/**
	 * The number of rows the grid holds for this set: at most the capacity, all rows from the
	 * start otherwise.
	 *
	 * @param aRows the size of the data set
	 * @return the visible rows
	 */
	public int visibleRows(long aRows) {
		// This can be negative when the start lies past the end of a shrunk set, so it is floored
		// at 0. For example, with a capacity of 100, a start of 950 and 1000 rows, it gives 50.
		return (int) Math.max(0, Math.min(capacity, aRows - start));
	}

	/**
	 * Converts a window-local row index to the absolute row of the whole set.
	 *
	 * @param aRow the window-local index
	 * @return the absolute row
	 */
	public long toAbsolute(long aRow) {
		return start + aRow;
	}

	/**
	 * Converts an absolute row to its window-local index.
	 *
	 * @param aAbsolute the absolute row
	 * @param aRows     the size of the data set
	 * @return the window-local index, or -1 when the row is not loaded
	 */
	public int toWindow(long aAbsolute, long aRows) {
		long w = aAbsolute - start;
		// The upper bound is visibleRows rather than the capacity, so a row past the end of a
		// short last slice maps to -1.
		return w >= 0 && w < visibleRows(aRows) ? (int) w : -1;
	}

	/**
	 * The window start that places aAbsolute near its middle, so both scroll directions get room
	 * before the next slide.
	 *
	 * @param aAbsolute the row to be seen
	 * @param aRows     the size of the data set
	 * @return the window start (0 when the set is whole)
	 */
	public long startFor(long aAbsolute, long aRows) {
		if (!isWindowed(aRows)) {
			return 0;
		} else {
			long s = aAbsolute - capacity / 2;
			// The upper bound keeps the slice full at the end of the set. For example, with a
			// capacity of 100, 1000 rows and a target row of 980, the value is 930 before clamping
			// and 900 after it. The set being windowed guarantees that aRows - capacity is
			// positive.
			return Math.clamp(s, 0, aRows - capacity);
		}
	}

	/**
	 * The start of the window after a scroll to the given visible rows: slid when the view
	 * nears a held edge with data outside left, otherwise unchanged.
	 *
	 * @param aFirstVisible the first fully visible window row
	 * @param aLastVisible  the last fully visible window row
	 * @param aRows         the size of the data set
	 * @return the wanted start (0 when the set is whole)
	 */
	public long shiftFor(int aFirstVisible, int aLastVisible, long aRows) {
		if (!isWindowed(aRows)) {
			// A set that has shrunk to fit is shown whole again from row 0.
			return start == 0 ? start : 0;
		} else {
			// The margin is a quarter of the capacity and at least 1, so a tiny window still
			// slides.
			long margin = Math.max(1, capacity / 4);
			boolean nearTop = aFirstVisible < margin && start > 0;
			boolean nearBottom = aLastVisible >= capacity - margin && start + capacity < aRows;
			if (!nearTop && !nearBottom) {
				return start;
			} else {
				// This re-centres on the first visible row, so the view lands mid-slice and not on
				// the edge that triggered the slide.
				return startFor(start + (long) aFirstVisible, aRows);
			}
		}
	}

}
