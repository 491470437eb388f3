/*
 * Implements the metastore RawStore contract by sending each call to one of many operation
 * handlers, usually after passing catalog, database and table names through
 * Utils.normalizeIdentifier. Every handler is built with a reference back to this store and
 * reaches the shared JdoManager, DirectSqlManager, mapping and statistics caches and the single
 * Transaction through its getters. setConf must run before the store is used. It sets up static
 * connection state, the SQL generator, the expression proxy and the JDO layer (with retries), then
 * initializes each handler in registration order. A few location and privilege queries skip the
 * handlers, ask every backend key directly and merge the per-backend maps.
 */
package org.apache.hadoop.hive.metastore.multi;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jdo.JDOCanRetryException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.DatabaseProduct;
import org.apache.hadoop.hive.metastore.FileMetadataHandler;
import org.apache.hadoop.hive.metastore.PartFilterExprUtil;
import org.apache.hadoop.hive.metastore.PartitionExpressionProxy;
import org.apache.hadoop.hive.metastore.RawStore;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.AggrStats;
import org.apache.hadoop.hive.metastore.api.AlreadyExistsException;
import org.apache.hadoop.hive.metastore.api.Catalog;
import org.apache.hadoop.hive.metastore.api.ColumnStatistics;
import org.apache.hadoop.hive.metastore.api.CreationMetadata;
import org.apache.hadoop.hive.metastore.api.CurrentNotificationEventId;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.FileMetadataExprType;
import org.apache.hadoop.hive.metastore.api.Function;
import org.apache.hadoop.hive.metastore.api.HiveObjectPrivilege;
import org.apache.hadoop.hive.metastore.api.HiveObjectRef;
import org.apache.hadoop.hive.metastore.api.ISchema;
import org.apache.hadoop.hive.metastore.api.ISchemaName;
import org.apache.hadoop.hive.metastore.api.InvalidInputException;
import org.apache.hadoop.hive.metastore.api.InvalidObjectException;
import org.apache.hadoop.hive.metastore.api.InvalidOperationException;
import org.apache.hadoop.hive.metastore.api.InvalidPartitionException;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.NotificationEvent;
import org.apache.hadoop.hive.metastore.api.NotificationEventRequest;
import org.apache.hadoop.hive.metastore.api.NotificationEventResponse;
import org.apache.hadoop.hive.metastore.api.NotificationEventsCountRequest;
import org.apache.hadoop.hive.metastore.api.NotificationEventsCountResponse;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.PartitionEventType;
import org.apache.hadoop.hive.metastore.api.PartitionValuesResponse;
import org.apache.hadoop.hive.metastore.api.PrincipalPrivilegeSet;
import org.apache.hadoop.hive.metastore.api.PrincipalType;
import org.apache.hadoop.hive.metastore.api.PrivilegeBag;
import org.apache.hadoop.hive.metastore.api.Role;
import org.apache.hadoop.hive.metastore.api.RolePrincipalGrant;
import org.apache.hadoop.hive.metastore.api.RuntimeStat;
import org.apache.hadoop.hive.metastore.api.SQLCheckConstraint;
import org.apache.hadoop.hive.metastore.api.SQLDefaultConstraint;
import org.apache.hadoop.hive.metastore.api.SQLForeignKey;
import org.apache.hadoop.hive.metastore.api.SQLNotNullConstraint;
import org.apache.hadoop.hive.metastore.api.SQLPrimaryKey;
import org.apache.hadoop.hive.metastore.api.SQLUniqueConstraint;
import org.apache.hadoop.hive.metastore.api.SchemaVersion;
import org.apache.hadoop.hive.metastore.api.SchemaVersionDescriptor;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.api.TableMeta;
import org.apache.hadoop.hive.metastore.api.Type;
import org.apache.hadoop.hive.metastore.api.UnknownDBException;
import org.apache.hadoop.hive.metastore.api.UnknownPartitionException;
import org.apache.hadoop.hive.metastore.api.UnknownTableException;
import org.apache.hadoop.hive.metastore.api.WMFullResourcePlan;
import org.apache.hadoop.hive.metastore.api.WMMapping;
import org.apache.hadoop.hive.metastore.api.WMNullablePool;
import org.apache.hadoop.hive.metastore.api.WMNullableResourcePlan;
import org.apache.hadoop.hive.metastore.api.WMPool;
import org.apache.hadoop.hive.metastore.api.WMResourcePlan;
import org.apache.hadoop.hive.metastore.api.WMTrigger;
import org.apache.hadoop.hive.metastore.api.WMValidateResourcePlanResponse;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.apache.hadoop.hive.metastore.model.MDBPrivilege;
import org.apache.hadoop.hive.metastore.model.MTable;
import org.apache.hadoop.hive.metastore.multi.operation.AddPartitionHandler;
import org.apache.hadoop.hive.metastore.multi.operation.AlterPartitionHandler;
import org.apache.hadoop.hive.metastore.multi.operation.CatalogHandler;
import org.apache.hadoop.hive.metastore.multi.operation.ColumnPrivilegeHandler;
import org.apache.hadoop.hive.metastore.multi.operation.CommonOperationHandler;
import org.apache.hadoop.hive.metastore.multi.operation.DatabaseHandler;
import org.apache.hadoop.hive.metastore.multi.operation.DatabasePrivilegeHandler;
import org.apache.hadoop.hive.metastore.multi.operation.DropPartitionHandler;
import org.apache.hadoop.hive.metastore.multi.operation.FreezePartitionHandler;
import org.apache.hadoop.hive.metastore.multi.operation.FunctionHandler;
import org.apache.hadoop.hive.metastore.multi.operation.GlobalPrivilegeHandler;
import org.apache.hadoop.hive.metastore.multi.operation.GrantRevokePrivilegeHandler;
import org.apache.hadoop.hive.metastore.multi.operation.IHandler;
import org.apache.hadoop.hive.metastore.multi.operation.LlapOperationHandler;
import org.apache.hadoop.hive.metastore.multi.operation.MetastoreSchemaHandler;
import org.apache.hadoop.hive.metastore.multi.operation.NotificationEventHandler;
import org.apache.hadoop.hive.metastore.multi.operation.PartitionPrivilegeHandler;
import org.apache.hadoop.hive.metastore.multi.operation.QueryPartitionHandler;
import org.apache.hadoop.hive.metastore.multi.operation.RoleHandler;
import org.apache.hadoop.hive.metastore.multi.operation.SchemaHandler;
import org.apache.hadoop.hive.metastore.multi.operation.SerDeHandler;
import org.apache.hadoop.hive.metastore.multi.operation.StatisticsHandler;
import org.apache.hadoop.hive.metastore.multi.operation.TableConstraintHandler;
import org.apache.hadoop.hive.metastore.multi.operation.TableHandler;
import org.apache.hadoop.hive.metastore.multi.operation.TablePrivilegeHandler;
import org.apache.hadoop.hive.metastore.multi.operation.TokenHandler;
import org.apache.hadoop.hive.metastore.multi.operation.TypeHandler;
import org.apache.hadoop.hive.metastore.multi.util.Converter;
import org.apache.hadoop.hive.metastore.multi.util.TimerLogger;
import org.apache.hadoop.hive.metastore.multi.util.Utils;
import org.apache.hadoop.hive.metastore.parser.ExpressionTree;
import org.apache.hadoop.hive.metastore.partition.spec.PartitionSpecProxy;
import org.apache.hadoop.hive.metastore.tools.SQLGenerator;
import org.apache.hadoop.hive.metastore.utils.MetaStoreUtils;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance is not ready until setConf has returned. Before that, getSqlGenerator, getDbType and
 * getExpressionProxy return null and no handler's initialize has run. Most methods are thin
 * forwards, so behaviour on empty, null or duplicate input is decided by the handler each one
 * calls.
 */
public class MultiObjectStore implements RawStore {
    private static final Logger LOG = LoggerFactory.getLogger(MultiObjectStore.class);

    /**
     * Static, so one lock covers every store instance in the JVM. setConf holds it while calling
     * the class-level Converter.setConf, JdoManager.initialize and RdbStatsCache.init. This keeps
     * two instances that are configured at the same time from interleaving their updates to that
     * shared class state.
     */
    private static Lock pmfPropLock = new ReentrantLock();

    /**
     * One logger per store. Each timed method calls beginLog with its method name and raw
     * arguments before calling the handler, and endLog after the handler returns.
     */
    private TimerLogger timerLogger = new TimerLogger();

    /**
     * Created the first time setConfInternal sees it as null. Later setConf calls keep that first
     * proxy. Handlers read it through getExpressionProxy.
     */
    private PartitionExpressionProxy expressionProxy = null;
    
    /**
     * Lists the handlers in the order they were registered. setConf walks this list to call
     * initialize on each one, so a handler created in the constructor but not added here would
     * never be initialized.
     */
    private List<IHandler> allHandlers = new ArrayList<>();

    /**
     * Assigned by setConf. initialize reads the retry attempts and interval from it, so it must be
     * set before initialize runs, which setConf guarantees by assigning it first.
     */
    private Configuration conf;

    /**
     * Must stay declared above transaction. Java runs field initializers in textual order, so the
     * Transaction created below receives this JdoManager instead of null.
     */
    private JdoManager jdoManager = new JdoManager();
    /**
     * Per instance. setConf configures it and binds it to jdoManager as its last step. The fan-out
     * methods look it up by backend key, and addColumn and updateColumns look it up by the key the
     * mapping cache returns.
     */
    private DirectSqlManager directSqlManager = new DirectSqlManager();

    /**
     * Both caches are created in the constructor over the same jdoManager and transaction the
     * store uses, so they share one connection manager and one transaction object with every
     * handler.
     */
    private RdbMappingCache mappingCache;
    private RdbStatsCache rdbStatsCache;
    /**
     * The one transaction object behind openTransaction, commitTransaction, isActiveTransaction
     * and rollbackTransaction. The two caches hold the same instance.
     */
    private Transaction transaction = new Transaction(jdoManager);
    private DatabaseHandler databaseHandler;
    private TableHandler tableHandler;
    private TableConstraintHandler tableConstraintHandler;
    private CatalogHandler catalogHandler;
    private TokenHandler tokenHandler;
    private FunctionHandler functionHandler;
    /**
     * Stays null until the first setConf. That call derives dbType from the configured connection
     * value and builds this generator from it, and does so only once per instance.
     */
    private SQLGenerator sqlGenerator;
    private DatabaseProduct dbType;
    private NotificationEventHandler notificationEventHandler;
    private TablePrivilegeHandler tablePrivilegeHandler;
    private QueryPartitionHandler queryPartitionHandler;
    private AddPartitionHandler addPartitionHandler;
    private DropPartitionHandler dropPartitionHandler;
    private AlterPartitionHandler alterPartitionHandler;
    private FreezePartitionHandler freezePartitionHandler;
    private PartitionPrivilegeHandler partitionPrivilegeHandler;
    private StatisticsHandler statisticsHandler;
    private RoleHandler roleHandler;
    private GrantRevokePrivilegeHandler grantRevokePrivilegeHandler;
    private MetastoreSchemaHandler metastoreSchemaHandler;
    private DatabasePrivilegeHandler databasePrivilegeHandler;
    private ColumnPrivilegeHandler columnPrivilegeHandler;
    private GlobalPrivilegeHandler globalPrivilegeHandler;
    private TypeHandler typeHandler;
    private CommonOperationHandler commonOperationHandler;
    private LlapOperationHandler llapOperationHandler;
    private SchemaHandler schemaHandler;
    private SerDeHandler serDeHandler;

