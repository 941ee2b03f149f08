/*
 * Checks the lockdown that applies while a job generates the default world "world". When lockdown
 * is enabled, players inside are kicked, logins are refused, teleports and portals into the world
 * are blocked, and the server list shows the generation status as its MOTD. Each test writes the
 * lockdown section of config.yml and enables the plug-in with a second world "lobby" and one
 * player in each world. It then starts a job that is still running when the checks happen. Kick
 * texts, chat messages and the MOTD are all compared as plain text with one expected status
 * string.
 */
package com.welririo.fastworldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The lockdown gate while a job runs on the default world. */
class LockdownTest {

    /**
     * The expected plain-text status: no ETA and 0.0%, because no chunk has completed when it is
     * read.
     */
    private static final String MOTD = "⛏ Generating terrain...\nETA: calculating... · 0.0% complete";

    @TempDir
    Path dir;

    /** Enables the plug-in with the lockdown settings; "world" holds one player, "lobby" another. */
    private ServerFixture serverWithPlayers(String lockdown) throws Exception {
        // Only the lockdown section is written; the other keys take their defaults when the
        // plug-in enables.
        ServerFixture.writeDataFile(dir, "config.yml", "lockdown:\n" + lockdown);
        ServerFixture fx = new ServerFixture(dir, "lobby");
        fx.server.join(new Player("Inside", false, new Location(fx.world, 0, 64, 0)));
        fx.server.join(new Player("Visitor", false, new Location(fx.server.getWorld("lobby"), 0, 64, 0)));
        return fx;
    }

    /** Starts a job on "world" that keeps running, since the test ticks no further than its start. */
    private static void startJob(ServerFixture fx) {
        fx.run("fwg start world world radius 2000");
        fx.awaitLog("Starting generation...");
    }

    private static String ping(ServerFixture fx) {
        // The ping starts with a default MOTD; in the disabled case it comes back unchanged.
        ServerListPingEvent ping = new ServerListPingEvent(Component.text("A Minecraft Server"));
        fx.server.getPluginManager().callEvent(ping);
        return ServerFixture.plain(ping.motd());
    }

    private static Player player(ServerFixture fx, String name) {
        return fx.server.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    @Test
    void lockedDefaultWorldRefusesLoginTeleportAndPortalAndKicksPlayersInside() throws Exception {
        try (ServerFixture fx = serverWithPlayers("  enabled: true\n  kick-players-inside: true\n")) {
            Player inside = player(fx, "Inside");
            Player visitor = player(fx, "Visitor");
            startJob(fx);
            // One tick lets the kick of players already in the world take effect.
            fx.ticks(1);
            assertEquals(MOTD, ServerFixture.plain(inside.getKickReason()));

            // The refused pre-login carries its message as legacy section-sign text, so it is
            // deserialised before the comparison.
            AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent();
            fx.server.getPluginManager().callEvent(login);
            assertEquals(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, login.getLoginResult());
            assertEquals(MOTD, ServerFixture.plain(LegacyComponentSerializer.legacySection().deserialize(login.getKickMessage())));
            Player late = new Player("Late", true, new Location(fx.server.getWorld("lobby"), 0, 64, 0));
            // A join with a lobby location is refused too, so denial covers the whole server and
            // not just the locked world.
            assertFalse(fx.server.join(late));

            Location target = new Location(fx.world, 10, 64, 10);
            // The teleport into the locked world fails and leaves the visitor in the lobby.
            assertFalse(visitor.teleport(target));
            assertEquals("lobby", visitor.getWorld().getName());
            PlayerPortalEvent portal = new PlayerPortalEvent(visitor, target);
            fx.server.getPluginManager().callEvent(portal);
            assertTrue(portal.isCancelled());
            // The teleport and the portal each send the visitor the status message once.
            assertEquals(java.util.List.of(MOTD, MOTD), ServerFixture.messages(visitor));

            assertEquals(MOTD, ping(fx));
        }
    }

    @Test
    void playerArrivingInALockedWorldIsKicked() throws Exception {
        // With deny-join false, joining and teleporting into the world succeed, but
        // kick-players-inside then removes anyone who arrives there.
        try (ServerFixture fx = serverWithPlayers("  enabled: true\n  deny-join: false\n  kick-players-inside: true\n")) {
            Player visitor = player(fx, "Visitor");
            startJob(fx);
            assertTrue(visitor.teleport(new Location(fx.world, 10, 64, 10)));
            assertEquals(MOTD, ServerFixture.plain(visitor.getKickReason()));
            assertTrue(fx.server.join(new Player("Late", false, new Location(fx.world, 0, 64, 0))));
        }
    }

    @Test
    void disabledLockdownLetsEveryoneIn() throws Exception {
        // With lockdown disabled nothing is blocked, even though kick-players-inside is set.
        try (ServerFixture fx = serverWithPlayers("  enabled: false\n  kick-players-inside: true\n")) {
            Player inside = player(fx, "Inside");
            Player visitor = player(fx, "Visitor");
            startJob(fx);
            fx.ticks(1);
            assertNull(inside.getKickReason());
            assertTrue(fx.server.join(new Player("Late", false, new Location(fx.world, 0, 64, 0))));
            assertTrue(visitor.teleport(new Location(fx.world, 10, 64, 10)));
            assertNull(visitor.getKickReason());
            // The MOTD stays exactly as the ping event created it.
            assertEquals("A Minecraft Server", ping(fx));
        }
    }
}
