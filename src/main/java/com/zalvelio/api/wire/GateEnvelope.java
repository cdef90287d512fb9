/*
 * Holds one event to classify, made of a sequence number, subject UUID, 16-bit kind, 32-bit flags
 * and up to 64 typed arguments, and converts it to and from bytes. The builders at, withFlags and
 * with each return a new envelope through the constructor, so the kind range and argument cap hold
 * for every instance. encode writes magic, version 1, kind, seq, the UUID as two longs, flags,
 * then the argument count and each argument. decode reads in the same order and checks each bound
 * before using it.
 */
package com.zalvelio.api.wire;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A normalized event envelope: the self-contained, binary input the core classifies.
 *
 * <p>The codec rejects any payload claiming more than its field's own bound before allocating.
 *
 * @see GateArg
 * @see GateDecision
 */
public record GateEnvelope(
        /** Sequence number of the envelope. */
        long seq,
        /** The subject the event is about. */
        UUID subject,
        /** The event's kind, an unsigned short (0-65535). */
        int kind,
        /** Bit flags. */
        int flags,
        /** The event's typed operands, at most 64 of them. */
        List<GateArg> args) {

    /**
     * Seq and flags accept any value, while subject and args must be non-null. List.copyOf also
     * rejects null arguments and detaches the record from the caller's list.
     */
    public GateEnvelope {
        Objects.requireNonNull(subject, "subject");
        if (kind < 0 || kind > 0xFFFF) {
            throw new IllegalArgumentException("event kind out of the 16-bit range: " + kind);
        }
        Objects.requireNonNull(args, "args");
        if (args.size() > GateWire.MAX_ARGS) {
            throw new IllegalArgumentException(
                    "envelope carries " + args.size()
                            + " arguments, the limit is 64");
        }
        args = List.copyOf(args);
    }

    /** An envelope with no arguments, no flags and sequence 0. */
    public static GateEnvelope of(int kind, UUID subject) {
        return new GateEnvelope(0L, subject, kind, 0, List.of());
    }

    /** Returns a copy of this envelope with the given sequence number. */
    public GateEnvelope at(long seq) {
        return new GateEnvelope(seq, subject, kind, flags, args);
    }

    /** Returns a copy of this envelope with the given flags. */
    public GateEnvelope withFlags(int flags) {
        return new GateEnvelope(seq, subject, kind, flags, args);
    }

    /** Returns a copy of this envelope with one more argument appended, in call order. */
    public GateEnvelope with(GateArg arg) {
        // Adding an argument to an envelope that already has 64 fails the constructor's cap with
        // IllegalArgumentException.
        List<GateArg> merged = new ArrayList<>(args);
        merged.add(arg);
        return new GateEnvelope(seq, subject, kind, flags, merged);
    }

    /** {@code true} when any bit of {@code flag} is set in {@link #flags()}. */
    public boolean hasFlag(int flag) {
        // Matches when any masked bit is set: flags 0b0100 with mask 0b0110 gives true, and mask 0
        // always gives false.
        return (flags & flag) != 0;
    }

    /** Encodes this envelope to its wire bytes. */
    public byte[] encode() {
        // The initial capacity is only a sizing hint, and the buffer grows as arguments are
        // written. The fixed fields after the magic total 34 bytes.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(48);
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.write(GateWire.MAGIC_ENVELOPE);
            out.writeShort(GateWire.VERSION);
            out.writeShort(kind);
            out.writeLong(seq);
            // The UUID goes out as the most significant long, then the least significant long, and
            // decode rebuilds it with new UUID in that same order.
            out.writeLong(subject.getMostSignificantBits());
            out.writeLong(subject.getLeastSignificantBits());
            // Flags are written as a full signed int, so values with the top bit set round-trip
            // unchanged.
            out.writeInt(flags);
            out.writeShort(args.size());
            for (GateArg arg : args) {
                GateArg.write(out, arg);
            }
        } catch (IOException failure) {
            // A ByteArrayOutputStream cannot fail, so this is unreachable in practice.
            throw new GateCodecException("could not encode envelope", failure);
        }
        return buffer.toByteArray();
    }

    /**
     * Decodes wire bytes into an envelope. Every bound is checked before allocation.
     * @throws GateCodecException on any malformed, truncated, over-limit, or unknown-tag input.
     */
    public static GateEnvelope decode(byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes");
        // The size cap applies before any read, so input over 65536 bytes is rejected outright.
        if (bytes.length > GateWire.MAX_MESSAGE_BYTES) {
            throw new GateCodecException(
                    "envelope of " + bytes.length + " bytes exceeds the limit");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            byte[] magic = in.readNBytes(GateWire.MAGIC_ENVELOPE.length);
            if (!Arrays.equals(magic, GateWire.MAGIC_ENVELOPE)) {
                throw new GateCodecException("not an envelope: bad magic bytes");
            }
            int version = in.readUnsignedShort();
            if (version != GateWire.VERSION) {
                throw new GateCodecException(
                        "unsupported layout version " + version + ", this build speaks 1");
            }
            // Kind is read before seq, mirroring encode. Swapping these reads would misalign every
            // later field.
            int kind = in.readUnsignedShort();
            long seq = in.readLong();
            long mostSignificant = in.readLong();
            long leastSignificant = in.readLong();
            int flags = in.readInt();
            int argCount = in.readUnsignedShort();
            if (argCount > GateWire.MAX_ARGS) {
                throw new GateCodecException(
                        "envelope carries " + argCount + " arguments, the limit is 64");
            }
            List<GateArg> args = new ArrayList<>(argCount);
            for (int index = 0; index < argCount; index++) {
                args.add(GateArg.read(in));
            }
            // Any unread byte after the last argument rejects the input, so two concatenated
            // envelopes cannot decode as the first one.
            if (in.available() != 0) {
                throw new GateCodecException(in.available() + " trailing bytes after the envelope body");
            }
            return new GateEnvelope(seq, new UUID(mostSignificant, leastSignificant), kind, flags, args);
        } catch (IOException failure) {
            // Short input at any fixed field raises EOFException, which is reported here as a
            // GateCodecException carrying that cause.
            throw new GateCodecException("could not decode envelope", failure);
        }
    }
}
