// Stand-in for the Velocity API's MinecraftChannelIdentifier: a `namespace:name` channel id.
package com.velocitypowered.api.proxy.messages;

import java.util.regex.Pattern;

/**
 * Keeps only the whole id; Velocity's class also has create(namespace, name), getNamespace and
 * getName.
 */
public final class MinecraftChannelIdentifier implements ChannelIdentifier {

    private static final Pattern VALID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/_.-]+");

    private final String id;

    private MinecraftChannelIdentifier(String id) {
        this.id = id;
    }

    /** Parses `namespace:name`. */
    public static MinecraftChannelIdentifier from(String identifier) {
        if (!VALID.matcher(identifier).matches()) {
            throw new IllegalArgumentException("Invalid channel id " + identifier);
        }
        return new MinecraftChannelIdentifier(identifier);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MinecraftChannelIdentifier that && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
