/*
 * Checks once per JVM that the schema version stored in the metastore database fits the Hive
 * schema version this code expects, and records a version when verification allows it.
 * verifySchema takes the class lock and calls checkSchema, which reads the stored version through
 * getMetaStoreSchemaVersion and getMSchemaVersion and may write one through
 * setMetaStoreSchemaVersion. Every database access goes through the master persistence manager and
 * transaction helper fetched in initialize, so initialize must run before any other method. A
 * static flag shared by all instances marks the check as done.
 */
package org.apache.hadoop.hive.metastore.multi.operation;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jdo.JDODataStoreException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.IMetaStoreSchemaInfo;
import org.apache.hadoop.hive.metastore.MetaStoreSchemaInfoFactory;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.apache.hadoop.hive.metastore.model.MVersionTable;
import org.apache.hadoop.hive.metastore.multi.MultiObjectStore;
import org.apache.hadoop.hive.metastore.multi.Transaction;
import org.datanucleus.store.rdbms.exceptions.MissingTableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MetastoreSchemaHandler.
 * A handler which deal with schema verification and retrieving.
 */
public class MetastoreSchemaHandler extends IHandler {
  private static final Logger LOG = LoggerFactory.getLogger(FunctionHandler.class);
  /**
   * Set only at the end of a checkSchema run that threw nothing; once true, every later
   * verifySchema call on any instance returns at once.
   */
  private static final AtomicBoolean isSchemaVerified = new AtomicBoolean(false);

  private PersistenceManager pm;
  private Transaction transaction;

  public MetastoreSchemaHandler(MultiObjectStore mStore) {
    super(mStore);
  }

  @Override
  public void initialize() {
    // pm and transaction stay null until this runs, and every database method below uses them.
    this.pm = mStore.getJdoManager().getMasterPM();
    this.transaction = mStore.getTransaction();
  }

  /**
   * get the schema version
   *
   * @return the schema version stored in the metastore db, or null if none is found
   */
  public String getMetaStoreSchemaVersion() throws MetaException {
    try {
      // An empty version table gives null here, while a missing table or several rows raise
      // MetaException to the caller.
      return getMSchemaVersion().getSchemaVersion();
    } catch (NoSuchObjectException e) {
      LOG.error("Get the schema version stored in metastore db failed. ", e);
    }
    return null;
  }

  /**
   * set the schema info
   */
  public void setMetaStoreSchemaVersion(String version, String comment)
      throws MetaException {
    // Stays false if opening, persisting or committing fails, so the finally block rolls back.
    boolean commited = false;

    // With recording disabled, nothing is written and the caller only gets a warning in the log.
    if (!MetastoreConf.getBoolVar(mStore.getConf(),
        MetastoreConf.ConfVars.SCHEMA_VERIFICATION_RECORD_VERSION)) {
      LOG.warn("setMetaStoreSchemaVersion called but recording version is disabled: " +
          "version = {}, comment = {}", version, comment);
      return;
    }

    LOG.warn("Setting metastore schema version in db to {}", version);

    MVersionTable mSchemaVer;
    try {
      // An existing row is updated in place and a new row is made only when the table is empty;
      // several rows raise MetaException before any write.
      mSchemaVer = getMSchemaVersion();
    } catch (NoSuchObjectException e) {
      mSchemaVer = new MVersionTable();
    }
    mSchemaVer.setSchemaVersion(version);
    mSchemaVer.setVersionComment(comment);
    try {
      transaction.openTransaction(pm);
      pm.makePersistent(mSchemaVer);
      commited = transaction.commitTransaction(pm);
    } finally {
      if (!commited) {
        transaction.rollbackTransaction(pm);
      }
    }
  }

  /**
   * Verify HMS schema version.
   */
  public void verifySchema() throws MetaException {
    // Fast path without taking the lock; checkSchema checks the flag again under the class lock,
    // which guards the static flag for every handler instance.
    if (isSchemaVerified.get()) {
      return;
    }

    // The class lock, not the instance, serialises checks because the flag is static and shared.
    synchronized (MetastoreSchemaHandler.class) {
      checkSchema();
    }
  }

