/*
 * Checks that OriginalColumnInfo merges source column names into one set, and that its copy
 * constructor gives the copy a set of its own.
 */
package org.apache.hadoop.hive.ql.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class OriginalColumnInfoTest {

  @Test
  public void namesMergeIntoOneSet() {
    OriginalColumnInfo info = new OriginalColumnInfo("db", "tbl");
    info.setSourceColName("a");
    info.setSourceColName(new HashSet<>(Arrays.asList("a", "b")));
    // A null set adds nothing and leaves the earlier names in place, and the duplicate 'a' appears
    // only once.
    info.setSourceColName((java.util.Set<String>) null);

    assertEquals(new HashSet<>(Arrays.asList("a", "b")), info.getSourceColName());
  }

  @Test
  public void theCopyHasItsOwnSet() {
    OriginalColumnInfo source = new OriginalColumnInfo("db", "tbl", new HashSet<>(Arrays.asList("a")));
    OriginalColumnInfo copy = new OriginalColumnInfo(source);
    assertEquals(source, copy);

    // Adding a name to the copy must not reach the source, so the two objects stop being equal.
    copy.setSourceColName("b");

    assertFalse(source.getSourceColName().contains("b"));
    assertFalse(source.equals(copy));
  }
}
