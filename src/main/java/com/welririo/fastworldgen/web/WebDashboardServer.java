/*
 * Runs an embedded JDK HTTP server that routes four path contexts to one WebRequestDispatcher for
 * the configured world, serving requests on four daemon threads. The constructor only records
 * settings and works out the URL shown to users; nothing binds until start. stop can run before
 * start or twice, since each resource is null-checked and cleared.
 */
package com.welririo.fastworldgen.web;

import com.welririo.fastworldgen.FastWorldGenPlugin;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Binds a small embedded HTTP server for the web dashboard.
 */
public final class WebDashboardServer {

    private final FastWorldGenPlugin plugin;
    private final String bindAddress;
    private final int port;
    private final String worldName;
    private final String displayUrl;
    private HttpServer httpServer;
    private ExecutorService requestExecutor;

    public WebDashboardServer(
            FastWorldGenPlugin plugin,
            String bindAddress,
            int port,
            String worldName,
            String configuredPublicUrl) {
        this.plugin = plugin;
        this.bindAddress = bindAddress;
        this.port = port;
        this.worldName = worldName;
        this.displayUrl = configuredPublicUrl != null && !configuredPublicUrl.isBlank()
                ? stripTrailingSlash(configuredPublicUrl)
                : "http://" + displayHost(bindAddress) + ":" + port;
    }

    private static String stripTrailingSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String displayHost(String bindAddress) {
        // The wildcard address is shown as localhost; any other address is shown as given.
        return "0.0.0.0".equals(bindAddress) ? "localhost" : bindAddress;
    }

    public void start() throws IOException {
        InetSocketAddress address = new InetSocketAddress(bindAddress, port);
        // A backlog of 0 lets the system choose its default queue length.
        this.httpServer = HttpServer.create(address, 0);
        final AtomicInteger threadCounter = new AtomicInteger(1);
        final ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "FastWorldGen-Web-" + threadCounter.getAndIncrement());
            // Daemon threads keep a missed stop call from holding the JVM open.
            thread.setDaemon(true);
            return thread;
        };
        this.requestExecutor = Executors.newFixedThreadPool(4, threadFactory);
        httpServer.setExecutor(requestExecutor);

        WebRequestDispatcher dispatcher = new WebRequestDispatcher(plugin, worldName);
        // "/" catches every path not claimed by the longer /api prefixes.
        httpServer.createContext("/", dispatcher::handleIndex);
        httpServer.createContext("/api/status", dispatcher::handleStatus);
        httpServer.createContext("/api/tiles", dispatcher::handleTiles);
        httpServer.createContext("/api/about", dispatcher::handleAbout);

        httpServer.start();
    }

    public void stop() {
        if (httpServer != null) {
            // Closes immediately without waiting for open exchanges; shutdownNow then interrupts
            // any handler still running.
            httpServer.stop(0);
            httpServer = null;
        }
        if (requestExecutor != null) {
            requestExecutor.shutdownNow();
            requestExecutor = null;
        }
    }

    public int getPort() {
        return port;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public String getWorldName() {
        return worldName;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }
}
