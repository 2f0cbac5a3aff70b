/*
 * Checks that findByFileName picks a FileInfo from its extension, ignoring case, and that a
 * combined FileInfo matches the extension of any of its parts.
 */
package net.ralsania.datatable.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class FileInfoTest {
  private static final FileInfo XPT = FileInfo.createFor("xpt", "SAS Transport", "x");
  private static final FileInfo CSV = FileInfo.createFor("csv", "CSV", "c");
  /**
   * WEB has an empty extension and matches none of the file names below, even though it comes
   * first in the list.
   */
  private static final FileInfo WEB = FileInfo.createFor("", "Web API", "w");

  @Test
  void findByFileNameMatchesExtensionIgnoringCase() {
    final List<FileInfo> fis = List.of(WEB, XPT, CSV);
    assertEquals(XPT, FileInfo.findByFileName("AE.XPT", fis));
    assertEquals(CSV, FileInfo.findByFileName("dm.csv", fis));
    // Only the last extension counts, so dm.csv.bak matches nothing. A bare "xpt" has no dot and
    // so no extension.
    assertNull(FileInfo.findByFileName("dm.csv.bak", fis));
    assertNull(FileInfo.findByFileName("xpt", fis));
  }

  @Test
  void combinedMatchesEachPart() {
    final FileInfo all = FileInfo.createCombined(List.of(XPT, CSV, WEB));
    assertEquals(all, FileInfo.findByFileName("ae.xpt", List.of(all)));
    assertEquals(all, FileInfo.findByFileName("ae.Csv", List.of(all)));
    assertNull(FileInfo.findByFileName("ae.txt", List.of(all)));
  }
}
