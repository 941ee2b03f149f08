// Stand-in for the Paper API (org.bukkit.scheduler.BukkitScheduler): tasks run on the main thread
// when the stand-in server ticks. Tasks may be queued from any thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final Queue<Task> queued = new ConcurrentLinkedQueue<>();
    private final List<Task> pending = new ArrayList<>();
    private volatile long currentTick;

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        volatile long dueTick;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.dueTick = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, delay, period);
        queued.add(task);
        return task;
    }

    /** Runs on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return schedule(plugin, runnable, 1, 0);
    }

    /** Runs {@code delay} ticks from now (at least one). */
    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        return schedule(plugin, runnable, delay, 0);
    }

    /** Runs {@code delay} ticks from now (at least one), then every {@code period} ticks. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        return schedule(plugin, runnable, delay, Math.max(1, period));
    }

    /** Cancels every task of the plug-in, as happens when it is disabled. */
    public void cancelTasks(Plugin plugin) {
        queued.forEach(t -> t.cancelled |= t.plugin == plugin);
        pending.forEach(t -> t.cancelled |= t.plugin == plugin);
    }

    /** Called by the stand-in server once a tick, on the main thread. */
    public void mainThreadHeartbeat() {
        currentTick++;
        for (Task task; (task = queued.poll()) != null; ) {
            pending.add(task);
        }
        // Tasks queued while these run wait in the queue for a later tick.
        for (Task task : List.copyOf(pending)) {
            if (!task.cancelled && task.dueTick <= currentTick) {
                if (task.period > 0) {
                    task.dueTick = currentTick + task.period;
                }
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    Bukkit.getServer().getLogger().log(Level.WARNING, "A scheduled task threw an exception", e);
                }
                if (task.period == 0) {
                    task.cancelled = true;
                }
            }
        }
        for (Iterator<Task> it = pending.iterator(); it.hasNext(); ) {
            if (it.next().cancelled) {
                it.remove();
            }
        }
    }
}
