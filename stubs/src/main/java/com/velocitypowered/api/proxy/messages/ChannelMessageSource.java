// Stand-in for the Velocity API's ChannelMessageSource: something plug-in messages come from.
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSource {
}
