// Stand-in for the Paper API (org.bukkit.configuration.file.FileConfiguration): a configuration
// that lives in a file.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
}
