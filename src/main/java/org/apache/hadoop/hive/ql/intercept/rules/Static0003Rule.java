/*
 * Counts every node in a parsed query tree whose token type is one of seven fixed parser ids. It
 * passes the count to RuleUtils.doFilter with the hint and intercept limits, and valid() adds
 * RuleUtils.valid to the base check.
 */
package org.apache.hadoop.hive.ql.intercept.rules;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.lib.Node;
import org.apache.hadoop.hive.ql.parse.ASTNode;

public class Static0003Rule extends Rule {

  public Static0003Rule() {
    super.ruleId = RuleId.STATIC_0003;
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
    if(!(param instanceof ASTNode)){
      LOG.warn("Invalid param : {}", param);
      return;
    }
    ASTNode tree = (ASTNode) param;
    List<ASTNode> res = new ArrayList<>();
    getJoinNode(tree, res);
    RuleUtils.doFilter(ruleId, hintLimit, interceptLimit, res.size());
  }

  public void getJoinNode(ASTNode tree, List<ASTNode> res) {
    if(tree == null) {
      return;
    }
    // A matching node is counted and its children are still visited, so nested matches each add
    // one; a match with two matching descendants gives a count of 3.
    if(isJoinToken(tree)){
      res.add(tree);
    }
    List<Node> childs = tree.getChildren();
    if(childs == null || childs.isEmpty()) {
      return;
    }

    for(Node childNode : childs) {
      if(childNode instanceof ASTNode){
        getJoinNode((ASTNode) childNode, res);
      }
    }
  }

  /**
   * whether the node is a join related token (Hive parser token ids)
   */
  private boolean isJoinToken(ASTNode node) {
    switch (node.getToken().getType()) {
    case 796:
    case 848:
    case 884:
    case 888:
    case 889:
    case 984:
    case 1096:
      return true;
    default:
      return false;
    }
  }
}
