/*
 * Counts the nodes of type 1092 that isUnionAll accepts anywhere in a parsed query tree, walking
 * every ASTNode child. It passes the count to RuleUtils.doFilter against the hint and intercept
 * limits.
 */
package org.apache.hadoop.hive.ql.intercept.rules;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.Tree;
import org.apache.hadoop.hive.ql.lib.Node;
import org.apache.hadoop.hive.ql.parse.ASTNode;

public class Static0004Rule extends Rule {
  public Static0004Rule() {
    super.ruleId = RuleId.STATIC_0004;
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
    getUnionNode(tree, res);
    RuleUtils.doFilter(ruleId, hintLimit, interceptLimit, res.size());
  }

  public void getUnionNode(ASTNode tree, List<ASTNode> res) {
    if(tree == null) {
      return;
    }
    // Children are visited even after a match, so nested 1092 nodes each add to the count.
    if(tree.getType() == 1092 && isUnionAll(tree)){
      res.add(tree);
    }
    List<Node> childs = tree.getChildren();
    if(childs == null || childs.isEmpty()) {
      return;
    }

    for(Node childNode : childs) {
      if(childNode instanceof ASTNode){
        getUnionNode((ASTNode) childNode, res);
      }
    }
  }

  /*
  could be that
  1) select a from tbl union all select a from tbl
  2) insert into tbl1 select a from tbl union all select a from tbl
   */
  private boolean isUnionAll(ASTNode tree) {
    // Accepts the node when its parent is also type 1092. Otherwise, when the grandparent is type
    // 847, it takes the great-grandparent's second child and accepts only if that child's second
    // child is type 990. A node with no parent, or with too few children on that path, is
    // rejected.
    Tree parent = tree.getParent();
    if (parent == null) {
      return false;
    }
    if (1092 == parent.getType()) {
      return true;
    }
    Tree fromNode = parent.getParent();
    if (fromNode != null && 847 == fromNode.getType()) {
      Tree queryNode = fromNode.getParent();
      if (queryNode == null ||  queryNode.getChildCount() < 2) {
        return false;
      }
      Tree insertNode = queryNode.getChild(1);
      if (insertNode.getChildCount() < 2) {
        return false;
      }
      Tree selectNode = insertNode.getChild(1);
      return selectNode != null && 990 == selectNode.getType();
    }
    return false;
  }
}
