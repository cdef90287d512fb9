/*
 * Describes one follow-up action a decision asks the platform to perform: a 16-bit kind plus up to
 * 64 typed arguments. The decision codec calls writeTo and readFrom once per effect on the shared
 * stream, and each argument body goes through GateArg's codec. Kind 1 with a single text argument
 * is the notice shape that notice builds and noticeKey recognizes.
 */
package com.zalvelio.api.wire;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One staged post-decision action, keyed by {@link #kind()}.
 *
 * @see GateDecision
 */
public record GateEffect(
        /**
         * The effect's kind, an unsigned short (0-65535). {@code 1} is the message-by-key kind - a
         * {@link GateArg.Text} argument naming a message key.
         */
        int kind,
        /** The effect's typed arguments, at most 64 of them. */
        List<GateArg> args) {

    public GateEffect {
        // Checking at construction means writeShort never drops the high bits of a kind. A kind of
        // 70000 is rejected here rather than written as 4464.
        if (kind < 0 || kind > 0xFFFF) {
            throw new IllegalArgumentException("effect kind out of the 16-bit range: " + kind);
        }
        Objects.requireNonNull(args, "args");
        if (args.size() > GateWire.MAX_ARGS) {
            throw new IllegalArgumentException(
                    "effect carries " + args.size()
                            + " arguments, the limit is 64");
        }
        args = List.copyOf(args);
    }

    /** An effect with no arguments. */
    public static GateEffect of(int kind) {
        return new GateEffect(kind, List.of());
    }

    /**
     * A notice naming a message key, kind {@code 1}.
     */
    public static GateEffect notice(String messageKey) {
        return new GateEffect(GateWire.EffectKind.NOTICE, List.of(GateArg.text(messageKey)));
    }

    /**
     * The message key when this effect has the notice shape - kind {@code 1} with exactly one
     * {@link GateArg.Text} argument - and {@link Optional#empty()} otherwise.
     */
    public Optional<String> noticeKey() {
        // A kind-1 effect with two arguments, or whose lone argument is a LongValue, yields empty
        // rather than a partial key.
        if (kind == GateWire.EffectKind.NOTICE && args.size() == 1) {
            return args.get(0) instanceof GateArg.Text text
                    ? Optional.of(text.value())
                    : Optional.empty();
        }
        return Optional.empty();
    }

    // The effect body is written into the decision stream.

    void writeTo(DataOutputStream out) throws IOException {
        out.writeShort(kind);
        out.writeShort(args.size());
        for (GateArg arg : args) {
            GateArg.write(out, arg);
        }
    }

    static GateEffect readFrom(DataInputStream in) throws IOException {
        // Kind and count are read as unsigned shorts, so kind always passes the constructor's
        // range check.
        int kind = in.readUnsignedShort();
        int count = in.readUnsignedShort();
        // The count is bounded before the list is sized, so a claimed 65535 arguments fails
        // without allocating.
        if (count > GateWire.MAX_ARGS) {
            throw new GateCodecException(
                    "effect carries " + count + " arguments, the limit is 64");
        }
        List<GateArg> args = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            args.add(GateArg.read(in));
        }
        return new GateEffect(kind, args);
    }
}
