/*
 * Counts one player's packets per direction and per packet class, plus byte totals that other code
 * adds to directly through the public adders. sample, called with the seconds since its previous
 * call, turns each counter's growth since the last sample into a per-second rate, and topIn and
 * topOut join the per-class totals with those rates. reset zeroes every counter and baseline, so
 * the next sample measures from zero. LongAdder and concurrent maps let counting and sampling run
 * on different threads.
 */
package dev.vip.pluginprofiler.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/** Packet counters for one connected player. All counters are thread-safe. */
public final class PlayerNetStats {

    /** Per packet class breakdown. */
    public record TypeRate(String type, long total, double perSecond) {
    }

    public final UUID uuid;
    public final String name;

    /**
     * Packet totals grow through countIn and countOut; byte totals are only added to outside this
     * class.
     */
    public final LongAdder packetsIn = new LongAdder();
    public final LongAdder packetsOut = new LongAdder();
    public final LongAdder bytesIn = new LongAdder();
    public final LongAdder bytesOut = new LongAdder();

    /** Cap on the number of distinct packet classes counted per direction. */
    private static final int MAX_TYPES = 128;

    /**
     * Packet class name to its count; a class beyond MAX_TYPES is counted only in the totals.
     */
    private final Map<String, LongAdder> typesIn = new ConcurrentHashMap<>();
    private final Map<String, LongAdder> typesOut = new ConcurrentHashMap<>();

    /** Last measured per second rates for the detail view. Written by the sampler. */
    private final Map<String, Double> rateIn = new ConcurrentHashMap<>();
    private final Map<String, Double> rateOut = new ConcurrentHashMap<>();

    /** Values observed during the previous sampling window. */
    private final Map<String, Long> lastIn = new ConcurrentHashMap<>();
    private final Map<String, Long> lastOut = new ConcurrentHashMap<>();

    /**
     * Volatile so readers on other threads see the last values that sample wrote.
     */
    private volatile double packetsInRate;
    private volatile double packetsOutRate;
    private volatile double bytesInRate;
    private volatile double bytesOutRate;

    // Counter totals seen at the previous sample.
    private long lastPacketsIn;

    /**
     * Baselines are only touched by sample and reset.
     */
    private long lastPacketsOut;
    private long lastBytesIn;

    private long lastBytesOut;

    public PlayerNetStats(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    void countIn(String type) {
        packetsIn.increment();
        add(typesIn, type);
    }

    void countOut(String type) {
        packetsOut.increment();
        add(typesOut, type);
    }

    private static void add(Map<String, LongAdder> counters, String type) {
        LongAdder adder = counters.get(type);
        if (adder == null) {
            // Once 128 classes are known, a packet of a new class still counts in the total but
            // gets no per-class counter.
            if (counters.size() >= MAX_TYPES) {
                return;
            }
            adder = counters.computeIfAbsent(type, k -> new LongAdder());
        }
        adder.increment();
    }

    /** Recomputes the per second rates. */
    void sample(double elapsedSeconds) {
        // A zero or negative interval leaves both rates and baselines unchanged.
        if (elapsedSeconds <= 0) {
            return;
        }
        long pIn = packetsIn.sum();
        long pOut = packetsOut.sum();
        long bIn = bytesIn.sum();
        long bOut = bytesOut.sum();
        // Example: packetsIn going from 1200 to 1500 over 2.0 seconds gives 150 per second.
        packetsInRate = (pIn - lastPacketsIn) / elapsedSeconds;
        packetsOutRate = (pOut - lastPacketsOut) / elapsedSeconds;
        bytesInRate = (bIn - lastBytesIn) / elapsedSeconds;
        bytesOutRate = (bOut - lastBytesOut) / elapsedSeconds;
        lastPacketsIn = pIn;
        lastPacketsOut = pOut;
        lastBytesIn = bIn;
        lastBytesOut = bOut;
        sampleTypes(typesIn, lastIn, rateIn, elapsedSeconds);
        sampleTypes(typesOut, lastOut, rateOut, elapsedSeconds);
    }

    private static void sampleTypes(Map<String, LongAdder> counters, Map<String, Long> last,
                                    Map<String, Double> rates, double elapsed) {
        for (Map.Entry<String, LongAdder> e : counters.entrySet()) {
            long now = e.getValue().sum();
            // A class with no baseline yet counts its whole total toward this window.
            long before = last.getOrDefault(e.getKey(), 0L);
            rates.put(e.getKey(), (now - before) / elapsed);
            last.put(e.getKey(), now);
        }
    }

    /** Top inbound packet classes by rate (highest rate first), at most {@code limit} entries. */
    public List<TypeRate> topIn(int limit) {
        return top(typesIn, rateIn, limit);
    }

    public List<TypeRate> topOut(int limit) {
        return top(typesOut, rateOut, limit);
    }

    private static List<TypeRate> top(Map<String, LongAdder> counters, Map<String, Double> rates, int limit) {
        List<TypeRate> out = new ArrayList<>(counters.size());
        for (Map.Entry<String, LongAdder> e : counters.entrySet()) {
            out.add(new TypeRate(e.getKey(), e.getValue().sum(), rates.getOrDefault(e.getKey(), 0.0)));
        }
        // Descending by rate, with ties broken by the higher total.
        out.sort(Comparator.comparingDouble(TypeRate::perSecond).thenComparingLong(TypeRate::total).reversed());
        // Returns a view of the sorted list holding at most limit entries.
        return out.subList(0, Math.min(limit, out.size()));
    }

    /** Clears every counter so the next window is measured from a known zero point. */
    void reset() {
        // Baselines are zeroed together with the counters, so the next sample does not see a
        // negative difference.
        packetsIn.reset();
        packetsOut.reset();
        bytesIn.reset();
        bytesOut.reset();
        typesIn.clear();
        typesOut.clear();
        rateIn.clear();
        rateOut.clear();
        lastIn.clear();
        lastOut.clear();
        lastPacketsIn = 0;
        lastPacketsOut = 0;
        lastBytesIn = 0;
        lastBytesOut = 0;
        packetsInRate = 0;
        packetsOutRate = 0;
        bytesInRate = 0;
        bytesOutRate = 0;
    }

    public double packetsInRate() {
        return packetsInRate;
    }

    public double packetsOutRate() {
        return packetsOutRate;
    }

    public double bytesInRate() {
        return bytesInRate;
    }

    public double bytesOutRate() {
        return bytesOutRate;
    }

    public int distinctTypesIn() {
        return typesIn.size();
    }

    public int distinctTypesOut() {
        return typesOut.size();
    }
}
