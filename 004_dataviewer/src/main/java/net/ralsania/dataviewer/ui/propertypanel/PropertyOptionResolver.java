package net.ralsania.dataviewer.ui.propertypanel;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;

import org.jspecify.annotations.Nullable;

/**
 * Resolves the option universe for a {@code SOME_OR_ALL_OF} property
 * whose option list isn't predetermined but depends on other property
 * values.
 */
@FunctionalInterface
public interface PropertyOptionResolver {
	
	/**
	 * Resolves the option list for the named property, given the
	 * current property values in the editor.
	 *
	 * @param aPropertyName the {@link Property#name()} being resolved
	 * @param aCurrentValues the editor's current values keyed by
	 *        property
	 * @return the resolved options
	 * @throws IOException when the underlying resolver fails
	 */
	List<LabeledOption> resolve(String aPropertyName, Map<Property, String> aCurrentValues) throws IOException;

	/** The label shown for a blank value of the property, or null for none. */
	default @Nullable String blankLabel(Property aProperty) {
		return null;
	}

	/** Whether a blank value of the property selects all options. */
	default boolean blankSelectsAll(Property aProperty) {
		return true;
	}
}
