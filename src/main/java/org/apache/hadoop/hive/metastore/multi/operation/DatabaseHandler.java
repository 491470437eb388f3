/*
 * Handles Hive database metadata spread over several relational stores reached through JdoManager.
 * Create, drop and alter run once per persistence manager returned by getAllPM. Lookups, listings
 * and counts read only the master persistence manager, except materialized-view listing, which
 * gathers from every store. Each per-store step opens a transaction through the shared Transaction
 * object, commits it, and rolls back in finally when the commit did not happen. initialize must
 * run before any other method, because it fills jdoManager and transaction from the store.
 */
package org.apache.hadoop.hive.metastore.multi.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.metastore.ObjectStore;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.PrincipalType;
import org.apache.hadoop.hive.metastore.model.MDBPrivilege;
import org.apache.hadoop.hive.metastore.model.MDatabase;
import org.apache.hadoop.hive.metastore.model.MRdbStats;
import org.apache.hadoop.hive.metastore.model.MTable;
import org.apache.hadoop.hive.metastore.model.MTablesRdbMapping;
import org.apache.hadoop.hive.metastore.multi.JdoManager;
import org.apache.hadoop.hive.metastore.multi.MultiObjectStore;
import org.apache.hadoop.hive.metastore.multi.Transaction;
import org.apache.hadoop.hive.metastore.multi.util.AppenderCondition;
import org.apache.hadoop.hive.metastore.multi.util.Converter;
import org.apache.hadoop.hive.metastore.multi.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseHandler extends IHandler {
	private static final Logger LOG =
			LoggerFactory.getLogger(DatabaseHandler.class);

	/**
	 * Single-string JDOQL query; catname is an implicit parameter that getAllDatabases binds
	 * through declareParameters.
	 */
	private static final String QUERY_ALL_DATABASES =
			"select name from org.apache.hadoop.hive.metastore.model.MDatabase where catalogName == catname";

	private static final String QUERY_ALL_DATABASES_BY_OWNER =
			"select name from org.apache.hadoop.hive.metastore.model.MDatabase where catalogName == catname && ownerName == owner ";

	/**
	 * Both fields stay null until initialize runs, so every operation depends on that call.
	 */
	private JdoManager jdoManager;
	private Transaction transaction;

	public DatabaseHandler(MultiObjectStore mStore) {
		super(mStore);
	}

	@Override
	public void initialize() {
		this.jdoManager = mStore.getJdoManager();
		this.transaction = mStore.getTransaction();
	}

	/**
	 * Each store commits its own transaction in turn. A MetaException from one store ends the
	 * loop, and stores already handled keep the new database.
	 */
	public void createDatabase(Database db) throws MetaException {
		// Only checked when the JVM runs with assertions enabled.
		assert (db.getCatalogName() != null);
		Collection<PersistenceManager> pms =  jdoManager.getAllPM();
		for(PersistenceManager pm:pms){
			createDatabase(pm,db);
		}
	}

	/**
	 * getMDatabase opens and commits its own transaction on the same master manager, nested inside
	 * the one opened here.
	 */
	public Database getDatabase(String catName, String name) throws NoSuchObjectException {
		boolean commited = false;
		PersistenceManager masterPM = jdoManager.getMasterPM();
		try{
			transaction.openTransaction(masterPM);
			MDatabase mdb = getMDatabase(masterPM,catName,name);
			commited = transaction.commitTransaction(masterPM);
			return Converter.convert(mdb);
		} finally {
			if(!commited){
				transaction.rollbackTransaction(masterPM);
			}
		}
	}

	/**
	 * Names are normalized before the unique query, which yields null when no row matches. The
	 * null check runs after cleanup in finally, so the exception message carries the normalized
	 * names.
	 */
	public MDatabase getMDatabase(PersistenceManager pm,String catName, String name) throws NoSuchObjectException {
		MDatabase mdb;
		boolean commited = false;
		Query query = null;
		try {
			transaction.openTransaction(pm);
			name = Utils.normalizeIdentifier(name);
			catName = Utils.normalizeIdentifier(catName);
			query = pm.newQuery(MDatabase.class, "name == dbname && catalogName == catname");
			query.declareParameters("java.lang.String dbname, java.lang.String catname");
			query.setUnique(true);
			mdb = (MDatabase) query.execute(name, catName);
			pm.retrieve(mdb);
			commited = transaction.commitTransaction(pm);
		}finally {
			transaction.rollbackAndCleanup(commited, query,pm);
		}

		if (mdb == null) {
			throw new NoSuchObjectException("There is no database " + catName + "." + name);
		}
		return mdb;
	}

	/**
	 * The && short-circuits: once one store returns false, the later stores are never called. For
	 * example, with three stores where the second returns false, the third is skipped and false is
	 * returned.
	 */
	public boolean dropDatabase(String catalogName, String dbname) throws NoSuchObjectException, MetaException {
		Collection<PersistenceManager> pms = jdoManager.getAllPM();
		boolean res = true;
		for(PersistenceManager pm:pms){
			res = res && dropDatabase(pm,catalogName,dbname);
		}
		return res;
	}

	/**
	 * The per-store overload returns true or throws, so this returns true unless an exception
	 * escapes from one of the stores.
	 */
	public boolean alterDatabase(String catalogName, String dbname, Database db)
			throws NoSuchObjectException, MetaException {
		Collection<PersistenceManager> pms = jdoManager.getAllPM();
		boolean res = true;
		for(PersistenceManager pm:pms){
			res = res && alterDatabase(pm,catalogName,dbname,db);
		}
		return res;
	}

	public List<String> getDatabases(String catName, String pattern) throws MetaException {
		return getDatabases(catName, pattern, null);
	}

	/**
	 * A null or "*" pattern skips the filter build and takes the unfiltered listing, chosen by
	 * whether owner is set. Otherwise a pattern such as "a*|b*" splits into "a*" and "b*".
	 * AppenderCondition adds the catalog, optional owner and name conditions to one filter and
	 * collects their values in placeholder order. The query itself returns the names sorted
	 * ascending.
	 */
	public List<String> getDatabases(String catName,
																	 String pattern, String owner) throws MetaException {
		PersistenceManager pm = jdoManager.getMasterPM();
		if (pattern == null || pattern.equals("*")) {
			if (owner != null) {
				return getAllDatabasesByOwner(catName, owner);
			} else {
				return getAllDatabases(catName);
			}
		}

		boolean commited = false;
		List<String> databases = null;
		Query query = null;
		try{
			transaction.openTransaction(pm);
			// Take the pattern and split it on the | to get all the individual pieces
			String[] subpatterns = pattern.trim().split("\\|");
			StringBuilder filterBuilder = new StringBuilder();
			// The size is only a capacity hint; the list grows as conditions add values.
			List<String> parameterVals = new ArrayList<>(subpatterns.length);
			AppenderCondition.appendSimpleCondition(filterBuilder, "catalogName", new String[] { catName }, parameterVals);
			if (owner != null) {
				AppenderCondition.appendSimpleCondition(filterBuilder, "ownerName", new String[] { owner }, parameterVals);
			}
			AppenderCondition.appendPatternCondition(filterBuilder, "name", subpatterns, parameterVals);

			query = pm.newQuery(MDatabase.class, filterBuilder.toString());
			query.setResult("name");
			query.setOrdering("name ascending");
			Collection<String> names = (Collection<String>) query.executeWithArray(parameterVals.toArray(new String[0]));
			databases = new ArrayList<>(names);
			commited = transaction.commitTransaction(pm);
		}finally {
			transaction.rollbackAndCleanup(commited, query,pm);
		}
		return databases;
	}


	/**
	 * The catalog name is normalized but the query has no ordering, so the names are sorted in
	 * memory after cleanup. Any failure is logged and rethrown as a MetaException without its
	 * cause.
	 */
	public List<String> getAllDatabases(String catalogName) throws MetaException {
		PersistenceManager pm = jdoManager.getMasterPM();
		List<String> databases = null;
		boolean commited = false;
		Query query = null;
		transaction.openTransaction(pm);
		try {
			query = pm.newQuery(QUERY_ALL_DATABASES);
			query.declareParameters("java.lang.String catname");
			query.setResult("name");
			databases = new ArrayList<>((Collection<String>) query.execute(Utils.normalizeIdentifier(catalogName)));
			commited = transaction.commitTransaction(pm);
		}catch (Exception e){
			LOG.error("Get all database failed",e);
			throw new MetaException("Get all database failed");
		} finally {
			transaction.rollbackAndCleanup(commited, query,pm);
		}
		Collections.sort(databases);
		return databases;
	}

	/**
	 * Only the catalog name is normalized; owner is matched as given. Exceptions pass through
	 * unwrapped.
	 */
	public List<String> getAllDatabasesByOwner(String catalogName,String owner) throws MetaException {
		boolean commited = false;
		List<String> databases = null;
		PersistenceManager pm = jdoManager.getMasterPM();
		Query query = null;
		transaction.openTransaction(pm);
		try {
			query = pm.newQuery(QUERY_ALL_DATABASES_BY_OWNER);
			query.declareParameters("java.lang.String catname,java.lang.String owner");
			query.setResult("name");
			databases = new ArrayList<>((Collection<String>) query.execute(Utils.normalizeIdentifier(catalogName),owner));
			commited = transaction.commitTransaction(pm);
		} finally {
			transaction.rollbackAndCleanup(commited, query,pm);
		}
		Collections.sort(databases);
		return databases;
	}

	/**
	 * Counts the name values of MDatabase rows in the master store.
	 */
	public int getDatabaseCount() throws MetaException {
		return getObjectCount("name",MDatabase.class.getName());
	}

	/**
	 * Adds up partitionSize over all MRdbStats rows in the master store without opening a
	 * transaction. For example, rows of 10 and 5 give 15. The Long total is narrowed to int at the
	 * end.
	 */
	public int getPartitionCount() throws MetaException {
		String queryStr = "select partitionSize from " + MRdbStats.class.getName();
		PersistenceManager pm = jdoManager.getMasterPM();
		Query query = pm.newQuery(queryStr);
		Long result = 0L;
		try {
			List<Long> partSize = (List<Long>)query.executeResultList();
			for (Long size : partSize) {
				result += size;
			}
		} finally {
			if (query != null) {
				query.closeAll();
			}
		}
		return result.intValue();
	}

	/**
	 * Counts the tableName values in the table-to-store mapping held by the master store.
	 */
	public int getTableCount() throws MetaException {
		return getObjectCount("tableName",MTablesRdbMapping.class.getName());
	}

	/**
	 * The per-store lists are appended in getAllPM iteration order, with no sorting or removal of
	 * duplicates.
	 */
	public List<String> getMaterializedViewsForRewriting(String catName, String dbName)
			throws MetaException,NoSuchObjectException{
		Collection<PersistenceManager> pms = jdoManager.getAllPM();
		List<String> allTables = new ArrayList<>();
		for(PersistenceManager pm:pms){
			allTables.addAll(getMaterializedViewsForRewriting(pm,catName,dbName));
		}
		return allTables;
	}

	/**
	 * Selects tables in the named database and catalog whose type string equals MATERIALIZED_VIEW
	 * and whose rewriteEnabled flag is true.
	 */
	private List<String> getMaterializedViewsForRewriting(PersistenceManager pm, String catName, String dbName)
			throws MetaException,NoSuchObjectException{
		dbName = Utils.normalizeIdentifier(dbName);
		catName = Utils.normalizeIdentifier(catName);
		boolean commited = false;
		Query<?> query = null;
		List<String> tbls = null;
		try {
			transaction.openTransaction(pm);
			query = pm.newQuery(MTable.class,
					"database.name == db && database.catalogName == cat" +
							" && tableType == tt && rewriteEnabled == re");
			query.declareParameters(
					"java.lang.String db, java.lang.String cat, java.lang.String tt, boolean re");
			query.setResult("tableName");
			Collection<String> names = (Collection<String>) query.executeWithArray(dbName, catName,
					TableType.MATERIALIZED_VIEW.toString(),true);
			tbls = new ArrayList<>(names);
			commited = transaction.commitTransaction(pm);
		} finally {
			transaction.rollbackAndCleanup(commited, query, pm);
		}
		return tbls;
	}

	/**
	 * Builds "select count(field) from class" and narrows the long result to int. The query is
	 * closed whether or not execution succeeds.
	 */
	private int getObjectCount(String fieldName, String objName) {
		String queryStr =
				"select count(" + fieldName + ") from " + objName;
		PersistenceManager pm = jdoManager.getMasterPM();
		Query query = null;
		try {
			query = pm.newQuery(queryStr);
			long result = (Long) query.execute();
			return (int) result;
		} finally {
			if (query != null) {
				query.closeAll();
			}
		}
	}

	/**
	 * Removes the database from one store. Its privilege grants are listed with the shared
	 * queryWrapper so that cleanup also closes that query. The grants are deleted before the
	 * database row, all in the same transaction.
	 */
	private boolean dropDatabase(PersistenceManager pm, String catalogName, String dbname)
			throws NoSuchObjectException, MetaException {
		boolean success = false;
		LOG.info("Dropping database {}.{} from {}", catalogName, dbname,
				pm.getPersistenceManagerFactory().getConnectionURL());
		dbname = Utils.normalizeIdentifier(dbname);
		catalogName = Utils.normalizeIdentifier(catalogName);
		ObjectStore.QueryWrapper queryWrapper = new ObjectStore.QueryWrapper();

		try {
			transaction.openTransaction(pm);
			MDatabase db = getMDatabase(pm, catalogName, dbname);
			pm.retrieve(db);
			if (db != null) {
				List<MDBPrivilege> dbGrants = mStore.getDatabasePrivilegeHandler().
						listDatabaseGrants(pm, catalogName, dbname, null,queryWrapper);
				if (CollectionUtils.isNotEmpty(dbGrants)) {
					pm.deletePersistentAll(dbGrants);
				}
				pm.deletePersistent(db);
			}
			success = transaction.commitTransaction(pm);
		} finally {
			transaction.rollbackAndCleanup(success, queryWrapper, pm);
		}
		return success;
	}

	/**
	 * Parameters and owner name are always copied, even when null. Owner type, description and
	 * location are copied only when set or non-blank, so blank values leave the stored ones
	 * unchanged.
	 */
	private boolean alterDatabase(PersistenceManager pm,String catalogName, String dbname, Database db)
			throws NoSuchObjectException, MetaException {

		MDatabase mdb = null;
		boolean committed = false;
		try {
			// The lookup runs before this method opens its transaction. An exception from it,
			// including NoSuchObjectException, is logged and passed on, and the rollback in finally
			// then runs without a matching open.
			mdb = getMDatabase(pm,catalogName, dbname);
			mdb.setParameters(db.getParameters());
			mdb.setOwnerName(db.getOwnerName());
			if (db.getOwnerType() != null) {
				mdb.setOwnerType(db.getOwnerType().name());
			}
			if (StringUtils.isNotBlank(db.getDescription())) {
				mdb.setDescription(db.getDescription());
			}
			if (StringUtils.isNotBlank(db.getLocationUri())) {
				mdb.setLocationUri(db.getLocationUri());
			}
			transaction.openTransaction(pm);
			pm.makePersistent(mdb);
			committed = transaction.commitTransaction(pm);
		} catch (Exception e){
			LOG.error("Alter database {} failed", dbname,e);
			throw e;
		} finally {
			if (!committed) {
				transaction.rollbackTransaction(pm);
			}
		}
		return true;
	}

	/**
	 * Persists the converted database in one store, then gives the owner four database privileges
	 * in the same transaction. Each grant uses USER as both principal type and grantor type, with
	 * grant option true. Any failure becomes a MetaException naming the store's connection URL.
	 */
	private void createDatabase(PersistenceManager pm,Database db) throws MetaException{
		boolean committed = false;
		try {
			transaction.openTransaction(pm);
			MDatabase mdb = Converter.convert(db);
			pm.makePersistent(mdb);
			// Grant time is seconds since the epoch, narrowed to int.
			int now = (int)(System.currentTimeMillis()/1000);
			List<Object> persistentObjs =  new ArrayList<>();
			String[] privArray = {"SELECT","CREATE","INSERT","DELETE"};
			for (String priv: privArray) {
				MDBPrivilege mDb = new MDBPrivilege(db.getOwnerName(),
						PrincipalType.USER.name(),
						mdb, priv, now, db.getOwnerName(),
						PrincipalType.USER.name(),
						true,"SQL");
				persistentObjs.add(mDb);
			}
			pm.makePersistentAll(persistentObjs);
			committed = transaction.commitTransaction(pm);
		} catch (Exception e) {
			committed = false;
			LOG.error("failed to create database in rdb store at " + pm.getPersistenceManagerFactory().getConnectionURL(),e);
			throw new MetaException("failed to create database in rdb store at " +
					pm.getPersistenceManagerFactory().getConnectionURL() + " " + e.getMessage());
		} finally {
			if (!committed) {
				transaction.rollbackTransaction(pm);
			}
		}
	}

}
