package net.ralsania.dataviewer.ui.sql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Conversion of loaded library names into the schema aliases by which SQL refers to the libraries.
 */
final class SqlSchemaAlias {

	private SqlSchemaAlias() {
	}

	/**
	 * Derives a unique alias for each of the given library names. Each name is sanitised first; the first
	 * library claiming a sanitised name gets it as is, later ones get the first numeric suffix
	 * ({@code _2}, {@code _3}, …) that is neither already assigned nor another library's sanitised name.
	 *
	 * @param aRawNames the library names
	 * @return the aliases, index-parallel to {@code aRawNames}, in the same order
	 * @throws IllegalStateException if no free suffix is found within the search limit
	 */
	static List<String> deriveAll(List<String> aRawNames) {
		List<String> bases = new ArrayList<>(aRawNames.size());
		Set<String> reserved = new HashSet<>();
		// All sanitised names are reserved up front, so a suffixed alias never takes a name that a
		// later library would get bare.
		for (String raw : aRawNames) {
			String base = sanitise(raw);
			bases.add(base);
			reserved.add(base);
		}
		List<String> out = new ArrayList<>(aRawNames.size());
		Set<String> assigned = new HashSet<>();
		for (String base : bases) {
			if (assigned.add(base)) {
				out.add(base); // the bare sanitised name won (first claim): reserve it by the add above
				continue;
			}
			String alias = null;
			// With n names at most 2n candidates can be blocked (n reserved plus n assigned), so
			// 2n + 2 always leaves a free suffix from 2 upward.
			int limit = 2 * aRawNames.size() + 2;
			for (int n = 2; n <= limit; n++) {
				// For example "A", "A" and "A_2" give A, A_3, A_2, because A_2 is reserved by the
				// third name.
				String candidate = base + "_" + n;
				if (!assigned.contains(candidate) && !reserved.contains(candidate)) {
					alias = candidate; // first free numeric suffix
					break;
				}
			}
			if (alias == null) {
				throw new IllegalStateException("cannot derive a unique SQL schema alias for '"
						+ base + "': every candidate up to " + base + "_" + limit
						+ " is already an alias or another library's name");
			}
			assigned.add(alias);
			out.add(alias);
		}
		return out;
	}

	/**
	 * Upper-cases a library name and replaces every non-{@code [A-Za-z0-9_]} character with {@code _}, and
	 * prefixes {@code LIB_} when the result starts with a digit. A {@code null} or empty name yields
	 * {@code LIB_1}.
	 */
	static String sanitise(@Nullable String aRawName) {
		if (aRawName == null || aRawName.isEmpty()) {
			// Empty and null names both map to LIB_1, which deriveAll then deduplicates like any
			// other name.
			return "LIB_1";
		}
		StringBuilder sb = new StringBuilder(aRawName.length());
		for (int i = 0; i < aRawName.length(); i++) {
			char c = aRawName.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') {
				// Lower-case letters are upper-cased, so "my lib" and "MY-LIB" both sanitise to
				// MY_LIB and then need a suffix.
				sb.append(Character.toUpperCase(c));
			} else {
				sb.append('_');
			}
		}
		if (sb.isEmpty() || (sb.charAt(0) >= '0' && sb.charAt(0) <= '9')) {
			sb.insert(0, "LIB_"); // a leading digit would not form an identifier
		}
		return sb.toString();
	}
}
