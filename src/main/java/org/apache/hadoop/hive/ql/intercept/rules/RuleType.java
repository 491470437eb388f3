package org.apache.hadoop.hive.ql.intercept.rules;

/**
 * Phases a rule can act in, from parsing to while the job runs.
 */
public enum RuleType {
    /**
     * Intercept sql in the compile phase
     */
    STATIC("Intercept sql before run task, based on sql syntax."),

    /**
     * Intercept sql after compiled, may read metadata or data before run task.
     */
    DYNAMIC("Intercept sql before run task, may read metadata or files."),

    /**
     * Intercept after task started
     */
    RUNNING("Intercept sql while task running.");

    private String typeString;

    RuleType(String typeString) {
        this.typeString = typeString;
    }

}
