/*
 * Wraps a Jackson node so that fields are read by name, with empty results for absent or null
 * values. The wrapper is turned into any ApiResource subinterface through a dynamic proxy. Its
 * handler runs the model interface's default methods on the proxy itself, so the generic getters
 * they call come back to the handler, which invokes the matching method on the wrapper. Nested
 * objects, alone or in arrays, are wrapped the same way on each access, so every call builds new
 * wrappers.
 */
package net.ralsania.web.api.json;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import com.fasterxml.jackson.databind.JsonNode;

import net.ralsania.web.api.ApiResource;

import org.jspecify.annotations.Nullable;

/**
 * {@link ApiResource} over a Jackson {@link JsonNode}. {@link #as(JsonNode, Class)} presents it as
 * a model interface: default methods run as written, all others go to this object.
 */
public final class JsonResource implements ApiResource {
    private final JsonNode node;

    private JsonResource(JsonNode aNode) {
        node = aNode;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ApiResource> T as(JsonNode aNode, Class<T> aType) {
        JsonResource resource = new JsonResource(aNode);
        // Asking for ApiResource itself returns the bare wrapper, with no proxy.
        if (aType == ApiResource.class) {
            return (T) resource;
        }
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.isDefault()) {
                // Going through the proxy means the getters a default method calls are routed back
                // through this handler.
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            try {
                // Every other method, including equals, hashCode and toString, runs on the
                // wrapper, so a proxy prints as its JSON text.
                return method.invoke(resource, args);
            } catch (InvocationTargetException e) {
                // Unwrapping lets callers see the wrapper method's own exception instead of the
                // reflective one.
                throw e.getCause();
            }
        };
        // The proxy comes from the model interface's class loader and implements only that
        // interface.
        return (T) Proxy.newProxyInstance(aType.getClassLoader(), new Class<?>[] {aType}, handler);
    }

    private @Nullable JsonNode value(String aName) {
        JsonNode value = node.get(aName);
        // A missing key, a JSON null and a missing node are treated alike, which gives every
        // getter its empty result for absent and null fields.
        return value == null || value.isNull() || value.isMissingNode() ? null : value;
    }

    @Override
    public List<String> getFieldNames() {
        List<String> names = new ArrayList<>();
        // Names come straight from the node, so a field holding null is listed here although
        // containsFieldName reports it absent.
        node.fieldNames().forEachRemaining(names::add);
        return names;
    }

    @Override
    public boolean containsFieldName(String aName) {
        return value(aName) != null;
    }

    @Override
    public boolean isNumber(String aName) {
        JsonNode value = value(aName);
        return value != null && value.isNumber();
    }

    @Override
    public boolean isObject(String aName) {
        JsonNode value = value(aName);
        return value != null && value.isObject();
    }

    @Override
    public Optional<String> getString(String aName) {
        JsonNode value = value(aName);
        if (value == null) {
            return Optional.empty();
        }
        // Example: 42 gives "42", true gives "true", and an object or array gives its JSON text.
        return Optional.of(value.isValueNode() ? value.asText() : value.toString());
    }

    @Override
    public Optional<Number> getNumber(String aName) {
        JsonNode value = value(aName);
        return value != null && value.isNumber() ? Optional.of(value.numberValue()) : Optional.empty();
    }

    @Override
    public OptionalInt getInt(String aName) {
        JsonNode value = value(aName);
        // Only integral values that fit an int count, so 3.0 and 3000000000 both give empty.
        return value != null && value.isIntegralNumber() && value.canConvertToInt()
                ? OptionalInt.of(value.intValue()) : OptionalInt.empty();
    }

    @Override
    public OptionalDouble getDouble(String aName) {
        JsonNode value = value(aName);
        // Any number converts, integral or not; a numeric string such as "1.5" gives empty.
        return value != null && value.isNumber() ? OptionalDouble.of(value.doubleValue()) : OptionalDouble.empty();
    }

    @Override
    public Optional<Boolean> getBoolean(String aName) {
        JsonNode value = value(aName);
        return value != null && value.isBoolean() ? Optional.of(value.booleanValue()) : Optional.empty();
    }

    @Override
    public Optional<ApiResource> getObject(String aName) {
        return getObject(aName, ApiResource.class);
    }

    @Override
    public <T extends ApiResource> Optional<T> getObject(String aName, Class<T> aType) {
        JsonNode value = value(aName);
        // A value of another kind under the key, such as an array, gives empty rather than an
        // error.
        return value != null && value.isObject() ? Optional.of(as(value, aType)) : Optional.empty();
    }

    @Override
    public <T extends ApiResource> List<T> getList(String aName, Class<T> aType) {
        List<T> list = new ArrayList<>();
        JsonNode value = value(aName);
        if (value != null && value.isArray()) {
            for (JsonNode element : value) {
                // Elements that are not objects are skipped, so an array of one object, a number
                // and a null yields one element.
                if (element.isObject()) {
                    list.add(as(element, aType));
                }
            }
        }
        return list;
    }

    @Override
    public List<String> getStringList(String aName) {
        List<String> list = new ArrayList<>();
        JsonNode value = value(aName);
        if (value != null && value.isArray()) {
            for (JsonNode element : value) {
                // Nulls are dropped, scalars become their text and nested arrays or objects their
                // JSON text.
                if (!element.isNull()) {
                    list.add(element.isValueNode() ? element.asText() : element.toString());
                }
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return node.toString();
    }
}
