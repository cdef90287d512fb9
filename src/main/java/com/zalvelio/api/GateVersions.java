/*
 * Holds build identity constants, the core name and the wire protocol revision, in a class that
 * cannot be instantiated.
 */
package com.zalvelio.api;

/**
 * Build identity constants.
 */
public final class GateVersions {

    /** User-facing core name. */
    public static final String CORE_NAME = "ZalveLio";

    /** Wire/protocol revision. */
    public static final int PROTOCOL_VERSION = 1;

    private GateVersions() {
        throw new AssertionError("No instances.");
    }
}
