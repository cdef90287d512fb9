// The stand-in proxies' shared part of a player: name, offline-mode UUID, permissions, chat and backend sink.
package com.zalvelio.stubs;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public abstract class ProxyPlayer {

    protected final String name;
    protected final UUID uuid;
    protected final Set<String> permissions = ConcurrentHashMap.newKeySet();
    protected final List<String> messages = new CopyOnWriteArrayList<>();
    protected volatile BiConsumer<String, byte[]> sink = (channel, data) -> { };

    protected ProxyPlayer(String name) {
        this.name = Objects.requireNonNull(name, "name");
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Gives this player a permission node. */
    public void grant(String node) {
        permissions.add(node);
    }

    /** Chat this player received, as legacy section-sign text. */
    public List<String> messages() {
        return List.copyOf(messages);
    }

    /** Also hands each payload the proxy sends to this player's backend to the sink. */
    public void onBackendMessage(BiConsumer<String, byte[]> sink) {
        this.sink = Objects.requireNonNull(sink, "sink");
    }
}
