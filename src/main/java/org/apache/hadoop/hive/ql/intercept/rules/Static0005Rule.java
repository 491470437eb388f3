/*
 * Measures the deepest nesting of subqueries in a query block and passes that depth to
 * RuleUtils.doFilter against the hint and intercept limits.
 */
package org.apache.hadoop.hive.ql.intercept.rules;

import java.util.Set;

import org.apache.hadoop.hive.ql.parse.QB;
import org.apache.hadoop.hive.ql.parse.QBExpr;

public class Static0005Rule extends Rule {
  public Static0005Rule() {
    super.ruleId = RuleId.STATIC_0005;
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
    if(!(param instanceof QB)){
      LOG.warn("Invalid param : {}", param);
      return;
    }
    int count = getSubQueryLevel((QB) param, 0);
    RuleUtils.doFilter(ruleId, hintLimit, interceptLimit, count);
  }

  /**
   * get max subquery level
   */
  private int getSubQueryLevel(QB qb, int level) {
    // Each subquery alias level adds one, and the maximum is kept across sibling aliases. For
    // example, a block with one subquery that itself holds a subquery returns 2, while a block
    // with no subquery aliases returns the level passed in, which is 0 at the top.
    if (qb == null) {
      return level;
    }
    Set<String> alias = qb.getSubqAliases();
    if (alias.isEmpty()) {
      return level;
    }

    int currentLevel = level;
    for (String tbl : alias) {
      QBExpr qbExpr = qb.getSubqForAlias(tbl);
      if (qbExpr != null) {
        int subLevel = getSubQueryLevel(qbExpr.getQB(), level + 1);
        currentLevel = Math.max(currentLevel, subLevel);
      }
    }
    return currentLevel;
  }
}
