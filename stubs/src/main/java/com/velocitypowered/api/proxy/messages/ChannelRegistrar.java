// Stand-in for the Velocity API's ChannelRegistrar: the channels the proxy listens on.
package com.velocitypowered.api.proxy.messages;

public interface ChannelRegistrar {

    void register(ChannelIdentifier... identifiers);

    void unregister(ChannelIdentifier... identifiers);
}
