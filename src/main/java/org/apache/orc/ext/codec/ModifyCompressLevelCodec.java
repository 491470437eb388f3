package org.apache.orc.ext.codec;

import org.apache.orc.CompressionCodec;

/**
 * A compression codec whose level can be changed after it is created.
 */
public interface ModifyCompressLevelCodec extends CompressionCodec {
    /**
     * set the real present compress level of codec
     * @param compressLevel
     */
    void setCompresssLevel(int compressLevel);
}
