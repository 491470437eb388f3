/*
 * Checks the length of the query text, in whole kilobytes, against the hint and intercept limits
 * via RuleUtils.doFilter.
 */
package org.apache.hadoop.hive.ql.intercept.rules;

import java.nio.charset.StandardCharsets;

public class Static0006Rule extends Rule {
  public Static0006Rule() {
    super.ruleId = RuleId.STATIC_0006;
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
    if(!(param instanceof String)){
      LOG.warn("Invalid param : {}", param);
      return;
    }
    // Integer division truncates, so text under 1024 UTF-8 bytes counts as 0, and 2047 bytes
    // counts as 1.
    int sqlSize = ((String)param).getBytes(StandardCharsets.UTF_8).length / 1024;
    RuleUtils.doFilter(ruleId, hintLimit, interceptLimit, sqlSize);
  }
}
