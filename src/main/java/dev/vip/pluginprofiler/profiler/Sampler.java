/*
 * Samples thread stacks on a dedicated scheduled thread and turns each stack into per-plugin
 * counters in a StatsRegistry. start reads the interval, turns on per-thread allocation accounting
 * where the JVM offers it, and schedules tick at a fixed rate. Each tick samples the primary
 * server thread, and on every fifth cycle it also samples all other threads. handle walks a stack,
 * maps frames to plugins through PluginIndex, and charges the frontmost plugin with self samples,
 * allocation deltas and external library use; every plugin in the stack gets an inclusive sample.
 * stop ends the schedule and forgets allocation baselines, so start can run again.
 */
package dev.vip.pluginprofiler.profiler;

import dev.vip.pluginprofiler.PluginProfilerPlugin;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;

/**
 * Statistical sampler of the PRIMARY Bukkit main thread plus the Netty IO/event loops:
 * every interval it takes a snapshot of the primary thread's stack (CPU attribution —
 * WHO consumes the TPS), and every few intervals a snapshot of all threads (Netty/async
 * saturation + external blocking-IO/DB usage detection).
 */
public final class Sampler {

    private final PluginProfilerPlugin plugin;
    private final PluginIndex index;
    private final StatsRegistry stats;
    private final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    /**
     * Null when the platform bean is not the extended com.sun.management type; allocation deltas
     * are then always 0.
     */
    private final com.sun.management.ThreadMXBean allocBean =
            ManagementFactory.getThreadMXBean() instanceof com.sun.management.ThreadMXBean b ? b : null;

    /** Per-thread last-seen cumulative allocation (delta = allocated since the previous tick). */
    private final Map<Long, Long> lastAllocation = new ConcurrentHashMap<>();

    /**
     * Written by the scheduler callback on the server thread and read by the sampler thread, hence
     * volatile. It stays null until either that callback runs or tick finds the thread by name.
     */
    private volatile Thread serverThread;
    private volatile boolean running;
    private ScheduledExecutorService executor;
    private long intervalMs = 10;
    /**
     * Advances only while async sampling is enabled, because the increment sits behind the config
     * check; only the sampler thread touches it.
     */
    private int cycle;

    public Sampler(PluginProfilerPlugin plugin, PluginIndex index, StatsRegistry stats) {
        this.plugin = plugin;
        this.index = index;
        this.stats = stats;
    }

    public boolean isRunning() {
        return running;
    }

    public long intervalMs() {
        return intervalMs;
    }

