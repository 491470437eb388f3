/*
 * Checks UUIDCodec on hyphenated UUIDs and on plain hex runs of 32 and 64 characters. Each valid
 * value packs to a one-byte header plus its hex digits at two per byte. Unpacking gives back the
 * exact text, case and hyphens included. A single bad value makes the codec refuse the whole
 * chunk.
 */
package org.apache.orc.ext.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UUIDCodecTest {

    private final UUIDCodec codec = new UUIDCodec();

    /**
     * Joins the values and records each length, then flips the lengths so compress reads them from
     * position 0.
     */
    private boolean compress(ByteBuffer out, String... values) {
        ByteBuffer in = ByteBuffer.wrap(String.join("", values).getBytes(StandardCharsets.US_ASCII));
        IntBuffer lengths = IntBuffer.allocate(values.length);
        for (String value : values) {
            lengths.put(value.length());
        }
        lengths.flip();
        return codec.compress(in, out, lengths);
    }

    @Test
    public void packsEachFormatAndUnpacksToTheSameText() {
        String[] values = {
            "123e4567-e89b-12d3-a456-426614174000",
            "123E4567-E89B-12D3-A456-426614174000",
            "0123456789abcdef0123456789abcdef",
            "FEDCBA9876543210FEDCBA9876543210",
            "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"};
        ByteBuffer packed = ByteBuffer.allocate(256);

        assertTrue(compress(packed, values));
        // The two 36-character UUIDs and two 32-digit runs take 4 × (1 + 16) = 68 bytes, and the
        // 64-digit run takes 1 + 32 = 33, for 101 bytes in all.
        assertEquals(4 * (1 + 16) + (1 + 32), packed.position());

        packed.flip();
        ByteBuffer text = ByteBuffer.allocate(256);
        codec.decompress(packed, text);
        assertEquals(String.join("", values), StandardCharsets.US_ASCII.decode(text).toString());
    }

    @Test
    public void rejectsAChunkWithAWrongLengthOrANonHexCharacter() {
        // 35 characters matches neither accepted length. In the second chunk the valid first value
        // does not save it, because the 'g' in the second value is not hex.
        assertFalse(compress(ByteBuffer.allocate(256), "123e4567-e89b-12d3-a456-42661417400"));
        assertFalse(compress(ByteBuffer.allocate(256), "0123456789abcdef0123456789abcdef",
            "0123456789abcdeg0123456789abcdef"));
    }

    @Test
    public void rejectsMixedCaseAndHyphensOutsideTheStandardPlaces() {
        // Lower and upper case mixed in one value is refused; each accepted value is all one case.
        assertFalse(compress(ByteBuffer.allocate(256), "0123456789abCDEF0123456789abcdef"));
        // A 36-character value without hyphens, a 36-character value with a hyphen out of place,
        // and a 32-character value with hyphens are all refused.
        assertFalse(compress(ByteBuffer.allocate(256), "123e4567e89b12d3a456426614174000abcd"));
        assertFalse(compress(ByteBuffer.allocate(256), "123e4567e-89b-12d3-a456-426614174000"));
        assertFalse(compress(ByteBuffer.allocate(256), "0123456789ab-def0123456789abc-ef"));
    }
}
