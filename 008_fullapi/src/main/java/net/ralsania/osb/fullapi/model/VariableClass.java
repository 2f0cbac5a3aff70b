/*
 * Presents a variable class resource as typed accessors over the inherited ApiResource getters.
 * Each accessor reads one fixed snake_case key per call, and no state is held here. Descriptive
 * text fields come back as Optional strings and data model names as a string list. Related records
 * come back as nested model interfaces, built by getObject or getList with the target interface as
 * the class argument. Accessors can be called in any order.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;

import net.ralsania.web.api.ApiResource;

public interface VariableClass extends ApiResource {

    public default Optional<String> uid() {
        return getString("uid");
    }

    public default Optional<String> label() {
        return getString("label");
    }

    public default Optional<String> title() {
        return getString("title");
    }

    public default Optional<String> description() {
        return getString("description");
    }

    public default Optional<String> implementationNotes() {
        return getString("implementation_notes");
    }

    public default Optional<String> mappingInstructions() {
        return getString("mapping_instructions");
    }

    public default Optional<String> core() {
        return getString("core");
    }

    public default Optional<String> completionInstructions() {
        return getString("completion_instructions");
    }

    public default Optional<String> prompt() {
        return getString("prompt");
    }

    public default Optional<String> questionText() {
        return getString("question_text");
    }

    public default Optional<String> simpleDatatype() {
        return getString("simple_datatype");
    }

    public default Optional<String> role() {
        return getString("role");
    }

    public default Optional<String> describedValueDomain() {
        return getString("described_value_domain");
    }

    public default Optional<String> notes() {
        return getString("notes");
    }

    public default Optional<String> usageRestrictions() {
        return getString("usage_restrictions");
    }

    public default Optional<String> examples() {
        return getString("examples");
    }

    /**
     * The nested dataset_class object is wrapped in SimpleDatasetClassForVariableClass, and
     * changing the class argument changes which accessors callers get on it.
     */
    public default Optional<SimpleDatasetClassForVariableClass> datasetClass() {
        return getObject("dataset_class", SimpleDatasetClassForVariableClass.class);
    }

    public default Optional<String> datasetVariableName() {
        return getString("dataset_variable_name");
    }

    public default Optional<String> catalogueName() {
        return getString("catalogue_name");
    }

    public default List<String> dataModelNames() {
        return getStringList("data_model_names");
    }

    /**
     * Despite the name, this returns the nested mapping target object wrapped as
     * SimpleMappingTarget rather than a boolean.
     */
    public default Optional<SimpleMappingTarget> hasMappingTarget() {
        return getObject("has_mapping_target", SimpleMappingTarget.class);
    }

    public default List<SimpleReferencedCodelistForVariableClass> referencedCodelists() {
        return getList("referenced_codelists", SimpleReferencedCodelistForVariableClass.class);
    }

    /**
     * The qualified variable comes back as SimpleVariableClass, a separate interface from this
     * one, so callers get that type's accessors.
     */
    public default Optional<SimpleVariableClass> qualifiesVariable() {
        return getObject("qualifies_variable", SimpleVariableClass.class);
    }

}
