package com.zalvelio.api;

import com.zalvelio.api.actuator.GateEffectHandler;
import com.zalvelio.api.wire.GateDecision;
import com.zalvelio.api.wire.GateEnvelope;

/**
 * Surface of the ZalveLio core.
 */
public interface ZalveLioApi {

    /** A fixed handshake token. */
    String ping();

    /** The protocol version this build speaks. */
    int protocolVersion();

    /** The platform the core is running on. */
    GatePlatform platform();

    /** {@code true} when the native library was loaded. */
    boolean isNativeLoaded();

    /** Classifies a normalized event into a decision. */
    GateDecision process(GateEnvelope envelope);

    /**
     * Like {@link #process}, plus post-decision actuation: the decision's staged effects are handed
     * to the registered {@link GateEffectHandler}s.
     */
    GateDecision dispatch(GateEnvelope envelope);

    /** Registers a handler for one effect kind. */
    void registerEffect(GateEffectHandler handler);
}
