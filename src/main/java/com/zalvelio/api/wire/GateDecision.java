/*
 * Represents the classifier's result for one envelope and converts it to and from its binary
 * layout. Construction copies the effect list into an immutable one capped at 64, and with()
 * builds a new decision instead of mutating this one. encode writes the fields in layout order,
 * and decode reads them in the same order. decode validates magic, version and every length before
 * reading the bytes they cover, then rejects leftovers. decodeOrCancel wraps decode so a caller
 * turning transport bytes into a decision never gets ALLOW when decoding fails.
 */
package com.zalvelio.api.wire;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The core's verdict on an event.
 *
 * <p>Layout (all multi-byte integers big-endian):
 * <pre>
 *   magic   GateWire.MAGIC_DECISION
 *   version 2 bytes   layout version, currently 1
 *   verdict 1 byte    0 ALLOW, 1 CANCEL, 2 DENY
 *   seq     8 bytes
 *   reason  2 bytes   unsigned length, then that many bytes of UTF-8 (length 0 = absent)
 *   effects 2 bytes   unsigned count, then each effect in wire order
 * </pre>
 */
public record GateDecision(long seq, Verdict verdict, String reason, List<GateEffect> effects) {

    /** The classifier's verdict. */
    public enum Verdict {
        /** The event proceeds. */
        ALLOW,
        /** The event is cancelled. */
        CANCEL,
        /** The event is denied. */
        DENY,
        /**
         * A verdict code this build does not recognize: {@link GateDecision#allowed()} is false for it,
         * and it is encoded as {@code CANCEL}.
         */
        UNKNOWN;

        /** Maps a wire code to a verdict. Codes beyond the known set decode to {@link #UNKNOWN}. */
        static Verdict fromWire(int raw) {
            // A wire byte from 3 to 255 maps to UNKNOWN instead of failing the decode, so an
            // unrecognized code still yields a decision whose allowed() is false.
            return switch (raw) {
                case 0 -> ALLOW;
                case 1 -> CANCEL;
                case 2 -> DENY;
                default -> UNKNOWN;
            };
        }

        /** The wire code. {@link #UNKNOWN} maps to the {@code CANCEL} code. */
        int toWire() {
            // Because UNKNOWN writes 1, decoding verdict code 5 and re-encoding it produces a
            // CANCEL byte, not the original 5.
            return switch (this) {
                case ALLOW -> 0;
                case CANCEL, UNKNOWN -> 1;
                case DENY -> 2;
            };
        }
    }

    /**
     * Reason may be null, and seq may be any long. The size check runs before List.copyOf, which
     * also rejects null effect elements and hides later changes to the caller's list.
     */
    public GateDecision {
        Objects.requireNonNull(verdict, "verdict");
        Objects.requireNonNull(effects, "effects");
        if (effects.size() > GateWire.MAX_EFFECTS) {
            throw new IllegalArgumentException(
                    "decision carries " + effects.size() + " effects, the limit is 64");
        }
        effects = List.copyOf(effects);
    }

    /** An allowing decision with no effects. */
    public static GateDecision allow(long seq) {
        return new GateDecision(seq, Verdict.ALLOW, null, List.of());
    }

    /** A cancelling decision carrying a machine-oriented, non-localized reason. */
    public static GateDecision cancel(long seq, String reason) {
        return new GateDecision(seq, Verdict.CANCEL, reason, List.of());
    }

    /** A denying decision carrying a machine-oriented, non-localized reason. */
    public static GateDecision deny(long seq, String reason) {
        return new GateDecision(seq, Verdict.DENY, reason, List.of());
    }

    /** {@code true} when the event proceeds. */
    public boolean allowed() {
        return verdict == Verdict.ALLOW;
    }

    /**
     * Returns a copy of this decision with one more staged effect, in call order.
     */
    public GateDecision with(GateEffect effect) {
        // Appending to a decision that already holds 64 effects makes 65, so the constructor
        // throws IllegalArgumentException.
        List<GateEffect> merged = new ArrayList<>(effects);
        merged.add(effect);
        return new GateDecision(seq, verdict, reason, merged);
    }

