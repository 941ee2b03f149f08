// Stand-in for the Paper API (org.bukkit.command.Command): a named command.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Runs the command for the sender; false when it was not handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
