/*
 * Registers the database layer as a UI extension. Its id, config key, name and URI schemes all
 * come from BuiltInExtensions.DATABASE. It reports itself available without any check, gives 20 as
 * its order, and install hands the context to DatabaseUi.installInto.
 */
package net.ralsania.dataviewer.ui.database;

import java.util.Set;

import net.ralsania.dataviewer.ext.Availability;
import net.ralsania.dataviewer.ext.BuiltInExtensions;
import net.ralsania.dataviewer.ext.ExtensionContext;
import net.ralsania.dataviewer.ext.UiExtension;

/** The database layer's {@link UiExtension}. */
public final class DatabaseUiExtension implements UiExtension {

   @Override
   public String id() {
      return BuiltInExtensions.DATABASE.id();
   }

   @Override
   public String configKey() {
      return BuiltInExtensions.DATABASE.configKey();
   }

   @Override
   public String name() {
      return BuiltInExtensions.DATABASE.displayName();
   }

   @Override
   public int order() {
      return 20;
   }

   @Override
   public Set<String> uriSchemes() {
      return BuiltInExtensions.DATABASE.schemes();
   }

   @Override
   public Availability availability() {
      return Availability.available();
   }

   @Override
   public void install(ExtensionContext aContext) {
      DatabaseUi.installInto(aContext);
   }
}
