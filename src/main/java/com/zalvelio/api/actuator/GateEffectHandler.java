package com.zalvelio.api.actuator;

/**
 * Renders one effect kind onto the platform.
 */
public interface GateEffectHandler {

    /**
     * The kind of effect this handles, an unsigned short (0-65535). {@code 1} is the message-by-key
     * kind (a {@link com.zalvelio.api.wire.GateArg.Text} argument naming a message key).
     */
    int kind();

    /** Applies the effect described by the context. */
    void apply(GateEffectContext context);
}
