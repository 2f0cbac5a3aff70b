/*
 * Builds uniform exception message texts.
 */
package net.ralsania.datatable;

/** Exception messages. */
public final class ExMsgs {
	private ExMsgs() {
	}

	/**
	 * ("row", 7, 0, 5) gives "row 7 is out of bounds [0, 5]".
	 */
	public static String indexOutOfBounds(String aName, int aIndex, int aMin, int aMax) {
		return aName + " " + aIndex + " is out of bounds [" + aMin + ", " + aMax + "]";
	}
}
