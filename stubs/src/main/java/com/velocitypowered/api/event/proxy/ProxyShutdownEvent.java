// Stand-in for the Velocity API's ProxyShutdownEvent: fired when the proxy stops.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