    /**
     * Builds the caches, then each handler with this store as its owner, then registers them.
     * Handler constructors run while later handler fields are still null; for example,
     * tableHandler is unset while DatabaseHandler is being built. A handler constructor should
     * therefore not fetch another handler through the getters. Such lookups are complete once this
     * constructor returns, and setConf later runs each handler's initialize.
     */
    public MultiObjectStore() {
        // jdoManager and transaction are already set by the field initializers when the
        // constructor body starts, so both caches get live objects here.
        this.mappingCache = new RdbMappingCache(jdoManager, transaction);
        this.rdbStatsCache = new RdbStatsCache(jdoManager, transaction);

        this.databaseHandler = new DatabaseHandler(this);
        this.tableHandler = new TableHandler(this);
        this.tableConstraintHandler = new TableConstraintHandler(this);
        this.catalogHandler = new CatalogHandler(this);
        this.tokenHandler = new TokenHandler(this);
        this.functionHandler = new FunctionHandler(this);
        this.notificationEventHandler = new NotificationEventHandler(this);
        this.tablePrivilegeHandler = new TablePrivilegeHandler(this);
        this.queryPartitionHandler = new QueryPartitionHandler(this);
        this.addPartitionHandler = new AddPartitionHandler(this);
        this.dropPartitionHandler = new DropPartitionHandler(this);
        this.alterPartitionHandler = new AlterPartitionHandler(this);
        this.partitionPrivilegeHandler = new PartitionPrivilegeHandler(this);
        this.statisticsHandler = new StatisticsHandler(this);
        this.freezePartitionHandler = new FreezePartitionHandler(this);
        this.roleHandler = new RoleHandler(this);
        this.grantRevokePrivilegeHandler = new GrantRevokePrivilegeHandler(this);
        this.metastoreSchemaHandler = new MetastoreSchemaHandler(this);
        this.databasePrivilegeHandler = new DatabasePrivilegeHandler(this);
        this.columnPrivilegeHandler = new ColumnPrivilegeHandler(this);
        this.globalPrivilegeHandler = new GlobalPrivilegeHandler(this);
        this.typeHandler = new TypeHandler(this);
        this.commonOperationHandler = new CommonOperationHandler(this);
        this.llapOperationHandler = new LlapOperationHandler(this);
        this.schemaHandler = new SchemaHandler(this);
        this.serDeHandler = new SerDeHandler(this);

        // The order of these calls is the order in which setConf initializes the handlers. A
        // handler whose initialize depends on another handler's initialize must come after it in
        // this list.
        allHandlers.add(databaseHandler);
        allHandlers.add(tableHandler);
        allHandlers.add(tableConstraintHandler);
        allHandlers.add(catalogHandler);
        allHandlers.add(tokenHandler);
        allHandlers.add(functionHandler);
        allHandlers.add(notificationEventHandler);
        allHandlers.add(tablePrivilegeHandler);
        allHandlers.add(queryPartitionHandler);
        allHandlers.add(addPartitionHandler);
        allHandlers.add(dropPartitionHandler);
        allHandlers.add(alterPartitionHandler);
        allHandlers.add(partitionPrivilegeHandler);
        allHandlers.add(statisticsHandler);
        allHandlers.add(freezePartitionHandler);
        allHandlers.add(roleHandler);
        allHandlers.add(grantRevokePrivilegeHandler);
        allHandlers.add(metastoreSchemaHandler);
        allHandlers.add(databasePrivilegeHandler);
        allHandlers.add(columnPrivilegeHandler);
        allHandlers.add(globalPrivilegeHandler);
        allHandlers.add(typeHandler);
        allHandlers.add(commonOperationHandler);
        allHandlers.add(llapOperationHandler);
        allHandlers.add(schemaHandler);
        allHandlers.add(serDeHandler);
    }

    /**
     * These getters give handlers the shared state and return the same objects for the life of the
     * store. The exceptions are getSqlGenerator, getDbType and getExpressionProxy, which return
     * null until setConf fills them.
     */
    public JdoManager getJdoManager() {
        return jdoManager;
    }

    public RdbMappingCache getMappingCache() {
        return mappingCache;
    }

    public RdbStatsCache getRdbStatsCache() {
        return rdbStatsCache;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public DatabaseHandler getDatabaseHandler() {
        return databaseHandler;
    }

    /**
     * Returns null before setConf, so a handler that generates SQL can only use it from initialize
     * onward, not from its constructor.
     */
    public SQLGenerator getSqlGenerator() {
        return sqlGenerator;
    }

    public DatabaseProduct getDbType() {
        return dbType;
    }

    public TableHandler getTableHandler() {
        return tableHandler;
    }

    public TablePrivilegeHandler getTablePrivilegeHandler() {
        return tablePrivilegeHandler;
    }

    public QueryPartitionHandler getQueryPartitionHandler() {
        return queryPartitionHandler;
    }

    public DirectSqlManager getDirectSqlManager() {
        return directSqlManager;
    }

    /**
     * Once created, the same proxy is returned for the life of the instance, because
     * setConfInternal never replaces a non-null one.
     */
    public PartitionExpressionProxy getExpressionProxy() {
        return expressionProxy;
    }

    public PartitionPrivilegeHandler getPartitionPrivilegeHandler() {
        return partitionPrivilegeHandler;
    }

    public RoleHandler getRoleHandler() {
        return roleHandler;
    }

    public DatabasePrivilegeHandler getDatabasePrivilegeHandler() {
        return databasePrivilegeHandler;
    }

    public GlobalPrivilegeHandler getGlobalPrivilegeHandler() {
        return globalPrivilegeHandler;
    }

    @Override
    public boolean hasFreezePartitions(String database, String table) {
        // Unlike the other freeze methods this one takes no catalog. Only the database and table
        // names are normalized before the handler lookup.
        return freezePartitionHandler.hasFreezePartitions(Utils.normalizeIdentifier(database),
                Utils.normalizeIdentifier(table));
    }

    @Override
    public boolean isFrozenPartition(String catName, String database, String table,
                                     List<String> partVals) throws MetaException {
        // The partition values are passed unchanged. Only the catalog, database and table names go
        // through normalizeIdentifier.
        return freezePartitionHandler.isFrozenPartition(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(database), Utils.normalizeIdentifier(table), partVals);
    }

    @Override
    public List<String> listFrozenPartitionNames(String catName, String dbName,
                                                 String tblName) throws MetaException {
        // Returns the handler's list as is, with no copy or sort here.
        return freezePartitionHandler.listFrozenPartitionNames(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName));
    }

