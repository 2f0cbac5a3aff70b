package net.ralsania.datatable.io;

/** The kind of value a {@link Property} takes, which decides the editor the program shows. */
public enum PropertyType {
  STRING,
  INTEGER,
  NUMBER,
  BOOLEAN,
  /**
   * PASSWORD values still travel as plain strings in the property map.
   */
  PASSWORD,
  FILE,
  FILES,
  DIRECTORY,
  /** One value of {@link Property#allowedValues()} (or free text when editable). */
  ONE_OF,
  /** Any number of the allowed values, none included. */
  ANY_OF,
  /** At least one of the allowed values. */
  SOME_OF,
  /** Some of the allowed values or all of them. */
  SOME_OR_ALL_OF
}
