package net.ralsania.dataviewer.ui.settings;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * How a field may currently be touched, with a reason shown to the user and, for blocked fields, an optional
 * action offered as a button.
 * <p>
 * The state is part of the model ({@link FieldStore#state}); widgets reflect it.
 * <ul>
 * <li>{@link #locked} — the value is locked; see {@link net.ralsania.dataviewer.ui.config.FieldLock}</li>
 * <li>{@link #overridden} — the value is set by another source</li>
 * <li>{@link #nextStart} — the value may be edited but takes effect on the next start</li>
 * <li>{@link #blocked} — the value is temporarily blocked, optionally with an action</li>
 * </ul>
 *
 */
public record FieldState(Kind kind, String reason, @Nullable String actionLabel, @Nullable Runnable action) {

   /** Predefined field states. */
   public enum Kind {

      /** The field can be touched. */
      EDITABLE,
      /** The field is locked. */
      LOCKED,
      /** The value is set by another source. */
      OVERRIDDEN,
      /** The value may be edited; it takes effect on the next start. */
      NEXT_START,
      /** The field is temporarily blocked. */
      BLOCKED
   }

   /** A field that may be touched. */
   public static final FieldState EDITABLE = new FieldState(Kind.EDITABLE, "", null, null);

   /**
    * A locked field.
    *
    * @param aReason short explanation naming the reason
    * @return the locked state
    */
   public static FieldState locked(final String aReason) {
      return new FieldState(Kind.LOCKED, aReason, null, null);
   }

   /**
    * A field whose value is set by another source.
    *
    * @param aReason short explanation naming the overriding source
    * @return the overridden state
    */
   public static FieldState overridden(final String aReason) {
      return new FieldState(Kind.OVERRIDDEN, aReason, null, null);
   }

   /**
    * A value that may be edited and written but does not take effect until the next start.
    *
    * @param aReason short explanation naming the reason
    * @return the next-start state
    */
   public static FieldState nextStart(final String aReason) {
      return new FieldState(Kind.NEXT_START, aReason, null, null);
   }

   /**
    * A temporarily blocked field, optionally offering an action.
    *
    * @param aReason short explanation naming the reason
    * @param aActionLabel button label of the action (may be {@code null} — no button)
    * @param aAction the action (may be {@code null} — no button)
    * @return the blocked state
    */
   public static FieldState blocked(final String aReason, final @Nullable String aActionLabel,
                                    final @Nullable Runnable aAction) {
      return new FieldState(Kind.BLOCKED, aReason, aActionLabel, aAction);
   }

   /**
    * @return whether the field's value may currently be written — {@link #EDITABLE} and {@link #NEXT_START}.
    */
   public boolean isWritable() {
      // LOCKED, OVERRIDDEN and BLOCKED are all read-only; only these two kinds allow writes.
      return kind == Kind.EDITABLE || kind == Kind.NEXT_START;
   }

   /** Requires a kind; a {@code null} reason becomes the empty string. */
   public FieldState {
      Objects.requireNonNull(kind, "kind");
      // A null reason is stored as the empty string, so callers can test reason().isEmpty()
      // without a null check.
      reason = reason != null ? reason : "";
   }
}
