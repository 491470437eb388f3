/*
 * Decides whether Hive must evaluate a partition-pruning expression itself instead of passing it
 * to the AWS Glue Data Catalog. shouldDoClientSideEvalForGlueMetastore combines three
 * configuration checks with a recursive walk of the expression tree. The walk compares each
 * function node's UDF class against a fixed set filled once in the static initializer. Small
 * getters read the related configuration flags.
 */
package org.apache.hadoop.hive.ql.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.udf.UDFLike;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFBetween;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFBridge;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFIn;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPAnd;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqual;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrGreaterThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrLessThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPGreaterThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPLessThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNot;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNotEqual;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNotNull;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNull;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPOr;

public final class GluePartitionPrunerUtils {

  private GluePartitionPrunerUtils() {

  }

  /**
   * isGlueMetastoreUsed compares the configured factory class name with this value by exact,
   * case-sensitive string equality.
   */
  public static final String GLUE_CLIENT_FACTORY_CLASS = "com.amazonaws.glue.catalog.metastore.AWSGlueDataCatalogHiveClientFactory";

  public static final String EXPLAIN_PARTITION_PRUNED_ON_GLUE_SERVER = "hive.emr.internal.explain.glue.partition.prune";

  /**
   * Holds UDF classes and is matched by exact class, so a subclass of a listed UDF is not treated
   * as supported.
   */
  private static final Set<Class<?>> builtInFunctionsSupportedByGlue = Collections.synchronizedSet(new HashSet<>());

  static {
    // Functions whose predicates can be evaluated by the Glue server
    builtInFunctionsSupportedByGlue.add(GenericUDFOPAnd.class);
    builtInFunctionsSupportedByGlue.add(GenericUDFOPEqual.class);
    builtInFunctionsSupportedByGlue.add(GenericUDFOPEqualOrGreaterThan.class);
    builtInFunctionsSupportedByGlue.add(GenericUDFOPEqualOrLessThan.class);
    builtInFunctionsSupportedByGlue.add(GenericUDFOPGreaterThan.class);
    builtInFunctionsSupportedByGlue.add(GenericUDFOPLessThan.class);
    builtInFunctionsSupportedByGlue.add(GenericUDFOPNotEqual.class);
    builtInFunctionsSupportedByGlue.add(GenericUDFOPNotNull.class);
    builtInFunctionsSupportedByGlue.add(GenericUDFOPNull.class);
    builtInFunctionsSupportedByGlue.add(GenericUDFOPOr.class);
    builtInFunctionsSupportedByGlue.add(GenericUDFIn.class);
    builtInFunctionsSupportedByGlue.add(GenericUDFBetween.class);
    builtInFunctionsSupportedByGlue.add(GenericUDFOPNot.class);
    // UDFLike is not a GenericUDF; isSupportedFunction reaches it through
    // GenericUDFBridge.getUdfClass.
    builtInFunctionsSupportedByGlue.add(UDFLike.class);
  }

  /**
   * A null expression returns true. Example: Glue is in use, both pruning flags are false, and the
   * expression is p = 1 AND abs(q) > 2; abs is not in the set, so the result is true.
   */
  public static boolean shouldDoClientSideEvalForGlueMetastore(HiveConf conf, ExprNodeDesc expr) {
    if (expr == null) return true;
    // Client-side evaluation is needed only when Glue is the metastore, server-side evaluation
    // is not forced, and either client-side evaluation is forced or the expression contains
    // a function that Glue cannot evaluate
    return isGlueMetastoreUsed(conf) &&
            !evaluateAllBuiltInFunctionsOnServerSide(conf) &&
            (evaluateAllBuiltInFunctionsOnClientSide(conf) || hasUnsupportedFunction(expr));
  }

  /**
   * Depth-first search that stops at the first unsupported function. Column and constant nodes are
   * not judged themselves, but their children are still searched, and a null child list counts as
   * a leaf.
   */
  private static boolean hasUnsupportedFunction(ExprNodeDesc expr) {
    if (expr instanceof ExprNodeGenericFuncDesc &&
            !isSupportedFunction((ExprNodeGenericFuncDesc) expr))
      return true;

    if (expr.getChildren() != null) {
      for (ExprNodeDesc child : expr.getChildren()) {
        if (hasUnsupportedFunction(child)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean isSupportedFunction(ExprNodeGenericFuncDesc fnExpr) {
    GenericUDF udf = fnExpr.getGenericUDF();
    // A function node with no UDF is counted as unsupported, which forces evaluation on the
    // client.
    if (udf == null) {
      return false;
    }
    // Bridged UDFs are looked up by the wrapped class, because GenericUDFBridge itself is not in
    // the set.
    Class<?> clazz = udf instanceof GenericUDFBridge ? ((GenericUDFBridge) udf).getUdfClass() : udf.getClass();
    return clazz != null && builtInFunctionsSupportedByGlue.contains(clazz);
  }

  public static boolean isGlueMetastoreUsed(HiveConf conf) {
    return conf.getVar(HiveConf.ConfVars.METASTORE_CLIENT_FACTORY_CLASS).equals(GLUE_CLIENT_FACTORY_CLASS);
  }

  private static boolean evaluateAllBuiltInFunctionsOnServerSide(HiveConf conf) {
    // When this flag is true it overrides the client-side flag in
    // shouldDoClientSideEvalForGlueMetastore.
    return conf.getBoolVar(HiveConf.ConfVars.HIVE_GLUE_PARTITION_PRUNING_SERVER);
  }

  private static boolean evaluateAllBuiltInFunctionsOnClientSide(HiveConf conf) {
    // This flag takes effect only when Glue is in use and the server-side flag is false.
    return conf.getBoolVar(HiveConf.ConfVars.HIVE_GLUE_PARTITION_PRUNING_CLIENT);
  }

  /**
   * shouldDoClientSideEvalForGlueMetastore does not consult this flag, so it has no effect on the
   * pruning decision.
   */
  public static boolean isExplainPartitionPruningEnabled(HiveConf conf) {
    return conf.getBoolVar(HiveConf.ConfVars.HIVE_GLUE_EXPLAIN_PARTITION_PRUNING);
  }

}
