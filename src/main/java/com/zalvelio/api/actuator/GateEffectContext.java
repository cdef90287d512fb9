/*
 * Bundles what an effect handler receives for one effect: the envelope, the decision, the effect
 * being applied, an optional player and a logger. The record fails fast on a null in any component
 * except the player. It adds shortcuts for the envelope's subject and for a player who is still
 * online.
 */
package com.zalvelio.api.actuator;

import com.zalvelio.api.wire.GateDecision;
import com.zalvelio.api.wire.GateEffect;
import com.zalvelio.api.wire.GateEnvelope;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Everything an {@link GateEffectHandler} needs to render one effect: the triggering
 * {@link GateEnvelope}, the core's {@link GateDecision} wrapping it, the {@link GateEffect} being
 * applied, the resolved {@link Player} (when there is one), and a logger.
 *
 * <p><b>{@link #player()} may be {@code null}.</b> Prefer {@link #onlinePlayer()}, which treats
 * that and "found but already disconnected" as one case.
 */
public record GateEffectContext(
        GateEnvelope envelope,
        GateDecision decision,
        GateEffect effect,
        Player player,
        Logger logger) {

    /**
     * Player is the one component left unchecked, so null is allowed there. A null in any other
     * component throws NullPointerException naming that component.
     */
    public GateEffectContext {
        Objects.requireNonNull(envelope, "envelope");
        Objects.requireNonNull(decision, "decision");
        Objects.requireNonNull(effect, "effect");
        Objects.requireNonNull(logger, "logger");
    }

    /** The envelope's subject UUID. */
    public UUID subject() {
        return envelope.subject();
    }

    /** {@link #player()} as an {@link Optional}, empty when null or when the player went offline. */
    public Optional<Player> onlinePlayer() {
        return player != null && player.isOnline() ? Optional.of(player) : Optional.empty();
    }
}
