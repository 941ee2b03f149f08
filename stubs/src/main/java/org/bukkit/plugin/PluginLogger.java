// Stand-in for the Paper API (org.bukkit.plugin.PluginLogger): the plug-in's logger, which puts
// "[Name] " before each line and hands it to the server's log.
package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(Plugin plugin) {
        super(plugin.getName(), null);
        this.prefix = "[" + plugin.getName() + "] ";
        setParent(plugin.getServer().getLogger());
    }

    @Override
    public void log(LogRecord logRecord) {
        logRecord.setMessage(prefix + logRecord.getMessage());
        super.log(logRecord);
    }
}
