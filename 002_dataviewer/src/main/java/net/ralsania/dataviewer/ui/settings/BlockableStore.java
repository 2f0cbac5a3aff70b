package net.ralsania.dataviewer.ui.settings;

import java.util.Objects;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Decorator that adds a <b>conditional</b> block on top of an existing {@link FieldStore}, for fields whose
 * writability depends on runtime conditions. This decorator chains two states:
 * <ol>
 * <li>the inner store's state, and
 * <li>this decorator's <b>block supplier</b> — a runtime condition returning a blocking state or {@code null}
 * </ol>
 * A non-writable inner state wins; otherwise the block, if any, is reported. Writes fail while a block is present.
 *
 */
public final class BlockableStore<T> implements FieldStore<T> {

   private final FieldStore<T> inner;
   private final Supplier<@Nullable FieldState> block;

   /**
    * Creates a blockable view over {@code inner}.
    *
    * @param aInner the wrapped store (non-{@code null})
    * @param aBlock non-{@code null} supplier, returning the temporary block state or {@code null} when
    * nothing is blocking
    */
   public BlockableStore(final FieldStore<T> aInner, final Supplier<@Nullable FieldState> aBlock) {
      inner = Objects.requireNonNull(aInner, "inner");
      block = Objects.requireNonNull(aBlock, "block");
   }

   @Override
   public T read() {
      return inner.read();
   }

   @Override
   public void write(final T aValue) throws FieldWriteException {
      // The block is asked again on every write, so a condition that lifts between calls takes
      // effect at once.
      final FieldState b = block.get();
      if (b != null) {
         throw new FieldWriteException(b.reason());
      }
      inner.write(aValue);
   }

   @Override
   public T defaultValue() {
      return inner.defaultValue();
   }

   @Override
   public FieldState state() {
      final FieldState innerState = inner.state();
      // A lock or override from the inner store outranks the runtime block, so the more lasting
      // reason is the one shown.
      if (!innerState.isWritable()) {
         return innerState;
      }
      final FieldState b = block.get();
      // With no block the inner state passes through unchanged, which keeps a next-start note
      // visible.
      return b != null ? b : innerState;
   }

   @Override
   public void addChangeListener(final Runnable aListener) {
      // Only the inner store reports value changes; a block appearing or lifting fires no
      // listener, so rows pick it up only on their next refresh.
      inner.addChangeListener(aListener);
   }
}
