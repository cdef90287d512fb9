// Stand-in for the Velocity API's EventManager: registers listeners' @Subscribe methods.
package com.velocitypowered.api.event;

public interface EventManager {

    void register(Object plugin, Object listener);
}
