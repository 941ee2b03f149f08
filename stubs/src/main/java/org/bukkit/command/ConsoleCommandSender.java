// Stand-in for the Paper API (org.bukkit.command.ConsoleCommandSender): the server console, which
// has every permission and logs what it is sent as plain text.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;

public final class ConsoleCommandSender extends CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(Component message) {
        super.sendMessage(message);
        server.getLogger().info(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
