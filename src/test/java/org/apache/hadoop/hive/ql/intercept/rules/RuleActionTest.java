/*
 * Checks that RuleAction.parse accepts the exact upper-case names, maps FUSE to INTERCEPT, and
 * throws IllegalArgumentException for anything else.
 */
package org.apache.hadoop.hive.ql.intercept.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RuleActionTest {

    @Test
    public void parsesNamesAndTheFuseAlias() {
        assertEquals(RuleAction.HINT, RuleAction.parse("HINT"));
        assertEquals(RuleAction.INTERCEPT, RuleAction.parse("INTERCEPT"));
        assertEquals(RuleAction.INTERCEPT, RuleAction.parse("FUSE"));
    }

    @Test
    public void rejectsOtherText() {
        // The lower-case forms fail too, so parse does not ignore case.
        for (String key : new String[] {"hint", "fuse", "BLOCK"}) {
            try {
                RuleAction.parse(key);
                fail(key + " accepted");
            } catch (IllegalArgumentException expected) {
                // expected
            }
        }
    }
}
