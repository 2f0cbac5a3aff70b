package net.ralsania.dataviewer.ui.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import net.ralsania.config.ConfigChangeListener;
import net.ralsania.config.ConfigElement;
import net.ralsania.config.ConfigSource;
import net.ralsania.config.StringConfigElement;
import net.ralsania.dataviewer.ui.config.FieldLock;

import org.jspecify.annotations.Nullable;

/**
 * {@link FieldStore} adapter for {@link ConfigElement} fields.
 * <p>
 * Reads return the element's value, or the default value when it has none. Writing the default value removes the
 * element's entry.
 * <p>
 * The state reports an external override (via the optional probe), then a lock or override reported by
 * {@link FieldLock}, then the next-start note if one was given.
 *
 */
public class ConfigElementStore<T> implements FieldStore<T> {

   private final ConfigElement<T> element;
   private final T codeDefault;
   private final @Nullable String shownDefault;
   private final @Nullable String nextStartNote;
   private final @Nullable Supplier<Optional<String>> overrideProbe;
   private final Function<Optional<T>, T> valueMapper;
   private final List<ConfigChangeListener> listeners = new ArrayList<>();

   /**
    * Convenience form using the element's registered default as the code default, with no shown default, no
    * next-start note and no override probe.
    *
    * @param aElement the config element (non-{@code null})
    * @throws NullPointerException when the element does not register a non {@code null} default value
    */
   public ConfigElementStore(final ConfigElement<T> aElement) {
      // The registered default is checked before delegating, so a missing default fails with the
      // element's path in the message.
      this(aElement, Objects.requireNonNull(aElement.getDefault(), "no default registered for " + aElement.getPath()),
            null, null, null);
   }

   /**
    * Convenience form with a specific code default, no shown default, no next-start note and no override probe.
    *
    * @param aElement the config element (non-{@code null})
    * @param aCodeDefault code default (non-{@code null})
    * @throws NullPointerException when the code default is {@code null}
    */
   public ConfigElementStore(final ConfigElement<T> aElement, final T aCodeDefault) {
      this(aElement, aCodeDefault, null, null, null);
   }

   /**
    * Full constructor.
    *
    * @param aElement the config element (non-{@code null})
    * @param aCodeDefault code default, used when the element has no value (non-{@code null})
    * @param aShownDefault what an empty text field stands for, passed on when storing string values (may be
    * {@code null})
    * @param aNextStartNote note shown while an edit awaits the next start (may be {@code null} — element
    * is live)
    * @param aOverrideProbe optional external override probe, checked before the locked status (may be
    * {@code null})
    */
   public ConfigElementStore(final ConfigElement<T> aElement, final T aCodeDefault, final @Nullable String aShownDefault,
                             final @Nullable String aNextStartNote, final @Nullable Supplier<Optional<String>> aOverrideProbe) {
      element = Objects.requireNonNull(aElement, "element");
      codeDefault = Objects.requireNonNull(aCodeDefault, "default");
      shownDefault = aShownDefault;
      nextStartNote = aNextStartNote;
      overrideProbe = aOverrideProbe;
      // Every empty read maps to defaultValue, so it matches the value whose write removes the entry.
      valueMapper = v -> v.orElseGet(this::defaultValue);
   }

   /**
    * @return the underlying element
    */
   public ConfigElement<T> element() {
      return element;
   }

   @Override
   public T read() {
      return valueMapper.apply(element.get());
   }

   @Override
   public T defaultValue() {
      // The element's fallback value takes precedence over the code default here.
      return element.getFallbackValue().orElse(codeDefault);
   }

   @Override
   public void write(final T aValue) throws FieldWriteException {
      if (!element.isWritable()) {
         // The lock reason, when one is known, becomes the exception message; otherwise a generic
         // text is used.
         throw new FieldWriteException(FieldLock.reason(element).orElse("not writable"));
      }
      // Plain strings are stored through FieldLock, which takes the shown default into account.
      if (element instanceof final StringConfigElement se && aValue instanceof final String text) {
         FieldLock.storeText(se, text, shownDefault);
         return;
      }
      // Writing the default removes the stored entry instead of saving a copy of it, so the
      // element falls back to its default again.
      if (Objects.equals(aValue, defaultValue())) {
         element.remove();
      } else {
         element.set(aValue);
      }
   }

   @Override
   public FieldState state() {
      // The probe runs first, so an external override hides any lock reported by FieldLock.
      if (overrideProbe != null) {
         final Optional<String> source = overrideProbe.get();
         if (source.isPresent()) {
            return FieldState.overridden(source.get());
         }
      }
      final Optional<String> reason = FieldLock.reason(element);
      if (reason.isPresent()) {
         // Only a LOCKED source counts as locked; any other source with a reason is shown as
         // overridden.
         return element.getSource() == ConfigSource.LOCKED ? FieldState.locked(reason.get())
               : FieldState.overridden(reason.get());
      }
      return nextStartNote != null ? FieldState.nextStart(nextStartNote) : FieldState.EDITABLE;
   }

   @Override
   public void addChangeListener(final Runnable aListener) {
      // The element holds listeners weakly: keep ours strongly, for our lifetime.
      final ConfigChangeListener listener = event -> aListener.run();
      // Without this strong reference the weakly held listener could be collected and change
      // events would silently stop.
      listeners.add(listener);
      element.addWeakListener(listener);
   }
}
