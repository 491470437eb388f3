/*
 * Base class for column schema changes on Hudi tables: subclasses implement add, replace and
 * change column. updateHudiExtTableMeta copies a base table's full new column list onto its "_ro"
 * and "_rt" companion tables in the metastore. For base table "orders", those companions are
 * "orders_ro" and "orders_rt".
 */
package org.apache.hadoop.hive.ql.exec.hudi;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.EnvironmentContext;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.metadata.Hive;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.metadata.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HudiSchemaModifier {
  private static final Logger LOG = LoggerFactory.getLogger(HudiSchemaModifier.class);

  protected Configuration conf;

  public HudiSchemaModifier(Configuration conf) {
    this.conf = conf;
  }

  public abstract boolean addColumns(Table tbl, List<FieldSchema> newColumns)
      throws HiveException;

  public abstract boolean replaceColumns(Table tbl, List<FieldSchema> newColumns)
      throws HiveException;

  public abstract boolean changeColumn(Table tbl, String oldColName,
      FieldSchema newColumn, boolean first, String afterCol) throws HiveException;

  /**
   * The input-format check runs before the flag check, so a table with a non-Hoodie input format
   * returns silently even when the flag is off, and a null input format is treated as Hudi. Both
   * companion lookups finish before any alter, so if either lookup throws, nothing has been
   * changed.
   */
  public void updateHudiExtTableMeta(Table tbl, List<FieldSchema> newAllColumns)
      throws HiveException {
    if (tbl.getSd().getInputFormat() != null && !Utilities.isHoodieInputformat(tbl.getSd().getInputFormat())) {
      return;
    }
    if (!HiveConf.getBoolVar(conf, HiveConf.ConfVars.HIVE_EXT_SUPPORT_HUDI_ALTER_SCHEMA_ENABLE)) {
      throw new HiveException("Hudi table not support to alter column schema evolution, "
              + tbl.getDbName() + "." + tbl.getTableName());
    }
    String tableName = tbl.getTableName();
    Hive db = Hive.get(conf, getClass());
    Table hudiRo;
    Table hudiRt;
    try {
      hudiRo = db.getTable(tbl.getDbName(), tbl.getTableName() + "_ro");
      hudiRt = db.getTable(tbl.getDbName(), tbl.getTableName() + "_rt");
    } catch (HiveException e) {
      throw new HiveException("Hudi Table " + tbl.getTableName()
          + " _ro or _rt table not found, please check alter table schema input table, must be hudi base table", e);
    }
    // Both companions receive the same list instance.
    hudiRo.getSd().setCols(newAllColumns);
    hudiRt.getSd().setCols(newAllColumns);
    // The two alters are separate metastore calls; if the second one fails, the _ro table already
    // holds the new columns.
    db.alterTable(hudiRo, new EnvironmentContext());
    db.alterTable(hudiRt, new EnvironmentContext());
    LOG.info("finish alter Hudi _ro and _rt table of schema update. base table: {}", tbl.getDbName() + "." + tbl.getTableName());

  }

}
