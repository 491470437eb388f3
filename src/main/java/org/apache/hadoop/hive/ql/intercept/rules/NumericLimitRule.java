/*
 * Threshold rule that RuleFactory builds for each DYNAMIC and RUNNING id except DYNAMIC_0004.
 * evaluate passes a long measurement and both limits to RuleUtils.doFilter.
 */
package org.apache.hadoop.hive.ql.intercept.rules;

public class NumericLimitRule extends Rule {
    public NumericLimitRule(RuleId ruleId) {
        this.ruleId = ruleId;
    }

    @Override
    public boolean valid() {
        boolean result = super.valid();
        if (result) {
            result = RuleUtils.valid(this);
        }
        return result;
    }

    @Override
    public void evaluate(Object param) {
        long size;
        try {
            // Only a Long unboxes here. An Integer, a null or any other value throws, is logged,
            // and the rule is skipped.
            size = (long) param;
        } catch (Exception e) {
            LOG.warn("Invalid param : {}", param);
            return;
        }
        RuleUtils.doFilter(ruleId, hintLimit, interceptLimit, size);
    }
}
