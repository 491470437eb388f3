/*
 * Opens a JDBC connection to the metastore database with the user name and URL from the metastore
 * configuration and a password read either as plain text or passed through a decryption call when
 * a decode flag is set. Connection creation makes at most two attempts, five seconds apart;
 * password lookup and decryption report failure by returning null, which the connection method
 * turns into an SQLException.
 */
package org.apache.hadoop.hive.metastore.utils;

import com.huawei.hadoop.security.crypter.CrypterUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;

public final class DBServiceUtils {
  private static final Log LOG = LogFactory.getLog(DBServiceUtils.class);
  /**
   * Pause in milliseconds before the single retry of getConnection.
   */
  private static final long JDBC_RETRY_SLEEP_TIME = 5000L;

  public static Connection createJDBCConnection(Configuration conf)
      throws SQLException {
    if (null == conf) {
      LOG.error("The input conf is null.");
      throw new SQLException("The input conf is null.");
    }

    String userName = MetastoreConf.getVar(conf, MetastoreConf.ConfVars.CONNECTION_USER_NAME);
    String url = MetastoreConf.getVar(conf, MetastoreConf.ConfVars.CONNECT_URL_KEY);


    // A null here covers a missing password property or a failed decryption.
    String password = getDBServicePasswd(conf);
    if (null == password) {
      LOG.error("Failed to get dbservice password.");
      throw new SQLException("Failed to get dbservice password.");
    }

    Properties props = new Properties();
    props.setProperty("user", userName);
    props.setProperty("password", password);
    try {
      return DriverManager.getConnection(url, props);
    } catch (Exception ex) {
      LOG.warn("Create connection failed and retry after " + JDBC_RETRY_SLEEP_TIME
          + " milliseconds.", ex);
      try {
        Thread.sleep(JDBC_RETRY_SLEEP_TIME);
      } catch (InterruptedException e) {
      }
      // Second and last attempt after the pause; an exception thrown by it is not caught here, so
      // it reaches the caller.
      return DriverManager.getConnection(url, props);
    }
  }


  public static String getDBServicePasswd(Configuration conf) {
    if (null == conf) {
      LOG.error("The input conf is null.");
      return null;
    }

    // The decode flag defaults to false, so when it is unset the stored value is returned as is.
    if (conf.getBoolean(MetastoreConf.ConfVars.CONNECTION_DECODE_ENABLE.getVarname(), false)) {
      return dncryptedStr(conf.get(MetastoreConf.ConfVars.PWD.getVarname()));
    } else {
      return conf.get(MetastoreConf.ConfVars.PWD.getVarname());
    }
  }

  public static String dncryptedStr(final String content) {
    if (null == content) {
      LOG.error("The input is null.");
      return null;
    }
    try {
      return CrypterUtil.decrypt(content);
    } catch (Exception ex) {
      LOG.error("Failed to decode.", ex);
      return null;
    }
  }
}
