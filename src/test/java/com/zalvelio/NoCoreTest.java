/*
 * GateRuntime before any core is loaded: process refuses to invent a decision and exchange answers
 * with the native_not_loaded cancellation.
 */
package com.zalvelio;

import com.zalvelio.api.GatePlatform;
import com.zalvelio.api.wire.GateDecision;
import com.zalvelio.api.wire.GateEnvelope;
import com.zalvelio.plugin.GateRuntime;
import com.zalvelio.plugin.actuator.GateActuator;
import com.zalvelio.plugin.actuator.GateEffectRegistry;
import com.zalvelio.plugin.actuator.GateThreads;

import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class NoCoreTest {

    @Test
    void runtimeWithoutCoreCancels() {
        // The actuator is built with a lookup lambda that answers null for any id and with
        // GateThreads.inline(). Nothing here loads a core into the runtime.
        GateRuntime runtime = new GateRuntime(GatePlatform.current(), new GateActuator(new GateEffectRegistry(),
                id -> null, GateThreads.inline(), Logger.getLogger("test")));
        GateEnvelope envelope = GateEnvelope.of(0, UUID.randomUUID());
        // The envelope goes in as encoded bytes, and the answer comes back as bytes that
        // GateDecision.decode turns into a decision before its reason is compared. The envelope's
        // 0 and random UUID are arbitrary values.
        assertEquals("gate.error.native_not_loaded", GateDecision.decode(runtime.exchange(envelope.encode())).reason());
        assertThrows(IllegalStateException.class, () -> runtime.process(envelope));
    }
}
