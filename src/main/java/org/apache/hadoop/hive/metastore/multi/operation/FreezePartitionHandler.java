/*
 * Routes frozen-partition checks and changes to the relational store that holds a given table. The
 * mapping cache turns database and table names into a url key, and the direct-SQL accessor for
 * that key runs the query. getFrozenTables is the only call that walks every url key and merges
 * the results. initialize must run first to set jdoManager and directSqlManager.
 */
package org.apache.hadoop.hive.metastore.multi.operation;

import java.util.ArrayList;
import java.util.List;

import javax.jdo.PersistenceManager;

import org.apache.hadoop.hive.metastore.Warehouse;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.model.MTable;
import org.apache.hadoop.hive.metastore.multi.DirectSqlManager;
import org.apache.hadoop.hive.metastore.multi.JdoManager;
import org.apache.hadoop.hive.metastore.multi.MultiObjectStore;
import org.apache.hadoop.hive.metastore.multi.util.Converter;
import org.apache.hadoop.hive.metastore.multi.util.Utils;
import org.apache.hadoop.hive.metastore.parser.ExpressionTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreezePartitionHandler extends IHandler {
  private static final Logger LOG =
      LoggerFactory.getLogger(FreezePartitionHandler.class);
  private JdoManager jdoManager;
  private DirectSqlManager directSqlManager;

  public FreezePartitionHandler(MultiObjectStore mStore) {
    super(mStore);
  }

  @Override
  public void initialize() {
    this.jdoManager = mStore.getJdoManager();
    this.directSqlManager = mStore.getDirectSqlManager();
  }

  /**
   * Uses the two-argument key lookup without a catalog and passes the names on unnormalized.
   */
  public boolean hasFreezePartitions(String dbName,String tblName){
    String urlKey = mStore.getMappingCache().getRdbKey(dbName,tblName);
    return directSqlManager.get(urlKey).hasFreezePartitions(dbName,tblName);
  }

  /**
   * Database and table names are normalized, but the catalog name is not. The partition name is
   * built from the table's partition keys and the given values. For example, keys ds and hr with
   * values a and b give "ds=a/hr=b". A missing table yields false rather than an exception.
   */
  public boolean isFrozenPartition(String catName,String dbName,String tblName,
                                    List<String> partVals) throws MetaException {
    dbName = Utils.normalizeIdentifier(dbName);
    tblName = Utils.normalizeIdentifier(tblName);
    String urlKey = mStore.getMappingCache().getRdbKey(catName,dbName,tblName);
    PersistenceManager pm = jdoManager.getPM(urlKey);
    MTable mtbl = mStore.getTableHandler().getMTable(pm,catName,dbName,tblName);
    if(mtbl == null){
      LOG.warn("Table not exist when check whether partition is frozen. " +
               "catName:{},dbName:{}, tblName:{}",catName,dbName,tblName);
      return false;
    }
    String name = Warehouse.makePartName(Converter.convertToFieldSchemas(mtbl.getPartitionKeys()),partVals);
    // The accessor takes the table name before the database name.
    return directSqlManager.get(urlKey).isFrozenPartition(tblName,dbName,name);
  }

  public List<String> listFrozenPartitionNames(String catName, String dbName,String tblName) {
    String urlKey = mStore.getMappingCache().getRdbKey(catName,dbName,tblName);
    return directSqlManager.get(urlKey).listFrozenPartitionNames(dbName,tblName);
  }

  /**
   * Both names are normalized before the query. The per-store lists are concatenated with no
   * removal of duplicates.
   */
  public List<String> getFrozenTables(String catName, String dbName) throws MetaException {
    catName = Utils.normalizeIdentifier(catName);
    dbName = Utils.normalizeIdentifier(dbName);
    List<String> frozenTables = new ArrayList<>();
    for(String urlKey:JdoManager.getAllUrlKeys()){
      frozenTables.addAll(directSqlManager.get(urlKey).getFrozenTables(catName,dbName));
    }
    return frozenTables;
  }

  public void dropAllFreezePartitions(String catName,String dbName,String tblName) throws MetaException {
    String urlKey = mStore.getMappingCache().getRdbKey(catName,dbName,tblName);
    directSqlManager.get(urlKey).dropAllFreezePartitions(catName,dbName,tblName);
  }

  /**
   * A null expression returns false without looking up a store. Otherwise the result is whatever
   * the table's store reports.
   */
  public boolean freezePartitionsByExpr(Table table,
                                      ExpressionTree exprTree,
                                      String defaultPartitionName,
                                      String ttlType) throws MetaException {
    boolean res = false;
    if(exprTree!=null) {
      String urlKey = mStore.getMappingCache().getRdbKey(table.getCatName(),
                           table.getDbName(),table.getTableName());
      res = directSqlManager.get(urlKey).freezePartitionsByExpr(table,exprTree,defaultPartitionName,ttlType);
    }
    return res;
  }
}
