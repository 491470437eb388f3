/*
 * Keeps one MetaStoreDirectSql per connection-URL key, each built over the persistence manager a
 * JdoManager holds for that key; get returns null for a key not yet initialized.
 */
package org.apache.hadoop.hive.metastore.multi;

import java.util.HashMap;
import java.util.Map;

import javax.jdo.PersistenceManager;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.MetaStoreDirectSql;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;

public class DirectSqlManager {
  private Map<String, MetaStoreDirectSql> directSqlMap = new HashMap<>();
  private Configuration conf;

  public MetaStoreDirectSql get(String urlKey) {
    return directSqlMap.get(urlKey);
  }

  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  /**
   * Needs setConf first and a JdoManager whose managers are open; keys already present are kept,
   * and every entry gets the master database's schema, with a blank schema passed as null.
   */
  public void initialize(JdoManager jdoManager) {
    String schema = StringUtils.defaultIfBlank(
        JdoManager.getProperties(MetastoreConf.ConfVars.CONNECT_URL_KEY.getVarname())
                  .getProperty("javax.jdo.mapping.Schema"), null);
    JdoManager.getAllConnectionUrls().forEach((k,v) -> {
        if (!directSqlMap.containsKey(k)) {
          PersistenceManager pm = jdoManager.getPM(k);
          MetaStoreDirectSql directSql = new MetaStoreDirectSql(pm, conf, schema);
          directSqlMap.put(k, directSql);
        }
      }
    );
  }
}
