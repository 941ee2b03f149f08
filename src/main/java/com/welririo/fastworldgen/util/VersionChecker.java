package com.welririo.fastworldgen.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.welririo.fastworldgen.FastWorldGenPlugin;
import com.welririo.fastworldgen.web.DashboardAbout;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Update check: asks Hangar's versions endpoint for the newest release, compares it with the
 * running version from plugin.yml and reports the result on the console; while an update is
 * available, operators and {@code fastworldgen.admin} holders are told when they join.
 *
 * <p>The endpoint is {@link DashboardAbout#HANGAR_API_VERSIONS_URL} unless the system property
 * {@code fastworldgen.versions-url} names another.
 */
public final class VersionChecker {

    /** The first run of digits in each dot-separated part is compared, e.g. "1.10.0-beta" gives 1, 10, 0. */
    private static final Pattern DIGITS = Pattern.compile("\\d+");

    private final FastWorldGenPlugin plugin;
    private final String currentVersion;
    /** Set once a check finds a newer release; read on the main thread by join notices. */
    private volatile String latestVersion;

    public VersionChecker(FastWorldGenPlugin plugin) {
        this.plugin = plugin;
        this.currentVersion = plugin.getDescription().getVersion();
    }

    /**
     * Starts the check and returns at once. Any failure (no answer, an HTTP error, an unexpected
     * body) is one console warning; nothing is thrown.
     */
    public void checkAsync() {
        try {
            String url = System.getProperty("fastworldgen.versions-url", DashboardAbout.HANGAR_API_VERSIONS_URL);
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("User-Agent", "FastWorldGen/" + currentVersion)
                    .GET()
                    .build();
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
                    .sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(this::handleResponse)
                    .exceptionally(t -> {
                        warn(t.getCause() != null ? t.getCause() : t);
                        return null;
                    });
        } catch (RuntimeException e) {
            // A malformed address fails before any request is sent.
            warn(e);
        }
    }

    private void handleResponse(HttpResponse<String> response) {
        if (response.statusCode() != 200) {
            throw new IllegalStateException("HTTP " + response.statusCode());
        }
        // Hangar lists versions newest first under "result".
        JsonArray versions = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("result");
        if (versions == null || versions.isEmpty()) {
            throw new IllegalStateException("no versions listed");
        }
        String newest = versions.get(0).getAsJsonObject().get("name").getAsString();
        if (compareVersions(newest, currentVersion) > 0) {
            latestVersion = newest;
            Bukkit.getConsoleSender().sendMessage(Component.text("FastWorldGen: an update is available: ", NamedTextColor.GREEN)
                    .append(Component.text(newest, NamedTextColor.YELLOW))
                    .append(runningVersion()));
        } else {
            Bukkit.getConsoleSender().sendMessage(Component.text("FastWorldGen: up to date", NamedTextColor.GREEN)
                    .append(runningVersion()));
        }
    }

    private void warn(Throwable t) {
        plugin.getLogger().warning("FastWorldGen: update check failed (" + t + ").");
    }

    /** Negative, zero or positive as {@code a} is older than, the same as or newer than {@code b}. */
    private static int compareVersions(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int cmp = Long.compare(number(partsA, i), number(partsB, i));
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int index) {
        Matcher m = index < parts.length ? DIGITS.matcher(parts[index]) : null;
        return m != null && m.find() ? Long.parseLong(m.group()) : 0L;
    }

    /** Sends the update notice to an operator or {@code fastworldgen.admin} holder while an update is available. */
    public void notifyIfApplicable(Player player) {
        String latest = latestVersion;
        if (latest == null || !(player.isOp() || player.hasPermission("fastworldgen.admin"))) {
            return;
        }
        player.sendMessage(Component.text("[FastWorldGen] ", NamedTextColor.GOLD)
                .append(Component.text("An update is available: ", NamedTextColor.GREEN))
                .append(Component.text(latest, NamedTextColor.YELLOW))
                .append(runningVersion()));
    }

    /** " (running 1.2.0)." with the version in yellow. */
    private Component runningVersion() {
        return Component.text(" (running ", NamedTextColor.GREEN)
                .append(Component.text(currentVersion, NamedTextColor.YELLOW))
                .append(Component.text(").", NamedTextColor.GREEN));
    }
}
