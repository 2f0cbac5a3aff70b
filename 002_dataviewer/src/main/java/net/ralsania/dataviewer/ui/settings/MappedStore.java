package net.ralsania.dataviewer.ui.settings;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

/**
 * A {@link FieldStore} viewed through a mapping of its value representation — most often an
 * enum mapped over its stored name by {@link #ofEnum}. Forwards writes, change subscriptions,
 * and the state query to the inner store.
 */
public final class MappedStore<S, T> implements FieldStore<T> {

    private final FieldStore<S> inner;
    private final Function<S, T> toField;
    private final Function<T, S> toStore;

    /** @param aInner the store being viewed through; @param aToField store-to-field mapping; @param aToStore field-to-store mapping */
    public MappedStore(final FieldStore<S> aInner, final Function<S, T> aToField,
            final Function<T, S> aToStore) {
        inner = Objects.requireNonNull(aInner, "inner");
        toField = Objects.requireNonNull(aToField, "toField");
        toStore = Objects.requireNonNull(aToStore, "toStore");
    }

    /**
     * An enum field onto a string store: the stored name parses leniently (trimmed,
     * case-insensitive) to the enum constant; unknown names map to {@code aFallback}.
     */
    public static <E extends Enum<E>> MappedStore<String, E> ofEnum(final FieldStore<String> aInner,
            final Class<E> aType, final E aFallback) {
        // Only reads are lenient: " red " and "Red" both map to RED, and a name that matches no
        // constant maps to the fallback. Writes always store the exact constant name.
        return new MappedStore<>(aInner, name -> {
            try {
                // Locale.ROOT keeps the upper-casing independent of the default locale, which
                // could otherwise change letters such as "i".
                return Enum.valueOf(aType, name.trim().toUpperCase(Locale.ROOT));
            } catch (final IllegalArgumentException e) {
                return aFallback;
            }
        }, Enum::name);
    }

    @Override
    public T read() {
        // The mapping is applied on every read; nothing is cached here.
        return toField.apply(inner.read());
    }

    @Override
    public void write(final T aValue) throws FieldWriteException {
        inner.write(toStore.apply(aValue));
    }

    @Override
    public T defaultValue() {
        // The default goes through the same mapping, so an unknown stored default also becomes the
        // fallback.
        return toField.apply(inner.defaultValue());
    }

    @Override
    public FieldState state() {
        return inner.state();
    }

    @Override
    public void addChangeListener(final Runnable aListener) {
        // The listener is passed through unchanged, so events fire on whatever thread the inner
        // store uses.
        inner.addChangeListener(aListener);
    }
}
