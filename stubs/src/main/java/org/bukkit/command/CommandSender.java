// Stand-in for the Paper API (org.bukkit.command.CommandSender): who runs a command; it keeps the
// messages it was sent.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

public abstract class CommandSender {
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public void sendMessage(Component message) {
        messages.add(message);
    }

    /** Stand-in only: every message sent so far, oldest first. */
    public List<Component> getMessages() {
        return List.copyOf(messages);
    }

    public abstract boolean hasPermission(String permission);
}
