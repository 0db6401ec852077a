// Stand-in for Paper's API (the host), which no registry serves here: only what the plugin and the example server use.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

/**
 * Driven by tick(): main-thread tasks run on the thread that ticks, async ones on a pool. The
 * example server ticks 20 times a second; tests tick by hand to move time on.
 */
public final class BukkitScheduler {
    private final class Task implements BukkitTask {
        final Runnable work;
        final boolean async;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Runnable work, boolean async, long delay, long period) {
            this.work = work;
            this.async = async;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final ExecutorService pool = Executors.newCachedThreadPool(work -> {
        Thread thread = new Thread(work, "async-task");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private synchronized BukkitTask schedule(Runnable work, boolean async, long delay, long period) {
        Task task = new Task(work, async, delay, period);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable work) {
        return schedule(work, false, 1, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable work, long delay) {
        return schedule(work, false, delay, 0);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable work) {
        pool.execute(work);
        return () -> { };
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable work, long delay, long period) {
        return schedule(work, true, delay, period);
    }

    /** Advances the clock tick by tick, running what falls due. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            List<Task> due = new ArrayList<>();
            synchronized (this) {
                currentTick++;
                tasks.removeIf(task -> task.cancelled);
                for (Task task : List.copyOf(tasks)) {
                    if (task.due <= currentTick) {
                        due.add(task);
                        if (task.period > 0) {
                            task.due += task.period;
                        } else {
                            tasks.remove(task);
                        }
                    }
                }
            }
            for (Task task : due) {
                if (!task.cancelled) {
                    if (task.async) {
                        pool.execute(task.work);
                    } else {
                        task.work.run();
                    }
                }
            }
        }
    }

    /** Runs work on the pool and waits for it, as the host fires its async events. */
    public void runAsyncAndWait(Runnable work) {
        CompletableFuture.runAsync(work, pool).join();
    }

    public void shutdown() {
        pool.shutdown();
    }
}
