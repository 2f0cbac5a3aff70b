package net.ralsania.dataviewer.ui.settings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import net.ralsania.config.ConfigChangeListener;
import net.ralsania.config.StringConfigElement;
import net.ralsania.dataviewer.ui.config.FieldLock;

import org.jspecify.annotations.Nullable;

/**
 * {@link FieldStore} for a store location selector: the value is a directory, writing it applies that directory and
 * stores its absolute path, and {@link #defaultValue() the default} is the configured store location shown while the
 * selector is unset.
 */
public final class StoreLocationStore implements FieldStore<String> {

    private final StringConfigElement element;
    private final Function<String, @Nullable Path> parser;
    private final Function<Path, @Nullable String> applier;
    private final Supplier<Optional<String>> overrideProbe;
    private final Supplier<String> defaultText;
    private final List<ConfigChangeListener> listeners = new ArrayList<>();

    /**
     * @param aElement the selector read and written by this store
     * @param aParser turns a non-blank value into the store directory, or {@code null} when it is not a usable path
     * @param aApplier applies the directory, returning {@code null} on success and a reason on failure; it does not
     *     touch the selector itself
     * @param aOverrideProbe the reason the value is overridden from outside, if it is
     * @param aDefaultText the configured store location, shown while the selector is unset
     */
    public StoreLocationStore(StringConfigElement aElement, Function<String, @Nullable Path> aParser,
            Function<Path, @Nullable String> aApplier, Supplier<Optional<String>> aOverrideProbe,
            Supplier<String> aDefaultText) {
        element = Objects.requireNonNull(aElement, "element");
        parser = Objects.requireNonNull(aParser, "parser");
        applier = Objects.requireNonNull(aApplier, "applier");
        overrideProbe = Objects.requireNonNull(aOverrideProbe, "overrideProbe");
        defaultText = Objects.requireNonNull(aDefaultText, "defaultText");
    }

    /**
     * The selector this store reads and writes.
     */
    public StringConfigElement element() {
        return element;
    }

    @Override
    public String read() {
        // A blank stored value counts as unset, so the configured location is shown instead of an
        // empty field.
        return element.get().filter(s -> !s.isBlank()).orElseGet(defaultText);
    }

    @Override
    public String defaultValue() {
        // The same blank rule as read(), applied to the fallback: a blank fallback also yields the
        // configured location.
        return element.getFallbackValue().filter(s -> !s.isBlank()).orElseGet(defaultText);
    }

    @Override
    public void write(String aValue) throws FieldWriteException {
        // Checked before parsing or applying, so a locked selector never triggers the applier's
        // side effect.
        if (!element.isWritable()) {
            throw new FieldWriteException(FieldLock.reason(element).orElse("not writable"));
        }
        // Null is treated like blank here and takes the revert branch below.
        if (aValue != null && !aValue.isBlank()) {
            Path root = parser.apply(aValue);
            if (root == null) {
                throw new FieldWriteException("\"" + aValue + "\" is not a usable path.");
            }
            // Applied before the selector is set: if applying fails, the selector keeps its old
            // value.
            String sideEffect = applier.apply(root);
            if (sideEffect != null) {
                throw new FieldWriteException(sideEffect);
            }
            // Stored as an absolute path, so a relative entry like "data" is kept resolved against
            // the current directory, not re-resolved later.
            element.set(root.toAbsolutePath().toString());
            return;
        }
        // A blank value reverts to the configured location: apply it, then drop the selector.
        Path def = parser.apply(defaultValue());
        // An unparsable default skips the apply step but still drops the selector.
        if (def != null) {
            String sideEffect = applier.apply(def);
            if (sideEffect != null) {
                throw new FieldWriteException(sideEffect);
            }
        }
        // Removed rather than set to blank, so the fallback takes over again.
        element.remove();
    }

    @Override
    public FieldState state() {
        // An outside override wins over the element's own lock reason.
        Optional<String> override = overrideProbe.get();
        if (override.isPresent()) {
            return FieldState.overridden(override.get());
        }
        return FieldLock.reason(element).map(FieldState::overridden).orElse(FieldState.EDITABLE);
    }

    @Override
    public void addChangeListener(Runnable aListener) {
        // Held here because the element only keeps a weak reference to it.
        ConfigChangeListener l = e -> aListener.run();
        // Keeping the wrapper in this list ties its lifetime to the store; without it the weak
        // listener could be collected and stop firing.
        listeners.add(l);
        element.addWeakListener(l);
    }
}