    public void start() {
        if (running) {
            return;
        }
        // Values below 2 ms are raised to 2, e.g. a configured 1 becomes 2; the default is 10.
        intervalMs = Math.max(2, plugin.getConfig().getLong("sampler.interval-ms", 10));
        if (allocBean != null) {
            try {
                // Failures are swallowed here; allocationDelta already turns a negative reading or
                // an exception into 0.
                allocBean.setThreadAllocatedMemoryEnabled(true);
            } catch (Throwable ignored) {
            }
        }
        // capture the primary server thread identity at 'Server thread' (task runs on it)
        Bukkit.getScheduler().runTask(plugin, () -> serverThread = Thread.currentThread());
        // Set before the executor exists; a second start while this is true returns at the top.
        running = true;
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "PluginProfiler-Sampler");
            // Daemon, so the sampler thread never keeps the JVM alive on its own.
            t.setDaemon(true);
            t.setPriority(Thread.MAX_PRIORITY);
            return t;
        });
        // The first run comes after one interval, then every intervalMs; the single thread means
        // runs never overlap.
        executor.scheduleAtFixedRate(this::tick, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        running = false;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        // Cleared so that after a later start each thread's first reading becomes a new baseline,
        // not a delta across the stopped period.
        lastAllocation.clear();
    }

    private void tick() {
        if (!running) {
            return;
        }
        try {
            Thread st = serverThread;
            if (st == null) { // server thread may not have registered yet — resolve by name
                // The name scan covers ticks that run before the runTask callback has fired.
                st = findServerThread();
                serverThread = st;
            }

            // 1) primary main-thread attribution
            if (st != null) {
                // Depth is capped at 128 frames, so plugin frames deeper than that are not seen on
                // the primary thread.
                ThreadInfo info = threadBean.getThreadInfo(st.threadId(), 128);
                if (info != null) {
                    handle(st.threadId(), info.getStackTrace(), Kind.PRIMARY);
                }
            }

            // 2) sampled Netty/async/IO threads (every 5th cycle to stay cheap)
            boolean includeAsync = plugin.getConfig().getBoolean("sampler.include-async-threads", true);
            // With the default 10 ms interval, all threads are sampled about every 50 ms.
            if (includeAsync && ++cycle % 5 == 0) {
                Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
                for (Map.Entry<Thread, StackTraceElement[]> e : all.entrySet()) {
                    Thread t = e.getKey();
                    // Skips the primary thread, already sampled above, and the profiler's own
                    // threads such as this sampler.
                    if (t == st || t.getName().startsWith("PluginProfiler")) {
                        continue;
                    }
                    handle(t.threadId(), e.getValue(), kindOf(t.getName()));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private enum Kind { // attribution class
        PRIMARY,
        NETTY,
        OTHER
    }

    private static Kind kindOf(String name) {
        // e.g. "nioEventLoopGroup-3-1" is NETTY; any name without these markers is OTHER.
        if (name.contains("Netty") || name.contains("Server IO") || name.startsWith("epollEventLoop")
                || name.startsWith("nioEventLoop")) {
            return Kind.NETTY;
        }
        return Kind.OTHER;
    }

    private void handle(long threadId, StackTraceElement[] stack, Kind kind) {
        if (stack == null || stack.length == 0) {
            return;
        }
        // Counted before attribution, so the totals also include samples that no plugin owns.
        stats.addSample(kind == Kind.PRIMARY, kind == Kind.NETTY);

        String top = null;
        Set<String> inclusive = null;
        String externalLib = null;

        // stack[0] is the innermost frame, so the first plugin frame met is the one closest to the
        // running code and becomes top; later plugin frames only join the inclusive set.
        // externalLib is the innermost non-plugin frame that NetFrames recognizes, whether above
        // or below that plugin frame.
        for (StackTraceElement el : stack) {
            String cls = el.getClassName();
            String owner = index.pluginOf(cls);
            if (owner != null) {
                if (top == null) {
                    top = owner;
                    inclusive = new HashSet<>(4);
                }
                inclusive.add(owner);
            } else if (externalLib == null) {
                // non-plugin frame: possibly a known external library
                externalLib = NetFrames.libraryOf(cls);
            }
        }

        // Read before the unowned-sample return, so the thread's baseline advances on every
        // sample.
        long allocDelta = allocationDelta(threadId);

        if (top == null) {
            // For non-primary threads the delta spans about five cycles, since they are only seen
            // every fifth tick.
            if (allocDelta > 0) {
                stats.addServerAllocated(allocDelta);
            }
            return; // framework/server work — not attributed to any plugin
        }

        StatsRegistry.PluginStat self = stats.get(top);
        self.selfSamples.increment();
        if (kind == Kind.PRIMARY) {
            self.primarySelfSamples.increment();
        } else if (kind == Kind.NETTY) {
            self.nettySelfSamples.increment();
        }
        if (allocDelta > 0) {
            self.allocatedBytes.add(allocDelta);
        }

        if (externalLib != null) {
            self.externalIoSamples.increment();
            self.recordIoLibrary(externalLib);
            // A Netty library counts as normal network work; any other recognized library on the
            // primary thread counts as blocking the main thread.
            if (kind == Kind.PRIMARY && !externalLib.startsWith("Netty")) {
                self.blockingIoMainSamples.increment();
            }
        }
        // This is the innermost frame itself, which may be a JDK or server method rather than
        // plugin code.
        self.recordTopFrame(shortFrame(stack[0]));

        // A plugin that appears several times in one stack is in the set once, so it gets one
        // inclusive sample per stack.
        for (String pluginName : inclusive) {
            stats.get(pluginName).inclusiveSamples.increment();
        }
    }

    /** Bytes allocated by the thread since the last tick (0 if unsupported / thread recycled). */
    private long allocationDelta(long threadId) {
        if (allocBean == null) {
            return 0L;
        }
        try {
            long now = allocBean.getThreadAllocatedBytes(threadId);
            // A negative reading means accounting is unsupported or disabled, or the thread has
            // ended.
            if (now < 0) {
                return 0L;
            }
            Long prev = lastAllocation.put(threadId, now);
            // A reading lower than the stored one means the id now belongs to a thread with a
            // fresh counter.
            if (prev == null || now < prev) {
                return 0L; // first observation or counter reset — no delta yet
            }
            long delta = now - prev;
            // Deltas above 512 MiB are treated as 0; e.g. a 600 MiB jump yields 0.
            return delta > 512L * 1024 * 1024 ? 0L : delta; // ignore absurd jumps
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private static String shortFrame(StackTraceElement el) {
        String cls = el.getClassName();
        int dot = cls.lastIndexOf('.');
        // e.g. class org.foo.Bar with method run gives "Bar.run"; a class name without a package
        // stays whole.
        return (dot > 0 ? cls.substring(dot + 1) : cls) + "." + el.getMethodName();
    }

    private static Thread findServerThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Scans every live thread and returns the first one named exactly "Server thread", or
            // null.
            if ("Server thread".equals(t.getName())) {
                return t;
            }
        }
        return null;
    }
}
