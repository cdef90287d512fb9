package com.zalvelio.plugin.actuator;

import com.zalvelio.api.actuator.GateEffectContext;
import com.zalvelio.api.actuator.GateEffectHandler;
import com.zalvelio.api.wire.GateDecision;
import com.zalvelio.api.wire.GateEffect;
import com.zalvelio.api.wire.GateEnvelope;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Walks a decision's effect list, resolves each kind to its
 * {@link GateEffectHandler}, and runs handlers on the server's main thread.
 *
 * <p>A kind with no registered handler is skipped with a logged warning
 * (once per kind), never abandoned mid-list. A handler that throws is logged
 * and counted, and the rest still apply.
 *
 * <p>Off-thread callers are handled by scheduling; main-thread callers run
 * immediately.
 */
public final class GateActuator {
  private static final String PREFIX = "[ZalveLio] ";

  private final GateEffectRegistry registry;
  private final Function<UUID, Player> players;
  private final GateThreads threads;
  private final Logger logger;

  private final AtomicLong applied = new AtomicLong();
  private final AtomicLong skipped = new AtomicLong();
  private final AtomicLong failed = new AtomicLong();

  /** Kinds already reported as unhandled, so each is warned about once. */
  private final Set<Integer> reportedUnknown = ConcurrentHashMap.newKeySet();

  public GateActuator(
      GateEffectRegistry registry,
      Function<UUID, Player> players,
      GateThreads threads,
      Logger logger) {
    this.registry = Objects.requireNonNull(registry, "registry");
    this.players = Objects.requireNonNull(players, "players");
    this.threads = Objects.requireNonNull(threads, "threads");
    this.logger = Objects.requireNonNull(logger, "logger");
  }

  /** The live registry. */
  public GateEffectRegistry registry() {
    return registry;
  }

  /**
   * Installs or replaces a handler; replacing is logged so an accidental
   * double-register surfaces on the console.
   */
  public void registerEffect(GateEffectHandler handler) {
    GateEffectHandler previous = registry.register(handler);
    if (previous != null && previous != handler) {
      logger.info(PREFIX + "Effect kind " + handler.kind()
          + " now handled by " + handler.getClass().getSimpleName()
          + " (replaced " + previous.getClass().getSimpleName() + ")");
    }
  }

  /**
   * Applies the decision's effects for the envelope's subject, on the
   * main thread. Off-thread callers return immediately and the effects are
   * scheduled; on-thread callers apply before returning.
   */
  public void apply(GateEnvelope envelope, GateDecision decision) {
    Objects.requireNonNull(envelope, "envelope");
    Objects.requireNonNull(decision, "decision");
    if (decision.effects().isEmpty()) {
      return;
    }
    if (threads.isMain()) {
      applyOnMain(envelope, decision);
    } else {
      threads.runOnMain(() -> applyOnMain(envelope, decision));
    }
  }

  /** Runs on the main thread: the only place handlers are called. */
  private void applyOnMain(GateEnvelope envelope, GateDecision decision) {
    Player player = resolvePlayer(envelope.subject());
    for (GateEffect effect : decision.effects()) {
      GateEffectHandler handler = registry.find(effect.kind()).orElse(null);
      if (handler == null) {
        reportUnknown(effect.kind());
        skipped.incrementAndGet();
        continue;
      }
      try {
        handler.apply(new GateEffectContext(envelope, decision, effect, player, logger));
        applied.incrementAndGet();
      } catch (RuntimeException failure) {
        failed.incrementAndGet();
        // One broken effect must not strand the rest of the verdict: log
        // with the kind and subject, and continue.
        logger.log(
            Level.WARNING,
            PREFIX + "Effect " + effect.kind() + " failed for "
                + envelope.subject() + ": " + failure.getMessage(),
            failure);
      }
    }
  }

  /** Resolves the subject, tolerating a throwing resolver. */
  private Player resolvePlayer(UUID subject) {
    try {
      return players.apply(subject);
    } catch (RuntimeException failure) {
      logger.log(Level.WARNING, PREFIX + "Could not resolve player " + subject, failure);
      return null;
    }
  }

  /** Warns once per unknown kind; the console names the fix. */
  private void reportUnknown(int kind) {
    if (reportedUnknown.add(kind)) {
      logger.warning(PREFIX + "No handler registered for effect kind " + kind
          + "; skipping it. Register one with"
          + " ZalveLioApi#registerEffect.");
    }
  }

  /** Effects handed to a handler. */
  public long appliedCount() {
    return applied.get();
  }

  /** Effects skipped for want of a handler. */
  public long skippedCount() {
    return skipped.get();
  }

  /** Effects whose handler threw. */
  public long failedCount() {
    return failed.get();
  }
}
