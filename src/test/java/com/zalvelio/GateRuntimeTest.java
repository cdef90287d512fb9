/*
 * ZalveLioApi and GateTransport as another plug-in on the backend gets them from the services
 * manager: process, dispatch with registered handlers, exchange with its cancellations, and the
 * core's rule for each kind it classifies.
 */
package com.zalvelio;

import com.zalvelio.api.GateTransport;
import com.zalvelio.api.ZalveLioApi;
import com.zalvelio.api.actuator.GateEffectContext;
import com.zalvelio.api.actuator.GateEffectHandler;
import com.zalvelio.api.wire.GateArg;
import com.zalvelio.api.wire.GateDecision;
import com.zalvelio.api.wire.GateDecision.Verdict;
import com.zalvelio.api.wire.GateEffect;
import com.zalvelio.api.wire.GateEnvelope;
import com.zalvelio.api.wire.GateWire.EventKind;
import com.zalvelio.api.wire.GateWire.Flags;
import com.zalvelio.api.wire.GateWire.StaffEffect;
import com.zalvelio.api.wire.GateWire.StaffEvent;
import com.zalvelio.api.wire.GateWire.StaffFlags;
import com.zalvelio.plugin.natives.NativeGate;
import com.zalvelio.stubs.paper.HostPlayer;
import com.zalvelio.stubs.paper.PaperHost;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One backend serves every test here, so state that the core keeps per subject persists between
 * calls; tests use fresh random subjects where that state matters.
 */
class GateRuntimeTest {

    @TempDir
    static Path folder;

    static PaperHost host;
    static ZalveLioApi api;
    static GateTransport transport;

