package com.welririo.fastworldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HangarStandIn;

/** The update check against the Hangar stand-in on 127.0.0.1, and the notice on join. */
class UpdateCheckTest {

    private static final String PROPERTY = "fastworldgen.versions-url";
    /**
     * Read when the test instance is built, before the test sets the property, so restore can put
     * back the earlier value.
     */
    private final String propertyBefore = System.getProperty(PROPERTY);
    private HttpServer hangar;

    @TempDir
    Path dir;

    @AfterEach
    void restore() {
        System.setProperty(PROPERTY, propertyBefore);
        if (hangar != null) {
            hangar.stop(0);
        }
    }

    private ServerFixture serverWithHangarServing(String... versions) throws Exception {
        hangar = HangarStandIn.start(0, List.of(versions));
        // Set before the fixture is built, because the fixture's constructor enables the plug-in.
        System.setProperty(PROPERTY, HangarStandIn.versionsUrl(hangar));
        return new ServerFixture(dir);
    }

    /** Each player joins; then 40 ticks pass. */
    private static void joinAndWait(ServerFixture fx, Player... players) {
        for (Player player : players) {
            fx.server.join(player);
        }
        // Thirty-nine quiet ticks and then one more pin the notice to exactly the 40th tick after
        // the join, neither earlier nor later.
        fx.ticks(39);
        for (Player player : players) {
            assertEquals(List.of(), player.getMessages(), "the notice comes 40 ticks after the join");
        }
        fx.ticks(1);
    }

    @Test
    void newerReleaseIsLoggedAndOperatorsAndAdminsAreToldOnJoin() throws Exception {
        try (ServerFixture fx = serverWithHangarServing("1.3.0", "1.2.0", "1.1.0")) {
            fx.awaitLog("FastWorldGen: an update is available: 1.3.0 (running 1.2.0).");
            Location spawn = new Location(fx.world, 0, 64, 0);
            Player op = new Player("Op", true, spawn);
            // Operators and holders of fastworldgen.admin are told; the guest, with only
            // fastworldgen.status, gets nothing.
            Player admin = new Player("Admin", false, spawn, "fastworldgen.admin");
            Player guest = new Player("Guest", false, spawn, "fastworldgen.status");
            joinAndWait(fx, op, admin, guest);

            assertEquals(List.of("[FastWorldGen] An update is available: 1.3.0 (running 1.2.0)."), ServerFixture.messages(op));
            assertEquals(ServerFixture.messages(op), ServerFixture.messages(admin));
            assertEquals(List.of(), guest.getMessages());
            // The notice is built from child components: the prefix in green, then the update text
            // in yellow.
            List<Component> parts = op.getMessages().get(0).children();
            assertEquals(NamedTextColor.GREEN, parts.get(0).color());
            assertEquals(NamedTextColor.YELLOW, parts.get(1).color());
        }
    }

    @Test
    void sameReleaseIsUpToDateAndNoticeIsSent() throws Exception {
        try (ServerFixture fx = serverWithHangarServing("1.2.0", "1.1.0")) {
            // The newest listed release equals the running one, so even an operator gets no notice
            // after the 40 ticks.
            fx.awaitLog("FastWorldGen: up to date (running 1.2.0).");
            Player op = new Player("Op", true, new Location(fx.world, 0, 64, 0));
            joinAndWait(fx, op);
            assertEquals(List.of(), op.getMessages());
        }
    }

    @Test
    void unreachableEndpointIsOneWarningAndThePluginKeepsWorking() throws Exception {
        hangar = HangarStandIn.start(0, List.of("1.3.0"));
        String nothingListens = HangarStandIn.versionsUrl(hangar);
        hangar.stop(0);
        hangar = null;
        System.setProperty(PROPERTY, nothingListens);
        try (ServerFixture fx = new ServerFixture(dir)) {
            fx.awaitLog("FastWorldGen: update check failed");
            // Twenty more ticks keep the count at one, so the failure is not logged again within
            // them.
            fx.ticks(20);
            assertEquals(1, fx.logCount("update check failed"));
            assertTrue(fx.plugin.isEnabled());
            fx.run("fwg");
            // With no arguments fwg sends its usage to the console, which logs what it is sent, so
            // this line shows the command still runs.
            assertTrue(fx.logged("/fwg status [world]"));
        }
    }
}
