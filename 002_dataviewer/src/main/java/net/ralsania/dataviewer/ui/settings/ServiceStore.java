package net.ralsania.dataviewer.ui.settings;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A {@link FieldStore} backed by callbacks into a live service: reads, writes, the default,
 * the state and change subscription all go through the given functions.
 */
public final class ServiceStore<T> implements FieldStore<T> {

    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final Supplier<T> defaultValue;
    private final Supplier<FieldState> state;
    private final Consumer<Runnable> listenerHook;

    /**
     * @param aGetter current value; @param aSetter applies a value through the service;
     * @param aDefault the service's default; @param aState live editability;
     * @param aListenerHook subscribes the change listener to the service
     */
    public ServiceStore(final Supplier<T> aGetter, final Consumer<T> aSetter,
            final Supplier<T> aDefault, final Supplier<FieldState> aState,
            final Consumer<Runnable> aListenerHook) {
        getter = Objects.requireNonNull(aGetter, "getter");
        setter = Objects.requireNonNull(aSetter, "setter");
        defaultValue = Objects.requireNonNull(aDefault, "default");
        state = Objects.requireNonNull(aState, "state");
        listenerHook = Objects.requireNonNull(aListenerHook, "listenerHook");
    }

    @Override
    public T read() {
        return getter.get();
    }

    /**
     * Applies through the service's setter; a runtime exception it throws is translated to a
     * {@link FieldWriteException}.
     */
    @Override
    public void write(final T aValue) throws FieldWriteException {
        // Only runtime exceptions are translated; errors pass through unchanged.
        try {
            setter.accept(aValue);
        } catch (final RuntimeException ex) {
            // String.valueOf turns a null message into the text "null" instead of passing null on.
            throw new FieldWriteException(String.valueOf(ex.getMessage()), ex);
        }
    }

    @Override
    public T defaultValue() {
        return defaultValue.get();
    }

    @Override
    public FieldState state() {
        return state.get();
    }

    @Override
    public void addChangeListener(final Runnable aListener) {
        // Whether and on which thread the listener fires is decided entirely by the hook.
        listenerHook.accept(aListener);
    }
}
