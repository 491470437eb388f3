/*
 * Declares a codec for one column's values. compress takes a chunk of values laid end to end, with
 * their lengths in a separate buffer, and may refuse the chunk. decompress restores the text.
 */
package org.apache.orc.ext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * A codec for the values of one column; a chunk holds several values laid end to end.
 */
public interface ColumnCompressionCodec {
    /**
     * Compresses the values of one chunk.
     *
     * @param in the values, laid end to end from its position
     * @param out receives the compressed chunk
     * @param lengths the length of each value, from its position to its limit
     * @return false when the codec cannot take this chunk
     */
    boolean compress(ByteBuffer in, ByteBuffer out, IntBuffer lengths) throws IOException;

    /**
     * Restores the values of a chunk; out is flipped for reading afterwards.
     */
    void decompress(ByteBuffer in, ByteBuffer out) throws IOException;

    void reset();

    void close();

    /**
     * arg is a codec-specific setting, and this interface puts no rule on its form.
     */
    void init(String arg);

    /**
     * Says which kind, UUID or BASE64, the implementation is.
     */
    ColumnCompressionKind getKind();
}
