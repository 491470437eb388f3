/*
 * Applies interception rules, looked up per tenant and for all tenants, to SQL statements and
 * running tasks. A user's tenant is the default queue name that YARN reports, cached for ten
 * minutes. getRule and the doFilter* entry points read the rule maps from RuleWatcher;
 * setRuleToConf copies limit params of type "hint,intercept" into the Configuration so later
 * checks can read them by rule id. Limit checks warn once a size reaches the hint limit and throw
 * RuleException once it reaches the intercept limit. Hints, interceptions and exemptions are
 * recorded on the session's SqlRuleHelper and shown to the client through Driver.logWarning.
 */
package org.apache.hadoop.hive.ql.intercept.rules;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.hooks.Entity;
import org.apache.hadoop.hive.ql.hooks.ReadEntity;
import org.apache.hadoop.hive.ql.hooks.WriteEntity;
import org.apache.hadoop.hive.ql.metadata.Table;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.BaseSemanticAnalyzer;
import org.apache.hadoop.hive.ql.parse.QB;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.yarn.api.records.UserInfo;
import org.apache.hadoop.yarn.client.RequestHedgingRMFailoverProxyProvider;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleUtils {

  public static final Logger LOG = LoggerFactory.getLogger(Rule.class);

  // static rule after parsing ast.
  private static final RuleId[] RULE_AFTER_PARSE = new RuleId[] {
      RuleId.STATIC_0001, RuleId.STATIC_0002, RuleId.STATIC_0003, RuleId.STATIC_0004
  };
  // rules whose params are copied into the conf.
  private static final RuleId[] MINIMAL_RULE = new RuleId[] {
      RuleId.DYNAMIC_0001, RuleId.DYNAMIC_0002, RuleId.RUNNING_0002, RuleId.RUNNING_0003, RuleId.RUNNING_0004
  };
  /**
   * Key of the rule map whose rules apply to every tenant; a tenant's own map is searched before
   * it in getRule.
   */
  private static final String RULE_ALL_TENANT_KEY = "A";

  /**
   * Conf flags set by setSqlTypeToConf and read by the filters to skip statements.
   */
  public static final String SQL_IS_EXPLAIN = "sql.is.explain";

  public static final String SQL_IS_SELECT = "sql.is.select";

  // files count which hint warning has been sent
  public static long ruleFilesHintNum = -1;

  /**
   * Shared conf for the YARN clients built by the cache loader; each load sets the two YARN keys
   * on it again.
   */
  public static final Configuration CONF = new HiveConf();

  /**
   * Maps user name to tenant (default queue). Entries expire 10 minutes after last access, refresh
   * 10 minutes after write, and at most 2000 are kept.
   */
  private static final LoadingCache<String, String> cache = CacheBuilder.newBuilder()
      .expireAfterAccess(10, TimeUnit.MINUTES).refreshAfterWrite(10, TimeUnit.MINUTES).maximumSize(2000)
      .build(new CacheLoader<String, String>() {
        @Override
        public String load(String key) {
          // A new client is created, started and closed on every load, so each cache miss or
          // refresh costs one YARN round trip.
          try (YarnClient yarnClient = YarnClient.createYarnClient()) {
            CONF.set("yarn.timeline-service.enabled", "false");
            CONF.set(
                    "yarn.client.failover-proxy-provider",
                    RequestHedgingRMFailoverProxyProvider.class.getName());
            yarnClient.init(CONF);
            yarnClient.start();
            UserInfo userInfo = yarnClient.getUserInfo(key);
            String tenant = userInfo.getDefaultQueueName();
            LOG.info("current user {}, load tenant from yarn : {}", key, tenant);
            return tenant;
          } catch (Exception e) {
            LOG.error("{} get tenant from yarn failed", key, e);
            // Guava's LoadingCache does not accept null from a loader and throws, which getTenant
            // catches and turns into null.
            return null;
          }
        }
      });

  /**
   * All rules need to config ruleId and ruleParam.
   *
   * @param rule rule
   * @return true for valid rule, otherwise false
   */
  public static boolean valid(Rule rule) {
    // Invalid only when both limits are negative; for example hintLimit -1 with interceptLimit 0
    // still passes.
    if (rule.hintLimit < 0 && rule.interceptLimit < 0) {
      LOG.error("{} action does not config", rule.ruleId);
      return false;
    }
    return true;
  }

  /**
   * check rule param format if it is exist
   *
   * @param rule rule
   * @return true for valid rule, otherwise false
   */
  public static boolean validIfExist(Rule rule) {
    // Rejects a rule that sets any positive limit or has more than one action; zero limits are
    // allowed.
    if (rule.hintLimit > 0 || rule.interceptLimit > 0) {
      LOG.error("{} does not need action param", rule.ruleId);
      return false;
    } else if (rule.actions.size() > 1) {
      LOG.error("{} support only one action", rule.ruleId);
      return false;
    }
    return true;
  }

  public static boolean isRuleEnabled(Configuration conf) {
    // True only when the intercept switch is on and RuleWatcher holds at least one tenant map.
    if (HiveConf.getBoolVar(conf, HiveConf.ConfVars.HIVE_EXT_SQL_INTERCEPT_ENABLE)) {
      Map<String, Map<RuleId, Rule>> rules = RuleWatcher.getRules();
      return rules != null && !rules.isEmpty();
    }
    return false;
  }

  /**
   * Get rule for a user and a rule id
   *
   * @param conf
   * @param ruleId
   * @param user
   * @return the rule, null for no rule or an exempted user
   */
  public static Rule getRule(Configuration conf, RuleId ruleId, String user) {
    if (!HiveConf.getBoolVar(conf, HiveConf.ConfVars.HIVE_EXT_SQL_INTERCEPT_ENABLE)) {
      return null;
    }

    // The client skip request is honoured only when both the conf flag and RuleWatcher's switch
    // allow it; the skip is recorded as exempt info before returning.
    if (conf.getBoolean(HiveConf.ConfVars.HIVE_EXT_DEFENSE_SKIP_ENABLE.varname, false)
      && RuleWatcher.isSkipSqlDefance()) {
      recordRuleExemptMsg(user, RuleId.SKIP_ALL_RULE, SqlRuleHelper.DefenseStatus.SKIP);
      return null;
    }

    Map<String, Map<RuleId, Rule>> rules = RuleWatcher.getRules();
    // rule not enabled
    if (rules == null || rules.isEmpty()) {
      return null;
    }
    Rule rule = null;
    // A null tenant (lookup failure) falls straight through to the all-tenant rules.
    String tenant = getTenant(user);
    if (tenant != null) {
      Map<RuleId, Rule> ruleMap = rules.get(tenant);
      if (ruleMap != null && !ruleMap.isEmpty()) {
        rule = ruleMap.get(ruleId);
      }
    }
    // A tenant rule wins over the all-tenant rule of the same id; an exempt user gets null rather
    // than the all-tenant fallback.
    if (rule != null) {
      if (rule.getExemptUsers().contains(user)) {
        recordRuleExemptMsg(user, ruleId, SqlRuleHelper.DefenseStatus.EXEMPT);
        return null;
      }
      return rule;
    }

    Map<RuleId, Rule> ruleMap = rules.get(RULE_ALL_TENANT_KEY);
    if (ruleMap != null && !ruleMap.isEmpty()) {
      rule = ruleMap.get(ruleId);
    }
    if (rule != null && rule.getExemptUsers().contains(user)) {
      recordRuleExemptMsg(user, ruleId, SqlRuleHelper.DefenseStatus.EXEMPT);
      return null;
    }
    return rule;
  }

  /**
   * @param conf
   * @param ruleId
   * @return no rule return 0, rule limit return limit value, other -1
   */
  public static int getInterceptLimit(Configuration conf, RuleId ruleId) {
    // Reads the "hint,intercept" value stored by setMinimalRuleToConf. For "10,20" splitIndex is 2
    // and 20 is returned; "10,0", "10" or "10,x" all give -1, and an absent value gives 0.
    String ruleValue = conf.get(ruleId.name());
    if (ruleValue == null || ruleValue.isEmpty()) {
      return 0;
    }
    int splitIndex = ruleValue.indexOf(",");
    if (splitIndex < 0) {
      LOG.error("parse rule failed, id : {}, param : {}", ruleId, ruleValue);
      return -1;
    }
    try {
      int right = Integer.parseInt(ruleValue.substring(splitIndex + 1));
      if (right <= 0) {
        return -1;
      }
      return right;
    } catch (NumberFormatException e) {
      LOG.error("parse rule failed, id : {}, param : {}", ruleId, ruleValue);
      return -1;
    }
  }

  /**
   * if a rule has an exempt user and the real user equal the exempt user, then the rule will be skipped
   *
   * @param user
   * @param tenant
   * @param param
   * @param ruleIds
   */
  private static void doFilter(String user, String tenant, Object param, RuleId... ruleIds) {
    // Evaluates each listed rule of one tenant map with param. Only RuleException escapes; any
    // other failure is logged so a faulty rule does not stop the statement.
    Map<String, Map<RuleId, Rule>> rules = RuleWatcher.getRules();
    // no rules for this tenant
    Map<RuleId, Rule> ruleMap = rules.get(tenant);
    if (ruleMap == null || ruleMap.isEmpty()) {
      return;
    }
    for (RuleId ruleId : ruleIds) {
      Rule rule = ruleMap.get(ruleId);
      if (rule != null) {
        if (rule.getExemptUsers().contains(user)) {
          recordRuleExemptMsg(user, ruleId, SqlRuleHelper.DefenseStatus.EXEMPT);
          continue;
        }
        try {
          rule.evaluate(param);
        } catch (Exception e) {
          if (e instanceof RuleException) {
            throw e;
          }
          LOG.error("do Filter failed", e);
        }
      }
    }
  }

  /**
   *
   * @param user
   * @return tenant name, null for failure
   */
  public static String getTenant(String user) {
    try {
      // Any cache failure, including a loader that returned null, gives null here.
      return cache.get(user);
    } catch (Exception e) {
      LOG.warn("get tenant for {} failed", user);
    }
    return null;
  }

  /**
   * Both the tenant map and the all-tenant map are checked, so a rule id present in both is
   * evaluated twice; the same holds for the three methods below.
   */
  public static void doFilterSubQuery(QB qb, String user) {
    String tenant = getTenant(user);
    if (tenant != null) {
      doFilter(user, tenant, qb, RuleId.STATIC_0005);
    }
    doFilter(user, RULE_ALL_TENANT_KEY, qb, RuleId.STATIC_0005);
  }

  public static void doFilterSqlSize(String sql, String user) {
    String tenant = getTenant(user);
    if (tenant != null) {
      doFilter(user, tenant, sql, RuleId.STATIC_0006);
    }
    doFilter(user, RULE_ALL_TENANT_KEY, sql, RuleId.STATIC_0006);
  }

  public static void doFilterAfterParseAst(Configuration conf, ASTNode tree, String user) {
    // Also skipped when the statement was already marked as explain by setSqlTypeToConf.
    if (conf.getBoolean(SQL_IS_EXPLAIN, false)) {
      return;
    }

    // explain statements are not filtered
    switch (tree.getType()) {
      // These are the same two types that setSqlTypeToConf marks with SQL_IS_EXPLAIN.
      case 836:
      case 837:
        return;
    }

    String tenant = getTenant(user);
    if (tenant != null) {
      doFilter(user, tenant, tree, RULE_AFTER_PARSE);
    }
    doFilter(user, RULE_ALL_TENANT_KEY, tree, RULE_AFTER_PARSE);
  }

  public static void doFilterCartesian(Configuration conf, String user, boolean hasCartesianJoin) {
    if (conf.getBoolean(SQL_IS_EXPLAIN, false)) {
      return;
    }
    String tenant = getTenant(user);
    if (tenant != null) {
      doFilter(user, tenant, hasCartesianJoin, RuleId.STATIC_0007);
    }
    doFilter(user, RULE_ALL_TENANT_KEY, hasCartesianJoin, RuleId.STATIC_0007);
  }

  public static void setRuleToConf(Configuration conf, ASTNode tree, String user) {
    // Must run before the early return below so the explain and select flags are set for every
    // statement.
    setSqlTypeToConf(conf, tree);

    switch (tree.getType()) {
      case 836:
      case 837:
        return;
    }

    String tenant = getTenant(user);
    // The all-tenant params are applied first, so a tenant's own param for the same rule id
    // replaces them, as in getRule.
    setMinimalRuleToConf(conf, RULE_ALL_TENANT_KEY, user);
    if (tenant != null) {
      setMinimalRuleToConf(conf, tenant, user);
    }
  }

  /**
   * Copies the params of the MINIMAL_RULE rules into the conf, skipping exempted users.
   *
   * @param conf
   * @param tenant
   * @param user
   */
  private static void setMinimalRuleToConf(Configuration conf, String tenant, String user) {
    // For each MINIMAL_RULE id present and not exempting user, stores the rule param under the
    // rule id name; a later call for another map overwrites the same key.
    Map<String, Map<RuleId, Rule>> rules = RuleWatcher.getRules();
    // no rules for this tenant
    Map<RuleId, Rule> ruleMap = rules.get(tenant);
    if (ruleMap == null || ruleMap.isEmpty()) {
      return;
    }
    for (RuleId id : MINIMAL_RULE) {
      Rule rule = ruleMap.get(id);
      if (rule != null) {
        if (rule.getExemptUsers().contains(user)) {
          recordRuleExemptMsg(user, rule.ruleId, SqlRuleHelper.DefenseStatus.EXEMPT);
        } else {
          conf.set(id.name(), rule.getParam());
        }
      }
    }
  }

  private static void setSqlTypeToConf(Configuration conf, ASTNode tree) {
    // Flags are only ever set to true here, never cleared, so a conf reused across statements
    // keeps them.
    switch (tree.getType()) {
      case 836:
      case 837:
        conf.setBoolean(SQL_IS_EXPLAIN, true);
        break;
    }

    switch (tree.getType()) {
      case 961: {
        conf.setBoolean(SQL_IS_SELECT, true);
        break;
      }
      default:
        break;
    }
  }

  public static boolean isTaskRuleEnabled(Configuration conf) {
    // Task-level checks run only if the all-tenant or tenant params for RUNNING_0002 or
    // RUNNING_0004 were copied into the conf.
    return StringUtils.isNotEmpty(conf.get(RuleId.RUNNING_0002.name()))
        || StringUtils.isNotEmpty(conf.get(RuleId.RUNNING_0004.name()));
  }

  public static void doFilter(RuleId ruleId, int hintLimit, int interceptLimit, long size) {
    // The intercept limit is checked first, so a size at or over both limits throws without a
    // hint. With hint 100 and intercept 200, size 150 warns and size 250 throws; a limit of 0 or
    // less is off.
    if (interceptLimit > 0 && size >= interceptLimit) {
      String msg = ruleId.getMessage() + " : " + interceptLimit + ", current size : " + size;
      recordRuleMsgException(ruleId, msg);
      throw new RuleException(msg);
    }
    if (hintLimit > 0 && size >= hintLimit) {
      String msg = ruleId.getMessage() + " : " + hintLimit + ", current size : " + size;
      if (ruleId == RuleId.DYNAMIC_0001) {
        // Keeps the last file count that triggered a DYNAMIC_0001 hint; it stays -1 until then.
        ruleFilesHintNum = size;
      }
      try {
        // The warning is shown only when the helper accepts the hint; a failure while logging
        // falls back to the server log.
        if (recordRuleMsgHint(ruleId, msg)) {
          Driver.logWarning(msg);
        }
      } catch (Throwable e) {
        LOG.warn(msg);
      }
    }
  }

  /**
   * @param conf hive conf
   * @param ruleId rule id
   * @param param the new param
   */
  public static void doFilterMinimal(Configuration conf, RuleId ruleId, long param) {
    // An absent or empty param means the rule was not copied into the conf, so no check is made.
    String value = conf.get(ruleId.name());
    if (value == null || value.isEmpty()) {
      return;
    }
    doFilterMinimal(value, ruleId, param);
  }

  public static void doFilterMinimal(String ruleValue, RuleId ruleId, long param) {
    int splitIndex = ruleValue.indexOf(",");
    if (splitIndex < 0) {
      LOG.error("parse rule failed, id : {}, param : {}", ruleId, ruleValue);
      return;
    }
    try {
      // Splits "hint,intercept", e.g. "100,200" gives hint 100 and intercept 200. A parse failure
      // is only logged, so a malformed param disables the check instead of failing the query.
      int left = Integer.parseInt(ruleValue.substring(0, splitIndex));
      int right = Integer.parseInt(ruleValue.substring(splitIndex + 1));
      doFilter(ruleId, left, right, param);
    } catch (NumberFormatException e) {
      LOG.error("parse rule failed, id : {}, param : {}", ruleId, ruleValue);
    }
  }

  public static long doFilterAllocatedMemory(String memoryRuleValue, String appId, int restTimeout, AtomicLong taskMemoryPeak, long lastMemory) {
    if (memoryRuleValue != null) {
      // A value of 0 or less is treated as no reading; the peak is left unchanged and lastMemory
      // is returned, so the next reading adds only its change.
      long currentMemory = RestUtils.getAppValue(appId, "allocatedMB", restTimeout);
      if (currentMemory > 0) {
        // Adds only the change since the previous reading: with lastMemory 1024 and a reading of
        // 3072 the total grows by 2048. The reading is returned so the caller passes it back as
        // lastMemory next time.
        long newMemory = taskMemoryPeak.addAndGet(currentMemory - lastMemory);
        LOG.info("{} allocatedMB : {}, total allocatedMB : {}", appId, currentMemory, newMemory);
        doFilterMinimal(memoryRuleValue, RuleId.RUNNING_0002, newMemory);
        return currentMemory;
      }
    }
    return lastMemory;
  }

  //获取解析后的sql table 数据
  public static void analyzeInputOutput(ASTNode tree, BaseSemanticAnalyzer sem, SqlRuleHelper sqlRuleHelper) {

    // Both builders become JSON-style lists of quoted names, e.g. ["db.t1","db.t2"], or "[]" when
    // empty.
    StringBuilder inputTbl = new StringBuilder("[");
    StringBuilder outputTbl = new StringBuilder("[");

    int ast_type = tree.getType();
    HashMap<String, ReadEntity> aliasToTable = sqlRuleHelper.getAliasToTable();
    HashSet<WriteEntity> output = sem.getOutputs();

    switch (ast_type) {
      case 789:
      case 790:
      case 792:
      case 961:
        // Inputs come from the helper's alias map; '@' in a name becomes '.', and dummy tables are
        // left out.
        aliasToTable.forEach((name, readEntity) -> {
          if (readEntity.getType() == Entity.Type.TABLE) {
            if (readEntity.getTable().isDummyTable()) {
              return;
            }
            //视图嵌套输入源视为一个输入
            if (!readEntity.getParents().isEmpty()) {
              return;
            }
            inputTbl.append("\"").append(name.replace('@', '.')).append("\",");
          }
        });
      // The input cases above have no break and fall through here, so they collect outputs too;
      // this case collects outputs only.
      case 895:
        if (!output.isEmpty()) {
          final HashSet<String> outTbl = new HashSet<>();
          output.forEach(writeEntity -> {
            if ((writeEntity.getType() == Entity.Type.TABLE)
                    || (writeEntity.getType() == Entity.Type.PARTITION)) {
              Table table = writeEntity.getTable();
              String tblName = (table != null) ? table.getDbName() + "." + table.getTableName() : null;
              // Outputs are deduplicated by db.table, so writes to several partitions of one table
              // list it once.
              if (tblName != null && !outTbl.contains(tblName)) {
                outTbl.add(tblName);
                outputTbl.append("\"").append(tblName).append("\",");
              }
            }
          });
        }
        break;
      default:
        break;
    }
    // Removes the trailing comma before closing the list; a lone "[" has nothing to remove.
    sqlRuleHelper.setSourceTable(inputTbl.length() > 1 ? inputTbl.substring(0, inputTbl.length() - 1) + "]" : inputTbl + "]");
    sqlRuleHelper.setSinkTable(outputTbl.length() > 1 ? outputTbl.substring(0, outputTbl.length() - 1) + "]" : outputTbl + "]");
  }


  public static void recordRuleMsgHint(Configuration conf, RuleId ruleId, long param) {
    boolean needHint = true;
    String msg = null;
    try {
      String ruleValue = conf.get(ruleId.name());
      // Parses the hint limit from the conf param; a missing or malformed value throws, leaves msg
      // null and so suppresses the warning.
      int hintLimit = Integer.parseInt(ruleValue.substring(0, ruleValue.indexOf(",")));
      msg = ruleId.getMessage() + " : " + hintLimit + ", current size : " + param;
      needHint = SessionState.get().getSqlRuleHelper().addSqlDefenseHint(ruleId, msg);
    } catch (Exception e) {
        LOG.warn("failed to record sql defense info " + e.getMessage());
    }
    if (needHint && msg != null) {
      Driver.logWarning(msg);
    }
  }

  public static boolean recordRuleMsgHint(RuleId ruleId, String msg) {
    try {
      return SessionState.get().getSqlRuleHelper().addSqlDefenseHint(ruleId, msg);
    } catch (Exception e) {
      LOG.warn("failed to record sql defense info " + e.getMessage());
    }
    // When the helper cannot be reached the hint is still reported, so callers log the warning
    // anyway.
    return true;
  }

  public static void recordRuleMsgException(RuleId ruleId, String msg) {
    try {
      SessionState.get().getSqlRuleHelper().addSqlDefenseException(ruleId, msg);
    } catch (Exception e) {
        LOG.warn("failed to record sql defense info " + e.getMessage());
    }
  }

  /**
   * EXEMPT names the user in the message; every other status is reported as a client skip request.
   */
  public static void recordRuleExemptMsg(String user, RuleId ruleId, SqlRuleHelper.DefenseStatus status) {
    String message = null;
    if (status.equals(SqlRuleHelper.DefenseStatus.EXEMPT)) {
      message = "Skip sql defense due to user(" + user + ") is exempted";
    } else {
      message = "Skip sql defense due to client requests to skip";
    }
    // Starts true so the warning is still logged when there is no helper or recording fails; the
    // helper's answer decides otherwise.
    boolean result = true;
    try {
      SqlRuleHelper sqlRuleHelper = SessionState.get().getSqlRuleHelper();
      if (sqlRuleHelper != null) {
        result = sqlRuleHelper.addSqlDefenseExemptInfo(ruleId, message, status);
      }
    } catch (Exception e) {
        LOG.warn("failed to record sql defense info " + e.getMessage());
    }

    if (result) {
      Driver.logWarning(message + " from rule(" + ruleId + ").");
    }
  }
}