    @Override
    public void dropAllFreezePartitions(String catName, String dbName,
                                        String tblName) throws MetaException {
        // Works on the whole table named by the normalized triple. The void return gives the
        // caller no count of what was removed.
        freezePartitionHandler.dropAllFreezePartitions(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName));
    }

    @Override
    public boolean freezePartitionsByExpr(Table table, ExpressionTree exprTree,
                                          String defaultPartitionName,
                                          String ttlType) throws MetaException {
        // normalizeIdentifier is called on the Table for its effect on that object, and any return
        // value is ignored. The handler gets the same Table instance, with whatever changes
        // normalization made to its names.
        Utils.normalizeIdentifier(table);
        return freezePartitionHandler.freezePartitionsByExpr(table, exprTree, defaultPartitionName,
                ttlType);
    }

    @Override
    public List<String> getFrozenTables(String catName, String dbName) throws MetaException {
        // Lists tables in one catalog and database. Both names are normalized before the handler
        // is asked.
        return freezePartitionHandler.getFrozenTables(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName));
    }

    @Override
    public void shutdown() {
        // Shuts down only the JdoManager. setConf calls this before reinitializing, and initialize
        // calls it after each failed attempt, so it may run against a manager that never finished
        // starting.
        jdoManager.shutdown();
    }

    @Override
    public boolean openTransaction() {
        // Each transaction call goes to the shared Transaction object, and its boolean result is
        // returned unchanged. The caches and handlers use that same object, so it spans all of
        // their work.
        return transaction.openTransactionAll();
    }

    @Override
    public boolean commitTransaction() {
        // Returns whatever the shared Transaction reports for the commit. No retry or rollback is
        // done here when it reports false.
        return transaction.commitTransactionAll();
    }

    @Override
    public boolean isActiveTransaction() {
        return transaction.isActiveTransactionAll();
    }

    @Override
    public void rollbackTransaction() {
        // Rollback also goes through the shared object and returns nothing, so a caller cannot
        // tell from this call whether anything was undone.
        transaction.rollbackTransactionAll();
    }

     // begin catalog handler
    @Override
    public void createCatalog(Catalog cat) throws MetaException {
        // The Catalog object is handed over unchanged. Only the name-keyed methods that follow
        // normalize a catalog name first.
        catalogHandler.createCatalog(cat);
    }

    @Override
    public void alterCatalog(String catName, Catalog cat)
            throws MetaException, InvalidOperationException {
        // The name used to find the existing catalog is normalized, but the new Catalog object is
        // passed unchanged.
        catalogHandler.alterCatalog(Utils.normalizeIdentifier(catName), cat);
    }

    @Override
    public Catalog getCatalog(String catalogName) throws NoSuchObjectException, MetaException {
        return catalogHandler.getCatalog(Utils.normalizeIdentifier(catalogName));
    }

    @Override
    public List<String> getCatalogs() throws MetaException {
        // Takes no arguments, so there is nothing to normalize. The list comes straight from the
        // handler.
        return catalogHandler.getCatalogs();
    }

    @Override
    public void dropCatalog(String catalogName) throws NoSuchObjectException, MetaException {
        // The normalized name is the key the handler drops by. No dummy-object or existence check
        // is done here.
        catalogHandler.dropCatalog(Utils.normalizeIdentifier(catalogName));
    }
    // end catalog handler

    // begin database handler
    @Override
    public void createDatabase(Database db) throws InvalidObjectException, MetaException {
        // The Database is passed unchanged, unlike createTable, which normalizes its Table before
        // handing it on.
        databaseHandler.createDatabase(db);
    }

    @Override
    public Database getDatabase(String catalogName, String name) throws NoSuchObjectException {
        // Declares only NoSuchObjectException. Failures of other kinds have to come from the
        // handler as unchecked exceptions.
        return databaseHandler.getDatabase(Utils.normalizeIdentifier(catalogName),
                Utils.normalizeIdentifier(name));
    }

    @Override
    public boolean dropDatabase(String catalogName, String dbname)
            throws NoSuchObjectException, MetaException {
        return databaseHandler.dropDatabase(Utils.normalizeIdentifier(catalogName),
                Utils.normalizeIdentifier(dbname));
    }

    @Override
    public boolean alterDatabase(String catalogName, String dbname, Database db)
            throws NoSuchObjectException, MetaException {
        // The catalog and database names that locate the existing database are normalized. The
        // replacement Database object is not.
        return databaseHandler
                .alterDatabase(Utils.normalizeIdentifier(catalogName), Utils.normalizeIdentifier(dbname), db);
    }

    @Override
    public List<String> getDatabases(String catalogName, String pattern) throws MetaException {
        // The pattern is passed as given and only the catalog name is normalized, so any case
        // handling inside the pattern is left to the handler.
        return databaseHandler.getDatabases(Utils.normalizeIdentifier(catalogName), pattern);
    }

    @Override
    public List<String> getAllDatabases(String catalogName) throws MetaException {
        return databaseHandler.getAllDatabases(Utils.normalizeIdentifier(catalogName));
    }

    @Override
    public List<String> getDatabases(String catalogName, String pattern, String owner)
            throws MetaException {
        // The owner string is forwarded unchanged, along with the raw pattern. Only the catalog
        // name is normalized.
        return databaseHandler
                .getDatabases(Utils.normalizeIdentifier(catalogName), pattern, owner);
    }

    @Override
    public List<String> getAllDatabasesByOwner(String catalogName, String owner)
            throws MetaException {
        // Same as the owner-filtered listing but with no pattern. The owner string is not
        // normalized.
        return databaseHandler
                .getAllDatabasesByOwner(Utils.normalizeIdentifier(catalogName), owner);
    }
    // end database handler

    // begin type handler
    @Override
    public boolean createType(Type type) {
        // Type operations take no catalog or database and pass the type name or Type object to the
        // handler unchanged.
        return typeHandler.createType(type);
    }

    @Override
    public Type getType(String typeName) {
        return typeHandler.getType(typeName);
    }

    @Override
    public boolean dropType(String typeName) {
        return typeHandler.dropType(typeName);
    }
    // end type handler

    // begin table handler
    @Override
    public void createTable(Table tbl) throws InvalidObjectException, MetaException {
        // The Table is normalized in place before the handler stores it, so the names saved are
        // the normalized ones.
        Utils.normalizeIdentifier(tbl);
        tableHandler.createTable(tbl);
    }

    @Override
    public boolean dropTable(String catalogName, String dbName, String tableName)
            throws MetaException, NoSuchObjectException, InvalidObjectException,
            InvalidInputException {
        // All three name parts are normalized. The declared exceptions cover a missing table as
        // well as invalid input reported by the handler.
        return tableHandler.dropTable(Utils.normalizeIdentifier(catalogName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tableName));
    }

    @Override
    public Table getTable(String catName, String dbName, String tableName) throws MetaException {
        // Returns whatever the handler returns for the normalized triple. There is no dummy-table
        // shortcut here, unlike the constraint getters.
        return tableHandler.getTable(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tableName));
    }
    // end table handler

    // begin query partition handler
    @Override
    public boolean addPartition(Partition part) throws InvalidObjectException, MetaException {
        // The Partition carries its own catalog, database and table names and reaches the handler
        // without normalization. The partition object is the only argument recorded by the timer.
        this.timerLogger.beginLog("addPartition", part);
        boolean result = addPartitionHandler.addPartition(part);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public boolean addPartitions(String catName, String dbName, String tblName, List<Partition> parts)
            throws InvalidObjectException, MetaException {
        // The timer records the raw names before normalization, so its output shows exactly what
        // the caller sent, even when the handler worked on normalized names.
        this.timerLogger.beginLog("addPartitions", catName, dbName, tblName, parts);
        boolean result = addPartitionHandler.addPartitions(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName), parts);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public boolean addPartitions(String catName, String dbName, String tblName,
                                 PartitionSpecProxy partitionSpec, boolean ifNotExists)
            throws InvalidObjectException, MetaException {
        this.timerLogger.beginLog("addPartitions", catName, dbName, tblName, partitionSpec, ifNotExists);
        // ifNotExists is forwarded unchanged, together with the spec proxy. Only the three name
        // parts are normalized.
        boolean result = addPartitionHandler.addPartitions(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName), partitionSpec, ifNotExists);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public Partition getPartition(String catName, String dbName, String tableName,
                                  List<String> partVals) throws MetaException, NoSuchObjectException {
        this.timerLogger.beginLog("getPartition", catName, dbName, tableName, partVals);
        // Partition values are data, not identifiers here, and are forwarded unchanged, while the
        // three name parts are normalized.
        Partition result =  queryPartitionHandler.getPartition(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tableName), partVals);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public List<Partition> getPartitionsWithCount(String catName, String dbName, String tableName,
                                                  int max) throws MetaException, NoSuchObjectException {
        this.timerLogger.beginLog("getPartitionsWithCount", catName, dbName, tableName, max);
        // max is forwarded as is. Whatever a negative or zero limit means is decided by the
        // handler.
        List<Partition> result = queryPartitionHandler.getPartitionsWithCount(
                Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName),
                Utils.normalizeIdentifier(tableName), max);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public List<Partition> getPartitionsWithRange(String catName, String dbName, String tableName,
                                                  int start, int count)
            throws MetaException, NoSuchObjectException {
        this.timerLogger.beginLog("getPartitionsWithRange", catName, dbName, tableName, start, count);
        // start and count are forwarded without any range check here, so bounds handling for
        // negative or oversized values belongs to the handler.
        List<Partition> result = queryPartitionHandler.getPartitionsWithRange(
                Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName),
                Utils.normalizeIdentifier(tableName), start, count);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public boolean doesPartitionExist(String catName, String dbName, String tableName,
                                      List<String> partVals) throws MetaException {
        // Not timed, unlike the partition reads around it. Only the name parts are normalized.
        return queryPartitionHandler.doesPartitionExist(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tableName), partVals);
    }

    @Override
    public boolean dropPartition(String catName, String dbName, String tableName,
                                 List<String> partVals) throws MetaException, NoSuchObjectException,
                                 InvalidObjectException, InvalidInputException {
        // Drops a single partition by value list. Not timed, and the values are passed unchanged.
        return dropPartitionHandler.dropPartition(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tableName), partVals);
    }

    @Override
    public List<Partition> getPartitions(String catName, String dbName, String tableName, int max)
            throws MetaException, NoSuchObjectException {
        this.timerLogger.beginLog("getPartitions", catName, dbName, tableName, max);
        // Same routing as getPartitionsWithCount, through a different handler method. max is
        // forwarded as is.
        List<Partition> result = queryPartitionHandler.getPartitions(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tableName), max);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public void alterTable(String catName, String dbname, String name, Table newTable)
            throws InvalidObjectException, MetaException {
        // The names that locate the existing table are normalized. newTable is forwarded without
        // normalization, so its own name fields reach the handler as the caller set them.
        tableHandler.alterTable(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbname), Utils.normalizeIdentifier(name), newTable);
    }

    @Override
    public void updateCreationMetadata(String catName, String dbname, String tablename,
                                       CreationMetadata cm) throws MetaException {
        // The CreationMetadata object is passed unchanged. Only the triple that identifies the
        // table is normalized.
        tableHandler.updateCreationMetadata(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbname), Utils.normalizeIdentifier(tablename), cm);
    }

    @Override
    public List<String> getTables(String catName, String dbName, String pattern)
            throws MetaException {
        // Passes the pattern as given and a null TableType. The four-argument overload below
        // normalizes the pattern as well.
        return tableHandler.getTables(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), pattern, null);
    }

    @Override
    public List<String> getTables(String catName, String dbName, String pattern,
                                  TableType tableType) throws MetaException {
        // Here the pattern is normalized along with the names, and the requested TableType is
        // forwarded.
        return tableHandler.getTables(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(pattern), tableType);
    }

    @Override
    public List<String> getMaterializedViewsForRewriting(String catName, String dbName)
            throws MetaException, NoSuchObjectException {
         // Goes to the database handler rather than the table handler, keyed by the normalized
         // catalog and database.
         return databaseHandler.getMaterializedViewsForRewriting(Utils.normalizeIdentifier(catName),
                 Utils.normalizeIdentifier(dbName));
    }

    @Override
    public long getUnixTimeStamp() {
        // The timestamp comes from the common operation handler. Nothing about its source is
        // decided here.
        return commonOperationHandler.getUnixTimeStamp();
    }

    @Override
    public List<TableMeta> getTableMeta(String catName, String dbNames, String tableNames,
                                        List<String> tableTypes) throws MetaException {
        // dbNames and tableNames are single strings, each normalized whole. tableTypes is
        // forwarded as a list without changes.
        return tableHandler.getTableMeta(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbNames), Utils.normalizeIdentifier(tableNames), tableTypes);
    }

    @Override
    public List<Table> getTableObjectsByName(String catName, String dbname, List<String> tableNames)
            throws MetaException, UnknownDBException {
        // The list of table names goes through a list form of normalizeIdentifier, so each
        // requested name is normalized before the lookup.
        return tableHandler.getTableObjectsByName(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbname), Utils.normalizeIdentifier(tableNames));
    }

    @Override
    public List<String> getAllTables(String catName, String dbName) throws MetaException {
         // Calls this class's three-argument getTables with a null pattern, so the request ends at
         // tableHandler.getTables with a null pattern and a null TableType.
         return getTables(Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName), null);
    }

    @Override
    public List<String> listTableNamesByFilter(String catName, String dbName, String filter,
                                               short max) throws MetaException, UnknownDBException {
        // The filter text and the short max are forwarded unchanged. Only the catalog and database
        // names are normalized.
        return tableHandler.listTableNamesByFilter(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), filter, max);
    }

    @Override
    public List<String> listPartitionNames(String catName, String dbName, String tblName, short max)
            throws MetaException {
        this.timerLogger.beginLog("listPartitionNames", catName, dbName, tblName, max);
        // max is a short here and is forwarded as is. The timed call records the raw names.
        List<String> result = queryPartitionHandler.listPartitionNames(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName), max);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public PartitionValuesResponse listPartitionValues(String catName, String dbName, String tblName,
                                                       List<FieldSchema> cols, boolean applyDistinct,
                                                       String filter, boolean ascending,
                                                       List<FieldSchema> order, long maxParts)
            throws MetaException {
        this.timerLogger.beginLog("listPartitionValues", catName, dbName, tblName, cols, applyDistinct,
                filter, ascending, order, maxParts);
        // cols and order are column lists passed unchanged. maxParts is a long here, unlike the
        // short limits used by several other listing methods.
        PartitionValuesResponse result = queryPartitionHandler.listPartitionValues(
                Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName),
                Utils.normalizeIdentifier(tblName), cols, applyDistinct, filter, ascending, order, maxParts);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public void alterPartition(String catName, String dbName, String tblName,
                               List<String> partVals, Partition newPart)
            throws InvalidObjectException, MetaException {
        this.timerLogger.beginLog("alterPartition", catName, dbName, tblName, partVals, newPart);
        // The existing partition is found by the normalized names plus raw partVals. newPart is
        // forwarded as given.
        alterPartitionHandler.alterPartition(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName), partVals, newPart);
        this.timerLogger.endLog();
    }

    @Override
    public void alterPartitions(String catName, String dbName, String tblName,
                                List<List<String>> partValsList, List<Partition> newParts)
            throws InvalidObjectException, MetaException {
        this.timerLogger.beginLog("alterPartition", catName, dbName, tblName, partValsList, newParts);
        // partValsList and newParts are forwarded as parallel lists. Whether their sizes match is
        // checked, if at all, by the handler.
        alterPartitionHandler.alterPartitions(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName),
                partValsList, newParts);
        this.timerLogger.endLog();
    }

    @Override
    public List<Partition> getPartitionsByFilter(String catName, String dbName, String tblName,
                                                 String filter, short maxParts)
            throws MetaException, NoSuchObjectException {
        this.timerLogger.beginLog("getPartitionsByFilter", catName, dbName, tblName, filter, maxParts);
        // The filter string is forwarded unparsed. Only the three names are normalized.
        List<Partition> result = queryPartitionHandler.getPartitionsByFilter(
                Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName),
                Utils.normalizeIdentifier(tblName), filter, maxParts);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public boolean getPartitionsByExpr(String catName, String dbName, String tblName, byte[] expr,
                                       String defaultPartitionName, short maxParts,
                                       List<Partition> result) throws TException {
        this.timerLogger.beginLog("getPartitionsByExpr", catName, dbName, tblName, expr,
                defaultPartitionName, maxParts, result);
        // result is an out-parameter: the handler fills the caller's list, and the boolean it
        // returns is passed back unchanged. The expression bytes are logged and forwarded without
        // being read here.
        boolean reCode = queryPartitionHandler.getPartitionsByExpr(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName), expr,
                defaultPartitionName, maxParts, result);
        this.timerLogger.endLog();
        return reCode;
    }

    @Override
    public int getNumPartitionsByFilter(String catName, String dbName, String tblName, String filter)
            throws MetaException, NoSuchObjectException {
        this.timerLogger.beginLog("getNumPartitionsByFilter", catName, dbName, tblName, filter);
        // Returns the handler's int count. The filter string reaches the handler unparsed.
        int result = queryPartitionHandler.getNumPartitionsByFilter(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName), filter);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public int getNumPartitionsByExpr(String catName, String dbName, String tblName,
                                      byte[] expr) throws MetaException, NoSuchObjectException {
        this.timerLogger.beginLog("getNumPartitionsByFilter", catName, dbName, tblName, expr);
        // The serialized expression is forwarded untouched. Only the name parts are normalized.
        int result = queryPartitionHandler.getNumPartitionsByExpr(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName), expr);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public List<Partition> getPartitionsByNames(String catName, String dbName, String tblName,
                                                List<String> partNames)
            throws MetaException, NoSuchObjectException {
        this.timerLogger.beginLog("getPartitionsByNames", catName, dbName, tblName, partNames);
        // partNames are partition names, not identifiers, and are passed unchanged.
        List<Partition> result = queryPartitionHandler.getPartitionsByNames(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName), partNames);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public Table markPartitionForEvent(String catName, String dbName, String tblName,
                                       Map<String, String> partVals,
                                       PartitionEventType evtType) throws MetaException, UnknownTableException, InvalidPartitionException, UnknownPartitionException {
        // Returns the Table reported by the handler. Partition values arrive here as a map rather
        // than a list and are forwarded as is.
        return queryPartitionHandler.markPartitionForEvent(Utils.normalizeIdentifier(catName),
               Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName),  partVals, evtType);
    }

    @Override
    public boolean isPartitionMarkedForEvent(String catName, String dbName, String tblName,
                                             Map<String, String> partName, PartitionEventType evtType) throws MetaException, UnknownTableException, InvalidPartitionException, UnknownPartitionException {
        // Uses the same map form of partition values as markPartitionForEvent. The handler decides
        // the answer.
        return queryPartitionHandler.isPartitionMarkedForEvent(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName), partName, evtType);
    }
    // end query partition handler

    // begin role handler
    @Override
    public boolean addRole(String rowName, String ownerName)
            throws InvalidObjectException, MetaException, NoSuchObjectException {
        // Role names and owner names are not normalized anywhere in the role methods. rowName is
        // the role being added.
        return roleHandler.addRole(rowName, ownerName);
    }

    @Override
    public boolean removeRole(String roleName) throws MetaException, NoSuchObjectException {
        return roleHandler.removeRole(roleName);
    }

    @Override
    public boolean grantRole(Role role, String userName, PrincipalType principalType, String grantor,
                             PrincipalType grantorType, boolean grantOption)
            throws MetaException, NoSuchObjectException, InvalidObjectException {
        // The grantor and grantee types are forwarded together with grantOption. The Role object
        // and user name are unchanged.
        return roleHandler.grantRole(role, userName, principalType, grantor, grantorType,grantOption);
    }

    @Override
    public boolean revokeRole(Role role, String userName, PrincipalType principalType,
                              boolean grantOption) throws MetaException, NoSuchObjectException {
        // Revocation uses the same unnormalized principal name as the grant.
        return roleHandler.revokeRole(role, userName, principalType, grantOption);
    }
    // end role handler

    // begin privilege handler
    @Override
    public PrincipalPrivilegeSet getUserPrivilegeSet(String userName, List<String> groupNames)
            throws InvalidObjectException, MetaException {
        // Global privileges take no catalog or database, so nothing here is normalized.
        return globalPrivilegeHandler.getUserPrivilegeSet(userName, groupNames);
    }

    @Override
    public PrincipalPrivilegeSet getDBPrivilegeSet(String catName, String dbName, String userName,
                                                   List<String> groupNames)
            throws InvalidObjectException, MetaException {
        // The user and group names stay raw. Only the catalog and database used to find the object
        // are normalized.
        return databasePrivilegeHandler.getDBPrivilegeSet(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), userName, groupNames);
    }

    @Override
    public PrincipalPrivilegeSet getTablePrivilegeSet(String catName, String dbName, String tableName,
                                                      String userName, List<String> groupNames)
            throws InvalidObjectException, MetaException {
        // Normalizes the three-part table name but forwards the user and group names unchanged.
        return tablePrivilegeHandler.getTablePrivilegeSet(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tableName), userName, groupNames);
    }

    @Override
    public PrincipalPrivilegeSet getPartitionPrivilegeSet(String catName, String dbName,
                                                          String tableName, String partition,
                                                          String userName, List<String> groupNames)
            throws InvalidObjectException, MetaException {
        this.timerLogger.beginLog("getPartitionPrivilegeSet", catName, dbName, tableName, partition, userName, groupNames);
        // The partition is a single name string and is passed unnormalized. The call is timed with
        // the raw arguments.
        PrincipalPrivilegeSet result = partitionPrivilegeHandler.getPartitionPrivilegeSet(
                Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName),
                Utils.normalizeIdentifier(tableName), partition, userName, groupNames);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public PrincipalPrivilegeSet getColumnPrivilegeSet(String catName, String dbName,
                                                       String tableName, String partitionName,
                                                       String columnName, String userName,
                                                       List<String> groupNames)
            throws InvalidObjectException, MetaException {
        // columnName is normalized but partitionName is not. The user and group names are also
        // forwarded raw.
        return columnPrivilegeHandler.getColumnPrivilegeSet(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tableName), partitionName,
                Utils.normalizeIdentifier(columnName), userName, groupNames);
    }

    @Override
    public List<HiveObjectPrivilege> listPrincipalGlobalGrants(String principalName,
                                                               PrincipalType principalType) {
        return globalPrivilegeHandler.listPrincipalGlobalGrants(principalName, principalType);
    }

    @Override
    public List<HiveObjectPrivilege> listPrincipalDBGrants(String principalName,
                                                           PrincipalType principalType,
                                                           String catName, String dbName) {
        // The principal name and type are forwarded as given. The catalog and database are
        // normalized.
        return databasePrivilegeHandler.listPrincipalDBGrants(principalName, principalType,
        		Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName));
    }

    @Override
    public List<HiveObjectPrivilege> listAllTableGrants(String principalName,
                                                        PrincipalType principalType,
                                                        String catName, String dbName,
                                                        String tableName) {
        // Lists one principal's grants on a single table named by the normalized triple.
        return tablePrivilegeHandler.listAllTableGrants(principalName, principalType,
        		Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName),
        		Utils.normalizeIdentifier(tableName));
    }

    @Override
    public List<HiveObjectPrivilege> listPrincipalPartitionGrants(String principalName,
                                                                  PrincipalType principalType,
                                                                  String catName, String dbName,
                                                                  String tableName,
                                                                  List<String> partValues,
                                                                  String partName) {
        // Both partition identifiers, the value list and the name string, are passed unchanged
        // next to the normalized names.
        return partitionPrivilegeHandler.listPrincipalPartitionGrants(principalName, principalType,
        		Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName),
        		Utils.normalizeIdentifier(tableName), partValues, partName);
    }

    @Override
    public List<HiveObjectPrivilege> listPrincipalTableColumnGrants(String principalName,
                                                                    PrincipalType principalType,
                                                                    String catName, String dbName,
                                                                    String tableName,
                                                                    String columnName) {
        // Here the column name is normalized together with the table name.
        return tablePrivilegeHandler.listPrincipalTableColumnGrants(principalName, principalType,
        		Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName),
        		Utils.normalizeIdentifier(tableName), Utils.normalizeIdentifier(columnName));
    }

    @Override
    public List<HiveObjectPrivilege> listPrincipalPartitionColumnGrants(String principalName,
                                                                        PrincipalType principalType,
                                                                        String catName,
                                                                        String dbName,
                                                                        String tableName,
                                                                        List<String> partValues,
                                                                        String partName,
                                                                        String columnName) {
        // Combines the partition forms of listPrincipalPartitionGrants with a normalized column
        // name.
        return partitionPrivilegeHandler.listPrincipalPartitionColumnGrants(principalName, principalType,
        		Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName),
        		Utils.normalizeIdentifier(tableName), partValues, partName, Utils.normalizeIdentifier(columnName));
    }

    @Override
    public boolean grantPrivileges(PrivilegeBag privileges)
            throws InvalidObjectException, MetaException, NoSuchObjectException {
        this.timerLogger.beginLog("grantPrivileges", privileges);
        // The whole PrivilegeBag goes to the grant handler in one call and its boolean result is
        // returned.
        boolean result = grantRevokePrivilegeHandler.grantPrivileges(privileges);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public boolean grantPrivileges(PrivilegeBag privileges, boolean isSaveDBLast)
            throws InvalidObjectException, MetaException, NoSuchObjectException {
        this.timerLogger.beginLog("grantPrivileges", privileges, isSaveDBLast);
        // isSaveDBLast is forwarded unchanged. Any ordering of the writes it implies is handled in
        // the grant handler.
        boolean result = grantRevokePrivilegeHandler.grantPrivileges(privileges, isSaveDBLast);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public boolean revokePrivileges(PrivilegeBag privileges, boolean grantOption)
            throws InvalidObjectException, MetaException, NoSuchObjectException {
        this.timerLogger.beginLog("revokePrivileges", privileges, grantOption);
        // grantOption is forwarded with the bag. The handler decides what a revoke with that flag
        // removes.
        boolean result = grantRevokePrivilegeHandler.revokePrivileges(privileges, grantOption);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public boolean refreshPrivileges(HiveObjectRef objToRefresh, String authorizer,
                                     PrivilegeBag grantPrivileges)
            throws InvalidObjectException, MetaException, NoSuchObjectException {
        this.timerLogger.beginLog("revokePrivileges", objToRefresh, authorizer, grantPrivileges);
        // The object reference, authorizer and replacement grants go to the grant handler in one
        // call.
        boolean result = grantRevokePrivilegeHandler.refreshPrivileges(objToRefresh, authorizer,
                grantPrivileges);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public Role getRole(String roleName) throws NoSuchObjectException {
        // Looks up a role by its raw name. A missing role surfaces as NoSuchObjectException from
        // the handler.
        return roleHandler.getRole(roleName);
    }

    @Override
    public List<String>  listRoleNames() {
        return roleHandler.listRoleNames();
    }

    @Override
    public List<Role> listRoles(String principalName, PrincipalType principalType) {
        // Lists the roles held by one principal. The name and type are passed unchanged.
        return roleHandler.listRoles(principalName, principalType);
    }

    @Override
    public List<RolePrincipalGrant> listRolesWithGrants(String principalName,
                                                        PrincipalType principalType) {
        // Same lookup as listRoles, but the handler returns grant records instead of Role objects.
        return roleHandler.listRolesWithGrants(principalName, principalType);
    }

    @Override
    public List<RolePrincipalGrant> listRoleMembers(String roleName) {
        // Lists the members of one role, keyed by the raw role name.
        return roleHandler.listRoleMembers(roleName);
    }

    @Override
    public Partition getPartitionWithAuth(String catName, String dbName, String tblName,
                                          List<String> partVals, String userName,
                                          List<String> groupNames)
            throws MetaException, NoSuchObjectException, InvalidObjectException {
        this.timerLogger.beginLog("getPartitionWithAuth", catName, dbName, tblName, partVals,
                userName, groupNames);
        // The partition is found by normalized names plus raw values. The user and groups go to
        // the handler for the privilege part.
        Partition result =  queryPartitionHandler.getPartitionWithAuth(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName), partVals, userName, groupNames);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public List<Partition>  getPartitionsWithAuth(String catName, String dbName, String tblName,
                                                  short maxParts, String userName,
                                                  List<String> groupNames)
            throws MetaException, NoSuchObjectException, InvalidObjectException {
        this.timerLogger.beginLog("getPartitionsWithAuth", catName, dbName, tblName, maxParts,
                userName, groupNames);
        // maxParts is a short and forwarded as is, along with the user and group names.
        List<Partition> result =  queryPartitionHandler.getPartitionsWithAuth(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName), maxParts, userName, groupNames);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public List<String>  listPartitionNamesPs(String catName, String dbName, String tblName,
                                              List<String> partVals, short max)
            throws MetaException, NoSuchObjectException {
        this.timerLogger.beginLog("listPartitionNamesPs", catName, dbName, tblName, partVals, max);
        // partVals here is a partial value list that is forwarded unchanged, and max limits the
        // result in the handler.
        List<String> result =  queryPartitionHandler.listPartitionNamesPs(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName), partVals, max);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public List<Partition> listPartitionsPsWithAuth(String catName, String dbName, String tblName,
                                                    List<String> partVals, short max,
                                                    String userName, List<String> groupNames)
            throws MetaException, InvalidObjectException, NoSuchObjectException {
        this.timerLogger.beginLog("listPartitionsPsWithAuth", catName, dbName, tblName, partVals,
                max, userName, groupNames);
        // Combines the partial-values listing with the user and group privilege lookup. Only the
        // three names are normalized.
        List<Partition> result =  queryPartitionHandler.listPartitionsPsWithAuth(
        		Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName),
                Utils.normalizeIdentifier(tblName), partVals, max, userName, groupNames);
        this.timerLogger.endLog();
        return result;
    }
    // end privilege handler

    // begin column statistics handler
    @Override
    public boolean updateTableColumnStatistics(ColumnStatistics colStats)
            throws NoSuchObjectException, MetaException, InvalidObjectException, InvalidInputException {
        // The ColumnStatistics object carries its own descriptor, so nothing is normalized before
        // the handler writes it.
        return statisticsHandler.updateTableColumnStatistics(colStats);
    }

    @Override
    public boolean updatePartitionColumnStatistics(ColumnStatistics statsObj, List<String> partVals)
            throws NoSuchObjectException, MetaException, InvalidObjectException, InvalidInputException {
        // The target partition is identified by the raw value list plus the names inside statsObj.
        return  statisticsHandler.updatePartitionColumnStatistics(statsObj, partVals);
    }

    @Override
    public ColumnStatistics getTableColumnStatistics(String catName, String dbName, String tableName,
                                                     List<String> colName)
            throws MetaException, NoSuchObjectException {
        // colName is a list of columns and is forwarded unchanged. Only the table triple is
        // normalized.
        return statisticsHandler.getTableColumnStatistics(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tableName), colName);
    }

    @Override
    public List<ColumnStatistics> getPartitionColumnStatistics(String catName, String dbName,
                                                               String tblName, List<String> partNames,
                                                               List<String> colNames)
            throws MetaException, NoSuchObjectException {
        this.timerLogger.beginLog("getPartitionColumnStatistics", catName, dbName, tblName, partNames, colNames);
        // partNames and colNames select which statistics to load and are both passed raw. The call
        // is timed.
        List<ColumnStatistics> result = statisticsHandler.getPartitionColumnStatistics(
                Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName),
                Utils.normalizeIdentifier(tblName), partNames, colNames);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public boolean deletePartitionColumnStatistics(String catName, String dbName, String tableName,
                                                   String partName, List<String> partVals,
                                                   String colName)
            throws NoSuchObjectException, MetaException, InvalidObjectException, InvalidInputException {
        // Both partName and partVals are forwarded, so either form can identify the partition for
        // the handler. colName is not normalized.
        return statisticsHandler.deletePartitionColumnStatistics(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tableName), partName,
                partVals, colName);
    }

    @Override
    public boolean deleteTableColumnStatistics(String catName, String dbName, String tableName,
                                               String colName)
            throws NoSuchObjectException, MetaException, InvalidObjectException, InvalidInputException {
        // Deletes table-level statistics for one raw column name under the normalized table
        // triple.
        return statisticsHandler.deleteTableColumnStatistics(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tableName), colName);
    }
    // end column statistics handler

    @Override
    public long cleanupEvents() {
        // Event cleanup is routed to the query partition handler. Its long result is passed
        // straight back.
        return queryPartitionHandler.cleanupEvents();
    }

    // begin token handler
    @Override
    public boolean addToken(String tokenIdentifier, String delegationToken) {
        // Token identifiers and token strings are stored verbatim through the token handler, with
        // no normalization.
        return tokenHandler.addToken(tokenIdentifier, delegationToken);
    }

    @Override
    public boolean removeToken(String tokenIdentifier) {
        return tokenHandler.removeToken(tokenIdentifier);
    }

    @Override
    public String getToken(String tokenIdentifier) {
        return tokenHandler.getToken(tokenIdentifier);
    }

    @Override
    public List<String> getAllTokenIdentifiers() {
        return tokenHandler.getAllTokenIdentifiers();
    }

    @Override
    public int addMasterKey(String key) throws MetaException {
        // Returns the int the handler assigns to the new key. updateMasterKey and removeMasterKey
        // later use that number.
        return tokenHandler.addMasterKey(key);
    }

    @Override
    public void updateMasterKey(Integer seqNo, String key)
            throws NoSuchObjectException, MetaException {
        // seqNo is a boxed Integer and is forwarded as is, null included.
        tokenHandler.updateMasterKey(seqNo, key);
    }

    @Override
    public boolean removeMasterKey(Integer keySeq) {
        return tokenHandler.removeMasterKey(keySeq);
    }

    @Override
    public String[] getMasterKeys() {
        // Returns the handler's array of keys directly.
        return tokenHandler.getMasterKeys();
    }
    // end token handler

    //begin metastore schema handler
    @Override
    public void verifySchema() throws MetaException {
        // Schema checks and version reads and writes go to the metastore schema handler without
        // any changes here.
        metastoreSchemaHandler.verifySchema();
    }

    @Override
    public String getMetaStoreSchemaVersion() throws MetaException {
        return metastoreSchemaHandler.getMetaStoreSchemaVersion();
    }

    @Override
    public void setMetaStoreSchemaVersion(String version, String comment) throws MetaException {
        // The version and comment are forwarded together. This layer does no validation of the
        // version string.
        metastoreSchemaHandler.setMetaStoreSchemaVersion(version, comment);
    }
    //end metastore schema handler

    @Override
    public void dropPartitions(String catName, String dbName, String tblName, List<String> partNames)
            throws MetaException, NoSuchObjectException {
        // partNames are forwarded unchanged. Unlike dropPartition this is the bulk path, and it is
        // not timed.
        dropPartitionHandler.dropPartitions(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName), partNames);
    }

    @Override
    public List<HiveObjectPrivilege> listPrincipalDBGrantsAll(String principalName,
                                                              PrincipalType principalType) {
        // The *GrantsAll methods keyed by principal take no object names, so nothing is normalized
        // in them.
        return databasePrivilegeHandler.listPrincipalDBGrantsAll(principalName, principalType);
    }

    @Override
    public List<HiveObjectPrivilege> listPrincipalTableGrantsAll(String principalName,
                                                                 PrincipalType principalType) {
        return tablePrivilegeHandler.listPrincipalTableGrantsAll(principalName, principalType);
    }

    @Override
    public List<HiveObjectPrivilege> listPrincipalPartitionGrantsAll(String principalName,
                                                                     PrincipalType principalType) {
        // Partition grants for one principal across all objects come from the partition privilege
        // handler.
        return partitionPrivilegeHandler.listPrincipalPartitionGrantsAll(principalName, principalType);
    }

    @Override
    public List<HiveObjectPrivilege> listPrincipalTableColumnGrantsAll(String principalName,
                                                                       PrincipalType principalType) {
        return tablePrivilegeHandler.listPrincipalTableColumnGrantsAll(principalName, principalType);
    }

    @Override
    public List<HiveObjectPrivilege> listPrincipalPartitionColumnGrantsAll(String principalName,
                                                                           PrincipalType principalType) {
        return partitionPrivilegeHandler.listPrincipalPartitionColumnGrantsAll(principalName, principalType);
    }

    @Override
    public List<HiveObjectPrivilege> listGlobalGrantsAll() {
        // Takes no arguments and lists every global grant.
        return globalPrivilegeHandler.listGlobalGrantsAll();
    }

    @Override
    public List<HiveObjectPrivilege> listDBGrantsAll(String catName, String dbName) {
        // Lists every grant on one database, with the catalog and database normalized.
        return databasePrivilegeHandler.listDBGrantsAll(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName));
    }

    @Override
    public List<HiveObjectPrivilege> listPartitionColumnGrantsAll(String catName, String dbName,
                                                                  String tableName,
                                                                  String partitionName,
                                                                  String columnName) {
        this.timerLogger.beginLog("listPartitionColumnGrantsAll", catName, dbName, tableName, partitionName, columnName);
        // partitionName and columnName are forwarded raw, while the table triple is normalized.
        // The call is timed.
        List<HiveObjectPrivilege> result = partitionPrivilegeHandler.listPartitionColumnGrantsAll(
                Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName),
                Utils.normalizeIdentifier(tableName), partitionName, columnName);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public List<HiveObjectPrivilege> listTableGrantsAll(String catName, String dbName,
                                                        String tableName) {
        // Every grant on the table named by the normalized triple.
        return tablePrivilegeHandler.listTableGrantsAll(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tableName));
    }

    @Override
    public List<HiveObjectPrivilege> listPartitionGrantsAll(String catName, String dbName,
                                                            String tableName,
                                                            String partitionName) {
        this.timerLogger.beginLog("listPartitionGrantsAll", catName, dbName, tableName, partitionName);
        // The same pattern as the column variant, minus the column. partitionName is passed raw.
        List<HiveObjectPrivilege> result = partitionPrivilegeHandler.listPartitionGrantsAll(
                Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName),
                Utils.normalizeIdentifier(tableName), partitionName);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public List<HiveObjectPrivilege> listTableColumnGrantsAll(String catName, String dbName,
                                                              String tableName,
                                                              String columnName) {
        // columnName here is passed unnormalized, unlike in listPrincipalTableColumnGrants.
        return tablePrivilegeHandler.listTableColumnGrantsAll(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tableName), columnName);
    }

    //begin function handler
    @Override
    public void createFunction(Function func) throws InvalidObjectException, MetaException {
        // The Function object goes to the handler without normalization. The alter, drop and get
        // calls that follow key by normalized names.
        functionHandler.createFunction(func);
    }

    @Override
    public void alterFunction(String catName, String dbName, String funcName, Function newFunction)
            throws InvalidObjectException, MetaException {
        // The three names that locate the old function are normalized. newFunction is forwarded as
        // given.
        functionHandler.alterFunction(Utils.normalizeIdentifier(catName),
        		Utils.normalizeIdentifier(dbName),
                Utils.normalizeIdentifier(funcName), newFunction);
    }

    @Override
    public void dropFunction(String catName, String dbName, String funcName)
            throws MetaException, NoSuchObjectException, InvalidObjectException,
                   InvalidInputException {
        functionHandler.dropFunction(Utils.normalizeIdentifier(catName),
        		Utils.normalizeIdentifier(dbName),
                Utils.normalizeIdentifier(funcName));
    }

    @Override
    public Function getFunction(String catName, String dbName, String funcName)
            throws MetaException {
        // Returns the handler's Function for the normalized catalog, database and function name.
        return functionHandler.getFunction(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(funcName));
    }

    @Override
    public List<Function> getAllFunctions(String catName) throws MetaException {
        // Lists every function in the normalized catalog.
        return functionHandler.getAllFunctions(Utils.normalizeIdentifier(catName));
    }

    @Override
    public List<String> getFunctions(String catName, String dbName, String pattern)
            throws MetaException {
        // The pattern stays raw, as in getDatabases, and only the catalog and database are
        // normalized.
        return functionHandler.getFunctions(Utils.normalizeIdentifier(catName),
        		Utils.normalizeIdentifier(dbName), pattern);
    }
    //end function handler

    @Override
    public AggrStats get_aggr_stats_for(String catName, String dbName, String tblName,
                                        List<String> partNames, List<String> colNames)
            throws MetaException, NoSuchObjectException {
        // Aggregated statistics come from the statistics handler for the given raw partition and
        // column name lists.
        return statisticsHandler.get_aggr_stats_for(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName), partNames, colNames);
    }

    @Override
    public List<MetaStoreUtils.ColStatsObjWithSourceInfo> getPartitionColStatsForDatabase(
            String catName, String dbName) throws MetaException, NoSuchObjectException {
        this.timerLogger.beginLog("getPartitionColStatsForDatabase", catName, dbName);
        // Served by the query partition handler rather than the statistics handler, and timed.
        List<MetaStoreUtils.ColStatsObjWithSourceInfo> result = queryPartitionHandler.getPartitionColStatsForDatabase(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName));
        this.timerLogger.endLog();
        return result;
    }

    //begin notification event handler
    @Override
    public NotificationEventResponse getNextNotification(NotificationEventRequest rqst) {
        // Notification requests and events pass through unchanged. The handler owns the event ids.
        return notificationEventHandler.getNextNotification(rqst);
    }

    @Override
    public void addNotificationEvent(NotificationEvent event) {
        notificationEventHandler.addNotificationEvent(event);
    }

    @Override
    public void cleanNotificationEvents(int olderThan) {
        // olderThan is forwarded as an int. Its unit and cutoff rule belong to the handler.
        notificationEventHandler.cleanNotificationEvents(olderThan);
    }

    @Override
    public CurrentNotificationEventId getCurrentNotificationEventId() {
        // Returns the handler's current event id object directly.
        return notificationEventHandler.getCurrentNotificationEventId();
    }

    @Override
    public NotificationEventsCountResponse getNotificationEventsCount(NotificationEventsCountRequest rqst) {
        // The count request is forwarded unchanged.
        return notificationEventHandler.getNotificationEventsCount(rqst);
    }
    //end notification event handler

    @Override
    public void flushCache() {
    }

    @Override
    public ByteBuffer[] getFileMetadata(List<Long> fileIds) throws MetaException {
        // File metadata is not supported. isFileMetadataSupported returns false, so callers that
        // check it first do not reach these throwing methods.
        throw new UnsupportedOperationException();
    }

    @Override
    public void putFileMetadata(List<Long> fileIds, List<ByteBuffer> metadata,
                                FileMetadataExprType type) throws MetaException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isFileMetadataSupported() {
        // Always false, to match the file metadata methods nearby that throw
        // UnsupportedOperationException.
        return false;
    }

    @Override
    public void getFileMetadataByExpr(List<Long> fileIds, FileMetadataExprType type, byte[] expr,
                                      ByteBuffer[] metadatas, ByteBuffer[] exprResults,
                                      boolean[] eliminated) throws MetaException {
        throw new UnsupportedOperationException();
    }

    @Override
    public FileMetadataHandler getFileMetadataHandler(FileMetadataExprType type) {
        // Throws for every type instead of returning null, so callers get no handler of any kind.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getTableCount() throws MetaException {
        // Counts come from the database handler. Only the partition count is timed.
        return databaseHandler.getTableCount();
    }

    @Override
    public int getPartitionCount() throws MetaException {
        this.timerLogger.beginLog("getPartitionCount");
        // Timed with no arguments, since the count covers every table.
        int result = databaseHandler.getPartitionCount();
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public int getDatabaseCount() throws MetaException {
        // Returns the handler's count of databases directly.
        return databaseHandler.getDatabaseCount();
    }

    //begin table constraint handler
    @Override
    public List<SQLPrimaryKey> getPrimaryKeys(String catName, String dbName, String tblName)
            throws MetaException {
        // The dummy-table check runs on the raw names before normalization. A hit returns a new
        // empty mutable list without touching any backend.
        if(Utils.isDummyTable(dbName, tblName)) {
            return new ArrayList<>();
        }
        return tableConstraintHandler.getPrimaryKeys(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName));
    }

    @Override
    public List<SQLForeignKey> getForeignKeys(String catName, String parent_dbName,
                                              String parent_tblName, String foreign_dbName,
                                              String foreign_tblName) throws MetaException {
        // If either the parent or the foreign side is a dummy table, the result is an empty list
        // and the handler is never called.
        if (Utils.isDummyTable(parent_dbName, parent_tblName)
                || Utils.isDummyTable(foreign_dbName, foreign_tblName)) {
            return new ArrayList<>();
        }
        return tableConstraintHandler.getForeignKeys(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(parent_dbName), Utils.normalizeIdentifier(parent_tblName),
                Utils.normalizeIdentifier(foreign_dbName), Utils.normalizeIdentifier(foreign_tblName));
    }

    @Override
    public List<SQLUniqueConstraint> getUniqueConstraints(String catName, String dbName, String tblName)
            throws MetaException {
        // Same dummy-table shortcut as getPrimaryKeys, returning a fresh empty list.
        if(Utils.isDummyTable(dbName, tblName)) {
            return new ArrayList<>();
        }
        return tableConstraintHandler.getUniqueConstraints(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName));
    }

    @Override
    public List<SQLNotNullConstraint> getNotNullConstraints(String catName, String dbName,
                                                            String tblName) throws MetaException {
        // The dummy check comes first, so normalization is skipped for dummy names.
        if(Utils.isDummyTable(dbName, tblName)) {
            return new ArrayList<>();
        }
        return tableConstraintHandler.getNotNullConstraints(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName));
    }

    @Override
    public List<SQLDefaultConstraint> getDefaultConstraints(String catName, String dbName,
                                                            String tblName) throws MetaException {
        // A dummy table has no default constraints to report, so an empty list is returned.
        if(Utils.isDummyTable(dbName, tblName)) {
            return new ArrayList<>();
        }
        return tableConstraintHandler.getDefaultConstraints(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName));
    }

    @Override
    public List<SQLCheckConstraint> getCheckConstraints(String catName, String dbName, String tblName)
            throws MetaException {
        // Same shortcut and routing as the other constraint getters.
        if(Utils.isDummyTable(dbName, tblName)) {
            return new ArrayList<>();
        }
        return tableConstraintHandler.getCheckConstraints(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName));
    }

    @Override
    public List<String> createTableWithConstraints(Table tbl, List<SQLPrimaryKey> primaryKeys,
                                                   List<SQLForeignKey> foreignKeys,
                                                   List<SQLUniqueConstraint> uniqueConstraints,
                                                   List<SQLNotNullConstraint> notNullConstraints,
                                                   List<SQLDefaultConstraint> defaultConstraints,
                                                   List<SQLCheckConstraint> checkConstraints)
            throws InvalidObjectException, MetaException {
        // Here normalization runs before the dummy check, so isDummyTable sees the Table after
        // normalizeIdentifier has acted on it.
        Utils.normalizeIdentifier(tbl);
        // For a dummy table nothing is created and an empty list of constraint names comes back,
        // with the constraint lists ignored.
        if(Utils.isDummyTable(tbl)) {
            return new ArrayList<>();
        }
        return tableConstraintHandler.createTableWithConstraints(tbl, primaryKeys, foreignKeys,
                uniqueConstraints,  notNullConstraints, defaultConstraints, checkConstraints);
    }

    @Override
    public void dropConstraint(String catName, String dbName, String tableName,
                               String constraintName, boolean missingOk) throws NoSuchObjectException {
        // A dummy table makes this a silent no-op, so no NoSuchObjectException is raised whatever
        // missingOk says.
        if(Utils.isDummyTable(dbName, tableName)) {
            return;
        }
        tableConstraintHandler.dropConstraint(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tableName), constraintName, missingOk);
    }

    @Override
    public List<String> addPrimaryKeys(List<SQLPrimaryKey> pks) throws InvalidObjectException, MetaException {
        // Each add method forwards its list unchanged. Every constraint names its own table, so
        // there is no triple here to normalize.
        return tableConstraintHandler.addPrimaryKeys(pks);
    }

    @Override
    public List<String> addForeignKeys(List<SQLForeignKey> fks) throws InvalidObjectException, MetaException {
        return tableConstraintHandler.addForeignKeys(fks);
    }

    @Override
    public List<String> addUniqueConstraints(List<SQLUniqueConstraint> uks)
            throws InvalidObjectException, MetaException {
        // Returns the names the handler reports for the added constraints.
        return tableConstraintHandler.addUniqueConstraints(uks);
    }

    @Override
    public List<String> addNotNullConstraints(List<SQLNotNullConstraint> nns)
            throws InvalidObjectException, MetaException {
        return tableConstraintHandler.addNotNullConstraints(nns);
    }

    @Override
    public List<String> addDefaultConstraints(List<SQLDefaultConstraint> dv)
            throws InvalidObjectException, MetaException {
        return tableConstraintHandler.addDefaultConstraints(dv);
    }

    @Override
    public List<String> addCheckConstraints(List<SQLCheckConstraint> cc)
            throws InvalidObjectException, MetaException {
        // Same forwarding as the other add methods, for check constraints.
        return tableConstraintHandler.addCheckConstraints(cc);
    }
    //end table constraint handler

    //begin common operation handler
    @Override
    public String getMetastoreDbUuid() throws MetaException {
        // Returns the handler's identifier string directly.
        return commonOperationHandler.getMetastoreDbUuid();
    }
    //end common operation handler

    //begin llap operation handler
    @Override
    public void createResourcePlan(WMResourcePlan resourcePlan, String copyFrom, int defaultPoolSize)
            throws AlreadyExistsException, MetaException, InvalidObjectException, NoSuchObjectException {
        // Resource plan and pool methods pass their names and objects to the LLAP operation
        // handler with no normalization.
        llapOperationHandler.createResourcePlan(resourcePlan, copyFrom, defaultPoolSize);
    }

    @Override
    public WMFullResourcePlan getResourcePlan(String name) throws NoSuchObjectException, MetaException {
        // Looks up one plan by raw name. A missing plan is reported as NoSuchObjectException by
        // the handler.
        return llapOperationHandler.getResourcePlan(name);
    }

    @Override
    public List<WMResourcePlan> getAllResourcePlans() throws MetaException {
        return llapOperationHandler.getAllResourcePlans();
    }

    @Override
    public WMFullResourcePlan alterResourcePlan(String name, WMNullableResourcePlan resourcePlan,
                                                boolean canActivateDisabled, boolean canDeactivate,
                                                boolean isReplace) throws AlreadyExistsException, NoSuchObjectException, InvalidOperationException, MetaException {
        // The three flags are forwarded unchanged. The handler decides what activation or
        // replacement they allow.
        return llapOperationHandler.alterResourcePlan(name, resourcePlan, canActivateDisabled,
                canDeactivate, isReplace);
    }

    @Override
    public WMFullResourcePlan getActiveResourcePlan() throws MetaException {
        // Returns the handler's active plan, whatever that is, with no checks here.
        return llapOperationHandler.getActiveResourcePlan();
    }

    @Override
    public WMValidateResourcePlanResponse validateResourcePlan(String name) throws NoSuchObjectException, InvalidObjectException, MetaException {
        // Validation is done entirely by the handler and its response is returned as is.
        return llapOperationHandler.validateResourcePlan(name);
    }

    @Override
    public void dropResourcePlan(String name) throws NoSuchObjectException, MetaException {
        // Drops a plan by its raw name.
        llapOperationHandler.dropResourcePlan(name);
    }

    @Override
    public void createWMTrigger(WMTrigger trigger) throws AlreadyExistsException,
            NoSuchObjectException, InvalidOperationException, MetaException {
        // Triggers, pools and mappings below take their objects or raw names and forward them one
        // to one.
        llapOperationHandler.createWMTrigger(trigger);
    }

    @Override
    public void alterWMTrigger(WMTrigger trigger) throws NoSuchObjectException,
            InvalidOperationException, MetaException {
        llapOperationHandler.alterWMTrigger(trigger);
    }

    @Override
    public void dropWMTrigger(String resourcePlanName, String triggerName)
            throws NoSuchObjectException, InvalidOperationException, MetaException {
        llapOperationHandler.dropWMTrigger(resourcePlanName, triggerName);
    }

    @Override
    public List<WMTrigger> getTriggersForResourcePlan(String resourcePlanName)
            throws NoSuchObjectException, MetaException {
        return llapOperationHandler.getTriggersForResourcePlan(resourcePlanName);
    }

    @Override
    public void createPool(WMPool pool) throws AlreadyExistsException, NoSuchObjectException,
            InvalidOperationException, MetaException {
        llapOperationHandler.createPool(pool);
    }

    @Override
    public void alterPool(WMNullablePool pool, String poolPath) throws AlreadyExistsException,
            NoSuchObjectException, InvalidOperationException, MetaException {
        // poolPath names the pool being altered. The WMNullablePool carries the new values.
        llapOperationHandler.alterPool(pool, poolPath);
    }

    @Override
    public void dropWMPool(String resourcePlanName, String poolPath)
            throws NoSuchObjectException, InvalidOperationException, MetaException {
        llapOperationHandler.dropWMPool(resourcePlanName, poolPath);
    }

    @Override
    public void createOrUpdateWMMapping(WMMapping mapping, boolean update)
            throws AlreadyExistsException, NoSuchObjectException, InvalidOperationException,
            MetaException {
        // The update flag chooses between creating and updating the mapping inside the handler.
        llapOperationHandler.createOrUpdateWMMapping(mapping, update);
    }

    @Override
    public void dropWMMapping(WMMapping mapping)
            throws NoSuchObjectException, InvalidOperationException, MetaException {
        llapOperationHandler.dropWMMapping(mapping);
    }

    @Override
    public void createWMTriggerToPoolMapping(String resourcePlanName, String triggerName,
                                             String poolPath) throws AlreadyExistsException,
            NoSuchObjectException, InvalidOperationException, MetaException {
        // Links a trigger to a pool inside a named plan. All three strings are passed raw.
        llapOperationHandler.createWMTriggerToPoolMapping(resourcePlanName, triggerName, poolPath);
    }

    @Override
    public void dropWMTriggerToPoolMapping(String resourcePlanName, String triggerName,
                                           String poolPath)
            throws NoSuchObjectException, InvalidOperationException, MetaException {
        // The reverse of createWMTriggerToPoolMapping, with the same three raw strings.
        llapOperationHandler.dropWMTriggerToPoolMapping(resourcePlanName, triggerName, poolPath);
    }
    //end llap operation handler

    //begin schema handler
    @Override
    public void createISchema(ISchema schema) throws AlreadyExistsException, MetaException, NoSuchObjectException {
        // Schema objects carry their own names and go to the schema handler unchanged.
        schemaHandler.createISchema(schema);
    }

    @Override
    public void alterISchema(ISchemaName schemaName, ISchema newSchema)
            throws NoSuchObjectException, MetaException {
        // Locates the schema by its ISchemaName and forwards the replacement object unchanged.
        schemaHandler.alterISchema(schemaName, newSchema);
    }

    @Override
    public ISchema getISchema(ISchemaName schemaName) throws MetaException {
        return schemaHandler.getISchema(schemaName);
    }

    @Override
    public void dropISchema(ISchemaName schemaName) throws NoSuchObjectException, MetaException {
        schemaHandler.dropISchema(schemaName);
    }

    @Override
    public void addSchemaVersion(SchemaVersion schemaVersion)
            throws AlreadyExistsException, InvalidObjectException, NoSuchObjectException, MetaException {
        schemaHandler.addSchemaVersion(schemaVersion);
    }

    @Override
    public void alterSchemaVersion(SchemaVersionDescriptor version, SchemaVersion newVersion)
            throws NoSuchObjectException, MetaException {
        schemaHandler.alterSchemaVersion(version, newVersion);
    }

    @Override
    public SchemaVersion getSchemaVersion(SchemaVersionDescriptor version) throws MetaException {
        // Versions are located through the descriptor object, not by separate name strings.
        return schemaHandler.getSchemaVersion(version);
    }

    @Override
    public SchemaVersion getLatestSchemaVersion(ISchemaName schemaName) throws MetaException {
        // Returns the handler's latest version for the named schema.
        return schemaHandler.getLatestSchemaVersion(schemaName);
    }

    @Override
    public List<SchemaVersion> getAllSchemaVersion(ISchemaName schemaName) throws MetaException {
        return schemaHandler.getAllSchemaVersion(schemaName);
    }

    @Override
    public List<SchemaVersion> getSchemaVersionsByColumns(String colName, String colNamespace, String type) throws MetaException {
        // All three search strings are forwarded raw.
        return schemaHandler.getSchemaVersionsByColumns(colName, colNamespace, type);
    }

    @Override
    public void dropSchemaVersion(SchemaVersionDescriptor version)
            throws NoSuchObjectException, MetaException {
        schemaHandler.dropSchemaVersion(version);
    }
    //end schema handler

    //begin serDe handler
    @Override
    public SerDeInfo getSerDeInfo(String serDeName) throws NoSuchObjectException, MetaException {
        // Looks up SerDe information by raw name through the SerDe handler.
        return serDeHandler.getSerDeInfo(serDeName);
    }

    @Override
    public void addSerde(SerDeInfo serde) throws AlreadyExistsException, MetaException {
        // Adds the SerDeInfo object as given.
        serDeHandler.addSerde(serde);
    }
    //end serDe handler

    //begin statistics handler
    @Override
    public void addRuntimeStat(RuntimeStat stat) throws MetaException {
        // Runtime statistics are stored and pruned by the statistics handler. Nothing is
        // normalized.
        statisticsHandler.addRuntimeStat(stat);
    }

    @Override
    public List<RuntimeStat> getRuntimeStats(int maxEntries, int maxCreateTime) throws MetaException {
        // Both limits are forwarded as ints without range checks here.
        return statisticsHandler.getRuntimeStats(maxEntries, maxCreateTime);
    }

    @Override
    public int deleteRuntimeStats(int maxRetainSecs) throws MetaException {
        // Returns the handler's count of deleted entries.
        return statisticsHandler.deleteRuntimeStats(maxRetainSecs);
    }

    @Override
    public List<MetaStoreUtils.FullTableName> getTableNamesWithStats() throws MetaException, NoSuchObjectException {
        // These name listings take no arguments and return the handler's lists directly.
        return statisticsHandler.getTableNamesWithStats();
    }

    @Override
    public List<MetaStoreUtils.FullTableName> getAllTableNamesForStats() throws MetaException, NoSuchObjectException {
        return statisticsHandler.getAllTableNamesForStats();
    }

    @Override
    public Map<String, List<String>> getPartitionColsWithStats(String catName, String dbName, String tableName)
            throws MetaException, NoSuchObjectException {
        this.timerLogger.beginLog("getPartitionColsWithStats", catName, dbName, tableName);
        // Listed under statistics but served by the query partition handler, and timed.
        Map<String, List<String>> result = queryPartitionHandler.getPartitionColsWithStats(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tableName));
        this.timerLogger.endLog();
        return result;
    }
    //end statistics handler

    @Override
    public List<MDBPrivilege> getGroupsDbGrantedTo(String catName, Database db, String groupType,
                                                   String priv) {
        // Only the catalog name is normalized. The Database object, group type and privilege
        // string are passed unchanged.
        return databasePrivilegeHandler.getGroupsDbGrantedTo(Utils.normalizeIdentifier(catName), db, groupType, priv);
    }

    @Override
    public Map<String, String> getKeychainLocationsByDBName(String catName,
                                                            String dbName) throws MetaException {
        // Skips the handlers and asks every backend directly. The timer records the raw names
        // first.
        this.timerLogger.beginLog("getKeychainLocationsByDBName", catName, dbName);
        // The parameters are reassigned so the loop uses normalized names, while the log call
        // above has already recorded the originals.
        catName = Utils.normalizeIdentifier(catName);
        dbName = Utils.normalizeIdentifier(dbName);
        Map<String, String> result = new HashMap<>();
        // Backends are visited in the order getAllUrlKeys gives. When two backends return the same
        // map key, putAll keeps the value from the one visited later. For example, if A then B
        // both return k, the result holds B's value for k.
        for (String urlKey : JdoManager.getAllUrlKeys()) {
            result.putAll(directSqlManager.get(urlKey).getKeychainLocations(catName, dbName));
        }
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public Map<String, String> getTablesLocationsByDBName(String catName,
                                                          String dbName) throws MetaException {
        // Same fan-out and merge as getKeychainLocationsByDBName, using each backend's table
        // locations.
        this.timerLogger.beginLog("getTablesLocationsByDBName", catName, dbName);
        catName = Utils.normalizeIdentifier(catName);
        dbName = Utils.normalizeIdentifier(dbName);
        Map<String, String> result = new HashMap<>();
        // A map key returned by more than one backend ends up with the value from the last backend
        // visited.
        for (String urlKey : JdoManager.getAllUrlKeys()) {
            result.putAll(directSqlManager.get(urlKey).getTablesLocations(catName, dbName));
        }
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public Map<String, List<String>> getPartitionsLocationsByDBName(String catName, String dbName,
                                                                    int offset) throws MetaException {
        this.timerLogger.beginLog("getPartitionsLocationsByDBName", catName, dbName, offset);
        // Unlike the two location methods above, partition locations go through the query
        // partition handler, with offset forwarded.
        Map<String, List<String>> result = queryPartitionHandler.getPartitionsLocationsByDBName(
                Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName), offset);
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public Map<String, List<String>> getAllTablesPrivielgesByDBName(String catName, String dbName,
                                                                    String principalName,
                                                                    String principalType)
            throws MetaException {
        this.timerLogger.beginLog("getAllTablesPrivielgesByDBName", catName, dbName, principalName, principalType);
        Map<String, List<String>> result = new HashMap<>();
        // Normalizes catalog and database on every pass of the loop. principalName and
        // principalType go to each backend unchanged, and the per-backend maps are merged with
        // putAll.
        for (String urlKey : JdoManager.getAllUrlKeys()) {
            result.putAll(directSqlManager.get(urlKey).getAllTablesPrivielges(
            		Utils.normalizeIdentifier(catName), Utils.normalizeIdentifier(dbName), principalName, principalType));
        }
        this.timerLogger.endLog();
        return result;
    }

    @Override
    public List<MTable> getMTablesByDBName(String catName, String dbName) {
        // Forwards catName and dbName as given, without normalization.
        return tableHandler.getMTablesByDBName(catName, dbName);
    }

    @Override
    public boolean saveOrDelPersistentObject(List<Object> persistentObj, boolean isSave) {
        this.timerLogger.beginLog("saveOrDelPersistentObject", persistentObj, isSave);
        // isSave chooses save or delete inside the handler for the whole list, and the handler's
        // success flag is returned.
        boolean isSuccess = commonOperationHandler.saveOrDelPersistentObject(persistentObj, isSave);
        this.timerLogger.endLog();
        return isSuccess;
    }

    @Override
    public void dropConstraint(String catName, String dbName, String tableName,
                               String constraintName) throws NoSuchObjectException {
        // Behaves like the five-argument form with missingOk set to false, after the same
        // dummy-table shortcut.
        if(Utils.isDummyTable(dbName, tableName)) {
            return;
        }
        tableConstraintHandler.dropConstraint(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tableName), constraintName, false);
    }

    @Override
    public void addColumn(String catName, String dbName, String tblName, List<FieldSchema> newColumns,
                          boolean cascade) throws SQLException {
        // Needs the backend key for the table's mapping. The lookup uses dbName and tblName as
        // given, while the call to that backend uses normalized names.
        String urlKey = mappingCache.getRdbKey(dbName, tblName);
        if (urlKey == null) {
            // Without a mapping there is no backend to send the change to, so this fails with
            // SQLException, the only checked exception the method declares.
            throw new SQLException("Table not found, " + dbName + "." + tblName);
        }
        directSqlManager.get(urlKey).addColumn(Utils.normalizeIdentifier(catName),
                Utils.normalizeIdentifier(dbName), Utils.normalizeIdentifier(tblName), newColumns, cascade);
    }

    @Override
    public void updateColumns(String catName, String dbName, String tblName, Table newTable,
                              boolean cascade) throws MetaException {
        // Same lookup as addColumn, but it fails with MetaException because that is what this
        // method declares.
        String urlKey = mappingCache.getRdbKey(dbName, tblName);
        if (urlKey == null) {
            throw new MetaException("Table not found, " + dbName + "." + tblName);
        }
        try {
            // Only the column list from newTable's storage descriptor is sent. Other changes
            // carried by newTable are not applied by this call.
            directSqlManager.get(urlKey).updateColumns(catName, dbName, tblName,
                    newTable.getSd().getCols(), cascade);
        } catch (SQLException e) {
            LOG.error("update partition columns error", e);
            // The SQLException is logged with its stack and rethrown as MetaException carrying its
            // message text.
            throw new MetaException("Failed to update partition columns, " + e.getMessage());
        }
    }

    @Override
    public boolean updateTablesRdbMapping(Table oldTable, Table newTable) throws MetaException {
        // A null on either side is logged as a warning and reported as success, so callers go on
        // without a mapping change.
        if (oldTable == null || newTable == null) {
            LOG.warn("updateTablesRdbMapping but oldTable or newTable is null, " +
                    "ignore. oldTable:{}, newTable:{}", oldTable, newTable);
            return true;
        }
        String oldCatName = Utils.normalizeIdentifier(oldTable.getCatName());
        String oldDbName = Utils.normalizeIdentifier(oldTable.getDbName());
        String oldTblName = Utils.normalizeIdentifier(oldTable.getTableName());
        String newCatName = Utils.normalizeIdentifier(newTable.getCatName());
        String newDbName = Utils.normalizeIdentifier(newTable.getDbName());
        String newTblName = Utils.normalizeIdentifier(newTable.getTableName());
        // If all three normalized name parts match, nothing in the mapping key changed, and the
        // method returns true without opening a connection.
        if (oldCatName.equals(newCatName)
                && oldDbName.equals(newDbName)
                && oldTblName.equals(newTblName)) {
            return true;
        }
        Connection connect = null;
        PreparedStatement mappingStatment = null;
        try {
            // Opens its own master connection rather than using the shared Transaction, and
            // commits on that connection itself.
            connect = JdoManager.createMasterConnection();
            // Autocommit is turned off so the commit and rollback calls below control when the
            // update takes effect.
            connect.setAutoCommit(false);
            mappingStatment = connect.prepareStatement("UPDATE TABLES_RDB_MAPPING SET CAT_NAME = ?, "
                    + "DB_NAME = ? , TBL_NAME = ? WHERE CAT_NAME = ? AND DB_NAME = ? AND TBL_NAME = ?");
            // Parameters one to three are the new name parts and four to six the old ones. For
            // example, renaming c.d.t1 to c.d.t2 binds c, d, t2 and then c, d, t1.
            mappingStatment.setString(1, newCatName);
            mappingStatment.setString(2, newDbName);
            mappingStatment.setString(3, newTblName);
            mappingStatment.setString(4, oldCatName);
            mappingStatment.setString(5, oldDbName);
            mappingStatment.setString(6, oldTblName);
            // The updated-row count is not checked. Zero matched rows still lead to commit and a
            // true result.
            mappingStatment.executeUpdate();
            connect.commit();
            return true;
        } catch (Exception e) {
            LOG.error("Execute updateTableRdbMapping failed, {}.{}.{}",
                    oldCatName, oldDbName, oldTblName, e);
            // A rollback is tried only if a connection was obtained. A failed rollback is logged,
            // and the original error still comes back as MetaException.
            if (connect != null) {
                try {
                    connect.rollback();
                } catch (SQLException e1) {
                    LOG.error("updateTableRdbMapping rollback failed", e1);
                }
            }
            throw new MetaException(e.getMessage());
        } finally {
            try {
                // The statement is closed before the connection, each only if it was created.
                // Close errors are logged and never replace the result or the thrown
                // MetaException.
                if (mappingStatment != null) {
                    mappingStatment.close();
                }
                if (connect != null) {
                    connect.close();
                }
            } catch (Exception e) {
                LOG.error("connection close failed", e);
            }
        }
    }

     @Override
    public void setConf(Configuration conf) {
        // Taken before any static setup, and released in the finally block, so a failure anywhere
        // in setConf still frees the lock for other instances.
        pmfPropLock.lock();
        try {
            this.conf = conf;
            // conf is assigned first because initialize reads the retry settings from this field.
            Converter.setConf(conf);

            // These are class-level calls, which is why the static pmfPropLock guards them rather
            // than an instance lock.
            JdoManager.initialize(conf);
            RdbStatsCache.init(conf);
            directSqlManager.setConf(conf);

            // Only the first setConf on an instance builds the generator and dbType. Later calls
            // keep them even if the configuration changes.
            if (this.sqlGenerator == null){
                try {
                    // The product is chosen from the value of CONNECT_URL_KEY, and
                    // determineDatabaseProduct reports an unrecognized product as SQLException.
                    String productName = MetastoreConf.getVar(conf, MetastoreConf.ConfVars.CONNECT_URL_KEY);
                    this.dbType = DatabaseProduct.determineDatabaseProduct(productName);
                    this.sqlGenerator = new SQLGenerator(this.dbType, conf);
                } catch (SQLException e) {
                    LOG.error("error trying to figure out the database product", e);
                    // MultiJdoException can be thrown here even though setConf declares nothing,
                    // so it must be unchecked. The lock is still released by the finally block.
                    throw new MultiJdoException(e.getMessage());
                }
            }

            // Shuts down this instance's JdoManager before initializing again, so a second setConf
            // on the same store starts from a shut-down manager.
            shutdown();
            // Must come before the handlers are initialized, so they can see a non-null expression
            // proxy.
            setConfInternal(conf);
            this.initialize();

            // Handlers are initialized only after initialize has returned. If every attempt fails,
            // the exception leaves setConf before any handler or directSqlManager is initialized.
            for(IHandler handler : allHandlers) {
                handler.initialize();
            }
            // Runs last, once the JdoManager has been initialized.
            directSqlManager.initialize(jdoManager);

        } finally {
            pmfPropLock.unlock();
        }
    }

    /**
     * Creates the expression proxy only if none exists yet. Later configurations do not replace
     * it.
     */
    private void setConfInternal(Configuration conf){
        if (expressionProxy == null) {
            expressionProxy = PartFilterExprUtil.createExpressionProxy(conf);
        }
    }

    /**
     * Retries JDO setup. For example, with attempts = 3: a retriable failure leaves 2, waits the
     * interval and tries again, and a third failure leaves 0 and rethrows. A non-retriable failure
     * rethrows at once whatever count remains.
     */
    private void initialize(){
        int retryLimit = MetastoreConf.getIntVar(conf, MetastoreConf.ConfVars.HMS_HANDLER_ATTEMPTS);
        long retryInterval = MetastoreConf.getTimeVar(conf,
                MetastoreConf.ConfVars.HMS_HANDLER_INTERVAL, TimeUnit.MILLISECONDS);
        int numTries = retryLimit;
        // With an attempt limit of zero or less the loop body never runs, and the method returns
        // without calling jdoManager.initialize or starting the periodic task.
        while (numTries > 0){
            try {
                this.jdoManager.initialize();
                // The periodic task starts inside the try, so if it fails, that counts as a failed
                // attempt, with the same shutdown and retry as a JDO failure.
                RdbStatsCache.startPeriodTask();
                break;
            } catch (Exception e) {
                // Shutting down after each failure makes the next attempt start from a shut-down
                // manager rather than a half-built one.
                shutdown();
                numTries--;
                boolean retriable = isRetriableException(e);
                if ((numTries > 0) && retriable){
                    LOG.info("Retriable exception while instantiating ObjectStore, retrying."
                            + " {} tries left", numTries, e);
                    try {
                        // If the sleep is interrupted, the interrupt flag is restored and the loop
                        // goes straight on. Because the flag is still set, any later sleep throws
                        // at once, so the remaining attempts run with no wait.
                        Thread.sleep(retryInterval);
                    } catch (InterruptedException ie) {
                        // Restore the interrupted status, since we do not want to catch it.
                        LOG.debug("Interrupted while sleeping before retrying.", ie);
                        Thread.currentThread().interrupt();
                    }
                } else {
                    if (retriable) {
                        LOG.warn("Exception retry limit reached, not retrying any longer.", e);
                    } else {
                        LOG.debug("Non-retriable exception during ObjectStore initialize.", e);
                    }
                    // This rethrow compiles only because nothing in the try declares a checked
                    // exception. Only unchecked exceptions reach here, and they leave setConf
                    // unwrapped.
                    throw e;
                }
            }
        }
    }

  /**
   * Holds one class, JDOCanRetryException. Adding classes here widens what initialize retries.
   */
  private static final Set<Class<? extends Throwable>> retriableExceptionClasses =
      new HashSet<>(Arrays.asList(JDOCanRetryException.class));

  /**
   * Walks the cause chain. For example, a RuntimeException whose cause is a JDOCanRetryException
   * fails both direct checks and then matches through its cause.
   */
  private boolean isRetriableException(Throwable e) {
    if (e == null) {
      return false;
    }
    // This check matches only the exact classes listed. The loop below also accepts their
    // subclasses through isInstance.
    if (retriableExceptionClasses.contains(e.getClass())) {
      return true;
    }
    for (Class<? extends Throwable> c : retriableExceptionClasses) {
      if (c.isInstance(e)) {
        return true;
      }
    }
    // The recursion stops when there is no cause. Throwable.getCause returns null for an exception
    // that is its own cause, so that case ends here too.
    if (e.getCause() == null) {
      return false;
    }
    return isRetriableException(e.getCause());
  }

    @Override
    public Configuration getConf() {
        // Returns the configuration from the last setConf, or null if setConf has not run.
        return conf;
    }
}
