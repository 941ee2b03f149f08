// Stand-in for the Paper API (org.bukkit.command.Command): the type of a command that a sender runs.
package org.bukkit.command;

public abstract class Command {
}