    /** Encodes this decision to its wire bytes. */
    public byte[] encode() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(48);
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.write(GateWire.MAGIC_DECISION);
            out.writeShort(GateWire.VERSION);
            out.writeByte(verdict.toWire());
            out.writeLong(seq);
            // A null reason is written as length 0. An empty string encodes the same way, so both
            // decode back as null.
            byte[] reasonBytes = reason == null ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
            if (reasonBytes.length > GateWire.MAX_TEXT_BYTES) {
                throw new GateCodecException(
                        "decision reason of " + reasonBytes.length
                                + " bytes exceeds the 4096 byte limit");
            }
            out.writeShort(reasonBytes.length);
            out.write(reasonBytes);
            // The count always fits the 16-bit field, because the constructor bounds it at 64.
            out.writeShort(effects.size());
            for (GateEffect effect : effects) {
                effect.writeTo(out);
            }
        } catch (IOException failure) {
            // A ByteArrayOutputStream cannot fail, so this is unreachable in practice.
            throw new GateCodecException("could not encode decision", failure);
        }
        return buffer.toByteArray();
    }

    /**
     * Decodes wire bytes into a decision. Every bound is checked before allocation.
     * @throws GateCodecException on any malformed, truncated, over-limit, or unknown-tag input.
     */
    public static GateDecision decode(byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes");
        // The whole-input cap runs first, so input over 65536 bytes is rejected without being
        // read.
        if (bytes.length > GateWire.MAX_MESSAGE_BYTES) {
            throw new GateCodecException(
                    "decision of " + bytes.length + " bytes exceeds the limit");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // On short input readNBytes returns a shorter array, so the magic comparison fails
            // rather than the read throwing.
            byte[] magic = in.readNBytes(GateWire.MAGIC_DECISION.length);
            if (!Arrays.equals(magic, GateWire.MAGIC_DECISION)) {
                throw new GateCodecException("not a decision: bad magic bytes");
            }
            int version = in.readUnsignedShort();
            if (version != GateWire.VERSION) {
                throw new GateCodecException(
                        "unsupported layout version " + version + ", this build speaks 1");
            }
            Verdict verdict = Verdict.fromWire(in.readUnsignedByte());
            long seq = in.readLong();

            int reasonLength = in.readUnsignedShort();
            if (reasonLength > GateWire.MAX_TEXT_BYTES) {
                throw new GateCodecException(
                        "decision reason of " + reasonLength + " bytes exceeds the limit");
            }
            byte[] reasonBytes = in.readNBytes(reasonLength);
            if (reasonBytes.length != reasonLength) {
                throw new GateCodecException("truncated decision reason");
            }
            String reason = reasonLength == 0 ? null : new String(reasonBytes, StandardCharsets.UTF_8);

            int effectCount = in.readUnsignedShort();
            // Checking the count before sizing the ArrayList keeps a claimed 65535 from driving
            // the allocation. Each effect then reads its own body from the same stream.
            if (effectCount > GateWire.MAX_EFFECTS) {
                throw new GateCodecException(
                        "decision carries " + effectCount + " effects, the limit is 64");
            }
            List<GateEffect> effects = new ArrayList<>(effectCount);
            for (int index = 0; index < effectCount; index++) {
                effects.add(GateEffect.readFrom(in));
            }

            // For a ByteArrayInputStream, available() is the number of unread bytes, so bytes
            // beyond the last effect fail the decode instead of being ignored.
            if (in.available() != 0) {
                throw new GateCodecException(in.available() + " trailing bytes after the decision body");
            }
            return new GateDecision(seq, verdict, reason, effects);
        } catch (IOException failure) {
            // A short read inside any fixed-size field arrives here as EOFException and is
            // rethrown as GateCodecException with that cause.
            throw new GateCodecException("could not decode decision", failure);
        }
    }

    /**
     * Decodes decision bytes, degrading to a {@code CANCEL} on any failure: a null, empty, or
     * undecodable input yields a cancelled decision, never an ALLOW.
     */
    public static GateDecision decodeOrCancel(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            // Sequence 0 is used because nothing can be read from empty input. The distinct reason
            // key lets callers tell this case apart from a malformed body.
            return cancel(0L, "gate.error.empty_response");
        }
        try {
            return decode(bytes);
        } catch (GateCodecException failure) {
            // Only GateCodecException is caught. For example, bytes with the wrong magic yield a
            // CANCEL whose reason ends with the codec's message.
            return cancel(0L, "gate.error.malformed_decision: " + failure.getMessage());
        }
    }
}
