package com.zalvelio.plugin.actuator;

import com.zalvelio.api.actuator.GateEffectHandler;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handlers by effect kind.
 *
 * <p>Registration replaces any existing handler for the kind. Lookups and
 * kind-set snapshots are thread-safe.
 */
public final class GateEffectRegistry {
  private final Map<Integer, GateEffectHandler> handlers = new ConcurrentHashMap<>();

  /**
   * Installs a handler, returning the handler it replaced (or {@code null}).
   */
  public GateEffectHandler register(GateEffectHandler handler) {
    Objects.requireNonNull(handler, "handler");
    return handlers.put(handler.kind(), handler);
  }

  /** The handler for a kind, if one is installed. */
  public Optional<GateEffectHandler> find(int kind) {
    return Optional.ofNullable(handlers.get(kind));
  }

  /** True when an effect of this kind can be applied. */
  public boolean handles(int kind) {
    return handlers.containsKey(kind);
  }

  /** Snapshot of the installed kinds. */
  public Set<Integer> kinds() {
    return Set.copyOf(handlers.keySet());
  }

  /** How many handlers are installed. */
  public int size() {
    return handlers.size();
  }
}
