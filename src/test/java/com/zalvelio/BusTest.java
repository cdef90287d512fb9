/*
 * The proxy bus end to end: a stand-in Paper backend and a stand-in Velocity proxy, both running
 * the built jar, with one player whose connection carries the plug-in messages both ways.
 */
package com.zalvelio;

import com.zalvelio.api.wire.GateArg;
import com.zalvelio.api.wire.GateDecision;
import com.zalvelio.api.wire.GateEffect;
import com.zalvelio.api.wire.GateEnvelope;
import com.zalvelio.api.wire.GateWire.EventKind;
import com.zalvelio.api.wire.GateWire.StaffEffect;
import com.zalvelio.api.wire.GateWire.StaffEvent;
import com.zalvelio.plugin.bus.GateBusFrame;
import com.zalvelio.plugin.menu.GateMenu;
import com.zalvelio.proxy.ProxyGate;
import com.zalvelio.proxy.velocity.ZalveLioVelocity;
import com.zalvelio.stubs.paper.HostInventory;
import com.zalvelio.stubs.paper.HostPlayer;
import com.zalvelio.stubs.paper.PaperHost;
import com.zalvelio.stubs.velocity.VelocityHost;
import com.zalvelio.stubs.velocity.VelocityPlayer;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.zalvelio.TestServers.count;
import static com.zalvelio.TestServers.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test gets a new backend and proxy in its own temporary folder, with Alex joined on both
 * ends and linked, so nothing a test changes reaches the next one.
 */
class BusTest {

    @TempDir
    Path folder;

    private PaperHost paper;
    private VelocityHost velocity;
    private ProxyGate gate;
    private HostPlayer alex;
    private VelocityPlayer alexOnProxy;

    @BeforeEach
    void start() throws Exception {
        // The backend starts before the proxy; its name and port make up the id 'Paper#25565' that
        // the proxy logs once the hello arrives.
        paper = new PaperHost(TestServers.withPlugin(folder.resolve("paper"), null), "Paper", 25565);
        paper.start();
        velocity = new VelocityHost(TestServers.withPlugin(folder.resolve("velocity"), null));
        velocity.start();
        // Tests drive the proxy through this gate directly: dispatch, openMenu and the click and
        // local-effect sinks.
        gate = ((ZalveLioVelocity) velocity.plugin("zalvelio")).gate();
        // Alex joins the proxy on the server 'lobby' first; the backend's link line and the answer
        // to a where-is frame both carry this name.
        alexOnProxy = velocity.join("Alex", "lobby");
        // Linking must follow both joins, because it replays what the backend already sent while
        // Alex joined.
        alex = link(paper.join("Alex"), alexOnProxy);
    }

    /** Carries the player's plug-in messages both ways, starting with what the backend sent at join. */
    private static HostPlayer link(HostPlayer backend, VelocityPlayer proxy) {
        // From here on, each message the proxy sends to the backend arrives at the backend player,
        // and each one the backend sends reaches the proxy.
        proxy.onBackendMessage(backend::receive);
        backend.onPluginMessage(proxy::fromBackend);
        // The listeners exist only after the join, so frames sent during the join, such as the
        // hello, are replayed by hand; without this the proxy would not see them.
        for (byte[] sent : backend.sentPluginMessages(GateBusFrame.CHANNEL)) {
            proxy.fromBackend(GateBusFrame.CHANNEL, sent);
        }
        return backend;
    }

    @AfterEach
    void stop() {
        paper.stop();
        velocity.stop();
    }

    /**
     * Builds an envelope of the given kind for the subject, appending each long as an argument in
     * order and keeping the result of each with call; for example, staff(SET_FREEZE, id, 1)
     * carries the single argument 1.
     */
    private static GateEnvelope staff(int kind, UUID subject, long... args) {
        GateEnvelope envelope = GateEnvelope.of(kind, subject);
        for (long arg : args) {
            envelope = envelope.with(GateArg.of(arg));
        }
        return envelope;
    }

    /** An EFFECTS frame as the proxy sends it, delivered on Alex's connection. */
    private void effects(GateEffect... effects) {
        // The decision uses sequence 1, verdict ALLOW and no reason, and it is addressed to Alex
        // by an envelope of kind 0; it goes straight to the backend, so the proxy's core never
        // sees it.
        GateDecision decision = new GateDecision(1, GateDecision.Verdict.ALLOW, null, List.of(effects));
        alex.receive(GateBusFrame.CHANNEL, GateBusFrame.effects(GateEnvelope.of(0, alex.getUniqueId()), decision));
    }

