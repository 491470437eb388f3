/*
 * Checks that, when no MetaContextHelperImpl is on the test class path, the factory returns
 * DefaultMetaContextHelperImpl.
 */
package org.apache.hadoop.hive.metastore.utils;

import static org.junit.Assert.assertTrue;

import org.apache.hadoop.hive.metastore.DefaultMetaContextHelperImpl;
import org.junit.Test;

public class MetaContextHelperFactoryTest {

  @Test
  public void fallsBackToTheDefaultWhenNoImplementationIsPresent() {
    assertTrue(MetaContextHelperFactory.getMetaContextHelperImpl() instanceof DefaultMetaContextHelperImpl);
  }
}
