/*
 * Records the database, table and set of source column names that a column traces back to. Column
 * names accumulate through the two setSourceColName overloads, which create the set lazily.
 * Equality and hashing cover all three fields, so two records match only when their name sets are
 * equal. The copy constructor gives the copy its own HashSet, while the three-argument constructor
 * keeps the caller's set reference.
 */
package org.apache.hadoop.hive.ql.exec;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class OriginalColumnInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  private String databaseName;

  private String tableName;

  private Set<String> sourceColName;

  public static long getSerialVersionUID() {
    return serialVersionUID;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public Set<String> getSourceColName() {
    return sourceColName;
  }

  /**
   * Adds one name and creates the set on first use; a null name is stored as an element, since
   * HashSet accepts null.
   */
  public void setSourceColName(String colName) {
    if (this.sourceColName == null) {
      sourceColName = new HashSet<>();
    }
    sourceColName.add(colName);
  }

  /**
   * Merges rather than replaces. A null argument is ignored; otherwise the names are copied into a
   * new set or added to the existing one, so passing {a} and then {b} leaves {a, b}.
   */
  public void setSourceColName(Set<String> sourceColName) {
    if (sourceColName == null) {
      return;
    }
    if (this.sourceColName == null) {
      this.sourceColName = new HashSet<>(sourceColName);
    } else {
      this.sourceColName.addAll(sourceColName);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OriginalColumnInfo that = (OriginalColumnInfo) o;
    return Objects.equals(databaseName, that.databaseName) && Objects
        .equals(tableName, that.tableName) && Objects.equals(sourceColName, that.sourceColName);
  }

  /**
   * The hash depends on the mutable name set, so adding names after the object is used as a hash
   * key changes its hash.
   */
  @Override
  public int hashCode() {
    return Objects.hash(databaseName, tableName, sourceColName);
  }

  public OriginalColumnInfo(String databaseName, String tableName) {
    this.databaseName = databaseName;
    this.tableName = tableName;
  }

  /**
   * Keeps the given set itself, so later setSourceColName calls add into the caller's set.
   */
  public OriginalColumnInfo(String databaseName, String tableName, Set<String> sourceColName) {
    this.databaseName = databaseName;
    this.tableName = tableName;
    this.sourceColName = sourceColName;
  }

  public OriginalColumnInfo(OriginalColumnInfo originalColumnInfo) {
    this.databaseName = originalColumnInfo.getDatabaseName();
    this.tableName = originalColumnInfo.getTableName();
    this.sourceColName = originalColumnInfo.getSourceColName() == null
        ? null : new HashSet<>(originalColumnInfo.getSourceColName());
  }
}
