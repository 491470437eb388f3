/*
 * Builds the multi-version helper and utilities by reflection, so their implementations are chosen
 * at run time. A missing class, or one that cannot be instantiated through its no-argument
 * constructor, is logged as a warning. The matching Default implementation is then returned
 * instead of failing the caller.
 */
package org.apache.hadoop.hive.ql.metadata.multiversion;

import org.apache.hadoop.hive.ql.metadata.Hive;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiVersionFactory {
    private static final Logger LOG = LoggerFactory.getLogger(MultiVersionFactory.class);

    public static MultiVersionHelper getMultiVersionHelperImpl(Hive hive) {
        // The helper class name comes from the Hive configuration, with a built-in default when
        // the key is unset.
        String className = hive.getConf().get("hive-ext.metastore.multi.version.helper.class", "org.apache.hadoop.hive.ql.metadata.multiversion.MultiVersionHelperImpl");
        try {
            Class<?> aClass = Class.forName(className);
            MultiVersionHelper multiVersionHelper = (MultiVersionHelper) aClass.newInstance();
            // Callers receive whatever setHive returns, not the new instance itself.
            return multiVersionHelper.setHive(hive);
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            LOG.warn("getMultiVersionHelperImpl by " + className + " failed, " + e.getMessage());
            return new DefaultMultiVersionHelperImpl<>();
        }
    }

    public static MultiVersionUtils getMultiVersionUtils() {
        try {
            Class<?> aClass = Class.forName("org.apache.hadoop.hive.ql.metadata.DliHiveUtils");
            return (MultiVersionUtils) aClass.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            LOG.warn("getMultiVersionUtils failed, " + e.getMessage());
            return new DefaultMultiVersionUtils();
        }
    }
}
