/*
 * Wraps the static NativeGate bridge as instance services. process encodes an envelope, sends the
 * bytes to the core and decodes the reply. dispatch adds the actuator's apply step. exchange is
 * the raw-byte path, which turns every failure into an encoded cancellation instead of an
 * exception. The same actuator backs registerEffect, so handlers registered through the API are
 * the ones dispatch applies.
 */
package com.zalvelio.plugin;

import com.zalvelio.api.ZalveLioApi;
import com.zalvelio.api.GatePlatform;
import com.zalvelio.api.GateTransport;
import com.zalvelio.api.actuator.GateEffectHandler;
import com.zalvelio.api.wire.GateCodecException;
import com.zalvelio.api.wire.GateDecision;
import com.zalvelio.api.wire.GateEnvelope;
import com.zalvelio.plugin.actuator.GateActuator;
import com.zalvelio.plugin.natives.NativeGate;

import java.util.Objects;

/**
 * The one object both {@link ZalveLioApi} and {@link GateTransport} are published as, pairing
 * the native bridge with the apply step so a caller receives a decision and an effected world
 * together.
 */
public final class GateRuntime implements ZalveLioApi, GateTransport {

    private final GatePlatform platform;
    private final GateActuator actuator;

    /** @param platform the platform the core was loaded on */
    public GateRuntime(GatePlatform platform, GateActuator actuator) {
        this.platform = Objects.requireNonNull(platform, "platform");
        this.actuator = Objects.requireNonNull(actuator, "actuator");
    }

    @Override
    public String ping() {
        return NativeGate.ping();
    }

    @Override
    public int protocolVersion() {
        return NativeGate.protocolVersion();
    }

    @Override
    public GatePlatform platform() {
        return platform;
    }

    @Override
    public boolean isNativeLoaded() {
        return NativeGate.isLoaded();
    }

    @Override
    public GateDecision process(GateEnvelope envelope) {
        // This path throws; only exchange turns an unloaded core into bytes.
        if (!isNativeLoaded()) {
            // Make the missing core visible to callers instead of inventing a decision.
            throw new IllegalStateException("ZalveLio native core is not loaded");
        }
        return GateDecision.decodeOrCancel(NativeGate.process(envelope.encode()));
    }

    @Override
    public GateDecision dispatch(GateEnvelope envelope) {
        // If process throws, apply is never reached, so no effect runs without a decision.
        GateDecision decision = process(envelope);
        actuator.apply(envelope, decision);
        return decision;
    }

    @Override
    public void registerEffect(GateEffectHandler handler) {
        actuator.registerEffect(handler);
    }

    @Override
    public byte[] exchange(byte[] request) {
        // Checks run in the order loaded, non-empty, decodable, so a null request sent to an
        // unloaded core reports native_not_loaded.
        if (!isNativeLoaded()) {
            return GateDecision.cancel(0L, "gate.error.native_not_loaded").encode();
        }
        // A null request and a zero-length request both produce the same empty_request
        // cancellation.
        if (request == null || request.length == 0) {
            return GateDecision.cancel(0L, "gate.error.empty_request").encode();
        }
        GateEnvelope envelope;
        try {
            envelope = GateEnvelope.decode(request);
        } catch (GateCodecException notAnEnvelope) {
            // The sequence in the header is untrustworthy; the cancellation is correlated to seq 0.
            return GateDecision.cancel(0L, "gate.error.malformed_envelope: " + notAnEnvelope.getMessage())
                .encode();
        }
        try {
            // If an envelope decodes with seq 42 and processing then throws, the result is
            // cancel(42, "gate.error.core_failure: ..."), so the caller can match the failure to
            // its request.
            return process(envelope).encode();
        } catch (RuntimeException nativeFailure) {
            // A core failure becomes a cancellation correlated to the request's sequence.
            return GateDecision.cancel(envelope.seq(),
                "gate.error.core_failure: " + nativeFailure.getMessage()).encode();
        }
    }
}
