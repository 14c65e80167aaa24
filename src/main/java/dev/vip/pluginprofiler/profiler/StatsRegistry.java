/*
 * Holds lock-free counters that the sampler and the event and packet hooks add to concurrently,
 * and that reports read as sums. PluginStat entries are created on first use through get and live
 * until reset clears the map; find returns null for a plugin never touched. Global sample counters
 * serve as the denominators for per-plugin shares. The per-key maps have soft caps, so an endless
 * stream of new keys cannot grow them without limit.
 */
package dev.vip.pluginprofiler.profiler;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/** Thread-safe per-plugin statistics: samples, events and packets. */
public final class StatsRegistry {

    /**
     * One instance per plugin name; the fields are public so writers add to them directly, and
     * LongAdder keeps contended increments cheap.
     */
    public static final class PluginStat {
        public final String name;
        // --- attribution signal (sampler) ---
        public final LongAdder selfSamples = new LongAdder();        // plugin frame frontmost
        public final LongAdder primarySelfSamples = new LongAdder(); // ...on the MAIN server thread
        public final LongAdder nettySelfSamples = new LongAdder();   // ...on Netty threads
        public final LongAdder inclusiveSamples = new LongAdder();   // plugin anywhere in stack
        public final LongAdder allocatedBytes = new LongAdder();     // thread-allocated bytes while plugin frontmost
        public final LongAdder externalIoSamples = new LongAdder();  // external lib used
        public final LongAdder blockingIoMainSamples = new LongAdder(); // ext. blocking lib on MAIN thread
        // --- EventBus (measured) ---
        public final LongAdder eventNanos = new LongAdder();
        /**
         * eventNanos divided by eventCalls gives the mean cost per handled event.
         */
        public final LongAdder eventCalls = new LongAdder();
        // --- packets ---
        public final LongAdder packetsSent = new LongAdder();
        public final LongAdder bytesSent = new LongAdder();
        public final LongAdder packetsHandled = new LongAdder();

        /**
         * Keyed by event type name and capped at 256 types; values are nanoseconds.
         */
        public final Map<String, LongAdder> eventNanosByType = new ConcurrentHashMap<>();
        /**
         * Keyed by innermost-frame signatures and capped at 512; values are sample counts.
         */
        public final Map<String, LongAdder> hotFrames = new ConcurrentHashMap<>();
        /**
         * Values are the summed approx sizes passed to recordPacket, not packet counts.
         */
        public final Map<String, LongAdder> packetTypes = new ConcurrentHashMap<>();
        /**
         * Capped at 32 libraries; values count samples.
         */
        public final Map<String, LongAdder> ioLibraries = new ConcurrentHashMap<>();

        PluginStat(String name) {
            this.name = name;
        }

        public void recordEvent(String eventType, long nanos) {
            // Each call adds its nanos and one call to the totals and adds the nanos to the
            // per-type entry.
            eventNanos.add(nanos);
            eventCalls.increment();
            add(eventNanosByType, eventType, nanos, 256);
        }

        public void recordTopFrame(String sig) {
            add(hotFrames, sig, 1L, 512);
        }

        public void recordPacket(String type, long approx) {
            add(packetTypes, type, approx, 256);
        }

        public void recordIoLibrary(String lib) {
            add(ioLibraries, lib, 1L, 32);
        }

        /**
         * Existing keys always keep counting; only new keys are refused once cap entries exist,
         * racing writers aside.
         */
        private static void add(Map<String, LongAdder> map, String key, long v, int cap) {
            LongAdder a = map.get(key);
            if (a == null) {
                // soft cap: concurrent writers may overshoot it slightly
                if (map.size() >= cap) {
                    return;
                }
                // computeIfAbsent makes two writers racing on the same key share one adder.
                a = map.computeIfAbsent(key, k -> new LongAdder());
            }
            a.add(v);
        }

        /** Heaviest entry, or {@code "-"} when no entry is positive. */
        public String topKey(Map<String, LongAdder> map) {
            String best = "-";
            // Starting at 0 means no entry whose sum is zero or negative can win; on a tie the
            // entry met first in ConcurrentHashMap's unspecified order wins.
            long max = 0;
            for (Map.Entry<String, LongAdder> e : map.entrySet()) {
                long v = e.getValue().sum();
                if (v > max) {
                    max = v;
                    best = e.getKey();
                }
            }
            return best;
        }
    }

    private final Map<String, PluginStat> plugins = new ConcurrentHashMap<>();
    private final LongAdder totalSamples = new LongAdder();
    private final LongAdder primarySamples = new LongAdder();
    private final LongAdder nettySamples = new LongAdder();
    private final LongAdder serverAllocatedBytes = new LongAdder(); // server/framework allocations
    private final LongAdder serverPackets = new LongAdder();
    /**
     * Set at construction; markStart and reset move it forward.
     */
    private volatile long startedAt = System.currentTimeMillis();

    public PluginStat get(String pluginName) {
        // Creates the entry on first access, so callers never get null, but each name passed in
        // stays as an entry until reset.
        return plugins.computeIfAbsent(pluginName, PluginStat::new);
    }

    public PluginStat find(String pluginName) {
        return plugins.get(pluginName);
    }

    public Collection<PluginStat> all() {
        // Live view of the map; entries added during iteration may or may not appear.
        return plugins.values();
    }

    public void addSample(boolean primary, boolean netty) {
        totalSamples.increment();
        if (primary) {
            primarySamples.increment();
        }
        if (netty) {
            nettySamples.increment();
        }
    }

    public void addServerAllocated(long bytes) {
        serverAllocatedBytes.add(bytes);
    }

    public void addServerPackets(long n) {
        serverPackets.add(n);
    }

    public long totalSamples() {
        return totalSamples.sum();
    }

    public long primarySamples() {
        return primarySamples.sum();
    }

    public long nettySamples() {
        return nettySamples.sum();
    }

    public long serverAllocatedBytes() {
        return serverAllocatedBytes.sum();
    }

    public long serverPackets() {
        return serverPackets.sum();
    }

    public long totalAllocatedBytes() {
        // Adds each plugin's allocations to the server's, giving all sampled allocation as a
        // snapshot that may miss adds still in flight.
        long t = serverAllocatedBytes.sum();
        for (PluginStat s : plugins.values()) {
            t += s.allocatedBytes.sum();
        }
        return t;
    }

    public long totalPluginPackets() {
        long t = 0;
        for (PluginStat s : plugins.values()) {
            // Sums only packetsSent; server packets are kept apart in serverPackets.
            t += s.packetsSent.sum();
        }
        return t;
    }

    public long elapsedMillis() {
        // The 1 ms floor lets callers divide by this right after a start or reset.
        return Math.max(1, System.currentTimeMillis() - startedAt);
    }

    public void markStart() {
        this.startedAt = System.currentTimeMillis();
    }

    public void reset() {
        // Drops the PluginStat objects themselves, so references held elsewhere keep their old
        // counts while get builds fresh ones.
        plugins.clear();
        totalSamples.reset();
        primarySamples.reset();
        nettySamples.reset();
        serverAllocatedBytes.reset();
        serverPackets.reset();
        startedAt = System.currentTimeMillis();
    }
}
