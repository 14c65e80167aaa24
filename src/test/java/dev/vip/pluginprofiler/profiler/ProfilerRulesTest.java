/*
 * Checks PluginStat's caps on distinct keys, its topKey choice and MemoryWatcher's least-squares
 * leak slope, all on objects built directly without a server.
 */
package dev.vip.pluginprofiler.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProfilerRulesTest {
    @Test
    void softCapsKeepCountingExistingKeysAndRefuseNewOnes() {
        StatsRegistry.PluginStat stat = new StatsRegistry().get("P");
        // 40 libraries keep only 32 keys, but an existing key still counts past the cap, so lib0
        // reaches 2.
        for (int i = 0; i < 40; i++) stat.recordIoLibrary("lib" + i);
        assertEquals(32, stat.ioLibraries.size());
        stat.recordIoLibrary("lib0");
        assertEquals(2, stat.ioLibraries.get("lib0").sum());
        // Event types stop at 256 keys while the totals still count all 300 calls, 300 × 10 = 3000
        // ns.
        for (int i = 0; i < 300; i++) stat.recordEvent("Event" + i, 10);
        assertEquals(256, stat.eventNanosByType.size());
        assertEquals(300, stat.eventCalls.sum());
        assertEquals(3000, stat.eventNanos.sum());
        for (int i = 0; i < 300; i++) stat.recordPacket("Packet" + i, 1);
        assertEquals(256, stat.packetTypes.size());
    }

    @Test
    void topKeyNamesTheHeaviestPositiveEntry() {
        StatsRegistry.PluginStat stat = new StatsRegistry().get("P");
        // An empty map or one holding only zero counts gives "-".
        assertEquals("-", stat.topKey(stat.packetTypes));
        stat.recordPacket("Zero", 0);
        assertEquals("-", stat.topKey(stat.packetTypes));
        stat.recordPacket("Small", 1);
        stat.recordPacket("Big", 5);
        assertEquals("Big", stat.topKey(stat.packetTypes));
    }

    @Test
    void leakSlopeIsTheLeastSquaresGrowthPerHour() {
        MemoryWatcher memory = new MemoryWatcher(null, null);
        assertEquals(0, memory.leakSlopeBytesPerHour());
        memory.record(0, 100);
        assertEquals(0, memory.leakSlopeBytesPerHour());
        memory.record(1_800_000, 100);
        assertEquals(0, memory.leakSlopeBytesPerHour());
        // Points in hours (0, 0.5, 1, 2) with heaps 100, 100, 1,000,100 and 2,000,100 fit a slope
        // of about 1,085,714 bytes per hour.
        memory.record(3_600_000, 1_000_100);
        memory.record(7_200_000, 2_000_100);
        assertTrue(memory.leakSlopeBytesPerHour() > 500_000);
        MemoryWatcher rising = new MemoryWatcher(null, null);
        // 70 hourly points rising by 1,000 keep only the last 64, ending at 69 × 1,000 = 69,000.
        for (int hour = 0; hour < 70; hour++) rising.record(hour * 3_600_000L, hour * 1_000L);
        assertEquals(1_000, rising.leakSlopeBytesPerHour(), 1e-6);
        assertEquals(64, rising.postGcSamples());
        assertEquals(69_000, rising.lastPostGcHeap());
    }
}
