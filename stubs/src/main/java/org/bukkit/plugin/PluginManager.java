// Stand-in for the Paper API (org.bukkit.plugin.PluginManager): loads a plug-in from the plugin.yml
// that its class loader holds, enables and disables it, keeps its commands, and calls the
// @EventHandler methods of registered listeners by priority.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final Server server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Loads the plug-in whose plugin.yml the class loader holds (a jar's loader, or the test class
     * path), with its data folder under {@code plugins/} and the commands plugin.yml declares.
     */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("no plugin.yml");
            }
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        File dataFolder = new File(new File(server.getServerFolder(), "plugins"), description.getName());
        plugin.init(server, description, dataFolder, loader);
        for (String name : description.getCommands()) {
            commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(plugin));
        }
        return plugin;
    }

    public void enablePlugin(Plugin plugin) {
        server.getLogger().info("Enabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (RuntimeException e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            server.getLogger().info("Disabling " + plugin.getName());
            ((JavaPlugin) plugin).setEnabled(false);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }

    /** Stand-in only: the command of that name, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
    }

    /** Calls each handler of exactly this event class, LOWEST priority first and MONITOR last. */
    public void callEvent(Event event) {
        handlers.stream()
                .filter(h -> h.method.getParameterTypes()[0] == event.getClass())
                .sorted(Comparator.comparing(h -> h.annotation.priority()))
                .forEach(h -> {
                    try {
                        h.method.invoke(h.listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        server.getLogger().log(Level.SEVERE, "Could not pass event "
                                + event.getClass().getSimpleName() + " to " + h.plugin.getName(),
                                e instanceof InvocationTargetException ite ? ite.getCause() : e);
                    }
                });
    }
}
