/*
 * Encodes and decodes 32-bit integers as base-128 varints in the Protocol Buffers layout: seven
 * data bits per byte, low bits first, with the top bit set on every byte except the last. The
 * reader also accepts the ten-byte form of negative values and keeps only their low 32 bits.
 * Reaching the end of the stream partway through a value throws IllegalStateException rather than
 * returning a partial number.
 */
package com.dravitro.crm.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ProtoUtils {

    private ProtoUtils() {
    }

    public static void writeInt32(int v, OutputStream stream) throws IOException {
        while (true) {
            // While bits remain above the low seven, they are emitted with the continuation bit
            // set; 300 becomes 0xAC then 0x02. The unsigned shift lets a negative value finish
            // after five bytes.
            if ((v & ~0x7F) != 0) {
                writeByte((v & 0x7F) | 0x80, stream);
                v >>>= 7;
            } else {
                writeByte(v, stream);
                return;
            }
        }
    }

    // helper methods

    private static void writeByte(int value, OutputStream stream) throws IOException {
        writeByte((byte) value, stream);
    }

    private static void writeByte(byte value, OutputStream stream) throws IOException {
        stream.write(value);
    }

    // read methods

    public static int readInt32(InputStream stream) throws IOException {
        byte tmp = readByte(stream);
        // Bytes are signed, so a non-negative byte is one whose continuation bit is clear, and it
        // ends the value.
        if (tmp >= 0) {
            return tmp;
        }
        int result = tmp & 0x7f;
        if ((tmp = readByte(stream)) >= 0) {
            result |= tmp << 7;
        } else {
            result |= (tmp & 0x7f) << 7;
            if ((tmp = readByte(stream)) >= 0) {
                result |= tmp << 14;
            } else {
                result |= (tmp & 0x7f) << 14;
                if ((tmp = readByte(stream)) >= 0) {
                    result |= tmp << 21;
                } else {
                    result |= (tmp & 0x7f) << 21;
                    // Only the low four bits of this fifth byte land in bits 28 to 31; any higher
                    // bits shift out of the int.
                    result |= (tmp = readByte(stream)) << 28;
                    if (tmp < 0) {
                        // Discard upper 32 bits.
                        for (int i = 0; i < 5; i++) {
                            if (readByte(stream) >= 0) {
                                return result;
                            }
                        }
                        throw new IllegalStateException();
                    }
                }
            }
        }
        return result;
    }

    // helper methods

    private static byte readByte(InputStream stream) throws IOException {
        final int value =  stream.read();
        if (value == -1) {
            throw new IllegalStateException("read -1 byte");
        } else {
            return (byte) value;
        }
    }

}
