package com.zalvelio.plugin.bus;

import com.zalvelio.api.wire.GateCodecException;
import com.zalvelio.api.wire.GateEnvelope;
import com.zalvelio.plugin.GateConsole;
import com.zalvelio.plugin.actuator.GateActuator;
import com.zalvelio.plugin.menu.MenuService;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

/**
 * The game-server side of the bus on the {@code zalvelio:bus} plugin
 * channel:
 *
 * <ol>
 *   <li>Inbound type-1 frames are decoded and handed to the
 *       {@link GateActuator}.
 *   <li>Type-4 frames open a menu through {@link MenuService}.
 *   <li>Type-5 frames are hellos from the proxy, logged once per server name.
 * </ol>
 *
 * <p>Bytes leave only inside a plugin message on a player's open connection.
 * Malformed inbound frames are counted and dropped.
 */
public final class BackendBus implements Listener, PluginMessageListener {
  private final Plugin plugin;
  private final Logger logger;
  private final GateActuator actuator;
  private final MenuService menus;
  private final BackendEffects effects;
  private final Set<String> seenServers = ConcurrentHashMap.newKeySet();
  private final AtomicInteger badFrames = new AtomicInteger();

  private BackendBus(Plugin plugin, GateActuator actuator) {
    this.plugin = Objects.requireNonNull(plugin, "plugin");
    this.logger = plugin.getLogger();
    this.actuator = Objects.requireNonNull(actuator, "actuator");
    this.menus = new MenuService(logger, this::relay);
    this.effects = BackendEffects.install(actuator, plugin);
  }

  /** Registers the bus channel in both directions and the listeners. */
  public static BackendBus install(Plugin plugin, GateActuator actuator) {
    BackendBus bus = new BackendBus(plugin, actuator);
    Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, "zalvelio:bus");
    PluginMessageListenerRegistration registration =
        Bukkit.getMessenger().registerIncomingPluginChannel(plugin, "zalvelio:bus", bus);
    if (!registration.isValid()) {
      GateConsole.warn(
          plugin.getLogger(),
          "Channel zalvelio:bus was already registered; the"
              + " proxy link stays down until the next restart.");
    }
    Bukkit.getPluginManager().registerEvents(bus, plugin);
    Bukkit.getPluginManager().registerEvents(bus.menus, plugin);
    Bukkit.getPluginManager().registerEvents(bus.effects, plugin);
    return bus;
  }

  /** The backend effects listener. */
  public BackendEffects effects() {
    return effects;
  }

  /** The menu service. */
  public MenuService menus() {
    return menus;
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    // Announce this server on the joining player's connection.
    send(event.getPlayer(), GateBusFrame.hello(GateBusFrame.PROTOCOL, serverName()));
  }

  @Override
  public void onPluginMessageReceived(String channel, Player sender, byte[] message) {
    if (!"zalvelio:bus".equals(channel)) {
      return;
    }
    GateBusFrame.Frame frame;
    try {
      frame = GateBusFrame.decode(message);
    } catch (IllegalArgumentException foreign) {
      // Undecodable frame: drop it, keep the connection.
      noteBadFrame(foreign);
      return;
    }

    try {
      switch (frame.type()) {
        case GateBusFrame.EFFECTS -> {
          GateBusFrame.RequestAndDecision content = GateBusFrame.effectsBody(frame);
          actuator.apply(content.envelope(), content.decision());
        }
        case GateBusFrame.MENU_OPEN -> menus.open(sender, GateBusFrame.menuBody(frame));
        case GateBusFrame.HELLO -> hello(GateBusFrame.helloBody(frame));
        default -> GateConsole.debug(
            logger, "Ignoring bus frame type " + frame.type() + " on a backend.");
      }
    } catch (IllegalArgumentException | GateCodecException malformed) {
      noteBadFrame(malformed);
    }
  }

  /** One INFO line per peer server name. */
  private void hello(GateBusFrame.Hello hello) {
    if (!seenServers.add(hello.serverName())) {
      return;
    }
    GateConsole.info(
        logger,
        "Proxy link up: backend '" + hello.serverName()
            + "' speaking bus protocol " + hello.protocol() + ".");
  }

  /** Sends raw frame bytes on one player's connection. */
  public void relay(Player player, byte[] payload) {
    send(player, payload);
  }

  /** Convenience for code that holds a {@link GateEnvelope} rather than
   * bytes. */
  public void relay(Player player, GateEnvelope envelope) {
    send(player, GateBusFrame.event(envelope));
  }

  private void send(Player player, byte[] payload) {
    if (player == null || !player.isOnline()) {
      return; // a frame needs an online player's connection
    }
    try {
      player.sendPluginMessage(plugin, "zalvelio:bus", payload);
    } catch (RuntimeException failure) {
      // Sending is best-effort.
      GateConsole.debug(
          logger, "Could not send a bus frame on " + player.getName()
              + "'s connection: " + failure.getMessage());
    }
  }

  /** The hello's identity: server name and bound port. */
  private String serverName() {
    return Bukkit.getServer().getName() + "#" + Bukkit.getPort();
  }

  /** Logs sparsely (every 50th) so a hostile or drifting sender cannot
   * flood the console. */
  private void noteBadFrame(RuntimeException failure) {
    int total = badFrames.incrementAndGet();
    if (total % 50 == 1) {
      GateConsole.warn(
          logger,
          "Discarded a malformed bus frame (" + failure.getMessage() + "); "
              + badFrames.get() + " so far.");
    }
  }
}
