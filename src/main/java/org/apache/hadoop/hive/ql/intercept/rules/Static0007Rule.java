/*
 * Reacts to a boolean flag computed elsewhere. When the flag is true, it either records the
 * message and throws RuleException, or logs a warning and records a hint, depending on the action
 * chosen in valid().
 */
package org.apache.hadoop.hive.ql.intercept.rules;

import org.apache.hadoop.hive.ql.Driver;

public class Static0007Rule extends Rule {

  private RuleAction action;

  public Static0007Rule() {
    super.ruleId = RuleId.STATIC_0007;
  }

  @Override
  public boolean valid() {
    boolean result = super.valid();
    if (result) {
      result = RuleUtils.validIfExist(this);
      // HINT wins when it is configured; any other configuration falls back to INTERCEPT.
      this.action = super.actions.containsKey(RuleAction.HINT) ? RuleAction.HINT : RuleAction.INTERCEPT;
    }
    return result;
  }

  @Override
  public void evaluate(Object param) {
    if(!(param instanceof Boolean)){
      LOG.warn("Invalid param : {}", param);
      return;
    }
    if((Boolean) param) {
      if (this.action == RuleAction.INTERCEPT) {
        RuleUtils.recordRuleMsgException(ruleId, ruleId.getMessage());
        throw new RuleException(ruleId.getMessage());
      } else {
        Driver.logWarning(ruleId.getMessage());
        RuleUtils.recordRuleMsgHint(ruleId, ruleId.getMessage());
      }
    }
  }
}
