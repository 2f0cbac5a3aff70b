package net.ralsania.dataviewer.ui.settings;

/**
 * How a field responds to the app-level "Reset App Settings" action. Only preferences are reset; user data,
 * locations and credentials are kept.
 * <ul>
 * <li>{@link #PREFERENCE} — tuning knobs, reset to default by Reset App Settings.
 * <li>{@link #USER_DATA} — user content, exempt from Reset App Settings.
 * <li>{@link #LOCATION} — locations, exempt from Reset App Settings.
 * <li>{@link #CREDENTIAL} — credentials, exempt from Reset App Settings.
 * </ul>
 *
 */
public enum FieldKind {

   /** Tuning knob; resets to default when the app settings are reset. */
   PREFERENCE,
   /** User content; persists across a settings reset. */
   USER_DATA,
   /** Locations; persists across a settings reset. */
   LOCATION,
   /** Credentials; persists across a settings reset. */
   CREDENTIAL;

   /**
    * Returns {@code true} if this kind is targeted by a "Reset App Settings" action.
    */
   public boolean resetByResetAll() {
      // Only PREFERENCE returns true; adding a kind keeps it exempt from the reset unless listed
      // here.
      return this == PREFERENCE;
   }
}
