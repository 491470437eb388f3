/*
 * Unchecked JDO exception raised by the multi-database JDO layer, for example when no master
 * persistence manager exists.
 */
package org.apache.hadoop.hive.metastore.multi;

import javax.jdo.JDOException;

/**
 * 重写JDO异常
 */
public class MultiJdoException extends JDOException {

  public MultiJdoException(String errMsg) {
    super(errMsg);
  }

  public MultiJdoException(String errMsg, Throwable throwable) {
    super(errMsg, throwable);
  }
}
