// Part of the stand-in for the Paper server (see README).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks by tick: sync ones run on the main thread, async ones on a thread pool; timers repeat until cancelled. */
final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler async worker");
        thread.setDaemon(true);
        return thread;
    });

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        private final Plugin owner;
        private final Runnable body;
        private final boolean async;
        private final long period;
        private long next;

        Task(Plugin owner, Runnable body, boolean async, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.async = async;
            this.period = period;
            this.next = server.currentTick() + Math.max(1, delay);
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                StandInServer.LOG.log(Level.WARNING, "A task of " + owner.getName() + " generated an exception", t);
            }
        }
    }

    private BukkitTask add(Plugin owner, Runnable body, boolean async, long delay, long period) {
        Task task = new Task(owner, body, async, delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A zero or negative period becomes one tick, so the task repeats every tick; in Bukkit a
        // zero period also becomes one tick, but a negative one makes the task run only once.
        return add(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public List<BukkitTask> getPendingTasks() {
        return new ArrayList<>(tasks);
    }

    /** Runs, on the main thread, every task that is due at this tick. */
    void heartbeat(long tick) {
        for (Task task : tasks) {
            if (task.next > tick || !tasks.contains(task)) continue;
            if (task.period > 0) task.next = tick + task.period;
            else tasks.remove(task);
            if (task.async) pool.execute(task::run);
            else task.run();
        }
    }

    void shutdown() {
        tasks.clear();
        pool.shutdownNow();
    }
}
