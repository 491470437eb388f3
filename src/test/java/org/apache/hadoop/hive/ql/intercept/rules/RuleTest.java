/*
 * Checks Rule's validation and parameter parsing through LimitRule, a minimal subclass whose
 * evaluate does nothing. A rule takes its hint and intercept limits either from its actions' lists
 * or from a "hint,intercept" param string. valid needs at least one action, and an intercept limit
 * above the hint unless the intercept is 0.
 */
package org.apache.hadoop.hive.ql.intercept.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;

import org.junit.Test;

public class RuleTest {

    private static class LimitRule extends Rule {
        LimitRule() {
            ruleId = RuleId.STATIC_0003;
        }

        LimitRule(int hint, int intercept) {
            this();
            // An EnumMap keyed by RuleAction, where each action holds a one-element list with its
            // limit.
            actions = new EnumMap<>(RuleAction.class);
            actions.put(RuleAction.HINT, Arrays.asList(hint));
            actions.put(RuleAction.INTERCEPT, Arrays.asList(intercept));
        }

        @Override
        public void evaluate(Object object) {
        }
    }

    @Test
    public void validRefusesNoActionsAndAnInterceptNotAboveTheHint() {
        assertFalse(new LimitRule().valid());
        Rule empty = new LimitRule();
        empty.setActions(Collections.emptyMap());
        assertFalse(empty.valid());
        assertFalse(new LimitRule(100, 50).valid());
        // Equal limits also fail, so the intercept must be strictly greater than the hint.
        assertFalse(new LimitRule(8, 8).valid());
    }

    @Test
    public void validTakesTheLimitsFromTheActionsAndAcceptsInterceptZero() {
        Rule rule = new LimitRule(5, 8);
        assertTrue(rule.valid());
        assertEquals(5, rule.getHintLimit());
        assertEquals(8, rule.getInterceptLimit());

        // Intercept 0 passes even though it is below the hint of 100.
        assertTrue(new LimitRule(100, 0).valid());
    }

    @Test
    public void setParamReadsHintCommaInterceptAndIgnoresAValueWithoutComma() {
        Rule rule = new LimitRule();
        rule.setParam("10,20");
        assertEquals(10, rule.getHintLimit());
        assertEquals(20, rule.getInterceptLimit());

        // A value without a comma is ignored, and param stays "10,20".
        rule.setParam("30");
        assertEquals("10,20", rule.getParam());
    }
}
