/*
 * Defines the four argument types carried inside envelopes and effects, and the binary codec for
 * one argument. Each argument is a one-byte tag followed by a fixed-size body. Text is the
 * exception: an unsigned 16-bit length comes before its UTF-8 bytes. The envelope and effect
 * codecs call write and read once per argument, in list order, so the stream position after one
 * call is where the next argument starts.
 */
package com.zalvelio.api.wire;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * One typed argument of a {@link GateEnvelope} or {@link GateEffect}.
 *
 * <p>Text is the only dynamic length and is capped at 4096 UTF-8 bytes by {@link #write} and
 * {@link #read}.
 *
 * @see GateEnvelope
 * @see GateEffect
 */
public sealed interface GateArg permits GateArg.LongValue, GateArg.DoubleValue, GateArg.Position, GateArg.Text {

    /** A signed 64-bit integer. */
    record LongValue(long value) implements GateArg {}

    /** A 64-bit floating point value. */
    record DoubleValue(double value) implements GateArg {}

    /** An integer block position. */
    record Position(int x, int y, int z) implements GateArg {}

    /** A bounded UTF-8 string. */
    record Text(String value) implements GateArg {
        public Text {
            Objects.requireNonNull(value, "value");
        }
    }

    /** {@link LongValue#LongValue(long)}. */
    static GateArg of(long value) {
        return new LongValue(value);
    }

    /** {@link DoubleValue#DoubleValue(double)}. */
    static GateArg of(double value) {
        return new DoubleValue(value);
    }

    /** {@link Position#Position(int, int, int)}. */
    static GateArg position(int x, int y, int z) {
        return new Position(x, y, z);
    }

    /** {@link Text#Text(String)}. */
    static GateArg text(String value) {
        return new Text(value);
    }

    // Codec shared by envelopes and decisions.
    // Tag bytes: 1 long, 2 double, 3 position, 4 text; an unknown tag fails the read.

    /** Writes one argument. Rejects unencodable types and over-cap text. */
    static void write(DataOutputStream out, GateArg arg) throws IOException {
        if (arg instanceof LongValue longValue) {
            out.writeByte(GateWire.ArgTag.LONG);
            out.writeLong(longValue.value());
        } else if (arg instanceof DoubleValue doubleValue) {
            out.writeByte(GateWire.ArgTag.DECIMAL);
            // Raw bits keep every double exactly, including NaN payloads and negative zero, so
            // read restores the same bit pattern.
            out.writeLong(Double.doubleToRawLongBits(doubleValue.value()));
        } else if (arg instanceof Position position) {
            out.writeByte(GateWire.ArgTag.POSITION);
            out.writeInt(position.x());
            out.writeInt(position.y());
            out.writeInt(position.z());
        } else if (arg instanceof Text text) {
            // The cap counts encoded bytes, not characters: 2000 characters that each take three
            // UTF-8 bytes encode to 6000 bytes and are rejected.
            byte[] bytes = text.value().getBytes(StandardCharsets.UTF_8);
            if (bytes.length > GateWire.MAX_TEXT_BYTES) {
                throw new GateCodecException(
                        "text argument of " + bytes.length + " bytes exceeds the 4096 byte limit");
            }
            out.writeByte(GateWire.ArgTag.TEXT);
            // A length of at most 4096 always fits the 16-bit field that read takes back with
            // readUnsignedShort.
            out.writeShort(bytes.length);
            out.write(bytes);
        } else {
            throw new GateCodecException("unencodable argument: " + arg.getClass().getName());
        }
    }

    /** Reads one argument. An unknown tag or an over-cap text length fails the read. */
    static GateArg read(DataInputStream in) throws IOException {
        // The unsigned read turns a tag byte of 0xFF into 255, which falls to the unknown-tag
        // branch rather than becoming a negative value.
        int tag = in.readUnsignedByte();
        switch (tag) {
            case GateWire.ArgTag.LONG -> {
                // Fixed-size reads like this throw EOFException on a short stream, and the
                // envelope and decision decoders rethrow it as GateCodecException.
                return new LongValue(in.readLong());
            }
            case GateWire.ArgTag.DECIMAL -> {
                return new DoubleValue(Double.longBitsToDouble(in.readLong()));
            }
            case GateWire.ArgTag.POSITION -> {
                return new Position(in.readInt(), in.readInt(), in.readInt());
            }
            case GateWire.ArgTag.TEXT -> {
                // An unsigned short can claim up to 65535 bytes. Checking against 4096 before
                // readNBytes keeps a bogus length from driving an allocation beyond the cap.
                int length = in.readUnsignedShort();
                if (length > GateWire.MAX_TEXT_BYTES) {
                    throw new GateCodecException(
                            "text argument of " + length + " bytes exceeds the limit");
                }
                // readNBytes returns fewer bytes at end of stream instead of throwing, so this
                // size comparison is what detects a cut-off text.
                byte[] bytes = in.readNBytes(length);
                if (bytes.length != length) {
                    throw new GateCodecException(
                            "truncated text argument: expected " + length + " bytes, read " + bytes.length);
                }
                return new Text(new String(bytes, StandardCharsets.UTF_8));
            }
            default -> throw new GateCodecException("unknown argument tag " + tag);
        }
    }
}
