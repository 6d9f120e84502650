package com.alnofen.client.voice.mumble;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads and writes Mumble's variable-length integer encoding (VarInt).
 *
 * <p>Encoding rules:
 * <ul>
 *   <li>1st byte {@code 0xxxxxxx}         →  7-bit value  (0 – 127)</li>
 *   <li>1st byte {@code 10xxxxxx}         → 14-bit value  (128 – 16,383)</li>
 *   <li>1st byte {@code 110xxxxx}         → 21-bit value  (16,384 – 2,097,151)</li>
 *   <li>1st byte {@code 1110xxxx}         → 28-bit value  (2,097,152 – 268,435,455)</li>
 *   <li>1st byte {@code 111100xx}         → 32-bit value in next 4 bytes (big-endian)</li>
 *   <li>1st byte {@code 111101xx}         → 64-bit value in next 8 bytes (big-endian)</li>
 *   <li>1st byte {@code 111110xx}         → bitwise complement of the following VarInt</li>
 * </ul>
 */
public final class MumbleVarInt {

    private MumbleVarInt() {
        // Utility class — do not instantiate.
    }

    /**
     * Reads one VarInt from the stream.
     *
     * @param in stream to read from
     * @return decoded value (may be negative)
     * @throws IOException if the stream ends before the first byte
     */
    public static long read(DataInputStream in) throws IOException {
        // Only a missing first byte raises IOException; later bytes are read without that check.
        int b = in.read();
        if (b < 0) {
            throw new IOException("End of stream reading varint");
        }

        if ((b & 0x80) == 0x00) {
            // 0xxxxxxx — 7-bit
            return b & 0x7F;
        }
        // For example, bytes 0x81 0x2C decode to (1 << 8) | 0x2C = 300.
        if ((b & 0xC0) == 0x80) {
            // 10xxxxxx — 14-bit
            int b2 = in.read();
            // The cast to long comes before the shift so the high bits are kept in a long result.
            return ((long)(b & 0x3F) << 8) | (b2 & 0xFF);
        }
        if ((b & 0xE0) == 0xC0) {
            // 110xxxxx — 21-bit
            int b2 = in.read();
            int b3 = in.read();
            return ((long)(b & 0x1F) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
        }
        if ((b & 0xF0) == 0xE0) {
            // 1110xxxx — 28-bit
            int b2 = in.read();
            int b3 = in.read();
            int b4 = in.read();
            return ((long)(b & 0x0F) << 24) | ((b2 & 0xFF) << 16)
                    | ((b3 & 0xFF) << 8) | (b4 & 0xFF);
        }
        // The two low bits of the prefix byte carry no value in this form.
        if ((b & 0xFC) == 0xF0) {
            // 111100xx — 32-bit big-endian unsigned
            return ((long) in.read() << 24)
                    | ((long) in.read() << 16)
                    | ((long) in.read() << 8)
                    |  in.read();
        }
        if ((b & 0xFC) == 0xF4) {
            // 111101xx — 64-bit big-endian
            long v = 0;
            for (int i = 7; i >= 0; i--) {
                v |= ((long) in.read()) << (i * 8);
            }
            return v;
        }
        // Recursive; for example, 0xF8 0x05 decodes to ~5 = -6.
        if ((b & 0xFC) == 0xF8) {
            // 111110xx — negative value; the stored value is the bitwise complement
            return ~read(in);
        }
        // Unsupported prefix
        return -1L;
    }

    /**
     * Encodes a long value as a Mumble VarInt byte array.
     *
     * @param value the value to encode (assumed non-negative)
     * @return encoded bytes
     */
    public static byte[] encode(long value) {
        // Picks the shortest form, so encode(300) gives 0x81 0x2C, matching the read example.
        if (value < 0x80L) {
            return new byte[]{ (byte)(value & 0x7F) };
        }
        if (value < 0x4000L) {
            return new byte[]{
                    (byte)(0x80 | ((value >> 8) & 0x3F)),
                    (byte)(value & 0xFF)
            };
        }
        if (value < 0x200000L) {
            return new byte[]{
                    (byte)(0xC0 | ((value >> 16) & 0x1F)),
                    (byte)((value >> 8) & 0xFF),
                    (byte)(value & 0xFF)
            };
        }
        // Values of 0x10000000 and above take the 5-byte 0xF0 form. The 64-bit and complement
        // prefixes are never produced here.
        if (value < 0x10000000L) {
            return new byte[]{
                    (byte)(0xE0 | ((value >> 24) & 0x0F)),
                    (byte)((value >> 16) & 0xFF),
                    (byte)((value >> 8) & 0xFF),
                    (byte)(value & 0xFF)
            };
        }
        // 32-bit
        return new byte[]{
                (byte) 0xF0,
                (byte)((value >> 24) & 0xFF),
                (byte)((value >> 16) & 0xFF),
                (byte)((value >> 8) & 0xFF),
                (byte)(value & 0xFF)
        };
    }

    /**
     * Encodes a value and appends its bytes to the given output stream.
     *
     * @param out   stream to write to
     * @param value value to encode
     * @throws IOException on write failure
     */
    public static void write(OutputStream out, long value) throws IOException {
        out.write(encode(value));
    }
}
