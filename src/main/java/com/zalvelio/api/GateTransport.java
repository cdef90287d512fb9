package com.zalvelio.api;

/**
 * Carries opaque envelope bytes to a core classifier and returns the decision bytes.
 */
public interface GateTransport {

    /**
     * Submits one envelope's raw wire bytes; returns the raw wire bytes of the resulting decision.
     */
    byte[] exchange(byte[] envelopeBytes);
}
