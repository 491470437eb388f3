package org.apache.hadoop.hive.ql.intercept.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the configurable defender rules. It holds a rule id, two thresholds that default to -1,
 * a threshold list per action, and exempt users. valid() copies thresholds out of the actions map
 * and checks their order. Subclasses add their own checks to valid() and implement evaluate().
 * getParam and setParam carry both thresholds as the text "hint,intercept".
 */
public abstract class Rule {
    protected static final Logger LOG = LoggerFactory.getLogger(Rule.class);

    /**
     * sql defender rule id
     */
    protected RuleId ruleId;

    /**
     * rule hintLimit threshold
     */
    protected int hintLimit = -1;

    /**
     * rule sql interceptLimit threshold
     */
    protected int interceptLimit = -1;

    /**
     * For each action, only the first integer of its list is used as that action's threshold.
     */
    protected Map<RuleAction, List<Integer>> actions;

    /**
     * Do not intercept sql and do not Hint users for the following users
     */
    protected List<String> exemptUsers = new ArrayList<>();

    /**
     * Overwrites a limit only for an action with a non-empty list, so limits from setParam survive
     * otherwise. Example: HINT [100] and INTERCEPT [50] fail, since 50 > 0 and 50 <= 100. HINT
     * [100] alone passes, with interceptLimit staying -1. An interceptLimit of zero or less skips
     * the order check.
     */
    public boolean valid() {
        if (actions == null || actions.isEmpty()) {
            LOG.error("{} does not have action", ruleId);
            return false;
        }
        List<Integer> hintParam = actions.get(RuleAction.HINT);
        List<Integer> interceptParam = actions.get(RuleAction.INTERCEPT);
        if (hintParam != null && !hintParam.isEmpty()) {
            hintLimit = hintParam.get(0);
        }

        if (interceptParam != null && !interceptParam.isEmpty()) {
            interceptLimit = interceptParam.get(0);
        }
        if (interceptLimit > 0 && interceptLimit <= hintLimit) {
            LOG.error("{} intercept limit must be bigger than hint limit", ruleId);
            return false;
        }
        return true;
    }

    public abstract void evaluate(Object object);

    public Map<RuleAction, List<Integer>> getActions() {
        return actions;
    }

    public void setActions(Map<RuleAction, List<Integer>> actions) {
        this.actions = actions;
    }

    public int getHintLimit() {
        return hintLimit;
    }

    public void setHintLimit(int hintLimit) {
        this.hintLimit = hintLimit;
    }

    public int getInterceptLimit() {
        return interceptLimit;
    }

    public void setInterceptLimit(int interceptLimit) {
        this.interceptLimit = interceptLimit;
    }

    /**
     * Example: hintLimit 10 and interceptLimit 20 give "10,20".
     */
    public String getParam() {
        return hintLimit + "," + interceptLimit;
    }

    /**
     * "10,20" sets 10 and 20. A comma at index 0 or no comma only logs, leaving both limits as
     * they were. A non-numeric part throws NumberFormatException, and when only the second part is
     * bad, hintLimit has already changed.
     */
    public void setParam(String value) {
        int splitIndex = value.indexOf(",");
        if (splitIndex > 0) {
            hintLimit = Integer.parseInt(value.substring(0, splitIndex));
            interceptLimit = Integer.parseInt(value.substring(splitIndex + 1));
        } else {
            LOG.error("parse rule failed, id : {}, param : {}", ruleId, value);
        }
    }

    @Override
    public String toString() {
        return "Rule{" + "ruleId=" + ruleId +
                ", ruleType=" + ruleId.getRuleType() +
                ", actions=" + actions +
                '}';
    }

    public List<String> getExemptUsers() {
        return exemptUsers;
    }

    public void setExemptUsers(List<String> exemptUsers) {
        this.exemptUsers = exemptUsers;
    }

}
