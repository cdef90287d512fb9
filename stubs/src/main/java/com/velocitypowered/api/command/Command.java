// Stand-in for the Velocity API's Command: the marker type every command implements.
package com.velocitypowered.api.command;

public interface Command {
}