    @Test
    void helloIsLoggedOncePerNameOnBothEnds() {
        // After the first link, each side has logged its counterpart once.
        line(velocity.output(), "Backend link up: 'Paper#25565'");
        line(paper.output(), "Proxy link up: backend 'lobby'");
        // Sam joins the same backend and the same proxy server, so the link names repeat, and the
        // counts below show that neither end logs a name it has already logged.
        link(paper.join("Sam"), velocity.join("Sam", "lobby"));
        assertEquals(1, count(paper.output(), "Proxy link up"));
        assertEquals(1, count(velocity.output(), "Backend link up"));
    }

    @Test
    void effectsFrameSendsMessagesAndRunsConsoleCommands() {
        // The assertion only looks for "Hello staff", so it does not check how the & colour code
        // is rendered.
        effects(new GateEffect(StaffEffect.MESSAGE, List.of(GateArg.text("&aHello staff"))),
                new GateEffect(StaffEffect.RUN_CONSOLE_COMMAND, List.of(GateArg.text("/crafters"))));
        assertTrue(alex.messages().stream().anyMatch(message -> message.contains("Hello staff")));
        // The console output is awaited for up to five seconds rather than checked at once, so the
        // command may run after effects returns.
        assertTrue(paper.awaitOutput("/crafters telemetry status", Duration.ofSeconds(5)));
    }

    @Test
    void dispatchedFreezePinsMovesAndTeleportsUntilRelease() {
        // With freeze on, a move to x = 3 returns the starting location and a teleport is refused;
        // after release, the same move lands at x = 3.
        Location start = alex.getLocation();
        gate.dispatch(staff(StaffEvent.SET_FREEZE, alex.getUniqueId(), 1));
        assertEquals(start, alex.move(new Location(null, 3, 64, 0)));
        assertFalse(alex.teleport(new Location(null, 100, 70, 100)));
        gate.dispatch(staff(StaffEvent.SET_FREEZE, alex.getUniqueId(), 0));
        assertEquals(3, alex.move(new Location(null, 3, 64, 0)).getX());
    }

    @Test
    void vanishHidesFromLaterJoinersUntilShown() {
        // Vanish is set before Late joins, so the test shows that a player who joins later is
        // hidden too, not only those online when it was set.
        gate.dispatch(staff(StaffEvent.SET_VANISH, alex.getUniqueId(), 1));
        HostPlayer late = paper.join("Late");
        assertFalse(late.canSee(alex));
        gate.dispatch(staff(StaffEvent.SET_VANISH, alex.getUniqueId(), 0));
        assertTrue(late.canSee(alex));
    }

    @Test
    void staffModeKeepsTheInventoryInASnapshot() {
        // The item is set on the backend's main thread, the thread where the game's inventory is
        // changed.
        paper.onMain(() -> alex.getInventory().setItem(0, new ItemStack(Material.DIAMOND_SWORD)));
        // The arguments are 1 to enter, the spectator mode's ordinal, then 1 and 1; the assertions
        // below show flight and night vision on after entering.
        gate.dispatch(staff(StaffEvent.MODE_SET, alex.getUniqueId(), 1, GameMode.SPECTATOR.ordinal(), 1, 1));
        assertNull(alex.getInventory().getItem(0));
        assertEquals(GameMode.SPECTATOR, alex.getGameMode());
        assertTrue(alex.getAllowFlight() && alex.hasPotionEffect(PotionEffectType.NIGHT_VISION));

        // Exiting with 0 gives back the sword, survival mode and no night vision, all from before
        // the mode was entered.
        gate.dispatch(staff(StaffEvent.MODE_SET, alex.getUniqueId(), 0));
        assertEquals(Material.DIAMOND_SWORD, alex.getInventory().getItem(0).getType());
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertFalse(alex.hasPotionEffect(PotionEffectType.NIGHT_VISION));

        // A snapshot left behind comes back through recover; an exit without one clears the loadout.
        effects(GateEffect.of(StaffEffect.MODE_SNAPSHOT));
        paper.onMain(() -> alex.getInventory().clear());
        gate.dispatch(staff(StaffEvent.MODE_RESTORE, alex.getUniqueId()));
        assertEquals(Material.DIAMOND_SWORD, alex.getInventory().getItem(0).getType());
        // This exit finds no snapshot, so it logs the missing snapshot and leaves the inventory
        // empty.
        effects(GateEffect.of(StaffEffect.MODE_EXIT));
        assertNull(alex.getInventory().getItem(0));
        line(paper.output(), "No inventory snapshot for Alex");
    }

