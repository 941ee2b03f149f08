// Stand-in for the Paper API (org.bukkit.event.server.ServerListPingEvent): the server list asks
// for the message of the day.
package org.bukkit.event.server;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

public final class ServerListPingEvent extends Event {
    private Component motd;

    public ServerListPingEvent(Component motd) {
        this.motd = motd;
    }

    public Component motd() {
        return motd;
    }

    public void motd(Component newMotd) {
        this.motd = newMotd;
    }
}
