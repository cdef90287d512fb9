/*
 * Connects bus frames from backends to the native core and routes the core's effects. onBusFrame
 * decodes each frame and hands events to dispatch, which encodes the envelope, runs it through
 * NativeGate.process and decodes the decision. route then splits the effects with isPhysical:
 * backend kinds go out as one effects frame through the transport, and the rest are offered to the
 * LocalEffects sink. Both sinks are volatile and can be set at any time; until then, clicks and
 * local effects are dropped with a warning logged once. Concurrent sets keep hello logs and drop
 * warnings to one per key.
 */
package com.zalvelio.proxy;

import com.zalvelio.api.GatePlatform;
import com.zalvelio.api.wire.GateDecision;
import com.zalvelio.api.wire.GateEffect;
import com.zalvelio.api.wire.GateEnvelope;
import com.zalvelio.api.wire.GateWire.EffectKind;
import com.zalvelio.api.wire.GateWire.StaffEffect;
import com.zalvelio.plugin.bus.GateBusFrame;
import com.zalvelio.plugin.menu.GateMenu;
import com.zalvelio.plugin.natives.NativeGate;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

/**
 * The proxy-side half of ZalveLio. Its gate surface is the {@code zalvelio:bus}
 * channel:
 *
 * <ul>
 *   <li><b>Dispatch</b> envelopes through the native core.</li>
 *   <li><b>Apply and forward</b> the resulting effects: proxy-side ones locally through
 *       {@link LocalEffects}, the others encoded and sent to the player's current backend.</li>
 *   <li><b>Relay</b> menu clicks reported by backends to the registered sink.</li>
 *   <li><b>Answer</b> {@code WHERE_IS} from the transport's knowledge of where the player is.</li>
 * </ul>
 *
 * <p>This class is platform-neutral: it talks to {@link ProxyTransport} and
 * {@link GateBusFrame} only.</p>
 */
public final class ProxyGate {

    private final Log log;
    private final ProxyTransport transport;

    /**
     * Volatile, so a sink set on one thread is seen by frame handlers running on others; null
     * means no handler yet.
     */
    private volatile LocalEffects localEffects;
    private volatile BiConsumer<UUID, GateBusFrame.Click> menuClicks;

    /**
     * Server names whose hello has been logged; a concurrent set lets handlers on different
     * threads add to it without locking.
     */
    private final Set<String> seenServers = ConcurrentHashMap.newKeySet();
    /**
     * Effect kinds already warned about as unhandled.
     */
    private final Set<Integer> droppedKinds = ConcurrentHashMap.newKeySet();
    /**
     * Flipped once, by the first click that arrives with no sink.
     */
    private final AtomicBoolean menuSinkMissing = new AtomicBoolean();

    public ProxyGate(final Log log, final ProxyTransport transport) {
        this.log = Objects.requireNonNull(log, "log");
        this.transport = Objects.requireNonNull(transport, "transport");
    }

    /** The transport this gate sends through. */
    public ProxyTransport transport() {
        return transport;
    }

    /**
     * Sets the sink for proxy-side effects.
     *
     * @param effects applies proxy-side effect kinds; returns whether it handled one
     */
    public void setLocalEffects(final LocalEffects effects) {
        this.localEffects = effects;
    }

    public void setMenuClicks(final BiConsumer<UUID, GateBusFrame.Click> clicks) {
        this.menuClicks = clicks;
    }

    /** Prints the startup banner. */
    public void announce(final String version) {
        log.info(" --------------------------------------------------");
        // Both native calls here need the library loaded first; otherwise JNI throws
        // UnsatisfiedLinkError.
        log.info(" ZalveLio v" + version + " | proxy " + transport.platform()
                + " | protocol " + NativeGate.protocolVersion() + " | bus v1");
        log.info(" " + NativeGate.ping());
        log.info(" --------------------------------------------------");
    }

