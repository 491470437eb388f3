package org.apache.hadoop.hive.ql.intercept.rules;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the rule object for a rule id. DYNAMIC_0004 gets a Dynamic0004Rule, and each STATIC id
 * gets its class from the template map through reflection. Every other id, including SKIP_ALL_RULE
 * with its null type, gets a NumericLimitRule.
 */
public class RuleFactory {
    /**
     * Each class here is built by reflection, so it needs an accessible no-argument constructor.
     * Every STATIC id of RuleId has an entry.
     */
    private static final Map<RuleId, Class<? extends Rule>> RULE_TEMPLATE_MAP = new HashMap<>();

    static {
        RULE_TEMPLATE_MAP.put(RuleId.STATIC_0001, Static0001Rule.class);
        RULE_TEMPLATE_MAP.put(RuleId.STATIC_0002, Static0002Rule.class);
        RULE_TEMPLATE_MAP.put(RuleId.STATIC_0003, Static0003Rule.class);
        RULE_TEMPLATE_MAP.put(RuleId.STATIC_0004, Static0004Rule.class);
        RULE_TEMPLATE_MAP.put(RuleId.STATIC_0005, Static0005Rule.class);
        RULE_TEMPLATE_MAP.put(RuleId.STATIC_0006, Static0006Rule.class);
        RULE_TEMPLATE_MAP.put(RuleId.STATIC_0007, Static0007Rule.class);
    }

    public static Rule createRule(RuleId ruleId) {
        try {
            // A null ruleId throws NullPointerException here.
            if (ruleId.equals(RuleId.DYNAMIC_0004)) {
                return new Dynamic0004Rule(RuleId.DYNAMIC_0004);
            }
            return ruleId.getRuleType() == RuleType.STATIC ? RULE_TEMPLATE_MAP.get(ruleId).newInstance() :
                    new NumericLimitRule(ruleId);
        } catch (InstantiationException | IllegalAccessException e) {
            // Reflection failures are wrapped in the unchecked RuleException.
            throw new RuleException("failed to create Rule : " + ruleId, e);
        }
    }
}
