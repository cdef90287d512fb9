// Stand-in for the Velocity API's ChannelMessageSink: something plug-in messages can be sent to.
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSink {

    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
