/*
 * Implements ORC's ZSTD compression with the zstd-jni library, copying a buffer's readable bytes
 * into an array and compressing or decompressing them in one call. The level starts at 6 and can
 * be changed through setCompresssLevel; reset restores 6, and close hands the codec back to
 * OrcCodecPool.
 */
package org.apache.orc.ext.codec;

import com.github.luben.zstd.Zstd;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.orc.CompressionCodec;
import org.apache.orc.CompressionKind;
import org.apache.orc.impl.OrcCodecPool;

public class ZstdJniCodec implements CompressionCodec, ModifyCompressLevelCodec, Cloneable {

    private int level;

    public static final int DEFAULT_COMPRESSION = 6;

    public static final int FASTEST_COMPRESSION = 1;

    public ZstdJniCodec() {
        this.level = DEFAULT_COMPRESSION;
    }

    private ZstdJniCodec(int level) {
        this.level = level;
    }

    @Override
    public boolean compress(ByteBuffer in, ByteBuffer out, ByteBuffer overflow, Options options) throws IOException {
        int length = in.remaining();
        int OutSize =length;
        try  {
            // The bytes between position and limit are copied from in's backing array, so in must
            // be array-backed, and its position is not moved.
            byte[] inBytes = Arrays.copyOfRange(in.array(),in.arrayOffset() + in.position(),in.arrayOffset() + in.limit());
            byte[] outBytes = Zstd.compress(inBytes, level);
            OutSize = outBytes.length;
            if (out.remaining() >= outBytes.length) {
                out.put(outBytes);
            } else {
                // offset counts the compressed bytes that fit in out; the rest must fit whole in
                // overflow, so 500 compressed bytes with 300 free in out need 200 free there.
                int offset = out.remaining();
                out.put(outBytes,0,out.remaining());
                if (overflow == null) {
                    // Without overflow the block does not fit, so it is reported as not compressed.
                    return false;
                }
                out = overflow;

                if (out.remaining() < outBytes.length - offset) {
                    return false;
                }
                out.put(outBytes,offset,outBytes.length - offset);
            }
        } catch (Throwable e) {
            // result is decided by the sizes known so far
        }
        // If a failure comes before Zstd.compress returns, OutSize still equals the input length
        // and the result is false; otherwise 1000 bytes compressed to 300 give true.
        return length > OutSize;
    }

    @Override
    public void decompress(ByteBuffer in, ByteBuffer out) throws IOException {
        try  {
            byte[] inBytes = Arrays.copyOfRange(in.array(),in.arrayOffset() + in.position(),in.arrayOffset() + in.limit());
            byte[] outBytes = Zstd.decompress(inBytes,out.remaining());
            out.put(outBytes);
        } catch (RuntimeException dfe) {
            throw new IOException("Bad compression data", dfe);
        } finally {
            // out is flipped even when decompression fails, and in's position reaches its limit
            // only on success.
            out.flip();
        }
        in.position(in.limit());
    }

    @Override
    public void reset() {
        // A pooled codec thus loses any level set through setCompresssLevel.
        this.level = DEFAULT_COMPRESSION;
    }

    @Override
    public void destroy() {

    }

    @Override
    public CompressionKind getKind() {
        return CompressionKind.ZSTD;
    }

    @Override
    public void close() {
        OrcCodecPool.returnCodec(CompressionKind.ZSTD, this);
    }

    /**
     * set the real present compress level of codec
     *
     * @param level
     */
    @Override
    public void setCompresssLevel(int level) {
        this.level = level;
    }

    @Override
    protected ZstdJniCodec clone() {
        ZstdJniCodec zstdJniCodec = null;
        try {
            // Copies the level field by field; because the class implements Cloneable, the catch
            // is never reached.
            zstdJniCodec = (ZstdJniCodec) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return zstdJniCodec;
    }

    /**
     * Shared options that ignore speed and data modifiers: copy returns this same object, and any
     * two instances of this class are equal, with hash 0.
     */
    private static final CompressionCodec.Options DEFAULT_OPTION = new Options() {
        @Override
        public Options copy() {
            return this;
        }

        @Override
        public Options setSpeed(SpeedModifier newValue) {
            return this;
        }

        @Override
        public Options setData(DataKind newValue) {
            return this;
        }

        @Override
        public boolean equals(Object other) {
            return other != null && getClass() == other.getClass();
        }

        @Override
        public int hashCode() {
            return 0;
        }
    };
    @Override
    public Options getDefaultOptions() {
        // no support for modifiers
        return DEFAULT_OPTION;
    }
}
