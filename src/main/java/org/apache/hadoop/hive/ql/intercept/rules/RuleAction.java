/*
 * The two responses a rule can take, where HINT warns and INTERCEPT rejects. parse turns
 * configured text into one of them.
 */
package org.apache.hadoop.hive.ql.intercept.rules;

public enum RuleAction  {
    HINT(null),
    INTERCEPT("FUSE");

    private final String alias;

    RuleAction(String alias) {
        this.alias = alias;
    }

    /**
     * Matching is exact and case-sensitive: "HINT" gives HINT, and "INTERCEPT" or "FUSE" give
     * INTERCEPT. Any other key, including null or "hint", throws IllegalArgumentException.
     */
    public static RuleAction parse(String key) {
        if (HINT.name().equals(key)) {
            return HINT;
        } else if (INTERCEPT.name().equals(key) || INTERCEPT.alias.equals(key)) {
            return INTERCEPT;
        }
        throw new IllegalArgumentException("Invalid RuleAction : " + key);
    }

}
