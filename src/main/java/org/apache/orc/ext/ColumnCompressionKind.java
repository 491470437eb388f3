/*
 * Lists the column codec kinds that getKind can return.
 */
package org.apache.orc.ext;

/**
 * The kinds of column compression codec.
 */
public enum ColumnCompressionKind {
    UUID, BASE64
}
