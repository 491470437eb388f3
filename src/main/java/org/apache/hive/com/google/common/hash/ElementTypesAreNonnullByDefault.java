package org.apache.hive.com.google.common.hash;

/**
 * Marks a type whose parameters, return values and fields are non-null unless annotated otherwise.
 */
@interface ElementTypesAreNonnullByDefault {
}
