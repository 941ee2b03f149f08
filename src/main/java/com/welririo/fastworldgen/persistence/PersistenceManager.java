/*
 * Saves one generation area's parameters to a YAML file in the plugin's data folder and reads them
 * back as a PersistedJob. saveActiveJob writes the area's fields under fixed keys along with an
 * active flag. loadActiveJob reads the same keys and returns null unless the file exists, is
 * flagged active and names a world. clear deletes the file so that later loads return null. Write
 * failures are logged, not thrown, so callers cannot tell whether a save reached disk.
 */
package com.welririo.fastworldgen.persistence;

import com.welririo.fastworldgen.model.GenerationArea;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Minimal YAML persistence for the active generation job.
 *
 * <p>Only one job is tracked; only the area parameters are stored, not
 * which chunks were already generated.
 */
public final class PersistenceManager {
    private final Plugin plugin;
    private final String fileName;

    public PersistenceManager(Plugin plugin, String fileName) {
        this.plugin = plugin;
        this.fileName = fileName;
    }

    private File stateFile() {
        return new File(plugin.getDataFolder(), fileName);
    }

    /**
     * Builds a new YAML document on each call, so the saved file holds only this area's keys;
     * these key names must stay in step with loadActiveJob.
     */
    public void saveActiveJob(GenerationArea area) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("active", true);
        yaml.set("world", area.getWorldName());
        yaml.set("minBlockX", area.getMinBlockX());
        yaml.set("minBlockZ", area.getMinBlockZ());
        yaml.set("maxBlockX", area.getMaxBlockX());
        yaml.set("maxBlockZ", area.getMaxBlockZ());
        yaml.set("fresh", area.isFresh());
        yaml.set("savedAtEpochMillis", System.currentTimeMillis());
        write(yaml);
    }

    public void clear() {
        File file = stateFile();
        // A missing file is not an error; a warning is logged only when deleting an existing file
        // fails.
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("FastWorldGen: failed to delete stale state file " + file.getPath());
        }
    }

    /**
     * Returns the saved job if one is marked active, else null.
     */
    public PersistedJob loadActiveJob() {
        File file = stateFile();
        if (!file.exists()) {
            return null;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // A file whose active key is missing or false yields null, just as a missing file does.
        if (!yaml.getBoolean("active", false)) {
            return null;
        }
        String world = yaml.getString("world");
        if (world == null || world.isBlank()) {
            return null;
        }
        // Coordinate keys missing from the file read as 0 through getInt. The values are returned
        // as stored, without the sorting or the edge limit that GenerationArea.ofBounds applies.
        return new PersistedJob(
                world,
                yaml.getInt("minBlockX"),
                yaml.getInt("minBlockZ"),
                yaml.getInt("maxBlockX"),
                yaml.getInt("maxBlockZ"),
                yaml.getBoolean("fresh", false));
    }

    private void write(YamlConfiguration yaml) {
        try {
            File dataFolder = plugin.getDataFolder();
            // mkdirs is tried only when the folder is absent; if it fails, the method returns
            // without attempting the save.
            if (!dataFolder.exists() && !dataFolder.mkdirs()) {
                plugin.getLogger().warning("FastWorldGen: failed to create data folder " + dataFolder.getPath());
                return;
            }
            yaml.save(stateFile());
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "FastWorldGen: failed to persist job state", e);
        }
    }

    /**
     * Plain data carrier describing the job parameters needed to re-create a
     * {@link GenerationArea} after a restart.
     */
    public static final class PersistedJob {
        private final String worldName;
        private final int minBlockX;
        private final int minBlockZ;
        private final int maxBlockX;
        private final int maxBlockZ;
        private final boolean fresh;

        public PersistedJob(String worldName, int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ, boolean fresh) {
            this.worldName = worldName;
            this.minBlockX = minBlockX;
            this.minBlockZ = minBlockZ;
            this.maxBlockX = maxBlockX;
            this.maxBlockZ = maxBlockZ;
            this.fresh = fresh;
        }

        public String getWorldName() {
            return worldName;
        }

        public int getMinBlockX() {
            return minBlockX;
        }

        public int getMinBlockZ() {
            return minBlockZ;
        }

        public int getMaxBlockX() {
            return maxBlockX;
        }

        public int getMaxBlockZ() {
            return maxBlockZ;
        }

        public boolean isFresh() {
            return fresh;
        }
    }
}
