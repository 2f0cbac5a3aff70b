/*
 * Presents a unit definition resource as typed accessors. Each accessor passes one fixed
 * snake_case key to an inherited ApiResource getter and returns that getter's result unchanged.
 * Scalars come back as Optional, OptionalDouble or OptionalInt. Lists of codelist terms come
 * through getList, and nested terms come through getObject with the target model interface as the
 * class argument. No state is kept here, since every value is read from the resource on each call,
 * so call order does not matter.
 */
package net.ralsania.osb.fullapi.model;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.ralsania.web.api.ApiResource;

public interface UnitDefinitionModel extends ApiResource {

    /**
     * Dates come back as raw strings, and no parsing to a date type happens in this interface.
     */
    public default Optional<String> startDate() {
        return getString("start_date");
    }

    public default Optional<String> endDate() {
        return getString("end_date");
    }

    public default Optional<String> status() {
        return getString("status");
    }

    public default Optional<String> version() {
        return getString("version");
    }

    public default Optional<String> authorUsername() {
        return getString("author_username");
    }

    public default Optional<String> changeDescription() {
        return getString("change_description");
    }

    public default Optional<String> uid() {
        return getString("uid");
    }

    public default Optional<String> name() {
        return getString("name");
    }

    public default Optional<String> libraryName() {
        return getString("library_name");
    }

    /**
     * The unit flags are typed Optional<Boolean>, so a caller must treat an empty result
     * separately from a present false.
     */
    public default Optional<Boolean> convertibleUnit() {
        return getBoolean("convertible_unit");
    }

    public default Optional<Boolean> displayUnit() {
        return getBoolean("display_unit");
    }

    public default Optional<Boolean> masterUnit() {
        return getBoolean("master_unit");
    }

    public default Optional<Boolean> siUnit() {
        return getBoolean("si_unit");
    }

    public default Optional<Boolean> usConventionalUnit() {
        return getBoolean("us_conventional_unit");
    }

    public default Optional<Boolean> useComplexUnitConversion() {
        return getBoolean("use_complex_unit_conversion");
    }

    public default List<SimpleCodelistTermModel> ctUnits() {
        return getList("ct_units", SimpleCodelistTermModel.class);
    }

    public default List<SimpleCodelistTermModel> unitSubsets() {
        return getList("unit_subsets", SimpleCodelistTermModel.class);
    }

    /**
     * ucum is wrapped as SimpleTermModel, while unitDimension below is wrapped as
     * SimpleCodelistTermModel. The class argument decides which interface wraps the nested object.
     */
    public default Optional<SimpleTermModel> ucum() {
        return getObject("ucum", SimpleTermModel.class);
    }

    public default Optional<SimpleCodelistTermModel> unitDimension() {
        return getObject("unit_dimension", SimpleCodelistTermModel.class);
    }

    public default Optional<String> legacyCode() {
        return getString("legacy_code");
    }

    public default Optional<Boolean> useMolecularWeight() {
        return getBoolean("use_molecular_weight");
    }

    /**
     * Returned as OptionalDouble rather than Optional<Double>, so callers use getAsDouble or
     * orElse instead of unboxing.
     */
    public default OptionalDouble conversionFactorToMaster() {
        return getDouble("conversion_factor_to_master");
    }

    public default Optional<String> comment() {
        return getString("comment");
    }

    public default OptionalInt order() {
        return getInt("order");
    }

    public default Optional<String> definition() {
        return getString("definition");
    }

    public default Optional<Boolean> templateParameter() {
        return getBoolean("template_parameter");
    }

}
