package net.ralsania.datatable.impl.library;

import java.io.IOException;
import java.net.URI;

import lombok.Getter;

import net.ralsania.datatable.library.IDataTableLibrary;

/** Base of libraries: name, label and URI; closing does nothing unless overridden. */
@Getter
public abstract class AbstractDataTableLibrary implements IDataTableLibrary {
  private final String name;
  private final String label;
  private final URI uri;

  protected AbstractDataTableLibrary(final String aName, final String aLabel, final URI aUri) {
    name = aName;
    label = aLabel;
    uri = aUri;
  }

  /**
   * A subclass that holds files or connections must override close; the base has nothing to
   * release.
   */
  @Override
  public void close() throws IOException {
    // nothing held
  }

  /**
   * The name also serves as the display text.
   */
  @Override
  public String toString() {
    return name;
  }
}