    @Test
    void staffModeKeepsTheInventoryWhenTheSnapshotCannotBeWritten() throws Exception {
        // A plain file where the snapshot folder belongs, so no snapshot file can be written.
        Files.writeString(folder.resolve("paper/plugins/ZalveLio/snapshots"), "");
        paper.onMain(() -> alex.getInventory().setItem(0, new ItemStack(Material.DIAMOND_SWORD)));
        gate.dispatch(staff(StaffEvent.MODE_SET, alex.getUniqueId(), 1, GameMode.SPECTATOR.ordinal(), 1, 1));
        // Entering still empties the inventory when the file cannot be written; both a restore and
        // a later exit give the sword back, so the items are kept without that file.
        assertNull(alex.getInventory().getItem(0));
        gate.dispatch(staff(StaffEvent.MODE_RESTORE, alex.getUniqueId()));
        assertEquals(Material.DIAMOND_SWORD, alex.getInventory().getItem(0).getType());

        gate.dispatch(staff(StaffEvent.MODE_SET, alex.getUniqueId(), 1, GameMode.SPECTATOR.ordinal(), 1, 1));
        assertNull(alex.getInventory().getItem(0));
        gate.dispatch(staff(StaffEvent.MODE_SET, alex.getUniqueId(), 0));
        assertEquals(Material.DIAMOND_SWORD, alex.getInventory().getItem(0).getType());
    }

    @Test
    void menuOpensOnTheBackendAndItsClickReachesTheSink() {
        // A list that may be added to from any thread, since the click sink is called by the
        // proxy.
        List<GateBusFrame.Click> clicks = new CopyOnWriteArrayList<>();
        gate.setMenuClicks((player, click) -> clicks.add(click));
        // Size 9 means slots 0 to 8: "compass" is matched to COMPASS regardless of case, slot 20
        // is outside the size and is left out, and the unknown material at slot 5 falls back to
        // STONE.
        gate.openMenu(alex.getUniqueId(), new GateMenu("staff", "&6Staff", 9, List.of(
                new GateMenu.Slot(4, "compass", "&aFind", List.of("&7Where is everyone")),
                new GateMenu.Slot(20, "STONE", "Outside", List.of()),
                new GateMenu.Slot(5, "NO_SUCH_THING", "Fallback", List.of()))));
        HostInventory menu = (HostInventory) alex.openTop();
        assertEquals(9, menu.getSize());
        // The title comes back unchanged through the legacy & serializer.
        assertEquals("&6Staff", LegacyComponentSerializer.legacyAmpersand().serialize(menu.title()));
        assertEquals(Material.COMPASS, menu.getItem(4).getType());
        assertEquals("&aFind", LegacyComponentSerializer.legacyAmpersand().serialize(menu.getItem(4).getItemMeta().displayName()));
        assertEquals(Material.STONE, menu.getItem(5).getType());

        // Slot 4 lies inside the menu, so it is relayed as ("staff", 4, "RIGHT"); raw slot 30 lies
        // past the menu's 9 slots, in Alex's own inventory, so it is cancelled but not relayed,
        // and the list holds exactly one click.
        alex.click(4, ClickType.RIGHT);
        alex.click(30, ClickType.LEFT);
        assertEquals(List.of(new GateBusFrame.Click("staff", 4, "RIGHT")), clicks);

        // A random id matches no online player, so the proxy only logs it.
        gate.openMenu(UUID.randomUUID(), new GateMenu("staff", "Staff", 9, List.of()));
        line(velocity.output(), "Menu 'staff' for an offline player");
    }