    @BeforeAll
    static void start() throws Exception {
        // The folder gets the built jar before the host starts on it.
        TestServers.withPlugin(folder, null);
        host = new PaperHost(folder, "Paper", 25565);
        host.start();
        // Both services are looked up from the services manager after start, the same way another
        // plug-in would get them.
        api = Bukkit.getServicesManager().load(ZalveLioApi.class);
        transport = Bukkit.getServicesManager().load(GateTransport.class);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Round trip in bytes: the envelope is encoded, passed through the transport, and the answer
     * is decoded as a decision.
     */
    private static GateDecision exchange(GateEnvelope envelope) {
        return GateDecision.decode(transport.exchange(envelope.encode()));
    }

    /**
     * Adds each long as an argument in order; for example, MODE_SET with 1, 2, 1, 0 carries four
     * arguments.
     */
    private static GateEnvelope staff(int kind, UUID subject, long... args) {
        GateEnvelope envelope = GateEnvelope.of(kind, subject);
        for (long arg : args) {
            envelope = envelope.with(GateArg.of(arg));
        }
        return envelope;
    }

    /**
     * The kinds of the decision's effects, in the order the core listed them.
     */
    private static List<Integer> kinds(GateDecision decision) {
        return decision.effects().stream().map(GateEffect::kind).toList();
    }

    @Test
    void processClassifiesAnEnvelope() {
        assertTrue(api.ping().contains("ZalveLio"));
        // Sequence 42 comes back in the decision, and the movement-locked flag turns the move into
        // a cancel with a notice effect.
        GateDecision decision = api.process(GateEnvelope.of(EventKind.PLAYER_MOVE, UUID.randomUUID())
                .at(42).withFlags(Flags.MOVEMENT_LOCKED));
        assertEquals(42, decision.seq());
        assertEquals(Verdict.CANCEL, decision.verdict());
        assertEquals("gate.locked.movement", decision.reason());
        assertEquals("gate.notice.movement_locked", decision.effects().get(0).noticeKey().orElseThrow());
    }

    @Test
    void dispatchAppliesEffectsThroughTheirHandlersOnTheMainThread() throws Exception {
        HostPlayer player = host.join("Notified");
        // Dispatch applies its effects later, so the chat notice is awaited before the player's
        // messages are checked.
        api.dispatch(GateEnvelope.of(EventKind.CHAT, player.getUniqueId()).withFlags(Flags.CHAT_LOCKED));
        TestServers.eventually(() -> !player.messages().isEmpty());
        assertTrue(player.messages().stream().anyMatch(line -> line.contains("You can't chat right now.")),
                player.messages().toString());

        List<Boolean> onMain = new CopyOnWriteArrayList<>();
        // Registers a handler for the kind that SET_VANISH with 1 produces; it records whether it
        // ran on the main thread with the player online, and the list must end up holding exactly
        // one true.
        api.registerEffect(new GateEffectHandler() {
            @Override
            public int kind() {
                return StaffEffect.VANISH_HIDE;
            }

            @Override
            public void apply(GateEffectContext context) {
                onMain.add(Bukkit.isPrimaryThread() && context.onlinePlayer().isPresent());
            }
        });
        api.dispatch(staff(StaffEvent.SET_VANISH, player.getUniqueId(), 1));
        TestServers.eventually(() -> !onMain.isEmpty());
        assertEquals(List.of(true), onMain);
    }

    @Test
    void exchangeCancelsWhatItCannotClassify() {
        // An empty request and a three-byte request are both cancelled with an error reason, while
        // a well-formed heartbeat is allowed.
        GateDecision empty = GateDecision.decode(transport.exchange(new byte[0]));
        assertEquals("gate.error.empty_request", empty.reason());
        GateDecision malformed = GateDecision.decode(transport.exchange(new byte[] {1, 2, 3}));
        assertEquals(Verdict.CANCEL, malformed.verdict());
        assertTrue(malformed.reason().startsWith("gate.error.malformed_envelope"));
        assertEquals(Verdict.ALLOW, exchange(GateEnvelope.of(EventKind.HEARTBEAT, UUID.randomUUID()).at(7)).verdict());
    }

    @Test
    void coreAnswersEachKindByItsRule() {
        UUID subject = UUID.randomUUID();
        // A move without a locking flag is allowed.
        assertEquals(Verdict.ALLOW, exchange(GateEnvelope.of(EventKind.PLAYER_MOVE, subject)).verdict());
        GateDecision broken = exchange(GateEnvelope.of(EventKind.BLOCK_BREAK, subject).withFlags(Flags.INTERACTION_LOCKED));
        assertEquals("gate.locked.interaction", broken.reason());
        assertEquals("gate.notice.interaction_locked", broken.effects().get(0).noticeKey().orElseThrow());
        GateDecision status = exchange(GateEnvelope.of(EventKind.TELEMETRY_STATUS, subject));
        assertEquals("gate.notice.telemetry_disabled", status.effects().get(0).noticeKey().orElseThrow());

        // The toggle reads the vanish state per subject: hide, then show; SET_VANISH 1 sets the
        // same state, so the next toggle shows again.
        assertEquals(List.of(StaffEffect.VANISH_HIDE), kinds(exchange(staff(StaffEvent.TOGGLE_VANISH, subject))));
        assertEquals(List.of(StaffEffect.VANISH_SHOW), kinds(exchange(staff(StaffEvent.TOGGLE_VANISH, subject))));
        assertEquals(List.of(StaffEffect.VANISH_HIDE), kinds(exchange(staff(StaffEvent.SET_VANISH, subject, 1))));
        assertEquals(List.of(StaffEffect.VANISH_SHOW), kinds(exchange(staff(StaffEvent.TOGGLE_VANISH, subject))));

        assertEquals(List.of(StaffEffect.FREEZE_LOCK), kinds(exchange(staff(StaffEvent.SET_FREEZE, subject, 1))));
        assertEquals(List.of(StaffEffect.FREEZE_UNLOCK), kinds(exchange(staff(StaffEvent.SET_FREEZE, subject, 0))));
        // With the bypass flag, the freeze is denied with its own reason and no effects.
        GateDecision bypass = exchange(staff(StaffEvent.SET_FREEZE, subject, 1).withFlags(StaffFlags.FREEZE_BYPASS));
        assertEquals(Verdict.DENY, bypass.verdict());
        assertEquals("staff.freeze.bypass", bypass.reason());
        assertTrue(bypass.effects().isEmpty());

        // MODE_SET 1, 2, 1, 0 yields a snapshot and then an enter effect; the leading 1 is used
        // up, and the enter effect carries the remaining 2, 1, 0.
        GateDecision enter = exchange(staff(StaffEvent.MODE_SET, subject, 1, 2, 1, 0));
        assertEquals(List.of(StaffEffect.MODE_SNAPSHOT, StaffEffect.MODE_ENTER), kinds(enter));
        assertEquals(List.of(GateArg.of(2L), GateArg.of(1L), GateArg.of(0L)), enter.effects().get(1).args());
        assertEquals(List.of(StaffEffect.MODE_EXIT), kinds(exchange(staff(StaffEvent.MODE_SET, subject, 0))));
        assertEquals(List.of(StaffEffect.MODE_RECOVER), kinds(exchange(staff(StaffEvent.MODE_RESTORE, subject))));

        // The envelope holds the count 5, the material and the miner's name; the alert reorders
        // them to "mining", name, material and count.
        GateEnvelope ore = GateEnvelope.of(StaffEvent.ALERT_MINING, subject).with(GateArg.of(5L))
                .with(GateArg.text("DIAMOND_ORE")).with(GateArg.text("Miner"));
        assertEquals(List.of(GateArg.text("mining"), GateArg.text("Miner"), GateArg.text("DIAMOND_ORE"), GateArg.of(5L)),
                exchange(ore).effects().get(0).args());
        // The bypass flag, or a block the core does not watch such as dirt, produces no alert,
        // while ancient debris does.
        assertTrue(exchange(ore.withFlags(StaffFlags.ALERT_BYPASS)).effects().isEmpty());
        GateEnvelope debris = GateEnvelope.of(StaffEvent.ALERT_MINING, subject).with(GateArg.of(5L))
                .with(GateArg.text("ANCIENT_DEBRIS")).with(GateArg.text("Miner"));
        assertEquals(List.of(StaffEffect.ALERT), kinds(exchange(debris)));
        GateEnvelope dirt = GateEnvelope.of(StaffEvent.ALERT_MINING, subject).with(GateArg.of(5L))
                .with(GateArg.text("DIRT")).with(GateArg.text("Miner"));
        assertTrue(exchange(dirt).effects().isEmpty());

        // The arguments 9 and 1799 come back swapped, behind "tps"; 1799 alerts but 1800 does not,
        // so an alert needs a value below 1800.
        assertEquals(List.of(GateArg.text("tps"), GateArg.of(1799L), GateArg.of(9L)),
                exchange(staff(StaffEvent.ALERT_TPS, subject, 9, 1799)).effects().get(0).args());
        assertTrue(exchange(staff(StaffEvent.ALERT_TPS, subject, 9, 1800)).effects().isEmpty());

        // SET_FREEZE without its argument gives bad_arguments, and the unused kind 0x7777 gives
        // unknown_kind.
        GateDecision missing = exchange(staff(StaffEvent.SET_FREEZE, subject));
        assertEquals("gate.error.bad_arguments", missing.reason());
        assertEquals("gate.error.unknown_kind", exchange(staff(0x7777, subject)).reason());
    }

    @Test
    void mergeYamlKeepsBaseKeysUnderTheOverlay() {
        // The overlay's nested b adds d beside the base's c, and the base key a stays.
        String merged = NativeGate.mergeYaml("a: 1\nb: {c: 2}", "b: {d: 3}");
        @SuppressWarnings("unchecked")
        java.util.Map<String, Object> root = new org.yaml.snakeyaml.Yaml().load(merged);
        assertEquals(1, root.get("a"));
        assertEquals(java.util.Map.of("c", 2, "d", 3), root.get("b"));
        // For a key present in both, the overlay's value wins, and base text that is not valid
        // YAML throws IllegalArgumentException.
        assertEquals(java.util.Map.of("a", 5), new org.yaml.snakeyaml.Yaml().load(NativeGate.mergeYaml("a: 1", "a: 5")));
        assertThrows(IllegalArgumentException.class, () -> NativeGate.mergeYaml("a: [1", "b: 2"));
    }
}
