/*
 * Gathers two kinds of leak evidence while running. One is a capped series of heap-in-use readings
 * taken from JMX notifications after each major GC. The other is per-plugin counts of pending
 * scheduler tasks and registered listeners, sampled on a timer. start registers the GC listener
 * and the timer, and stop removes both. leakSlopeBytesPerHour fits a line through the post-GC
 * series. suspects combines that slope, each plugin's share of allocations from StatsRegistry, and
 * the growth of its counts into a score used for ranking.
 */
package dev.vip.pluginprofiler.profiler;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.HotSpotDiagnosticMXBean;

import dev.vip.pluginprofiler.PluginProfilerPlugin;

import java.io.File;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Watches the heap that survives full GCs and how each plugin's scheduled tasks and listeners grow,
 * to rank plugins by how likely they leak. Runs from enable to disable.
 */
public final class MemoryWatcher {

    /**
     * allocPerSecond is allocated bytes divided by the stats window. tasksPerHour and
     * listenersPerHour are growth rates and may be negative.
     */
    public record LeakSuspect(String plugin, double score, double allocPerSecond, double allocShare, int tasks,
                              double tasksPerHour, int listeners, double listenersPerHour) {
    }

    /** One count of a plugin's pending tasks and registered listeners. */
    private record Count(long time, int tasks, int listeners) {
    }

    /**
     * Caps the post-GC series: when a 65th point arrives, the oldest is dropped.
     */
    private static final int MAX_POINTS = 64;

    private final PluginProfilerPlugin plugin;
    private final StatsRegistry stats;
    private final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    /**
     * Kept in a field so that stop removes the same listener instance that start added.
     */
    private final NotificationListener gcListener = this::onGc;
    /**
     * Names of heap memory pools, filled in start. Only these pools are summed after a GC;
     * non-heap pools are left out.
     */
    private final Set<String> heapPools = new HashSet<>();

    /** Time (ms) and heap in use (bytes) right after each full GC, oldest first. */
    private final Deque<long[]> postGc = new ConcurrentLinkedDeque<>();
    /**
     * The first count of each plugin, kept for good by putIfAbsent; it is the baseline for the
     * growth rates.
     */
    private final Map<String, Count> firstCounts = new ConcurrentHashMap<>();
    /**
     * The latest count of each plugin. While it is still the same object as the first, suspects
     * skips that plugin.
     */
    private final Map<String, Count> lastCounts = new ConcurrentHashMap<>();

    private BukkitTask task;

    public MemoryWatcher(PluginProfilerPlugin plugin, StatsRegistry stats) {
        this.plugin = plugin;
        this.stats = stats;
    }

