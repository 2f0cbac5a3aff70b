/*
 * Checks MergeTableNaming.sibling, which places a new table name next to an existing file.
 */
package net.ralsania.datatable.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;

import org.junit.jupiter.api.Test;

class MergeTableNamingTest {

  @Test
  void siblingKeepsDirectoryExtensionAndCase() {
    // The sibling takes the directory and extension of the given file. The new name follows the
    // file's case, lower for ae.xpt and upper for AE.XPT.
    assertEquals(URI.create("file:/d/relrec.xpt"),
        MergeTableNaming.sibling(URI.create("file:/d/ae.xpt"), "RELREC"));
    assertEquals(URI.create("file:/d/RELREC.XPT"),
        MergeTableNaming.sibling(URI.create("file:/d/AE.XPT"), "RELREC"));
  }
}
