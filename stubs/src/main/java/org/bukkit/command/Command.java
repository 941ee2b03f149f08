// Stand-in for the Paper API (org.bukkit.command.Command): a command that a sender can run.
package org.bukkit.command;

public abstract class Command {
    /** Runs the command for the sender; false when it was not handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
