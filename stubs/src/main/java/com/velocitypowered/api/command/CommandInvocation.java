// Stand-in for the Velocity API's CommandInvocation: one run of a command.
package com.velocitypowered.api.command;

public interface CommandInvocation<T> {

    CommandSource source();

    T arguments();
}
