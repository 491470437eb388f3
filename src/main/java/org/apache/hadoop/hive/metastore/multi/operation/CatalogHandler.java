/*
 * Keeps catalog records in step across the store's relational databases. Create, alter and drop
 * loop over each persistence manager returned by getAllPM and apply the same change to each one in
 * its own transaction, while getCatalog and getCatalogs read only the master. Every lookup by name
 * goes through getMCatalog, which normalizes the name and runs a unique JDO query. The jdoManager
 * and transaction fields come from the owning MultiObjectStore in initialize, so initialize must
 * run before any other method.
 */
package org.apache.hadoop.hive.metastore.multi.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hive.metastore.api.Catalog;
import org.apache.hadoop.hive.metastore.api.InvalidOperationException;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.model.MCatalog;
import org.apache.hadoop.hive.metastore.multi.JdoManager;
import org.apache.hadoop.hive.metastore.multi.MultiObjectStore;
import org.apache.hadoop.hive.metastore.multi.Transaction;
import org.apache.hadoop.hive.metastore.multi.util.Converter;
import org.apache.hadoop.hive.metastore.multi.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogHandler extends IHandler {
  private static final Logger LOG = LoggerFactory.getLogger(CatalogHandler.class);
  /**
   * Both fields stay null until initialize runs.
   */
  private JdoManager jdoManager;
  private Transaction transaction;

  public CatalogHandler(MultiObjectStore mStore) {
    super(mStore);
  }

  @Override
  public void initialize() {
    this.jdoManager = mStore.getJdoManager();
    this.transaction = mStore.getTransaction();
  }

  public void createCatalog(Catalog cat) throws MetaException {
    // Each database commits on its own, so if one throws, the loop stops and the databases handled
    // before it keep the new catalog.
    Collection<PersistenceManager> pms = jdoManager.getAllPM();
    for (PersistenceManager pm : pms) {
      createCatalog(pm, cat);
    }
  }

  public void alterCatalog(String catName, Catalog cat)
      throws MetaException, InvalidOperationException {
    Collection<PersistenceManager> pms = jdoManager.getAllPM();
    for (PersistenceManager pm : pms) {
      // The same catalog object is applied to each database in turn, and the first exception ends
      // the loop.
      alterCatlog(pm, catName, cat);
    }
  }

  public Catalog getCatalog(String catalogName) throws NoSuchObjectException, MetaException {
    LOG.debug("Fetching catalog " + catalogName);
    // Only the master database is consulted, so the other databases may hold a different copy of
    // this record.
    MCatalog mCat = getMCatalog(mStore.getJdoManager().getMasterPM(), catalogName);
    if (mCat == null) {
      throw new NoSuchObjectException("No catalog " + catalogName);
    }
    return Converter.convert(mCat);
  }

  public List<String> getCatalogs() throws MetaException {
    LOG.debug("Fetching all catalog names");
    boolean commited = false;
    List<String> catalogs = null;
    String queryStr = "select name from org.apache.hadoop.hive.metastore.model.MCatalog";
    Query query = null;
    PersistenceManager pm = jdoManager.getMasterPM();
    transaction.openTransaction(pm);
    try {
      query = pm.newQuery(queryStr);
      query.setResult("name");
      // The query result is copied into a new ArrayList so that it can be sorted below.
      catalogs = new ArrayList<>((Collection<String>) query.execute());
      commited = transaction.commitTransaction(pm);
    } catch(Exception e) {
      LOG.error("Query all catalog failed.", e);
      throw new MetaException("Query all catalog failed. " + e.getMessage());
    } finally {
      transaction.rollbackAndCleanup(commited, query, pm);
    }
    // Names come back in natural String order, for example "hive" before "spark".
    Collections.sort(catalogs);
    return catalogs;
  }

  public void dropCatalog(String catalogName) throws NoSuchObjectException, MetaException {
    Collection<PersistenceManager> pms = jdoManager.getAllPM();
    for (PersistenceManager pm : pms) {
      dropCatalog(pm, catalogName);
    }
  }

  private void dropCatalog(PersistenceManager pm, String catalogName) throws NoSuchObjectException,
      MetaException {
    LOG.debug("Dropping catalog " + catalogName);
    boolean committed = false;
    try{
      transaction.openTransaction(pm);
      MCatalog mCat = getMCatalog(pm, catalogName);
      pm.retrieve(mCat);
      // If any one database lacks the catalog, the whole drop ends here, and the databases already
      // processed keep their deletion.
      if (mCat == null) {
        throw new NoSuchObjectException("No catalog " + catalogName);
      }
      pm.deletePersistent(mCat);
      committed = transaction.commitTransaction(pm);
    } finally {
      if (!committed) {
        transaction.rollbackTransaction(pm);
      }
    }
  }

  private void createCatalog(PersistenceManager pm, Catalog cat) throws MetaException {
    LOG.debug("Creating catalog " + cat.getName());
    boolean committed = false;
    // Conversion runs once per database call, so each persistence manager gets a fresh MCatalog
    // instance of its own.
    MCatalog mCat = Converter.convert(cat);
    try {
      transaction.openTransaction(pm);
      pm.makePersistent(mCat);
      committed = transaction.commitTransaction(pm);
    } catch(Exception e) {
      LOG.error("Create catalog failed", e);
      // The cause is only logged, and the thrown MetaException carries a fixed message without it.
      throw new MetaException("Create catalog failed");
    } finally {
      if (!committed) {
        transaction.rollbackTransaction(pm);
      }
    }
  }

  private void alterCatlog(PersistenceManager pm, String catName, Catalog cat) throws
      MetaException, InvalidOperationException {
    // This check runs before any database is read, so a renamed cat makes the first per-database
    // call throw and leaves every database unchanged.
    if (!cat.getName().equals(catName)) {
      throw new InvalidOperationException("You cannot change a catalog's name");
    }
    boolean committed = false;
    try {
      MCatalog mCat = getMCatalog(pm, catName);
      if (mCat == null) {
        throw new InvalidOperationException("No catalog " + catName);
      }
      // A blank value keeps what is stored: a description of "  " leaves the old description in
      // place. No other fields of cat are copied.
      if (StringUtils.isNotBlank(cat.getLocationUri())) {
        mCat.setLocationUri(cat.getLocationUri());
      }
      if (StringUtils.isNotBlank(cat.getDescription())) {
        mCat.setDescription(cat.getDescription());
      }
      // The lookup above ran in getMCatalog's own transaction, and the changed object is written
      // under this one.
      transaction.openTransaction(pm);
      pm.makePersistent(mCat);
      committed =transaction.commitTransaction(pm);
    } finally {
      if (!committed) {
        transaction.rollbackTransaction(pm);
      }
    }
  }

  private MCatalog getMCatalog(PersistenceManager pm, String catalogName) throws MetaException {
    boolean committed = false;
    Query query = null;
    try {
      transaction.openTransaction(pm);
      query = pm.newQuery(MCatalog.class, "name == catname");
      query.declareParameters("java.lang.String catname");
      query.setUnique(true);
      // With setUnique, execute returns a single MCatalog, or null when no row matches, and
      // callers check for that null.
      MCatalog mCat = (MCatalog) query.execute(Utils.normalizeIdentifier(catalogName));
      // This loads the object's fields before commit, so callers can read them after the
      // transaction ends.
      pm.retrieve(mCat);
      committed = transaction.commitTransaction(pm);
      return mCat;
    } catch (Exception e) {
      LOG.error("query catalog from rdb failed.", e);
      throw new MetaException("query catalog from rdb failed");
    } finally {
      transaction.rollbackAndCleanup(committed, query, pm);
    }
  }
}
