/*
 * Checks how TranslateToInsensitiveUrl hides addresses. The first two octets of an IP become '*',
 * with scheme, port and path kept. A host name becomes '*.*.*.*', and its port is dropped.
 */
package org.apache.hadoop.hive.metastore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TranslateToInsensitiveUrlTest {

    @Test
    public void masksTheHostOfAnIpOrUrl() {
        assertEquals("*.*.113.60", TranslateToInsensitiveUrl.getInsensitiveIP("203.0.113.60"));
        assertEquals("http://*.*.113.60:10010/db/tbl",
            TranslateToInsensitiveUrl.getInsensitiveIP("http://203.0.113.60:10010/db/tbl"));
        assertEquals("spark://*.*.*.*", TranslateToInsensitiveUrl.getInsensitiveIP("spark://node-a:7076"));
        assertEquals("http://*.*.113.60/db", TranslateToInsensitiveUrl.getInsensitiveIP("http://203.0.113.60/db"));
        // Without the // after the scheme, the text is not read as a URL and null comes back.
        assertNull(TranslateToInsensitiveUrl.getInsensitiveIP("http:203.0.113.60"));
    }

    @Test
    public void replacesTheLastIpEverywhereItStands() {
        assertEquals("from 198.51.100.7 to *.*.113.60, again *.*.113.60",
            TranslateToInsensitiveUrl.replaceIpInString("from 198.51.100.7 to 203.0.113.60, again 203.0.113.60"));
        assertEquals("no address here", TranslateToInsensitiveUrl.replaceIpInString("no address here"));
    }

    @Test
    public void makeInfoInsensitiveMasksTheWholeCommand() {
        // The whole command becomes ###, key and value alike.
        assertEquals("###", TranslateToInsensitiveUrl.makeInfoInsensitive("{password=secret}"));
    }
}
