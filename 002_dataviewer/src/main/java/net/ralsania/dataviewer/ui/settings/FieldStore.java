package net.ralsania.dataviewer.ui.settings;

/**
 * The persistence backend of one field — where the value lives, independent of how it is displayed and edited.
 * <p>
 * {@link #state} reports how the field may currently be touched; writes to a field that is not writable fail with a
 * {@link FieldWriteException}.
 *
 */
public interface FieldStore<T> {

   /**
    * Reads the value.
    *
    * @return the value (non-{@code null})
    */
   T read();

   /**
    * Writes the value.
    *
    * @param aValue the value (non-{@code null})
    * @throws FieldWriteException when the field cannot be written
    */
   void write(T aValue) throws FieldWriteException;

   /**
    * Backend-level default ("Reset Defaults" target).
    *
    * @return the default (non-{@code null})
    */
   T defaultValue();

   /**
    * Current state. Defaults to {@link FieldState#EDITABLE}.
    *
    * @return the state (non-{@code null})
    */
   default FieldState state() {
      // Stores that do not override this are always writable.
      return FieldState.EDITABLE;
   }

   /**
    * Registers a listener run when the stored value changes. Stores that do not report changes ignore it.
    *
    * @param aListener the listener (non-{@code null})
    */
   default void addChangeListener(final Runnable aListener) {
      // Stores without change notification ignore listeners.
   }
}
