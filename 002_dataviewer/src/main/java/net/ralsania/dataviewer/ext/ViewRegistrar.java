package net.ralsania.dataviewer.ext;

import java.util.function.Supplier;

import net.ralsania.dataviewer.ui.AbstractView;

/// Registers a view kind and its factory, the callback an extension uses to add its views from
/// [UiExtension#registerViews].
@FunctionalInterface
public interface ViewRegistrar {

  /// Associates `aKind` with `aFactory`, so a view of that kind is built by that factory.
  /// @param aKind the view kind
  /// @param aFactory supplies a fresh view instance of that kind
  void register(String aKind, Supplier<AbstractView> aFactory);
}
