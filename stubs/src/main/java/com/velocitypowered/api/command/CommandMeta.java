// Stand-in for the Velocity API's CommandMeta: a command's aliases and owning plug-in.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {

    Collection<String> getAliases();

    Object getPlugin();

    /** Builds a CommandMeta. */
    interface Builder {

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
