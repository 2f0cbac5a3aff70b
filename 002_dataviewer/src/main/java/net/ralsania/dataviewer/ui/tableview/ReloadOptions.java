package net.ralsania.dataviewer.ui.tableview;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.datatable.io.Property;

import org.jspecify.annotations.Nullable;

/**
 * Options used when reloading a file/table: the file info and properties of the library plus the properties of
 * the individual member. Holds unmodifiable copies of the maps.
 */
public record ReloadOptions(
		@Nullable FileInfo libraryFileInfo,
		Map<Property, String> libraryProperties,
		Map<Property, String> memberProperties) {

	/** A singleton for no options. */
	public static final ReloadOptions NONE = new ReloadOptions(null, Map.of(), Map.of());

	/**
	 * Canonical constructor defensively copying the maps.
	 */
	public ReloadOptions {
		// Copying through a HashMap means later changes to the caller's map have no effect here; a
		// null map fails right away.
		libraryProperties = Collections.unmodifiableMap(new HashMap<>(libraryProperties));
		memberProperties = Collections.unmodifiableMap(new HashMap<>(memberProperties));
	}
}
