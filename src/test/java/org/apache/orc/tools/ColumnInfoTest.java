/*
 * Checks that getCOLUMN_SIZE sums only the nine stream sizes, 1 through 256, to 511, leaving out
 * the other arguments.
 */
package org.apache.orc.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColumnInfoTest {

    @Test
    public void columnSizeSumsTheNineStreamSizesOnly() {
        ColumnInfo info = new ColumnInfo("0.75", 1000, 1, 2, 4, 8, 16, 32, 64, 128, 256, "0.5", "9999");

        assertEquals(Long.valueOf(511), info.getCOLUMN_SIZE());
    }
}
