/*
 * Checks that MemberNameUniquifier cuts names to its length limit and numbers clashes within that
 * limit, and that a limit of 0 keeps names whole.
 */
package net.ralsania.datatable.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MemberNameUniquifierTest {

  @Test
  void cutsToLimitAndNumbersCollisionsWithinIt() {
    // With limit 8, LONGNAME_B also cuts to LONGNAME, so its last character gives way to a digit
    // (LONGNAM1). "ae" clashes with "AE" ignoring case and becomes ae1.
    final MemberNameUniquifier u = new MemberNameUniquifier(8);
    assertEquals("AE", u.unique("AE"));
    assertEquals("LONGNAME", u.unique("LONGNAME_A"));
    assertEquals("LONGNAM1", u.unique("LONGNAME_B"));
    assertEquals("ae1", u.unique("ae"));
  }

  @Test
  void noLimitKeepsNames() {
    final MemberNameUniquifier u = new MemberNameUniquifier(0);
    assertEquals("A_VERY_LONG_MEMBER_NAME", u.unique("A_VERY_LONG_MEMBER_NAME"));
  }
}
