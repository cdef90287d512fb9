/*
 * Abstracts the proxy's player and server registry, so ProxyGate can check presence, location,
 * permissions and names, and send bus payloads, without platform types.
 */
package com.zalvelio.proxy;

import java.util.Collection;
import java.util.UUID;

/**
 * The bridge between {@link ProxyGate} and a platform proxy's player/server registry, so the
 * dispatcher needs no platform type.
 */
public interface ProxyTransport {

    /** The proxy platform's name. */
    String platform();

    /** The online set right now. */
    Collection<UUID> onlinePlayers();

    /**
     * ProxyGate checks this before sending menus and effects, and logs and skips the send when it
     * returns false; WHERE_IS answers are sent without this check.
     */
    boolean isOnline(UUID player);

    /**
     * The name of the backend the player is currently on.
     *
     * @return the server name, or {@code null} if the player is on none
     */
    String serverOf(UUID player);

    /** Sends a plugin-message {@code payload} to the player's current backend. */
    void send(UUID player, byte[] payload);

    /** Whether the player holds the permission {@code node}. */
    boolean hasPermission(UUID player, String node);

    /** The player's name as the proxy knows it. */
    String nameOf(UUID player);
}
