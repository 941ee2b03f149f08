// Stand-in for the Paper API (org.bukkit.configuration.file.YamlConfiguration): a configuration read
// from and written to YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options);
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) {
            Files.createDirectories(file.getParentFile().toPath());
        }
        Files.writeString(file.toPath(), yaml().dump(toMap()), StandardCharsets.UTF_8);
    }

    /** Reads the file; a missing file gives an empty configuration, a bad one is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return load(reader);
        } catch (NoSuchFileException e) {
            return new YamlConfiguration();
        } catch (IOException | YAMLException | ClassCastException e) {
            Bukkit.getServer().getLogger().log(Level.SEVERE, "Cannot load " + file, e);
            return new YamlConfiguration();
        }
    }

    /** Reads YAML text; a bad one is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        try {
            return load(reader);
        } catch (YAMLException | ClassCastException e) {
            Bukkit.getServer().getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
            return new YamlConfiguration();
        }
    }

    private static YamlConfiguration load(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        Map<?, ?> map = yaml().load(reader);
        if (map != null) {
            map.forEach((k, v) -> config.set(String.valueOf(k), v));
        }
        return config;
    }
}
