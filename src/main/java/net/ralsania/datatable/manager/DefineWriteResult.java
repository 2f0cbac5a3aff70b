package net.ralsania.datatable.manager;

import org.jspecify.annotations.Nullable;

/** What writing a define.xml did; {@code message} explains a failure. */
public record DefineWriteResult(Outcome outcome, @Nullable String message) {

  public enum Outcome {
    /** The library's own define.xml was copied. */
    COPIED,
    /** A define.xml was made from the library's metadata. */
    GENERATED,
    FAILED,
    NOT_SUPPORTED
  }
}
