package com.welririo.fastworldgen.web;

import com.welririo.fastworldgen.FastWorldGenConfig;
import com.welririo.fastworldgen.FastWorldGenPlugin;

import java.io.IOException;
import java.net.BindException;

import org.bukkit.World;

/**
 * The web dashboard is optional and starts stopped. This manager holds the at-most-one
 * active {@link WebDashboardServer} for the whole plugin instance, regardless of which world
 * the dashboard command was first run from. "Start" after "Stop" creates a fresh server;
 * "Start" again while already running reports the existing server rather than stacking a
 * second one.
 */
public final class WebDashboardManager {

  private final FastWorldGenPlugin plugin;
  /**
   * Null means stopped. There is at most one server for the whole plugin. No lock guards this
   * field, so start and stop assume they are never called concurrently.
   */
  private WebDashboardServer activeServer;

  public WebDashboardManager(FastWorldGenPlugin plugin) {
    this.plugin = plugin;
  }

  public boolean isRunning() {
    return activeServer != null;
  }

  public WebDashboardServer getActiveServer() {
    return activeServer;
  }

  /**
   * Starts the dashboard on {@code world} if not already running.
   *
   * @return the new/existing server plus a flag/message for the caller (the command) to surface
   *     to the player.
   */
  public StartResult start(World world, Integer explicitPort) {
    // The running server is returned even if the requested world or port differs. A second call
    // never rebinds.
    if (activeServer != null) {
      return StartResult.alreadyRunning(activeServer);
    }
    FastWorldGenConfig config = plugin.getFastWorldGenConfig();
    String bindAddress = config.getWebBindAddress();
    // An explicit port overrides the configured default. Both pass the range check below, which
    // also rejects 0 (the OS-chosen ephemeral port).
    int port = explicitPort != null ? explicitPort : config.getWebDefaultPort();
    if (port < 1 || port > 65535) {
      return StartResult.failure("Port must be between 1 and 65535.");
    }

    String publicUrl = config.getWebPublicUrl();
    WebDashboardServer server =
        new WebDashboardServer(plugin, bindAddress, port, world.getName(), publicUrl);
    try {
      server.start();
    } catch (BindException e) {
      return StartResult.failure(
          "Port " + port + " on " + bindAddress + " is already in use (another process, or a previous FastWorldGen web server didn't shut down).");
    } catch (IOException e) {
      return StartResult.failure("Failed to bind " + bindAddress + ":" + port + " (" + e.getMessage() + ").");
    }
    // Assigned only after start() succeeds, so a failed bind leaves isRunning() false and a retry
    // can build a fresh server.
    activeServer = server;
    plugin
        .getLogger()
        .info(
            "FastWorldGen: web dashboard listening on "
                + bindAddress
                + ":"
                + port
                + " for world '"
                + world.getName()
                + "' — "
                + server.getDisplayUrl());
    return StartResult.success(server);
  }

  /** Stops the dashboard if running. Returns true if there was something to stop. */
  public boolean stop() {
    if (activeServer == null) {
      return false;
    }
    activeServer.stop();
    plugin.getLogger().info("FastWorldGen: web dashboard stopped.");
    // Cleared only after stop() returns. If stop() throws, the server stays registered as running.
    activeServer = null;
    return true;
  }

  /** Stops the dashboard if running. */
  public void shutdown() {
    stop();
  }

  /**
   * ok is true only for a freshly started server. alreadyRunning has ok false but still carries
   * the existing server. A failure carries a message and a null server.
   */
  public static final class StartResult {
    public final boolean ok;
    public final boolean alreadyRunning;
    public final String errorMessage;
    public final WebDashboardServer server;

    private StartResult(boolean ok, boolean alreadyRunning, String errorMessage, WebDashboardServer server) {
      this.ok = ok;
      this.alreadyRunning = alreadyRunning;
      this.errorMessage = errorMessage;
      this.server = server;
    }

    static StartResult success(WebDashboardServer server) {
      return new StartResult(true, false, null, server);
    }

    static StartResult failure(String message) {
      return new StartResult(false, false, message, null);
    }

    static StartResult alreadyRunning(WebDashboardServer server) {
      return new StartResult(false, true, null, server);
    }
  }
}