    /**
     * Runs an envelope through the native core. A missing core or a core failure yields a
     * cancel, and the caller decides what refusal means on this end.
     */
    public GateDecision dispatch(final GateEnvelope envelope) {
        Objects.requireNonNull(envelope, "envelope");
        // A cancel is returned without touching the core, so nothing is routed.
        if (!NativeGate.isLoaded()) {
            return GateDecision.cancel(envelope.seq(), "gate.error.native_not_loaded");
        }
        final GateDecision decision;
        try {
            // Only RuntimeExceptions from encoding, processing or decoding are turned into a
            // cancel; Errors propagate to the caller.
            decision = GateDecision.decodeOrCancel(NativeGate.process(envelope.encode()));
        } catch (final RuntimeException failure) {
            log.warn("[ZalveLio] The core rejected the envelope: " + failure.getMessage(), failure);
            return GateDecision.cancel(envelope.seq(), "gate.error.core_failure");
        }
        // Only a decision from the core is routed; both cancel paths above return before this
        // point. The caller still receives the full decision, including any effects already sent
        // or applied.
        route(envelope, decision);
        return decision;
    }

    private void route(final GateEnvelope envelope, final GateDecision decision) {
        if (decision.effects().isEmpty()) {
            return;
        }
        // Both lists are sized to the total count, so neither needs to grow.
        final var remote = new ArrayList<GateEffect>(decision.effects().size());
        final var local = new ArrayList<GateEffect>(decision.effects().size());

        for (final var effect : decision.effects()) {
            (isPhysical(effect.kind()) ? remote : local).add(effect);
        }

        // Presence is checked once for the whole batch, and all backend effects travel together in
        // one frame.
        if (!remote.isEmpty()) {
            if (!transport.isOnline(envelope.subject())) {
                // An effect aimed at a player who is gone is dropped, not treated as an error.
                log.info("[ZalveLio] " + envelope.subject() + " is not online; "
                        + remote.size() + " effect(s) dropped.");
            } else {
                // Only the physical effects are forwarded to the backend, carrying the
                // decision's seq, verdict and reason.
                final var subset = new GateDecision(decision.seq(), decision.verdict(),
                        decision.reason(), remote);
                transport.send(envelope.subject(), GateBusFrame.effects(envelope, subset));
            }
        }

        // Local effects are applied even when the player is offline and the backend effects were
        // dropped. The sink field is read again for each effect.
        for (final var effect : local) {
            final var sink = localEffects;
            // A sink that returns false counts the same as having no sink.
            if (sink == null || !sink.apply(envelope, effect)) {
                reportDropped(effect.kind());
            }
        }
    }

    /**
     * Whether an effect kind must be applied on the player's backend. The listed kinds are
     * handled on the proxy; every other kind goes to the backend.
     */
    public static boolean isPhysical(final int kind) {
        // For example, kind 274 returns false and stays in the local list, while kind 2 returns
        // true and is forwarded.
        return switch (kind) {
            case EffectKind.NOTICE, StaffEffect.FREEZE_CHAT_ROUTE, StaffEffect.STAFF_CHAT_BROADCAST,
                    StaffEffect.STATE, StaffEffect.ALERT -> false;
            default -> true;
        };
    }

    /**
     * Opens a menu for {@code player} by sending its description to the player's backend.
     * Offline players are skipped.
     */
    public void openMenu(final UUID player, final GateMenu menu) {
        Objects.requireNonNull(menu, "menu");
        // Presence is the only check; the menu is sent exactly as given.
        if (!transport.isOnline(player)) {
            log.info("[ZalveLio] Menu '" + menu.id() + "' for an offline player; not sent.");
            return;
        }
        transport.send(player, GateBusFrame.menuOpen(menu));
    }