    public void start() {
        // Starting twice would add a second GC listener, so a running watcher returns here.
        if (task != null) return;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() == MemoryType.HEAP) heapPools.add(pool.getName());
        }
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Registered with no filter; onGc picks out the GC notifications itself.
            if (gc instanceof NotificationEmitter emitter) emitter.addNotificationListener(gcListener, null, null);
        }
        // memory.sample-seconds defaults to 60, is raised to at least 1, and is turned into ticks:
        // 60 gives 1200 ticks, while 0 or a negative value gives 20.
        long ticks = Math.max(1, plugin.getConfig().getLong("memory.sample-seconds", 60)) * 20;
        // The first count comes after one period, not at once.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::count, ticks, ticks);
    }

    public void stop() {
        if (task == null) return;
        task.cancel();
        task = null;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            try {
                // Each collector is tried in turn. A collector without this listener throws
                // ListenerNotFoundException, which is ignored so the rest are still cleaned up.
                if (gc instanceof NotificationEmitter emitter) emitter.removeNotificationListener(gcListener);
            } catch (ListenerNotFoundException ignored) {
            }
        }
    }

    private void onGc(Notification notification, Object handback) {
        if (!GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION.equals(notification.getType())) return;
        GarbageCollectionNotificationInfo info =
                GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());
        // Young collections leave garbage behind in the old generation, so only full ones show a leak.
        if (!info.getGcAction().contains("major")) return;
        // Sums used bytes after the collection, over heap pools only.
        long used = 0;
        for (Map.Entry<String, MemoryUsage> pool : info.getGcInfo().getMemoryUsageAfterGc().entrySet()) {
            if (heapPools.contains(pool.getKey())) used += pool.getValue().getUsed();
        }
        // Wall-clock milliseconds, the time axis of the slope.
        record(System.currentTimeMillis(), used);
    }

    /**
     * Appends a point and trims from the front, so the deque stays oldest first and holds at most
     * MAX_POINTS.
     */
    void record(long time, long heapBytes) {
        postGc.addLast(new long[]{time, heapBytes});
        while (postGc.size() > MAX_POINTS) postGc.pollFirst();
    }

    private void count() {
        // Pending tasks are tallied by owner name; a plugin with no task is absent here and gets 0
        // below.
        Map<String, Integer> tasks = new HashMap<>();
        for (BukkitTask pending : Bukkit.getScheduler().getPendingTasks()) {
            tasks.merge(pending.getOwner().getName(), 1, Integer::sum);
        }
        long now = System.currentTimeMillis();
        for (Plugin other : Bukkit.getPluginManager().getPlugins()) {
            if (other == plugin) continue;
            Count count = new Count(now, tasks.getOrDefault(other.getName(), 0),
                    HandlerList.getRegisteredListeners(other).size());
            // Both maps receive the same Count object on a plugin's first sample, which is how
            // suspects recognises a single count.
            firstCounts.putIfAbsent(other.getName(), count);
            lastCounts.put(other.getName(), count);
        }
    }

    public long heapUsed() {
        return memoryBean.getHeapMemoryUsage().getUsed();
    }

    public long heapMax() {
        return memoryBean.getHeapMemoryUsage().getMax();
    }

    /** Heap in use after the last full GC, or -1 before the first. */
    public long lastPostGcHeap() {
        // peekLast reads the newest point without removing it.
        long[] last = postGc.peekLast();
        return last == null ? -1 : last[1];
    }

    public int postGcSamples() {
        return postGc.size();
    }

    /** Least-squares slope of the post-GC heap, in bytes per hour; 0 with fewer than two points. */
    public double leakSlopeBytesPerHour() {
        // Copied first, so a GC point arriving during the calculation cannot change the set of
        // points.
        List<long[]> points = new ArrayList<>(postGc);
        if (points.size() < 2) return 0;
        // Times are shifted to start at the first point and measured in hours; the shift keeps the
        // x values small and leaves the slope unchanged.
        long origin = points.get(0)[0];
        double sumX = 0, sumY = 0, sumXX = 0, sumXY = 0;
        for (long[] point : points) {
            double hours = (point[0] - origin) / 3_600_000.0;
            sumX += hours;
            sumY += point[1];
            sumXX += hours * hours;
            sumXY += hours * point[1];
        }
        int n = points.size();
        double denominator = n * sumXX - sumX * sumX;
        // Least-squares slope (n·Σxy − Σx·Σy) / (n·Σxx − (Σx)²). For points (0 h, 100 MB) and (1
        // h, 110 MB): n=2, Σx=1, Σy=210, Σxx=1, Σxy=110, giving (220 − 210) / (2 − 1) = 10 MB per
        // hour. If every point has the same time, the denominator is 0 and the result is 0.
        return denominator == 0 ? 0 : (n * sumXY - sumX * sumY) / denominator;
    }

    /** Plugins other than the profiler, highest score first; empty until each was counted twice. */
    public List<LeakSuspect> suspects() {
        // The floors keep the divisions finite: at least one second of window and one byte of
        // total allocation.
        double seconds = Math.max(1.0, stats.elapsedMillis() / 1000.0);
        double totalAllocated = Math.max(1, stats.totalAllocatedBytes());
        // Only growth counts, converted to MB per hour; a shrinking heap adds nothing.
        double heapGrowthMb = Math.max(0, leakSlopeBytesPerHour() / 1_048_576D);
        List<LeakSuspect> out = new ArrayList<>();
        for (Map.Entry<String, Count> entry : lastCounts.entrySet()) {
            Count first = firstCounts.get(entry.getKey());
            Count last = entry.getValue();
            // The same object means the plugin has been counted only once, so there is no interval
            // to measure yet.
            if (last == first) continue;
            double hours = (last.time() - first.time()) / 3_600_000.0;
            double tasksPerHour = (last.tasks() - first.tasks()) / hours;
            double listenersPerHour = (last.listeners() - first.listeners()) / hours;
            StatsRegistry.PluginStat stat = stats.find(entry.getKey());
            long allocated = stat == null ? 0 : stat.allocatedBytes.sum();
            double share = allocated / totalAllocated;
            // For example, a 25% allocation share with the heap growing 40 MB/h and 3 new tasks
            // per hour scores 0.25·40 + 3 + 0 = 13. Falling counts are clamped to 0, so they never
            // lower a score.
            double score = share * heapGrowthMb + Math.max(0, tasksPerHour) + Math.max(0, listenersPerHour);
            out.add(new LeakSuspect(entry.getKey(), score, allocated / seconds, share, last.tasks(), tasksPerHour,
                    last.listeners(), listenersPerHour));
        }
        // Highest score first.
        out.sort(Comparator.comparingDouble(LeakSuspect::score).reversed());
        return out;
    }

    /** Writes an .hprof into the data folder and returns its path; null when this JVM cannot. */
    public String dumpHeap(boolean live) throws IOException {
        HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        // getPlatformMXBean gives null when this JVM has no HotSpot diagnostic bean.
        if (bean == null) return null;
        File folder = plugin.getDataFolder();
        folder.mkdirs();
        // A timestamp to the second names the file.
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        String path = new File(folder, "heap-" + time + ".hprof").getAbsolutePath();
        // With live true, only reachable objects are written.
        bean.dumpHeap(path, live);
        return path;
    }
}
