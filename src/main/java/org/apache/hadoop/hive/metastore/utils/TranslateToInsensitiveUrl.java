package org.apache.hadoop.hive.metastore.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Masks IP addresses and passwords before they are logged.
 */

public class TranslateToInsensitiveUrl {
    private static final Log LOG = LogFactory.getLog(TranslateToInsensitiveUrl.class);

    static Pattern ipPattern;
    static {
        // Matches one dotted IPv4 address with each octet 0 to 255, without leading zeros.
        String rex = "(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])";
        ipPattern = Pattern.compile(rex);
    }

    /**
     * method for handling IP and URI
     * IP: "203.0.113.60"  ===> "*.*.113.60"
     * URI: "spark://node-a:7076"  ===> "spark://*.*.*.*"
     * "http://203.0.113.60:10010/xxx/xxx/xxx"  ===> "http://*.*.113.60:10010/xxx/xxx/xxx"
     * "http://203.0.113.60/xxx"  ===> "http://*.*.113.60/xxx"
     */
    public static String getInsensitiveIP(String sensitiveIp) {
        String returnURL = "";
        try {
            if (!sensitiveIp.startsWith("http") && !sensitiveIp.startsWith("spark")) {
                if(sensitiveIp.contains(":")) {
                    String[] arr = sensitiveIp.split("\\.", 3);
                    return "*.*." + arr[2];
                } else {
                    String[] arr = sensitiveIp.split("\\.", 3);
                    return "*.*." + arr[2];
                }
            } else {
                String[] arr = sensitiveIp.split("//");
                returnURL = arr[0] + "//";
                // A host without a port keeps the rest of the URL after the masked host.
                String [] ipPort = arr[1].split(":");
                arr = ipPort[0].split("\\.", 3);
                if(arr.length == 3) {
                    // When the URI host has no dot, as with a hostname, the whole host is masked.
                    return returnURL + "*.*." + arr[2] + (ipPort.length > 1 ? ":" + ipPort[1] : "");
                } else {
                    return returnURL + "*.*.*.*";
                }
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            LOG.warn("failed to get insensitive IP, wrong format of URI");
            return null;
        }
    }

    /** get the last IP from a given string, which can have different format. And replace it.
     * format 1 : xxx xxx xxx hostname=203.0.113.60 xxx
     * format 2 : xxx xxx xxx hostname=http://203.0.113.60:10010:xxx/xxx xxx
     */
    public static String replaceIpInString(String appname) {
        String result1 = "";
        Matcher match=ipPattern.matcher(appname);
        // Only the last IP match in the string is kept.
        while (match.find()) {
            result1 = match.group(0);
        }

        if(result1 == null || result1.isEmpty() || getInsensitiveIP(result1) == null) {
            return appname;
        } else {
            // Replaces every occurrence of that address, not only the last one.
            return appname.replace(result1, getInsensitiveIP(result1));
        }
    }
    /**
     * if metastore's log have some password, use this method to make it Insensitive
     * e.g. javax.jdo.option.ConnectionPassword =xxxx,
     *
     * @param cmd metastore's cmd to execute
     * @return a fixed mask that replaces the whole cmd
     */
    public static String makeInfoInsensitive(String cmd) {
        try {
            try {
                int passwdIndex = cmd.indexOf("password");
                int firstIndex = cmd.indexOf("=",passwdIndex);
                int lastIndex = cmd.indexOf(",",firstIndex);
                if (lastIndex == -1) {
                    lastIndex = cmd.indexOf("}",firstIndex);
                }
                String insensitivePasswd = "***";
                // The result of replace is discarded; the return value is always the fixed mask.
                cmd.replace(cmd.substring(firstIndex + 1,lastIndex),insensitivePasswd);
            } catch (Exception e) {
                LOG.error("makeInfoInsensitive meet exception: " + e.getMessage());
            }
        } finally {
            // Returning from finally swallows any exception, including the NullPointerException
            // thrown for a null cmd.
            return "###";
        }
    }
}
