/*
 * Checks ZstdJniCodec as an ORC compression codec. Repetitive text packs smaller and restores byte
 * for byte. compress returns false for input that does not shrink or does not fit the output. A
 * higher level packs smaller until reset restores the default. close hands the codec to
 * OrcCodecPool. compress takes the input, the output, an overflow buffer that may be null, and the
 * options.
 */
package org.apache.orc.ext.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.apache.orc.CompressionKind;
import org.apache.orc.impl.OrcCodecPool;
import org.junit.Test;

public class ZstdJniCodecTest {

    @Test
    public void compressesRepetitiveTextAndRestoresIt() throws Exception {
        ZstdJniCodec codec = new ZstdJniCodec();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            // Seven distinct lines repeated 200 times give the codec plenty of repetition to find.
            text.append("hive orc column ").append(i % 7).append('\n');
        }
        byte[] original = text.toString().getBytes(StandardCharsets.UTF_8);
        // The output is only as large as the input, so compress can succeed here only if the data
        // shrinks.
        ByteBuffer packed = ByteBuffer.allocate(original.length);

        assertTrue(codec.compress(ByteBuffer.wrap(original), packed, null, codec.getDefaultOptions()));
        assertTrue(packed.position() < original.length);

        packed.flip();
        ByteBuffer restored = ByteBuffer.allocate(original.length);
        codec.decompress(packed, restored);
        byte[] result = new byte[restored.remaining()];
        restored.get(result);
        assertArrayEquals(original, result);
    }

    @Test
    public void reportsRandomBytesAsNotCompressed() throws Exception {
        // Sixteen seeded random bytes have no repetition to remove, so compress is expected to
        // return false for them.
        byte[] noise = new byte[16];
        new Random(7).nextBytes(noise);
        ZstdJniCodec codec = new ZstdJniCodec();

        assertFalse(codec.compress(ByteBuffer.wrap(noise), ByteBuffer.allocate(64), null,
            codec.getDefaultOptions()));
    }

    @Test
    public void aHigherLevelPacksSmallerAndResetRestoresTheDefault() throws Exception {
        byte[] original = wordText();
        ZstdJniCodec codec = new ZstdJniCodec();

        int atDefault = packedSize(codec, original);
        // On the same text, level 19 must give a smaller output than the default. After reset the
        // size must match the first run exactly, showing that the level is back at the default.
        codec.setCompresssLevel(19);
        assertTrue(packedSize(codec, original) < atDefault);
        codec.reset();
        assertEquals(atDefault, packedSize(codec, original));
    }

    @Test
    public void reportsABlockThatDoesNotFitAsNotCompressed() throws Exception {
        byte[] original = wordText();
        ZstdJniCodec codec = new ZstdJniCodec();

        assertFalse(codec.compress(ByteBuffer.wrap(original), ByteBuffer.allocate(100), null,
            codec.getDefaultOptions()));
        // A 100-byte output plus a 100-byte overflow buffer is still too small for the packed
        // text, so the second call fails as well.
        assertFalse(codec.compress(ByteBuffer.wrap(original), ByteBuffer.allocate(100),
            ByteBuffer.allocate(100), codec.getDefaultOptions()));
    }

    private static byte[] wordText() {
        // Seed 11 makes the text identical on every run, so the sizes compared in the level test
        // stay stable.
        Random random = new Random(11);
        String[] words = {"hive", "orc", "stripe", "column", "metastore", "partition", "table"};
        StringBuilder text = new StringBuilder();
        while (text.length() < 40000) {
            text.append(words[random.nextInt(words.length)]).append(random.nextInt(1000)).append(' ');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static int packedSize(ZstdJniCodec codec, byte[] data) throws Exception {
        ByteBuffer packed = ByteBuffer.allocate(data.length);
        assertTrue(codec.compress(ByteBuffer.wrap(data), packed, null, codec.getDefaultOptions()));
        return packed.position();
    }

    @Test
    public void closeReturnsTheCodecToThePool() {
        // Clearing the pool first leaves the codec that close returns as the only ZSTD codec
        // there, so getCodec must hand back that same object.
        OrcCodecPool.clear();
        ZstdJniCodec codec = new ZstdJniCodec();

        codec.close();

        assertSame(codec, OrcCodecPool.getCodec(CompressionKind.ZSTD));
    }
}
