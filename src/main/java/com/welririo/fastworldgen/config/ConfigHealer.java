package com.welririo.fastworldgen.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Config self-heal. Compares the live `config.yml` against the bundled
 * defaults baked into the jar and repairs the on-disk copy.
 *
 * <p>What gets healed:
 * <ul>
 *   <li>Missing keys (any depth) are restored from the bundled defaults</li>
 *   <li>Keys whose value has an incompatible type are reset to the default</li>
 *   <li>Leaf keys unknown to the bundled defaults are removed</li>
 * </ul>
 *
 * <p>The file is backed up and saved only if something was changed.
 */
public final class ConfigHealer {

    private final JavaPlugin plugin;

    public ConfigHealer(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Heal the on-disk config in place. Returns a human-readable summary line
     * for the console log, or {@code null} if no changes were necessary.
     */
    public String heal() {
        // A missing file is not created here; only an existing config.yml is repaired.
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.isFile()) {
            return null;
        }

        YamlConfiguration onDisk = YamlConfiguration.loadConfiguration(configFile);
        YamlConfiguration defaults = loadBundledDefaults();
        if (defaults == null) {
            plugin.getLogger().warning("FastWorldGen: could not load bundled config.yml defaults; skipping config repair.");
            return null;
        }

        List<String> added = new ArrayList<>();
        List<String> typeFixed = new ArrayList<>();
        List<String> removed = new ArrayList<>();

        // Both sets hold dotted leaf paths only, and both are taken before any edit, so the
        // removal pass sees the keys the user actually had.
        Set<String> defaultKeys = flattenKeys(defaults);
        Set<String> diskKeys = flattenKeys(onDisk);

        for (String key : defaultKeys) {
            Object defaultValue = defaults.get(key);
            if (!onDisk.isSet(key)) {
                onDisk.set(key, defaultValue);
                added.add(key);
                continue;
            }
            Object currentValue = onDisk.get(key);
            // Null values skip the type check. Any two numbers are treated as compatible, so a
            // default of 4 does not overwrite an on-disk 4.5.
            if (defaultValue != null && currentValue != null && !isCompatibleType(defaultValue, currentValue)) {
                onDisk.set(key, defaultValue);
                typeFixed.add(key);
            }
        }

        // Remove keys the user has that the bundled defaults don't declare.
        for (String key : diskKeys) {
            if (defaultKeys.contains(key)) {
                continue;
            }
            // Only leaf values are removed; sections are left in place.
            if (isLeafPresentOnDisk(onDisk, key)) {
                onDisk.set(key, null); // null = remove
                removed.add(key);
            }
        }

        // No backup or save happens unless at least one key was added, reset or removed.
        if (added.isEmpty() && typeFixed.isEmpty() && removed.isEmpty()) {
            return null;
        }

        backupThenSave(configFile, onDisk);

        StringBuilder summary = new StringBuilder("Config self-heal: ");
        List<String> parts = new ArrayList<>();
        if (!added.isEmpty()) parts.add(added.size() + " key(s) restored (" + String.join(", ", added) + ")");
        if (!typeFixed.isEmpty()) parts.add(typeFixed.size() + " key(s) reset to default due to wrong type (" + String.join(", ", typeFixed) + ")");
        if (!removed.isEmpty()) parts.add(removed.size() + " unknown key(s) removed (" + String.join(", ", removed) + ")");
        summary.append(String.join("; ", parts));
        return summary.toString();
    }

    private YamlConfiguration loadBundledDefaults() {
        // A jar without config.yml, or an IOException on close, both yield null and the caller
        // skips repair.
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            return null;
        }
    }

    private Set<String> flattenKeys(ConfigurationSection section) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(section, "", keys);
        return keys;
    }

    private void collectKeys(ConfigurationSection section, String prefix, Set<String> out) {
        for (String key : section.getKeys(false)) {
            // Nested keys join with '.', e.g. prefix "a" and key "b" give "a.b".
            String path = prefix.isEmpty() ? key : (prefix + '.' + key);
            Object value = section.get(key);
            if (value instanceof ConfigurationSection subSection) {
                collectKeys(subSection, path, out);
            } else {
                out.add(path);
            }
        }
    }

    private boolean isLeafPresentOnDisk(YamlConfiguration onDisk, String key) {
        return onDisk.isSet(key) && !(onDisk.get(key) instanceof ConfigurationSection);
    }

    /**
     * Either class matching the other counts, so a String default against an Integer on disk
     * resets the key, while a list against a list is kept.
     */
    private boolean isCompatibleType(Object defaultValue, Object currentValue) {
        if (defaultValue instanceof Number && currentValue instanceof Number) {
            return true;
        }
        return defaultValue.getClass().isInstance(currentValue)
                || currentValue.getClass().isInstance(defaultValue);
    }

    private void backupThenSave(File configFile, YamlConfiguration repaired) {
        // Write a timestamped backup of the current file before overwriting it.
        try {
            File backup = new File(configFile.getParentFile(), "config.yml.bak-" + System.currentTimeMillis());
            // The backup is a byte copy, so a file that failed to parse keeps the user's text. If it
            // fails, the repaired config is still saved.
            Files.copy(configFile.toPath(), backup.toPath());
        } catch (IOException e) {
            plugin.getLogger().warning("FastWorldGen: failed to back up config.yml before repair: " + e.getMessage());
        }
        try {
            repaired.save(configFile);
        } catch (IOException e) {
            plugin.getLogger().warning("FastWorldGen: failed to save repaired config.yml: " + e.getMessage());
        }
    }
}
