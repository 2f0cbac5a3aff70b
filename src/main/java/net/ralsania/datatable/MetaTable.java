package net.ralsania.datatable;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Named meta data entries, e.g. of a library or library member. */
public class MetaTable {
	private final Map<String, Object> entries;

	public MetaTable(Map<String, ?> aEntries) {
		// Copied, so later changes to the given map do not show; iteration keeps its order.
		entries = new LinkedHashMap<>(aEntries);
	}

	public @Nullable Object getMetaData(String aKey) {
		return entries.get(aKey);
	}

	public Collection<String> getMetaDataKeys() {
		// A live view: removing a key here removes its entry.
		return entries.keySet();
	}
}