    /** A frame arrived on zalvelio:bus. */
    public void onBusFrame(final UUID source, final byte[] bytes) {
        final GateBusFrame.Frame frame;
        try {
            // Only IllegalArgumentException is treated as a foreign frame. Any other exception
            // from decode is outside the second try and reaches the caller.
            frame = GateBusFrame.decode(bytes);
        } catch (final IllegalArgumentException foreign) {
            log.warn("[ZalveLio] Ignored a foreign frame on zalvelio:bus"
                    + ": " + foreign.getMessage(), null);
            return;
        }

        // Runtime failures while reading a body or handling it are logged as malformed, so they do
        // not propagate out of this method.
        try {
            switch (frame.type()) {
                case GateBusFrame.HELLO -> hello(source, GateBusFrame.helloBody(frame));
                // The decision that dispatch returns is discarded here; the backend learns of it
                // only through the effects frame that route sends.
                case GateBusFrame.EVENT -> dispatch(GateBusFrame.eventBody(frame));
                case GateBusFrame.MENU_CLICK -> {
                    final var click = GateBusFrame.menuClickBody(frame);
                    final var sink = menuClicks;
                    if (sink == null) {
                        // compareAndSet makes this warning log only once for the gate's lifetime,
                        // however many clicks are dropped.
                        if (menuSinkMissing.compareAndSet(false, true)) {
                            log.warn("[ZalveLio] A backend reported a menu click but no "
                                    + "satellite on this proxy listens for them; dropping it.", null);
                        }
                    } else {
                        sink.accept(source, click);
                    }
                }
                case GateBusFrame.WHERE_IS -> whereIs(source, frame);
                default -> // Any other type is not meant for a proxy.
                        log.info("[ZalveLio] Ignoring frame type " + frame.type() + " on a proxy.");
            }
        } catch (final RuntimeException malformed) {
            log.warn("[ZalveLio] Malformed bus frame: " + malformed.getMessage(), malformed);
        }
    }

    private void hello(final UUID source, final GateBusFrame.Hello hello) {
        // Only the first hello from a server is logged.
        if (seenServers.add(hello.serverName())) {
            log.info("[ZalveLio] Backend link up: '" + hello.serverName()
                    + "' speaks bus protocol " + hello.protocol() + ".");
        }
        // Answered on the same connection, naming the backend as this proxy knows it.
        if (source != null) {
            transport.send(source, GateBusFrame.hello(GateBusFrame.PROTOCOL, transport.serverOf(source)));
        }
    }

    private void whereIs(final UUID source, final GateBusFrame.Frame frame) {
        try (final var in = frame.stream()) {
            // UUID.fromString throws IllegalArgumentException on bad text; the catch below handles
            // that as well as stream read failures.
            final var player = UUID.fromString(in.readUTF());
            final var server = transport.serverOf(player);
            // The player's server is looked up before this check, but nothing is sent without a
            // source.
            if (source == null) {
                // No connection to answer on.
                log.info("[ZalveLio] WHERE_IS for " + player
                        + " arrived without a carrier; no answer is possible on a channel without a connection.");
                return;
            }
            // A player on no server is answered with an empty name.
            transport.send(source, GateBusFrame.atServer(player, server == null ? "" : server));
        } catch (final Exception malformed) {
            log.warn("[ZalveLio] Unreadable WHERE_IS frame: " + malformed.getMessage(), malformed);
        }
    }

    /** Logs a dropped kind once, the first time it is seen. */
    private void reportDropped(final int kind) {
        // Later drops of the same kind are silent, but every such effect is still offered to the
        // sink first.
        if (droppedKinds.add(kind)) {
            log.warn("[ZalveLio] Effect kind " + kind + " has no handler on this proxy and no"
                    + " satellite claimed it; dropping it from now on.", null);
        }
    }

    public String platform() {
        return transport.platform();
    }

    public boolean nativeReady() {
        return NativeGate.isLoaded();
    }

    /**
     * Reports the platform of the JVM host, which is separate from transport.platform(), the
     * proxy's name.
     */
    public GatePlatform host() {
        return GatePlatform.current();
    }

    /** What the proxy needs from its logger, so the dispatcher stays testable off the proxy. */
    public interface Log {

        void info(String message);

        /**
         * Callers pass a null cause when there is no throwable, so implementations must accept
         * null.
         */
        void warn(String message, Throwable cause);
    }

    /** The proxy's own effect handlers. */
    public interface LocalEffects {

        /** @return whether the effect was handled here */
        boolean apply(GateEnvelope envelope, GateEffect effect);
    }
}
