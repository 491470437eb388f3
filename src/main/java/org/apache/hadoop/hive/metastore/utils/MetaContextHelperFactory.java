/*
 * Lazily loads MetaContextHelperImpl by reflection once and caches it, falling back to
 * DefaultMetaContextHelperImpl if the class is absent or cannot be built.
 */
package org.apache.hadoop.hive.metastore.utils;

import org.apache.hadoop.hive.metastore.DefaultMetaContextHelperImpl;
import org.apache.hadoop.hive.metastore.MetaContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaContextHelperFactory {
  private static volatile MetaContextHelper metaContextHelper = null;
  private static final Logger LOG = LoggerFactory.getLogger(MetaContextHelperFactory.class);

  public static MetaContextHelper getMetaContextHelperImpl() {
    // Double-checked lookup; the field is volatile, so no thread sees a helper half built.
    if (metaContextHelper == null) {
      synchronized (MetaContextHelperFactory.class) {
        if (metaContextHelper == null) {
          try {
            Class<?> aClass = Class.forName("org.apache.hadoop.hive.metastore.MetaContextHelperImpl");
            metaContextHelper = (MetaContextHelper)aClass.newInstance();
          } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            LOG.warn("getMetaContextHelperImpl failed, and use DefaultMetaContextHelperImpl.",
              e.getMessage());
            // The fallback is not stored in the field, so each later call tries to load the class
            // again and gets a new default instance.
            return new DefaultMetaContextHelperImpl();
          }
        }
      }
    }

    return metaContextHelper;
  }
}
