package org.apache.hadoop.hive.ql.hooks;

import org.apache.hadoop.hive.ql.Context;

/**
 * Implementations must return the complete command text, not only the changed part.
 */
public interface PreParseHook extends Hook {
/**
 * Custom parsing implementation.
 *
 * @param context the context
 * @param command the command to be parsed
 * @return the full resulting command after parsing
 */
String getCustomCommand(Context context, String command) throws Exception;
}
