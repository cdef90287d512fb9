/*
 * An unchecked exception raised by the wire codecs for any encode or decode failure, optionally
 * carrying the underlying IOException as its cause.
 */
package com.zalvelio.api.wire;

/**
 * Thrown when an envelope or decision cannot be encoded or decoded with the gate's wire codec.
 * The message describes the wire and is not localized.
 */
public class GateCodecException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GateCodecException(String message) {
        super(message);
    }

    public GateCodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
