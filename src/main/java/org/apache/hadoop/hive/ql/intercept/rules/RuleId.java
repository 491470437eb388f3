/*
 * Lists the defender rule ids. Each id carries the RuleType phase in which it applies and the
 * message reported when it fires. Except for SKIP_ALL_RULE, that message starts with the id's own
 * name. Dynamic0004Rule uses the DYNAMIC_0004 message both as exception text and as warning text.
 */
package org.apache.hadoop.hive.ql.intercept.rules;

public enum RuleId {
    STATIC_0001(RuleType.STATIC, "STATIC_0001 The count(distinct X) times exceeds the limit"),
    STATIC_0002(RuleType.STATIC, "STATIC_0002 The not in subquery is not recommended"),
    STATIC_0003(RuleType.STATIC, "STATIC_0003 The join times exceeds the limit"),
    STATIC_0004(RuleType.STATIC, "STATIC_0004 The union all times exceeds the limit"),
    STATIC_0005(RuleType.STATIC, "STATIC_0005 The sub query times exceeds the limit"),
    STATIC_0006(RuleType.STATIC, "STATIC_0006 The sql size exceeds limit(KB)"),
    STATIC_0007(RuleType.STATIC, "STATIC_0007 The Cartesian product is not recommended"),

    DYNAMIC_0001(RuleType.DYNAMIC, "DYNAMIC_0001 The number of scanned files exceeds the limit"),
    DYNAMIC_0002(RuleType.DYNAMIC,
            "DYNAMIC_0002 The number of partitions in the select/alter/update/delete operation exceeds the limit"),
    DYNAMIC_0004(RuleType.DYNAMIC, "DYNAMIC_0004 Self-read and self-overwrite operations are not allowed."),

    RUNNING_0001(RuleType.RUNNING, "RUNNING_0001 The number of query rows exceeds the limit"),
    /**
     * Units in parentheses, as here and in STATIC_0006, RUNNING_0003 and RUNNING_0004, appear only
     * in the message text, and nothing in this enum converts values.
     */
    RUNNING_0002(RuleType.RUNNING, "RUNNING_0002 The peak memory usage exceeds the limit(MB)"),
    RUNNING_0003(RuleType.RUNNING, "RUNNING_0003 The running time exceeds the limit(seconds)"),
    RUNNING_0004(RuleType.RUNNING, "RUNNING_0004 The amount of data scanned exceeds the limit(GB)"),

    /**
     * Its rule type is null, so getRuleType() returns null, and RuleFactory treats it as not
     * STATIC.
     */
    SKIP_ALL_RULE(null, "Skip SQL defense");

    /**
     * RuleFactory decides on this type: STATIC ids map to their own classes, and the rest become
     * NumericLimitRule, except DYNAMIC_0004.
     */
    private RuleType ruleType;
    /**
     * user friendly format sql defender rule message
     */
    private String message;

    RuleId(RuleType ruleType, String message) {
        this.ruleType = ruleType;
        this.message = message;
    }

    public RuleType getRuleType() {
        return ruleType;
    }

    /**
     * get friendly message
     */
    public String getMessage() {
        return message;
    }

}
