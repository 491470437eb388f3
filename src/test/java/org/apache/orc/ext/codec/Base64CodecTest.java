/*
 * Checks that Base64Codec stores each base64 value as its decoded bytes behind a length header and
 * restores the same text. It also checks that the codec refuses a chunk holding a value that is
 * not base64.
 */
package org.apache.orc.ext.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class Base64CodecTest {

    private final Base64Codec codec = new Base64Codec();

    /**
     * Fills size bytes with i*37, truncated to a byte, so the values vary, and then encodes them:
     * 10 bytes give 16 characters and 100 bytes give 136.
     */
    private static String base64Of(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 37);
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static IntBuffer lengthsOf(String... values) {
        IntBuffer lengths = IntBuffer.allocate(values.length);
        for (String value : values) {
            lengths.put(value.length());
        }
        // The flip makes the lengths readable from position 0, because compress reads them from
        // position to limit.
        lengths.flip();
        return lengths;
    }

    @Test
    public void storesDecodedBytesBehindOneAndTwoByteHeaders() throws Exception {
        // 10 decoded bytes take a one-byte header and 100 a two-byte one.
        String shortValue = base64Of(10);
        String longValue = base64Of(100);
        ByteBuffer in = ByteBuffer.wrap((shortValue + longValue).getBytes(StandardCharsets.US_ASCII));
        ByteBuffer packed = ByteBuffer.allocate(512);

        assertTrue(codec.compress(in, packed, lengthsOf(shortValue, longValue)));
        // 1 + 10 + 2 + 100 = 113: each decoded payload plus its header, with none of the base64
        // text itself.
        assertEquals(1 + 10 + 2 + 100, packed.position());

        packed.flip();
        ByteBuffer text = ByteBuffer.allocate(512);
        codec.decompress(packed, text);
        assertEquals(shortValue + longValue, StandardCharsets.US_ASCII.decode(text).toString());
    }

    @Test
    public void rejectsAValueThatIsNotBase64() throws Exception {
        String value = "not base64!";
        ByteBuffer in = ByteBuffer.wrap(value.getBytes(StandardCharsets.US_ASCII));

        // The space and the '!' are outside the base64 alphabet, so compress returns false.
        assertFalse(codec.compress(in, ByteBuffer.allocate(64), lengthsOf(value)));
    }
}
