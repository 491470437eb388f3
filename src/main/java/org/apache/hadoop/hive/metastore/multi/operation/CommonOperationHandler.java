/*
 * Provides store-wide helpers that belong to no single kind of metadata: the metastore database
 * GUID, bulk saving or deleting of persistent objects, and the database server's current time in
 * milliseconds. The GUID is read from the MMetastoreDBProperties row keyed "guid" on the master
 * database, and a random UUID is stored there when no such row exists. Bulk persistence either
 * routes groups of objects to named databases or writes a plain list to the master, with one
 * transaction spanning all databases. The jdoManager and transaction fields come from initialize,
 * so initialize must run first.
 */
package org.apache.hadoop.hive.metastore.multi.operation;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.apache.hadoop.hive.metastore.DatabaseProduct;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.apache.hadoop.hive.metastore.model.MMetastoreDBProperties;
import org.apache.hadoop.hive.metastore.multi.JdoManager;
import org.apache.hadoop.hive.metastore.multi.MultiObjectStore;
import org.apache.hadoop.hive.metastore.multi.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonOperationHandler extends IHandler {
  private static final Logger LOG = LoggerFactory.getLogger(CommonOperationHandler.class);
  private JdoManager jdoManager;
  private Transaction transaction;

  public CommonOperationHandler(MultiObjectStore mStore) {
    super(mStore);
  }

  @Override
  public void initialize() {
    this.jdoManager = mStore.getJdoManager();
    this.transaction = mStore.getTransaction();
  }

  /**
   * When the insert in createDbGuidAndPersist fails, that method reads the row again, so a GUID
   * stored meanwhile by another caller is still returned.
   */
  public String getMetastoreDbUuid() throws MetaException {
    String ret = getGuidFromDB();
    if (ret != null) {
      return ret;
    }
    return createDbGuidAndPersist();
  }

  @SuppressWarnings("unchecked")
  public boolean saveOrDelPersistentObject(List<Object> persistentObj, boolean isSave) {
    if (persistentObj == null || persistentObj.isEmpty()) {
      return true;
    }

    boolean committed = false;
    transaction.openTransactionAll();
    try {
      // Entries map a store key to the objects to persist in that store
      if (persistentObj.get(0) instanceof Map.Entry) {
        LOG.info("execute multi rdbs persistence, isSave={}", isSave);
        // Only the first element decides the mode, so every element must be of the same kind. With
        // an entry first, a later plain object fails its cast on the next line.
        for (Object obj : persistentObj) {
          Map.Entry<String, List<Object>> entry = (Map.Entry<String, List<Object>>) obj;
          PersistenceManager pm = jdoManager.getPM(entry.getKey());
          if (isSave) {
            pm.makePersistentAll(entry.getValue());
          } else {
            pm.deletePersistentAll(entry.getValue());
          }
        }
      } else {
        // write to master rdb.
        LOG.info("Master persistence, isSave={}", isSave);
        if (isSave) {
          jdoManager.getMasterPM().makePersistentAll(persistentObj);
        } else {
          jdoManager.getMasterPM().deletePersistentAll(persistentObj);
        }
      }
      // Commit and rollback cover all databases together, unlike the per-database transactions
      // used for catalogs.
      committed = transaction.commitTransactionAll();
    } finally {
      if (!committed) {
        transaction.rollbackTransactionAll();
      }
    }
    return committed;
  }

  public long getUnixTimeStamp() {
    // The database product is derived from the configured connection URL.
    String productName = MetastoreConf.getVar(mStore.getConf(), MetastoreConf.ConfVars.CONNECT_URL_KEY);
    DatabaseProduct dbType = null;
    try {
      dbType = DatabaseProduct.determineDatabaseProduct(productName);
    } catch (SQLException e) {
      LOG.error("Get connection url database product failed", e);
    }
    String queryStr;
    // Only MySQL and Postgres servers are queried for the time. Any other product falls back to
    // this JVM's clock.
    switch (dbType) {
      case MYSQL:
        // Both queries return milliseconds since the epoch: a server time of 1.5 seconds past the
        // epoch yields 1500.
        queryStr = "select FLOOR(UNIX_TIMESTAMP(current_timestamp(3)) * 1000)";
        break;
      case POSTGRES:
        queryStr = "SELECT cast(floor(extract(epoch FROM now())*1000) as bigint)";
        break;
      default:
        LOG.error("getUnixTimeStamp Could not support dbType" + dbType.name());
        return System.currentTimeMillis();
    }
    PersistenceManager pm = jdoManager.getMasterPM();
    Long result = 0L;
    boolean commited = false;
    Query query = null;
    try {
      transaction.openTransaction(pm);
      // Native SQL returning one value; MySQL may give it as a decimal, so it is read as a Number.
      query = pm.newQuery(Query.SQL, queryStr);
      query.setUnique(true);
      result = ((Number) query.execute()).longValue();
      commited = transaction.commitTransaction(pm);
    } finally {
      transaction.rollbackAndCleanup(commited, query, pm);
    }
    return result;
  }

    /**
     * Create guid for metastore db
     */
    private String createDbGuidAndPersist() throws MetaException {
      boolean success = false;
      Query query = null;
      PersistenceManager pm = jdoManager.getMasterPM();
      try {
        transaction.openTransaction(pm);
        MMetastoreDBProperties prop = new MMetastoreDBProperties();
        // This key must match the "guid" parameter that getGuidFromDB queries with.
        prop.setPropertykey("guid");
        String guid = UUID.randomUUID().toString();
        LOG.debug("Attempting to add a guid {} for the metastore db", guid);
        prop.setPropertyValue(guid);
        prop.setDescription("Metastore DB GUID generated on "
            + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")));
        pm.makePersistent(prop);
        success = transaction.commitTransaction(pm);
        if (success) {
          LOG.info("Metastore db guid {} created successfully", guid);
          return guid;
        }
      } catch (Exception e) {
        // Any failure is only logged here, and control falls through to the re-read below.
        LOG.warn("Metastore db guid creation failed", e);
      } finally {
        transaction.rollbackAndCleanup(success, query, pm);
      }
      // Creation failed, so try to fetch an existing guid.
      String guid = getGuidFromDB();
      if (guid == null) {
        // Reaching this point means both the insert and the re-read produced nothing usable.
        throw new MetaException("Unable to create or fetch the metastore database uuid");
      }
      return guid;
    }

    /**
     * Get guid from store.
     */
    private String getGuidFromDB() throws MetaException {
      boolean success = false;
      Query query = null;
      PersistenceManager pm = jdoManager.getMasterPM();
      try {
        transaction.openTransaction(pm);
        // This matches every row with the given key instead of using a unique query, so duplicates
        // can be detected.
        query = pm.newQuery(MMetastoreDBProperties.class, "this.propertyKey == key");
        query.declareParameters("java.lang.String key");
        Collection<MMetastoreDBProperties> names = (Collection<MMetastoreDBProperties>) query.execute("guid");
        List<String> uuids = new ArrayList<>();
        Iterator<MMetastoreDBProperties> iter = names.iterator();
        while (iter.hasNext()) {
          String uuid = iter.next().getPropertyValue();
          LOG.debug("Found guid {}", uuid);
          uuids.add(uuid);
        }
        // The commit happens before the count check, so the duplicate error below is thrown after
        // a successful commit.
        success = transaction.commitTransaction(pm);
        if (uuids.size() > 1) {
          // Two or more GUID rows are treated as an error rather than one being chosen.
          throw new MetaException("Multiple uuids found");
        } else if (!uuids.isEmpty()) {
          LOG.debug("Returning guid of metastore db : {}", uuids.get(0));
          return uuids.get(0);
        }
      } finally {
        transaction.rollbackAndCleanup(success, query, pm);
      }
      LOG.warn("Guid for metastore db not found");
      // A null result tells getMetastoreDbUuid to create a new GUID.
      return null;
    }
}