    @Test
    void whereIsIsAnsweredWithTheServer() throws Exception {
        // The proxy answers a where-is request on the same connection; its last frame to the
        // backend is AT_SERVER, carrying two UTF strings, the player's id and then the server
        // name.
        alexOnProxy.fromBackend(GateBusFrame.CHANNEL, GateBusFrame.whereIs(alex.getUniqueId()));
        List<byte[]> sent = alexOnProxy.sentToBackend();
        GateBusFrame.Frame answer = GateBusFrame.decode(sent.get(sent.size() - 1));
        assertEquals(GateBusFrame.AT_SERVER, answer.type());
        try (DataInputStream in = answer.stream()) {
            assertEquals(alex.getUniqueId().toString(), in.readUTF());
            assertEquals("lobby", in.readUTF());
        }
    }

    @Test
    void observedBreaksAndTickRateReachTheProxy() throws Exception {
        List<GateEffect> local = new CopyOnWriteArrayList<>();
        // Effects that the proxy applies itself land in this list, so the mining alert can be
        // inspected without any staff member online.
        gate.setLocalEffects((envelope, effect) -> local.add(effect));
        alex.breakBlock(Material.DIAMOND_ORE, 1, 12, 1);
        // The alert's first three arguments are the kind "mining", the player's name and the
        // block's material.
        assertEquals(List.of(GateArg.text("mining"), GateArg.text("Alex"), GateArg.text("DIAMOND_ORE")),
                local.get(0).args().subList(0, 3));
        // With the bypass permission, the second break leaves the list at one effect.
        alex.grant("craftersstaff.alerts.bypass");
        alex.breakBlock(Material.DIAMOND_ORE, 1, 11, 1);
        assertEquals(1, local.size(), "an exempt break raises no alert");

        // Polls every 100 ms for up to ten seconds, decoding every frame Alex's backend has sent
        // and keeping the first EVENT frame whose kind is ALERT_TPS.
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        GateEnvelope rate = null;
        while (rate == null && System.nanoTime() < deadline) {
            Thread.sleep(100);
            rate = alex.sentPluginMessages(GateBusFrame.CHANNEL).stream().map(GateBusFrame::decode)
                    .filter(frame -> frame.type() == GateBusFrame.EVENT).map(GateBusFrame::eventBody)
                    .filter(event -> event.kind() == StaffEvent.ALERT_TPS).findFirst().orElse(null);
        }
        // The second argument is read as hundredths, so the range 1000 to 2000 means above 10 and
        // at most 20 ticks per second.
        long hundredths = ((GateArg.LongValue) rate.args().get(1)).value();
        assertTrue(hundredths > 1000 && hundredths <= 2000, "rate " + hundredths);
    }

    @Test
    void unclaimedAndUndeliverableEffectsAreDropped() {
        // Dispatched twice, yet the missing-handler line must appear only once, so repeats of the
        // same kind are not logged again.
        gate.dispatch(GateEnvelope.of(EventKind.TELEMETRY_STATUS, alex.getUniqueId()));
        gate.dispatch(GateEnvelope.of(EventKind.TELEMETRY_STATUS, alex.getUniqueId()));
        assertEquals(1, count(velocity.output(), "Effect kind 1 has no handler on this proxy"));
        // The subject is a random id, so the one freeze effect has nowhere to go and is dropped
        // with a log line.
        gate.dispatch(staff(StaffEvent.SET_FREEZE, UUID.randomUUID(), 1));
        line(velocity.output(), "is not online; 1 effect(s) dropped.");
    }

    @Test
    void malformedAndForeignFramesAreDiscarded() {
        // Four arbitrary bytes do not decode as a bus frame, and the proxy logs them as foreign.
        alexOnProxy.fromBackend(GateBusFrame.CHANNEL, new byte[] {1, 2, 3, 4});
        line(velocity.output(), "Ignored a foreign frame");
        byte[] effects = GateBusFrame.effects(GateEnvelope.of(0, alex.getUniqueId()), GateDecision.allow(1));
        // A well-formed EFFECTS frame cut to 12 bytes is discarded as malformed on the backend.
        alex.receive(GateBusFrame.CHANNEL, java.util.Arrays.copyOf(effects, 12));
        line(paper.output(), "Discarded a malformed bus frame");
        // Two effects of the unknown kind 999 in one frame still give a single log line.
        effects(GateEffect.of(999), GateEffect.of(999));
        assertEquals(1, count(paper.output(), "No handler registered for effect kind 999"));
    }
}
