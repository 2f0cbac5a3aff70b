package net.ralsania.datatable.io;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * A file or library type a provider supports: an id, a description for the user, the file
 * extension (without dot, empty for types that are no files) and a regular expression the whole
 * file name must match. Two infos are equal when their ids are.
 */
@Getter
public final class FileInfo {
  /** A pattern no file name matches, for types that are not files (e.g. a web API). */
  private static final String NO_FILE = "(?!)";

  /**
   * This is the identity of the info: equals and hashCode use only this field, so it must be
   * non-null.
   */
  private final String uuid;
  private final String description;
  private final String fileExtension;
  private final String fileNamePattern;

  public FileInfo(final String aUuid, final String aDescription, final String aFileExtension,
                  final String aFileNamePattern)
  {
    uuid = Objects.requireNonNull(aUuid);
    description = aDescription;
    fileExtension = aFileExtension;
    fileNamePattern = aFileNamePattern;
  }

  /** An info for files ending in "." + aExtension (case-insensitive); a blank one matches no file. */
  public static FileInfo createFor(final String aExtension, final String aDescription,
                                   final String aUuid)
  {
    // Pattern.quote makes characters of the extension literal. "csv" matches "DATA.CSV" but not
    // "data.csv.bak". A null extension counts as blank.
    final String pattern = aExtension == null || aExtension.isBlank() ? NO_FILE
        : "(?i).*\\." + Pattern.quote(aExtension);
    return new FileInfo(aUuid, aDescription, aExtension == null ? "" : aExtension, pattern);
  }

  public static FileInfo createCombined(final List<FileInfo> aInfos) {
    return createCombined(aInfos, null);
  }

  /** One info whose pattern matches any file name one of aInfos matches. */
  public static FileInfo createCombined(final List<FileInfo> aInfos,
                                        final @Nullable String aDescription)
  {
    // Each pattern is wrapped in a non-capturing group before the "|", so its own alternatives
    // stay inside it.
    final String pattern = aInfos.stream()
                                 .map(fi -> "(?:" + fi.getFileNamePattern() + ")")
                                 .collect(Collectors.joining("|"));
    // The ids "a" and "b" give "combined:a+b".
    final String uuid = aInfos.stream().map(FileInfo::getUuid)
                              .collect(Collectors.joining("+", "combined:", ""));
    // An empty list joins to an empty pattern, which would match only an empty name, so NO_FILE is
    // used instead.
    return new FileInfo(uuid, aDescription != null ? aDescription : "All supported files", "",
        pattern.isEmpty() ? NO_FILE : pattern);
  }

  /** The first of aInfos whose pattern matches aFileName, or null. */
  public static @Nullable FileInfo findByFileName(final String aFileName,
                                                  final List<FileInfo> aInfos)
  {
    // A pattern must match the whole name. The first match wins, so list order decides between
    // overlapping infos.
    for (final FileInfo fi : aInfos) {
      if (Pattern.matches(fi.getFileNamePattern(), aFileName)) {
        return fi;
      }
    }
    return null;
  }

  @Override
  public boolean equals(final Object aObj) {
    return aObj instanceof final FileInfo other && uuid.equals(other.uuid);
  }

  @Override
  public int hashCode() {
    return uuid.hashCode();
  }

  @Override
  public String toString() {
    // Lists show the description. It is null when the constructor got null.
    return description;
  }
}
