/*
 * Compresses a chunk of fixed-length date-time strings by parsing each one with the configured
 * pattern into a timestamp and encoding the sequence with GorillaCompressor; decompress decodes
 * the timestamps and formats them back to text. A chunk needs at least three strings, each exactly
 * as long as the pattern, or compress returns false. The encoder, decoder and bit buffers are
 * created once and reset after each call. reset clears the pattern, so init must run before the
 * codec is reused, and close nulls the helpers for good.
 */
package org.apache.orc.ext.codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.orc.ext.ColumnCompressionCodec;
import org.apache.orc.ext.ColumnCompressionKind;
import org.apache.orc.ext.util.gorilla.ByteBufferBitInput;
import org.apache.orc.ext.util.gorilla.ByteBufferBitOutput;
import org.apache.orc.ext.util.gorilla.ColumnCompressionException;
import org.apache.orc.ext.util.gorilla.DateUtil;
import org.apache.orc.ext.util.gorilla.GorillaCompressor;
import org.apache.orc.ext.util.gorilla.GorillaDecompressor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GorillaCodec implements ColumnCompressionCodec {

    private static final Logger LOG = LoggerFactory.getLogger(GorillaCodec.class);

    private String format;

    /**
     * Byte length every input string must have, set from the pattern's character count in init.
     */
    private int validLength;

    private GorillaCompressor gc;

    private ByteBufferBitOutput bbo;

    private GorillaDecompressor gd;

    private ByteBufferBitInput bbi;

    /**
     * Holds a chunk's timestamps until the whole chunk has parsed, so no bits are written for a
     * chunk that is then rejected.
     */
    private List<Long> compressBuffer;

    private List<String> decompressBuffer;

    public GorillaCodec(String format) {
        init(format);
        gc = new GorillaCompressor();
        bbo = new ByteBufferBitOutput();
        gd = new GorillaDecompressor();
        bbi = new ByteBufferBitInput();
        compressBuffer = new ArrayList<>();
        decompressBuffer = new ArrayList<>();
    }

    @Override
    public boolean compress(ByteBuffer in, ByteBuffer out, IntBuffer lengths) throws IOException {
        int originalSize = in.limit();
        // Strings are read straight from in's backing array, so in must be array-backed; offset
        // advances by each value's length.
        int offset = in.arrayOffset() + in.position();
        int remaining = lengths.remaining();
        if (remaining < 3) {
            LOG.debug("The counts of this chunk less than 3, skip compress.");
            return false;
        }
        try {
            for (int i = 0; i < remaining; i++) {
                int length = lengths.get();
                // With the default pattern "yyyy-MM-dd HH:mm:ss", every value must be 19 bytes; a
                // single other length rejects the chunk.
                if (length != validLength) {
                    LOG.debug("The length of the string date '{}' is different with the length of the specified format '{}'.", length, validLength);
                    resetCompressBuffer();
                    return false;
                }
                compressBuffer.add(DateUtil.toTimestamp(new String(in.array(), offset, length), format));
                offset += length;
            }
        } catch (Exception e) {
            LOG.debug("Parse string time with format: {} failed, skip compress this block.", format, e);
            resetCompressBuffer();
            return false;
        }
        // The bit output is bound to out and seeded with the first timestamp before all values,
        // the first one included, are added.
        gc.initBitOutput(compressBuffer.get(0), bbo.initByteBuffer(out));
        try {
            for (long l : compressBuffer) {
                gc.addValue(l);
            }
        } catch (ColumnCompressionException e) {
            LOG.debug("Compress time value with gorilla failed, skip compress.", e);
            resetCompressBuffer();
            return false;
        }
        gc.writeEOB();
        bbo.reset();
        gc.reset();
        resetCompressBuffer();
        int compressedSize = out.position();
        // Succeeds only when out's position ends below in's limit; ten 19-byte values in a buffer
        // starting at zero give a limit of 190, so at most 189 bytes may be written.
        return compressedSize < originalSize;
    }

    @Override
    public void decompress(ByteBuffer in, ByteBuffer out) throws IOException {
        gd.initBitInput(bbi.initByteBuffer(in));
        // Decoding runs until readValue returns null; the formatted strings are then written back
        // to back, with no separators or lengths.
        Long timestamp = gd.readValue();
        while (timestamp != null) {
            decompressBuffer.add(DateUtil.dateFormat(timestamp, format));
            timestamp = gd.readValue();
        }
        bbi.reset();
        gd.reset();
        for (String s : decompressBuffer) {
            out.put(s.getBytes());
        }
        out.flip();
        resetDecompressBuffer();
    }


    @Override
    public void reset() {
        // Clearing the pattern forces a pooled codec to get init before its next use.
        format = null;
        bbo.reset();
        gc.reset();
        bbi.reset();
        gd.reset();
        resetCompressBuffer();
        resetDecompressBuffer();
    }

    @Override
    public void close() {
        format = null;
        bbo = null;
        gc = null;
        bbi = null;
        gd = null;
        try {
            compressBuffer.clear();
        } catch (UnsupportedOperationException e) {
            LOG.warn("Clear compressBuffer failed.", e);
        } finally {
            compressBuffer = null;
        }
        try {
            decompressBuffer.clear();
        } catch (UnsupportedOperationException e) {
            LOG.warn("Clear decompressBuffer failed.", e);
        } finally {
            decompressBuffer = null;
        }
    }

    @Override
    public ColumnCompressionKind getKind() {
        return ColumnCompressionKind.GORILLA;
    }

    @Override
    public void init(String format) {
        // A null or empty argument falls back to "yyyy-MM-dd HH:mm:ss", so the pattern is never
        // empty.
        if (null == format || format.isEmpty()) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        this.format = format;
        this.validLength = format.length();
    }

    private void resetCompressBuffer() {
        try {
            compressBuffer.clear();
        } catch (UnsupportedOperationException e) {
            LOG.debug("Clear list failed, create a new one.", e);
            compressBuffer = new ArrayList<>();
        }
    }

    private void resetDecompressBuffer() {
        try {
            decompressBuffer.clear();
        } catch (UnsupportedOperationException e) {
            LOG.debug("Clear list failed, create a new one.", e);
            decompressBuffer = new ArrayList<>();
        }
    }
}
