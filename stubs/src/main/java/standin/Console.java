// Stand-in for the Paper server's console: not Minecraft. Started with a plug-in jar (and world
// names), it creates the worlds, loads and enables the plug-in with its data folder under plugins/,
// ticks 20 times a second, runs each line typed on standard input as a console command, prints log
// lines and messages as plain text, and on "stop" or end of input disables the plug-in and exits.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java -jar paper-standin-1.21.11-console.jar <plugin.jar> [world ...]");
            System.exit(2);
        }
        Server server = new Server(new File("."), System.out);
        for (String world : args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {"world"}) {
            server.addWorld(world);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()},
                Console.class.getClassLoader());
        JavaPlugin plugin = server.getPluginManager().loadPlugin(loader);
        server.getPluginManager().enablePlugin(plugin);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // End of input either way.
            }
            lines.add("stop");
        }, "Console-Reader");
        reader.setDaemon(true);
        reader.start();

        for (;;) {
            long tickStart = System.nanoTime();
            for (String line; (line = lines.poll()) != null; ) {
                line = line.trim().replaceFirst("^/", "");
                if (line.equals("stop")) {
                    server.getPluginManager().disablePlugin(plugin);
                    System.exit(0);
                }
                if (!line.isEmpty()) {
                    server.dispatchCommand(server.getConsoleSender(), line);
                }
            }
            server.tick();
            long sleepMillis = 50 - (System.nanoTime() - tickStart) / 1_000_000;
            if (sleepMillis > 0) {
                Thread.sleep(sleepMillis);
            }
        }
    }
}
