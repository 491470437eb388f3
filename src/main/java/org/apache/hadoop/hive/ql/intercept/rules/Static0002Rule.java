/*
 * Flags a parsed query tree that contains a node of type 1039, or a node of type 207 that
 * checkNotInSubNode accepts. valid() picks the action, so it must run before evaluate(): HINT when
 * it is configured, INTERCEPT otherwise. On a match, evaluate() either records the message and
 * throws RuleException, or logs a warning and records a hint.
 */
package org.apache.hadoop.hive.ql.intercept.rules;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.lib.Node;
import org.apache.hadoop.hive.ql.parse.ASTNode;

public class Static0002Rule extends Rule{

  /**
   * Set only in valid(), and stays null until the base check there passes; a null action makes
   * evaluate() take the hint branch.
   */
  private RuleAction action;

  public Static0002Rule() {
    super.ruleId = RuleId.STATIC_0002;
  }

  @Override
  public boolean valid() {
    boolean result = super.valid();
    if (result) {
      result = RuleUtils.validIfExist(this);
      this.action = super.actions.containsKey(RuleAction.HINT) ? RuleAction.HINT : RuleAction.INTERCEPT;
    }
    return result;
  }

  @Override
  public void evaluate(Object param) {
    if(!(param instanceof ASTNode)){
      LOG.warn("Invalid param : {}", param);
      return;
    }
    ASTNode tree = (ASTNode) param;
    List<ASTNode> res = new ArrayList<>();
    getNotInNode(tree, res);
    // Only emptiness matters here, because the search stops at the first hit and res holds at most
    // one node.
    if(!res.isEmpty()) {
      if (this.action == RuleAction.INTERCEPT) {
        RuleUtils.recordRuleMsgException(ruleId, ruleId.getMessage());
        throw new RuleException(ruleId.getMessage());
      } else {
        Driver.logWarning(ruleId.getMessage());
        RuleUtils.recordRuleMsgHint(ruleId, ruleId.getMessage());
      }
    }
  }

  // token types are the Hive parser's numeric ids
  public void getNotInNode(ASTNode tree, List<ASTNode> res) {
    if(tree == null){
      return;
    }
    // A matching node is recorded without visiting its children; otherwise the children are
    // searched depth first.
    if(tree.getType() == 1039) {
      res.add(tree);
    }else if(tree.getType() == 207 && this.checkNotInSubNode(tree)){
      res.add(tree);
    }else {
      List<Node> childs = tree.getChildren();
      if (childs == null || childs.isEmpty()) {
        return;
      }

      for(Node child : childs) {
        if(!(child instanceof ASTNode)) {
          return;
        }
        ASTNode childNode = (ASTNode) child;
        getNotInNode(childNode, res);
        // Stops at the first hit, so later siblings are not visited once res is non-empty.
        if (!res.isEmpty()) {
          return;
        }
      }
    }
  }

  private ASTNode getFirstChild(ASTNode tree) {
    if (tree == null) {
      return null;
    }
    List<Node> childs = tree.getChildren();
    if (childs != null && !childs.isEmpty()) {
      Node firstChild = childs.get(0);
      if (!(firstChild instanceof ASTNode)) {
        return null;
      }
      return (ASTNode)firstChild;
    }
    return null;
  }

  /**
   * Returns true when the first child is type 1035 or 1036 and that child's first child is either
   * type 1039, or type 1037 with a first child of type 153. A missing or non-ASTNode child
   * anywhere on this path yields false.
   */
  private boolean checkNotInSubNode(ASTNode tree) {
    ASTNode subQueryChild = getFirstChild(tree);
    if (subQueryChild == null) {
      return false;
    }

    //is subquery
    if ((subQueryChild.getType() != 1035)
        && (subQueryChild.getType() != 1036)) {
      return false;
    }

    //is not in
    ASTNode subQueryOpChild = getFirstChild(subQueryChild);
    if (subQueryOpChild == null) {
      return false;
    }
    if (subQueryOpChild.getType() == 1039) {
      return true;
    }
    if (subQueryOpChild.getType() == 1037) {
      ASTNode kwNode = getFirstChild(subQueryOpChild);
      if (kwNode == null) {
        return false;
      }
      return kwNode.getType() == 153;
    }
    return false;
  }

}