  /**
   * Get version data from metastore db.
   *
   * @return ms_version
   */
  private MVersionTable getMSchemaVersion()
      throws NoSuchObjectException, MetaException {
    boolean committed = false;
    Query query = null;
    List<MVersionTable> mVerTables = new ArrayList<>();

    try {
      transaction.openTransaction(pm);
      // Queries all rows of the version table with no filter, so the size checks below see every
      // stored version.
      query = pm.newQuery(MVersionTable.class);
      try {
        mVerTables = (List<MVersionTable>) query.execute();
        // Loads the objects' fields while the transaction is still open, so the getters still work
        // after the commit.
        pm.retrieveAll(mVerTables);
      } catch (JDODataStoreException e) {
        // Only a missing version table becomes a MetaException naming the expected Hive version;
        // other datastore errors are rethrown unchanged.
        if (e.getCause() instanceof MissingTableException) {
          throw new MetaException("Version table not found. The metastore is not upgraded to " +
              MetaStoreSchemaInfoFactory.get(mStore.getConf()).getHiveSchemaVersion());
        } else {
          throw e;
        }
      }
      // The commit comes before the size checks, so when they throw, the finally block sees
      // committed as true and only cleans up the query.
      committed = transaction.commitTransaction(pm);
      if (mVerTables.isEmpty()) {
        throw new NoSuchObjectException("No matching version found");
      }
      if (mVerTables.size() > 1) {
        // With two rows, for example, the message reads "Metastore contains multiple versions (2)"
        // followed by one bracketed version and comment per row.
        String msg = "Metastore contains multiple versions (" + mVerTables.size() + ") ";
        for (MVersionTable version : mVerTables) {
          msg += "[ version = " + version.getSchemaVersion() + ", comment = "
              + version.getVersionComment() + " ] ";
        }
        throw new MetaException(msg.trim());
      }
      return mVerTables.get(0);
    } finally {
      transaction.rollbackAndCleanup(committed, query, pm);
    }
  }

  /**
   * Verify that the Hive schema is compatible with metastore's schema retrieved from metastore db.
   */
  private void checkSchema() throws MetaException {
    if (isSchemaVerified.get()) {
      return;
    }

    // The host address only goes into the version comment, so a failed lookup keeps "UNKNOWN" and
    // the check goes on.
    String hostName = "UNKNOWN";
    try {
      InetAddress clientAddr = InetAddress.getLocalHost();
      hostName = clientAddr.getHostAddress();
    } catch (IOException e) {
    }

    // Chooses between failing on a missing or mismatched version and overwriting it with the
    // expected version.
    boolean strictValidation =
        MetastoreConf.getBoolVar(mStore.getConf(), MetastoreConf.ConfVars.SCHEMA_VERIFICATION);

    // read the schema version stored in the metastore db
    String dbSchemaVer = getMetaStoreSchemaVersion();

    IMetaStoreSchemaInfo metastoreSchemaInfo = MetaStoreSchemaInfoFactory.get(mStore.getConf());
    String hiveSchemaVer = metastoreSchemaInfo.getHiveSchemaVersion();

    // With no stored version, only test mode reaches the strict or recording branches below.
    if (dbSchemaVer == null) {
      boolean testMode = HiveConf.getBoolVar(mStore.getConf(), HiveConf.ConfVars.HIVE_IN_TEST);

      if (!testMode) { // outside of tests a missing version terminates the process
        LOG.error("Version information not found in metastore. The process will exit.");
        // Outside test mode the process ends here, so the flag is never set.
        System.exit(1);
      }

      if (strictValidation) {
        throw new MetaException("Version information not found in metastore.");
      } else {
        LOG.warn("Version information not found in metastore. {} is not "
                + "enabled so recording the schema version {}",
            MetastoreConf.ConfVars.SCHEMA_VERIFICATION, hiveSchemaVer);
        setMetaStoreSchemaVersion(hiveSchemaVer,
            "Set by MetaStore " + System.getenv("USER") + "@" + hostName);
      }
    } else if (metastoreSchemaInfo.isVersionCompatible(hiveSchemaVer, dbSchemaVer)) {
      LOG.debug("Found expected HMS version of {}", dbSchemaVer);
    } else {
      // A mismatched version is fatal under strict validation; otherwise the stored version is
      // overwritten with the expected one.
      if (strictValidation) {
        throw new MetaException("Hive Schema version " + hiveSchemaVer
            + " does not match metastore's schema version " + dbSchemaVer
            + " Metastore is not upgraded or corrupt");
      } else {
        LOG.error("Version information found in metastore differs {} "
                + "from expected schema version {}. Schema verification is disabled {}",
            dbSchemaVer, hiveSchemaVer, MetastoreConf.ConfVars.SCHEMA_VERIFICATION);
        setMetaStoreSchemaVersion(hiveSchemaVer,
            "Set by MetaStore " + System.getenv("USER") + "@" + hostName);
      }
    }
    // Any exception above skips this line, so the next verifySchema call repeats the whole check.
    isSchemaVerified.set(true);
  }
}
