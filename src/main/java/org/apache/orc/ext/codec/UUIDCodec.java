/*
 * Packs hexadecimal identifier strings into binary: each value of 32, 36 or 64 characters becomes
 * a one-byte format tag followed by its hex digits, packed two to a byte. The tag records the
 * length, whether the standard hyphen layout is used and the letter case, which is all
 * decompression needs to rebuild the text. compress gives up on the chunk at the first value that
 * cannot be packed, and decompress reads tagged entries until the input is used up. No state is
 * kept between calls, so reset, close and init do nothing.
 */
package org.apache.orc.ext.codec;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.apache.orc.ext.ColumnCompressionCodec;
import org.apache.orc.ext.ColumnCompressionKind;

public class UUIDCodec implements ColumnCompressionCodec {

    /**
     * ASCII offsets that turn a character into its digit value: '0' is 48, and 'A' and 'a' minus
     * 10 are 55 and 87, so 'B' (66) gives 11.
     */
    private final int numASCIIOffset = 48;
    private final int upperASCIIOffset = 55;
    private final int lowerASCIIOffset = 87;
    private final int HEXBITS = 4;

    private enum Case {
        UPPER, LOWER
    }

    /**
     * value is the tag byte written before each packed entry; binaryLength is the packed size,
     * half the number of hex digits, so 32 digits need 16 bytes.
     */
    private enum UUIDFormat {
        // 128 bits UUID
        STANDARD(1, 36, 16, true, Case.LOWER),
        LOWER_UUID_128(2, 32, 16, false, Case.LOWER),
        LOWER_UUID_256(3, 64, 32, false, Case.LOWER),
        UPPER_UUID_128(4, 32, 16, false, Case.UPPER),
        UPPER_UUID_256(5, 64, 32, false, Case.UPPER),
        UPPER_STANDARD(6, 36, 16, true, Case.UPPER);

        private int value;
        private int originalLength;
        private int binaryLength;
        private boolean withJoiner;
        private Case caseFormat;

        UUIDFormat(int value, int originalLength, int binaryLength, boolean withJoiner, Case caseFormat) {
            this.value = value;
            this.originalLength = originalLength;
            this.binaryLength = binaryLength;
            this.withJoiner = withJoiner;
            this.caseFormat = caseFormat;
        }

        /**
         * Chooses by length, then by case; a null case, from a value made only of digits, gives
         * UPPER_UUID_128 for 32, STANDARD for 36 and UPPER_UUID_256 for 64.
         */
        public static UUIDFormat formatOf(int originalLength, Case caseFormat) {
            switch (originalLength) {
                case 32:
                    if (caseFormat == Case.LOWER) {
                        return LOWER_UUID_128;
                    }
                    return UPPER_UUID_128;
                case 36:
                    if (caseFormat == Case.UPPER) {
                        return UPPER_STANDARD;
                    }
                    return STANDARD;
                case 64:
                    if (caseFormat == Case.LOWER) {
                        return LOWER_UUID_256;
                    }
                    return UPPER_UUID_256;
                default:
                    return null;
            }
        }

        /**
         * Maps a tag byte back to its format for decompression; an unknown tag gives null.
         */
        public static UUIDFormat valueOf(int value) {
            switch (value) {
                case 1:
                    return STANDARD;
                case 2:
                    return LOWER_UUID_128;
                case 3:
                    return LOWER_UUID_256;
                case 4:
                    return UPPER_UUID_128;
                case 5:
                    return UPPER_UUID_256;
                case 6:
                    return UPPER_STANDARD;
                default:
                    return null;
            }
        }

        public static boolean validLength(int originalLength) {
            return originalLength == 32 || originalLength == 36 || originalLength == 64;
        }

        public static int convertLength(int originalLength) {
            // 原始长度为32/36，则binaryLength取16。原始长度为64，则binaryLength取32
            return originalLength < 64 ? 16 : 32;
        }

        public int getValue() {
            return value;
        }

        public int getOriginalLength() {
            return originalLength;
        }

        public int getBinaryLength() {
            return binaryLength;
        }

        public boolean getWithJoiner() {
            return withJoiner;
        }

        public Case getCaseFormat() {
            return caseFormat;
        }
    }

    @Override
    public boolean compress(ByteBuffer input, ByteBuffer output, IntBuffer lengths) {
        // Values lie back to back from input's position and are read by absolute index, so neither
        // input's nor lengths' position moves.
        int offset = input.position();
        for (int i = lengths.position(); i < lengths.limit(); i++) {
            // When a later value is rejected, entries already written for earlier values stay in
            // output.
            if (!compressSingle(input, output, offset, lengths.get(i))) {
                return false;
            }
            offset += lengths.get(i);
        }
        return true;
    }

