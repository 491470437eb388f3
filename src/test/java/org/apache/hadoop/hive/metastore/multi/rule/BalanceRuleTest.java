/*
 * Checks both balance rules. PartitionBalanceRule picks the candidate with the smallest partition
 * size, and TableBalanceRule picks the one with the smallest table size. The earlier candidate
 * wins a tie, and an empty or null list throws IllegalArgumentException.
 */
package org.apache.hadoop.hive.metastore.multi.rule;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.hive.metastore.model.MRdbStats;
import org.junit.Test;

public class BalanceRuleTest {

  private final IBalanceRule partitionRule = new PartitionBalanceRule();
  private final IBalanceRule tableRule = new TableBalanceRule();

  @Test
  public void eachRulePicksTheSmallestInItsOwnMeasure() {
    // Each measure has a different minimum, partition size 1 for fewPartitions and table size 2
    // for fewTables, so a rule that used the wrong measure would fail one of the assertions.
    MRdbStats fewPartitions = new MRdbStats(50, 1);
    MRdbStats fewTables = new MRdbStats(2, 90);
    MRdbStats middle = new MRdbStats(30, 40);

    assertSame(fewPartitions, partitionRule.estimate(Arrays.asList(middle, fewPartitions, fewTables)));
    assertSame(fewTables, tableRule.estimate(Arrays.asList(middle, fewPartitions, fewTables)));
  }

  @Test
  public void theFirstCandidateWinsATie() {
    MRdbStats first = new MRdbStats(7, 7);
    MRdbStats second = new MRdbStats(7, 7);

    // assertSame, not assertEquals: of two equal stats, the rule must return the element that
    // comes first in the list.
    assertSame(first, partitionRule.estimate(Arrays.asList(first, second)));
    assertSame(first, tableRule.estimate(Arrays.asList(first, second)));
  }

  @Test
  public void anEmptyOrNullCollectionIsRejected() {
    for (IBalanceRule rule : Arrays.asList(partitionRule, tableRule)) {
      try {
        rule.estimate(Collections.emptyList());
        fail("empty list accepted");
      } catch (IllegalArgumentException expected) {
        // expected
      }
      try {
        rule.estimate(null);
        fail("null accepted");
      } catch (IllegalArgumentException expected) {
        // expected
      }
    }
  }
}
