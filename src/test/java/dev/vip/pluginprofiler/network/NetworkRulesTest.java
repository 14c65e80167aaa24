/*
 * Tests the network side of the profiler on one server shared by the whole class, started with the
 * Sender test plugin and a config setting the network stack sample rate to 4 and the ping probe
 * period to 5 ticks. Tests reach the running profiler's probe and index through the shared field
 * but count into their own StatsRegistry. Work touching server state runs through server.sync, and
 * the tracker test restarts the live probe in finally so later tests find it running.
 */
package dev.vip.pluginprofiler.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.sender.SenderPlugin;

import dev.vip.pluginprofiler.PluginProfilerPlugin;
import dev.vip.pluginprofiler.TestServer;
import dev.vip.pluginprofiler.profiler.StatsRegistry;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.network.protocol.common.ServerboundPongPacket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;
import standin.StandInServer;

class NetworkRulesTest {
    @TempDir
    static Path folder;
    static StandInServer server;
    static PluginProfilerPlugin profiler;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.start(folder, "network:\n  stack-sample-rate: 4\nping:\n  probe-ticks: 5\n", SenderPlugin.class);
        profiler = TestServer.profiler();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static List<String> types(List<PlayerNetStats.TypeRate> rates) {
        return rates.stream().map(PlayerNetStats.TypeRate::type).toList();
    }

    @Test
    void playerStatsTurnDeltasIntoRatesOrderTypesAndReset() {
        PlayerNetStats stats = new PlayerNetStats(UUID.randomUUID(), "P");
        for (int i = 0; i < 6; i++) stats.countIn("A");
        for (int i = 0; i < 2; i++) stats.countIn("B");
        stats.bytesIn.add(1000);
        // 8 packets and 1000 bytes over 2.0 s give 4.0 packets/s and 500 B/s; the following
        // sample(0) and sample(-1) leave both rates as they were.
        stats.sample(2.0);
        stats.sample(0);
        stats.sample(-1);
        assertEquals(4.0, stats.packetsInRate());
        assertEquals(500.0, stats.bytesInRate());
        assertEquals(List.of("A", "B"), types(stats.topIn(5)));
        // Ten more B then sample(1.0) gives B a rate of 10/s from the new delta alone while its
        // total is 12, and A, with no new packets, falls out of a top-1 list.
        for (int i = 0; i < 10; i++) stats.countIn("B");
        stats.sample(1.0);
        assertEquals(List.of(new PlayerNetStats.TypeRate("B", 12, 10.0)), stats.topIn(1));
        // Both deltas are now zero, yet B (12 in total) still ranks ahead of A (6).
        stats.sample(1.0);
        assertEquals(List.of("B", "A"), types(stats.topIn(5)));
        // 130 distinct types plus a repeat of T0: distinct types stop at 128 while the sum counts
        // all 131.
        for (int i = 0; i < 130; i++) stats.countOut("T" + i);
        stats.countOut("T0");
        assertEquals(128, stats.distinctTypesOut());
        assertEquals(131, stats.packetsOut.sum());
        stats.reset();
        stats.sample(1.0);
        assertEquals(0, stats.packetsIn.sum() + stats.packetsOut.sum() + stats.distinctTypesIn() + stats.distinctTypesOut());
        assertEquals(0, stats.packetsInRate() + stats.packetsOutRate() + stats.bytesInRate() + stats.bytesOutRate());
    }

    @Test
    void probeConsumesOnlyThePendingPongOfItsPlayer() throws Exception {
        // The ten-tick wait spans two 5-tick probe periods from the class config.
        StandInPlayer far = server.join("Far", 100_000, false);
        PingProbe probe = profiler.probe();
        server.waitTicks(10);
        // On the server thread, pong -1 is refused, and so is 7,000,001, though inside the scanned
        // range, for an unknown UUID. Of ids 7,000,000 to 7,009,999 exactly one must then match
        // for Far.
        int consumed = server.sync(() -> {
            assertFalse(probe.consumeInbound(new ServerboundPongPacket(-1), far.getUniqueId()));
            assertFalse(probe.consumeInbound(new ServerboundPongPacket(7_000_001), UUID.randomUUID()));
            int matched = 0;
            for (int id = 7_000_000; id < 7_010_000; id++) {
                if (probe.consumeInbound(new ServerboundPongPacket(id), far.getUniqueId())) matched++;
            }
            return matched;
        });
        server.quit("Far");
        assertEquals(1, consumed);
    }

