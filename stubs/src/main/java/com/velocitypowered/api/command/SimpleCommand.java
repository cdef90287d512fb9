// Stand-in for the Velocity API's SimpleCommand: a command whose arguments are a string array.
package com.velocitypowered.api.command;

public interface SimpleCommand extends InvocableCommand<SimpleCommand.Invocation> {

    /** A run of a simple command: the words after the alias. */
    interface Invocation extends CommandInvocation<String[]> {
    }
}
