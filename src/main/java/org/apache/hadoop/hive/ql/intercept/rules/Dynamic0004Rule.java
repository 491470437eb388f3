/*
 * Handles a statement that reads and overwrites the same target. A configured rule either rejects
 * it or only warns; with no rule for the user, the statement is rejected. valid() derives one
 * stored action from the configured actions map. The static dealInterceptMessage looks up the
 * current session user's rule and acts on that stored action. evaluate does nothing for this rule.
 */
package org.apache.hadoop.hive.ql.intercept.rules;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.ErrorMsg;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.session.SessionState;

/**
 * self read and self overwrite rule
 */
public class Dynamic0004Rule extends Rule {
    /**
     * Set only by valid() and null until valid() returns true. A null action is not INTERCEPT, so
     * dealInterceptMessage takes its warning branch for it.
     */
    private RuleAction action;

    public Dynamic0004Rule() {
    }

    public Dynamic0004Rule(RuleId ruleId) {
        this.ruleId = ruleId;
    }

    public RuleAction getAction() {
        return action;
    }

    @Override
    public boolean valid() {
        boolean result = super.valid();
        if (result) {
            // HINT wins when both keys are present. super.valid() has already rejected an empty
            // map, so when HINT is absent the remaining key is INTERCEPT.
            action = actions.containsKey(RuleAction.HINT) ? RuleAction.HINT : RuleAction.INTERCEPT;
        }
        return result;
    }

    @Override
    public void evaluate(Object param) {

    }

    public static void dealInterceptMessage(HiveConf conf) throws SemanticException {
        Rule rule = RuleUtils.getRule(conf, RuleId.DYNAMIC_0004, SessionState.get().getUserName());
        // A found rule decides between failing with RuleException and only warning. Either way the
        // message is recorded under DYNAMIC_0004.
        if (rule != null) {
            Dynamic0004Rule dynamic0004Rule = (Dynamic0004Rule) rule;
            String errorMessage = RuleId.DYNAMIC_0004.getMessage();
            if (dynamic0004Rule.getAction() == RuleAction.INTERCEPT) {
                RuleUtils.recordRuleMsgException(RuleId.DYNAMIC_0004, errorMessage);
                throw new RuleException(errorMessage);
            } else {
                Driver.logWarning(errorMessage);
                RuleUtils.recordRuleMsgHint(RuleId.DYNAMIC_0004, errorMessage);
            }
        } else {
            // No rule for this user means the statement fails compilation with a
            // SemanticException.
            LOG.error(ErrorMsg.SELF_READ_AND_SELF_OVERWRITE_NOT_SUPPORTED.getMsg());
            throw new SemanticException(ErrorMsg.SELF_READ_AND_SELF_OVERWRITE_NOT_SUPPORTED.getMsg());
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Dynamic0004Rule{");
        sb.append("action='").append(action);
        sb.append(", ruleId=").append(ruleId);
        sb.append(", hintLimit=").append(hintLimit);
        sb.append(", interceptLimit=").append(interceptLimit);
        sb.append(", actions=").append(actions);
        sb.append(", exemptUsers=").append(exemptUsers);
        sb.append("}");
        return sb.toString();
    }
}