    @Override
    public void decompress(ByteBuffer input, ByteBuffer output) {
        // Entries carry no lengths, because each tag fixes its own size; a truncated last entry
        // ends in a BufferUnderflowException.
        while (input.position() < input.limit()) {
            decompressSingle(input, output);
        }
        output.flip();
    }

    private boolean compressSingle(ByteBuffer input, ByteBuffer output, int offset, int length) {
        if (!UUIDFormat.validLength(length)) {
            return false;
        }

        int binaryLength = UUIDFormat.convertLength(length);
        Case caseFormat = null;
        // The array starts zeroed, so OR-ing each nibble into it builds every byte.
        byte[] res = new byte[binaryLength];
        // vi counts hex digits only, so skipped hyphens do not shift the packing.
        int vi = 0;
        for (int i = 0; i < length; i++) {
            byte ch = input.get(offset + i);
            // Only a 36-character value has hyphens, and only where the standard form puts them;
            // the length and case of the value decide the format.
            boolean joiner = length == 36 && (i == 8 || i == 13 || i == 18 || i == 23);
            if (joiner != (ch == '-')) {
                return false;
            }
            if (joiner) {
                continue;
            }
            byte hex = 0;
            if ('0' <= ch && ch < '0' + 10) {
                hex = (byte) (ch - numASCIIOffset);
            } else if ('A' <= ch && ch < 'A' + 6) {
                hex = (byte) (ch - upperASCIIOffset);
                // The format records one case, so a value mixing both is rejected; a value made
                // only of digits has no case, and either format of its length restores it.
                if (caseFormat == Case.LOWER) {
                    return false;
                }
                caseFormat = Case.UPPER;
            } else if ('a' <= ch && ch < 'a' + 6) {
                hex = (byte) (ch - lowerASCIIOffset);
                if (caseFormat == Case.UPPER) {
                    return false;
                }
                caseFormat = Case.LOWER;
            } else {
                return false;
            }

            // For example, "a1" first sets res[0] to 0xA0, then to 0xA1.
            if (vi % 2 == 0) {
                res[vi / 2] |= (hex << HEXBITS); // 一个byte中的前4位
            } else {
                res[vi / 2] |= hex; // 一个byte中的后4位
            }
            vi++;
        }

        UUIDFormat format = UUIDFormat.formatOf(length, caseFormat);
        // Room is checked before writing, so output never overflows; a standard 36-character value
        // needs 17 bytes, and a value that does not fit rejects the chunk.
        if (format == null || output.remaining() < binaryLength + 1) {
            return false;
        }
        // 写入格式标识符
        output.put((byte) format.getValue());
        // 写入压缩后的数据
        output.put(res, 0, binaryLength);
        return true;
    }

    private void decompressSingle(ByteBuffer input, ByteBuffer output) {
        // 读取待解压的格式
        UUIDFormat format = UUIDFormat.valueOf(input.get());
        // An unknown tag stops decompression with an exception instead of producing text.
        if (format == null) {
            throw new IllegalArgumentException("Parse UUIDFormat error");
        }

        // A standard entry yields 32 digits and 4 hyphens, the 36 characters it came from, with
        // hyphens after digits 8, 12, 16 and 20.
        for (int i = 0; i < format.getBinaryLength(); i++) {
            byte tmp = input.get();
            byte tmp1 = (byte) ((tmp >> HEXBITS) & 0x0F); // tmp的前四位
            byte tmp2 = (byte) (tmp & 0x0F); // tmp的后四位
            // 需要'-'的两端
            if (format.getWithJoiner() && (i == 4 || i == 6 || i == 8 || i == 10)) {
                output.put((byte) '-');
            }
            // 输出大小写
            output.put((byte) (tmp1 < 10 ? tmp1 + numASCIIOffset : format.getCaseFormat() == Case.LOWER ? tmp1 + lowerASCIIOffset : tmp1 + upperASCIIOffset));
            // Nibbles above 9 become letters in the recorded case, so nibble 11 gives 'B' under
            // tag 4 and 'b' under tag 2.
            output.put((byte) (tmp2 < 10 ? tmp2 + numASCIIOffset : format.getCaseFormat() == Case.LOWER ? tmp2 + lowerASCIIOffset : tmp2 + upperASCIIOffset));
        }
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
        return ColumnCompressionKind.UUID;
    }
}
