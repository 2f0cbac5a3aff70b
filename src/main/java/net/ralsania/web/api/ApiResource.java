package net.ralsania.web.api;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

/**
 * Read-only view over one JSON object. Model interfaces extend it with default accessors; every
 * getter is empty (or an empty list) when the key is absent or null.
 */
public interface ApiResource {
    List<String> getFieldNames();

    boolean containsFieldName(String aName);

    boolean isNumber(String aName);

    boolean isObject(String aName);

    /** Text of a scalar value; objects and arrays come back as their JSON text. */
    Optional<String> getString(String aName);

    Optional<Number> getNumber(String aName);

    /**
     * Both read number values only; a numeric string such as "3" stays empty.
     */
    OptionalInt getInt(String aName);

    OptionalDouble getDouble(String aName);

    Optional<Boolean> getBoolean(String aName);

    Optional<ApiResource> getObject(String aName);

    <T extends ApiResource> Optional<T> getObject(String aName, Class<T> aType);

    <T extends ApiResource> List<T> getList(String aName, Class<T> aType);

    List<String> getStringList(String aName);
}