    @Test
    void trackerCorrelatesActivityWithPingAndWeighsImpacts() {
        PingProbe probe = profiler.probe();
        server.sync(() -> {
            // The live probe is stopped for this test and restarted in finally, even when an
            // assertion fails.
            probe.stop();
            return null;
        });
        try {
            StatsRegistry stats = new StatsRegistry();
            PingTracker tracker = new PingTracker(profiler, stats);
            for (String name : List.of("Rising", "Falling", "Flat")) stats.get(name);
            tracker.tick();
            StandInPlayer p = server.join("P", 20, false);
            // Each loop tick raises the ping by 10 (20 up to 210) while Rising's samples rise with
            // it, Falling's fall and Flat's stay at 5.
            for (int i = 0; i < 20; i++) {
                p.setPing(20 + 10 * i);
                stats.get("Rising").primarySelfSamples.add(i);
                stats.get("Falling").primarySelfSamples.add(19 - i);
                stats.get("Flat").primarySelfSamples.add(5);
                tracker.tick();
                // After 15 tracker ticks Rising still reads exactly 0, so no correlation is given
                // until enough points exist; after 21 it reads 1.
                if (i == 13) assertEquals(0, tracker.correlation("Rising"));
            }
            assertEquals(1, tracker.correlation("Rising"), 1e-9);
            assertEquals(-1, tracker.correlation("Falling"), 1e-9);
            assertEquals(0, tracker.correlation("Flat"));

            PingTracker.PlayerPing ping = tracker.playerPing(p);
            // Readings 20, 30, ... 210: current is the last, jitter 10 is the step between them,
            // and the 20-character spark runs from the lowest block to the highest.
            assertEquals(List.of(210, 20, 210), List.of(ping.current(), ping.min(), ping.max()));
            assertEquals(10, ping.jitter(), 1e-9);
            assertEquals(50, ping.trend(), 1e-9);
            assertEquals(20, ping.spark().length());
            assertTrue(ping.spark().startsWith("▁") && ping.spark().endsWith("█"), ping.spark());

            for (int i = 0; i < 10; i++) stats.addSample(true, true);
            stats.get("Netty").nettySelfSamples.add(10);
            stats.get("Mixed").nettySelfSamples.add(1);
            stats.get("Mixed").blockingIoMainSamples.add(5);
            stats.get("Mixed").recordIoLibrary("SQL");
            stats.get("Packets").packetsSent.add(1);
            stats.get("Packets").recordPacket("ClientboundXPacket", 1);
            stats.get("Idle");
            Map<String, PingTracker.PingImpact> impacts = tracker.impacts().stream()
                    .collect(Collectors.toMap(PingTracker.PingImpact::plugin, Function.identity()));
            // Highest score comes first. Rising and Falling each hold 190 self samples
            // (0+1+...+19) and Flat 100, yet Rising scores twice Falling (570 vs 285); their
            // correlation of 1 against -1 is the only difference.
            assertEquals("Rising", tracker.impacts().get(0).plugin());
            assertEquals(285, impacts.get("Falling").score(), 1e-6);
            assertEquals(570, impacts.get("Rising").score(), 1e-6);
            assertEquals(150, impacts.get("Flat").score(), 1e-6);
            assertEquals("long main-thread work, ticks are late", impacts.get("Flat").reason());
            assertEquals(45, impacts.get("Netty").score(), 1e-6);
            assertTrue(impacts.get("Netty").reason().startsWith("works inside Netty IO threads"));
            assertEquals(17, impacts.get("Mixed").score(), 1e-6);
            assertEquals("blocking SQL on the main thread", impacts.get("Mixed").reason());
            assertEquals("sends a lot of packets (ClientboundXPacket)", impacts.get("Packets").reason());
            // Idle has an entry but no activity, so it gets no impact.
            assertFalse(impacts.containsKey("Idle"));
            server.quit("P");
        } finally {
            server.sync(() -> {
                probe.start();
                return null;
            });
        }
    }

    @Test
    void watcherAttributesOneInNPacketsAndChargesTheirBytes() {
        StatsRegistry stats = new StatsRegistry();
        NetworkWatcher watcher = new NetworkWatcher(profiler, profiler.index(), stats);
        server.sync(() -> {
            watcher.start();
            return null;
        });
        EmbeddedChannel channel = new EmbeddedChannel();
        try {
            for (int i = 0; i < 8; i++) SenderPlugin.call(() -> watcher.onOutboundPacket(channel, "ClientboundXPacket"));
            StatsRegistry.PluginStat sender = stats.get("Sender");
            assertEquals(8, sender.packetsSent.sum());
            assertEquals(8, sender.packetTypes.get("ClientboundXPacket").sum());
            // The 100 bytes reported after the eight Sender packets are charged as 400, four times
            // the figure passed.
            watcher.onOutboundBytes(100, channel, null);
            assertEquals(400, sender.bytesSent.sum());
            // Four packets sent outside Sender count as server packets, and the 50 bytes after
            // them go to the server unscaled; the outbound total covers all 12.
            for (int i = 0; i < 4; i++) watcher.onOutboundPacket(channel, "ClientboundXPacket");
            watcher.onOutboundBytes(50, channel, null);
            assertEquals(50, watcher.serverBytes());
            assertEquals(4, stats.serverPackets());
            assertEquals(12, watcher.outboundPackets());
        } finally {
            server.sync(() -> {
                watcher.stop();
                return null;
            });
        }
    }
}
