/*
 * Stores Base64 text compactly: compress decodes each value's Base64 text into raw bytes and
 * writes them after a variable-length header, and decompress reads each header and encodes those
 * bytes back to Base64 text. Values are framed only by these headers, so decompress walks the
 * input up to its limit. The codec keeps no state, so reset, close and init do nothing.
 */
package org.apache.orc.ext.codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Base64;

import org.apache.orc.ext.ColumnCompressionCodec;
import org.apache.orc.ext.ColumnCompressionKind;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Base64Codec implements ColumnCompressionCodec {

    private static final Logger LOG = LoggerFactory.getLogger(Base64Codec.class);

    @Override
    public boolean compress(ByteBuffer in, ByteBuffer out, IntBuffer lengths) throws IOException {
        // Lengths are read by absolute index, so the lengths buffer's position does not move; in
        // must start at the first value.
        int start = lengths.position();
        int end = lengths.limit();
        int oriLimit = in.limit();
        for (int i = start; i < end; i++) {
            // Narrowing the limit shows the decoder one value only; decoding moves in's position
            // to that limit, so the next value starts there once the original limit is restored.
            in.limit(in.position() + lengths.get(i));
            if (!compressSingle(in, out)) {
                // Stops at the first value that is not valid Base64; headers and bytes written for
                // earlier values stay in out.
                return false;
            }
            in.limit(oriLimit);
        }
        return true;
    }

    public boolean compressSingle(ByteBuffer in, ByteBuffer out) {
        try {
            ByteBuffer res = Base64.getDecoder().decode(in);
            byte[] header = addHeader(res.capacity());
            out.put(header);
            out.put(res);
            return true;
        } catch (Exception e) {
            LOG.info("Base64 compress fail:{}, skip this compress", e.getMessage());
            return false;
        }
    }

    @Override
    public void decompress(ByteBuffer in, ByteBuffer out) throws IOException {
        int oriLimit = in.limit();
        while (in.position() < in.limit()) {
            // A first byte with no leading one bit or more than four gives Integer.MAX_VALUE,
            // which makes the limit set below invalid, so that exception is logged and rethrown.
            int length = parseHeader(in);
            try {
                in.limit(in.position() + length);
                out.put(Base64.getEncoder().encode(in));
            } catch (Exception e) {
                LOG.info("Base64 decompress fail:{}, length:{}", e.getMessage(), length);
                throw e;
            }
            in.limit(oriLimit);
        }
        out.flip();
    }

    /**
     * Writes the length big-endian; the first byte starts with as many one bits
     * as the header has bytes.
     */
    private byte[] addHeader(int length) {
        int lengthBytes = 1;
        // One byte holds lengths below 64 and two bytes hold lengths below 8192; for example, 100
        // needs two bytes, 0x00 0x64, and the marker bits 0x40 and 0x80 turn them into 0xC0 0x64.
        while (length >= 1 << (7 * lengthBytes - 1)) {
            lengthBytes++;
        }
        byte[] b = new byte[lengthBytes];

        for (int i = lengthBytes - 1; i >= 0; i--) {
            b[i] = (byte) (length & 0xFF);
            length = length >> 8;
        }

        while (lengthBytes > 0) {
            b[0] = (byte) (b[0] | (1 << (8 - lengthBytes)));
            lengthBytes--;
        }
        return b;
    }

    private int parseHeader(ByteBuffer buffer) {
        byte b = buffer.get();
        int lengthBytes = 0;
        for (int offset = 7; offset >= 0; offset--) {
            if ((1 & b >> offset) != 0) {
                lengthBytes++;
            } else {
                break;
            }
        }
        if (lengthBytes == 0 || lengthBytes > 4) {
            LOG.info("parseHeader fail: b:{}, lengthBytes:{}",b,lengthBytes);
            return Integer.MAX_VALUE;
        }
        // Masks off the leading ones and the zero bit after them, then appends one byte per extra
        // header byte; 0xC0 0x64 gives 0, then 100.
        int length = ((1 << (8 - lengthBytes)) - 1) & b;
        while (--lengthBytes > 0) {
            int a = 0xFF & buffer.get();
            length = (length << 8) + a;
        }
        return length;
    }

    @Override
    public void reset() {
    }

    @Override
    public void close() {
    }

    @Override
    public void init(String arg) {
    }

    @Override
    public ColumnCompressionKind getKind() {
        return ColumnCompressionKind.BASE64;
    }
}
