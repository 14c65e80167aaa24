/*
 * Drives the profiler end to end, as a user would. One server is started for all tests with a
 * small config, several example plugins and two players. Each test issues commands, menu clicks,
 * joins or quits and checks the text or menus produced. The tests share that server and run in
 * method-name order, so some see effects of earlier ones, such as extra players or reset counters.
 * Helpers run a command, render the open menu and find an item's slot by name.
 */
package dev.vip.pluginprofiler;

import static dev.vip.pluginprofiler.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.busy.BusyPlugin;
import com.example.busy.inner.InnerPlugin;
import com.example.chat.ChatPlugin;
import com.example.fetch.FetchPlugin;
import com.example.late.LatePlugin;
import com.example.leaky.LeakyPlugin;
import com.example.slow.SlowPlugin;

import dev.vip.pluginprofiler.gui.LiveGui;
import dev.vip.pluginprofiler.profiler.NetFrames;
import dev.vip.pluginprofiler.profiler.PluginIndex;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInInventory;
import standin.StandInPlayer;
import standin.StandInSender;
import standin.StandInServer;

/** Every feature, run as a user would: commands and clicks in the stand-in server. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class PluginProfilerTest {
    /**
     * memory.sample-seconds of 1 makes MemoryWatcher count tasks and listeners every 20 ticks, so
     * leak suspects appear within seconds; the other keys are kept low as well.
     */
    private static final String CONFIG = """
            network:
              stack-sample-rate: 1
              rate-sample-ticks: 2
            ping:
              probe-ticks: 5
            memory:
              sample-seconds: 1
            """;

    @TempDir
    static Path folder;
    /**
     * A loopback socket that accepts one connection and never writes, so FetchPlugin's read times
     * out on every tick.
     */
    static ServerSocket silent;
    /**
     * Held so the accepted connection stays open for the whole run.
     */
    static Socket accepted;
    static StandInServer server;
    static StandInSender console;
    static StandInPlayer alex;
    static StandInPlayer bob;
    static PluginProfilerPlugin profiler;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port. FetchPlugin gets the port before it is enabled, because it
        // connects on its first tick.
        silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        FetchPlugin.port = silent.getLocalPort();
        // accept blocks until FetchPlugin connects, so it runs on its own thread.
        Thread.ofVirtual().start(() -> {
            try {
                accepted = silent.accept();
            } catch (Exception ignored) {
            }
        });
        server = TestServer.start(folder, CONFIG, BusyPlugin.class, InnerPlugin.class, ChatPlugin.class,
                FetchPlugin.class, SlowPlugin.class, LeakyPlugin.class);
        profiler = TestServer.profiler();
        console = server.console();
        // Alex opens menus in later tests. Bob, joined with false, is refused permission in
        // usageAndRefusals.
        alex = server.join("Alex", 40, true);
        bob = server.join("Bob", 80, false);
        // 60 ticks let timers, packet counters and ping probes gather data before the first test.
        server.waitTicks(60);
    }

    @AfterAll
    static void stop() throws Exception {
        // The server stops before the socket closes, so FetchPlugin's reads end with the server.
        server.stop();
        silent.close();
    }

    private static String run(StandInSender sender, String command) {
        return String.join("\n", server.command(sender, command));
    }

    /**
     * Renders the viewer's open top inventory as text, which slotOf searches.
     */
    private static String menu(StandInPlayer player) {
        return ((StandInInventory) player.getOpenInventory().getTopInventory()).render();
    }

    private static int slotOf(String menu, String name) {
        // Matches an entry rendered as "[slot] name (" and fails the test when the name is absent;
        // for Busy it returns the number in brackets.
        Matcher matcher = Pattern.compile("\\[(\\d+)] " + name + " \\(").matcher(menu);
        assertTrue(matcher.find(), name + " in " + menu);
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    void cpuTopListsTheBusyPluginWithItsHotMethod() {
        String top = run(console, "profiler");
        assertTrue(top.contains("— CPU"), top);
        // Busy must appear with a bar, a percentage and BusyPlugin.spin as its hot method on the
        // next line.
        assertTrue(Pattern.compile("\\d\\. Busy \\|+ \\d+\\.\\d% main-thread\\n.*hot: BusyPlugin\\.spin").matcher(top).find(), top);
        String one = run(console, "profiler cpu 1");
        // A limit of 1 leaves no second entry.
        assertFalse(one.contains("\n2. "), one);
    }

    @Test
    void dashboardOpensRefreshesAndAnswersClicks() {
        run(alex, "profiler gui");
        String dashboard = menu(alex);
        assertTrue(dashboard.contains("PluginProfiler — server load") && dashboard.contains("Server summary"), dashboard);
        Inventory before = alex.getOpenInventory().getTopInventory();
        // Slot 49 opens another menu; the wait lets the deferred open run.
        server.click("Alex", 49);
        server.waitTicks(2);
        assertNotSame(before, alex.getOpenInventory().getTopInventory());
        server.click("Alex", 50);
        server.waitTicks(2);
        assertTrue(String.join("\n", alex.received()).contains("Ping impact"));
        run(alex, "profiler gui");
        server.click("Alex", slotOf(menu(alex), "Busy"));
        server.waitTicks(2);
        assertTrue(alex.received().contains("▬▬▬ Busy — events ▬▬▬"));
    }

    @Test
    void eventsCountTheSlowListenerUntilProfilingStops() {
        String events = run(console, "profiler events");
        // Two calls by Slow, from the joins of Alex and Bob during start.
        assertTrue(Pattern.compile("1\\. Slow \\d+\\.\\d\\d ms/tick calls: 2").matcher(events).find(), events);
        assertTrue(run(console, "profiler events slow").contains("PlayerJoinEvent"));
        run(console, "profiler start");
        // Carl joins while profiling runs and is counted; Dave joins while it is stopped and is
        // not, so the total goes from 2 to 3.
        server.join("Carl", 0, false);
        run(console, "profiler stop");
        server.join("Dave", 0, false);
        run(console, "profiler start");
        server.quit("Carl");
        server.quit("Dave");
        assertEquals(3, profiler.stats().find("Slow").eventCalls.sum());
    }

    @Test
    void heapdumpWritesAnHprof() throws Exception {
        run(console, "profiler heapdump");
        // The dump is reported later than the command returns, so the test waits for the console
        // line.
        await("the heap dump", () -> console.received().stream().anyMatch(line -> line.startsWith("Heap dump saved: ")));
        String line = console.received().stream().filter(l -> l.startsWith("Heap dump saved: ")).findFirst().orElseThrow();
        File dump = new File(line.substring("Heap dump saved: ".length()));
        assertTrue(dump.length() > 0 && dump.getName().endsWith(".hprof"), line);
        // Deleted so the dump does not stay in the folder.
        assertTrue(dump.delete());
    }

    @Test
    void indexChargesClassesToPluginsAndFramesToLibraries() {
        PluginIndex index = profiler.index();
        // The profiler's own classes are charged to no plugin.
        assertNull(index.pluginOf(PluginProfilerPlugin.class.getName()));
        assertEquals("Busy", index.pluginOf("com.example.busy.Worker"));
        // Inner's package lies inside Busy's, and the longest matching package wins.
        assertEquals("Inner", index.pluginOf("com.example.busy.inner.Worker"));
        assertNull(index.pluginOf("com.example.Unknown"));
        assertEquals("SQL", NetFrames.libraryOf("com.zaxxer.hikari.pool.HikariPool"));
        assertEquals("Socket", NetFrames.libraryOf("sun.nio.ch.NioSocketImpl"));
        assertTrue(NetFrames.libraryOf("io.netty.channel.AbstractChannel").startsWith("Netty"));
        assertNull(NetFrames.libraryOf("java.util.HashMap"));
    }

    @Test
    void leaksRankTheGrowingTaskOwnerFirst() throws Exception {
        // suspects stays empty until each plugin has been counted twice, one memory sample apart.
        await("two counts", () -> !profiler.memory().suspects().isEmpty());
        String leaks = run(console, "profiler leaks");
        // Leaky, which gains a repeating task every second, must rank first.
        assertTrue(leaks.contains("\n1. Leaky score: "), leaks);
    }

    @Test
    void liveMenuShowsEveryPlayerAndOpensOne() {
        run(alex, "profiler live");
        String overview = menu(alex);
        slotOf(overview, "Alex");
        server.click("Alex", slotOf(overview, "Bob"));
        // Opening is deferred by a tick, so two ticks are waited.
        server.waitTicks(2);
        String bobMenu = menu(alex);
        assertTrue(bobMenu.contains("Live — Bob") && bobMenu.contains("[measured RTT]"), bobMenu);
        // Bob's top packet types appear shortened by LiveGui.pretty.
        assertTrue(bobMenu.contains("MovePlayer") && bobMenu.contains("SystemChat"), bobMenu);
        // 25 ticks span at least one refresh, after which the rendered menu must differ.
        server.waitTicks(25);
        assertFalse(menu(alex).equals(bobMenu), "the menu refreshes");
        // In a player's menu, slot 49 is Back.
        server.click("Alex", 49);
        server.waitTicks(2);
        assertTrue(menu(alex).contains("Live — players"));
        // The lowercase name "bob" still opens Bob's menu.
        run(alex, "profiler player bob");
        assertTrue(menu(alex).contains("Live — Bob"));
    }

    @Test
    void memoryReportsHeapPostGcPointsAndAVerdict() throws Exception {
        int before = profiler.memory().postGcSamples();
        // Requests four collections. The await accepts fewer new points once the 64-point cap
        // would be passed.
        for (int i = 0; i < 4; i++) System.gc();
        await("GC points", () -> profiler.memory().postGcSamples() >= Math.min(64, before + 4));
        String memory = run(console, "profiler mem");
        assertTrue(memory.contains("Heap: ") && memory.contains("After last full GC: ")
                && !memory.contains("no data yet"), memory);
        // Either verdict is accepted; only its presence is checked.
        assertTrue(memory.contains("No sustained heap growth") || memory.contains("there is a real leak"), memory);
    }

    @Test
    void networkListsPacketSendersAndMainThreadSocketUse() {
        String net = run(console, "profiler net");
        // Chat sends system chat every other tick, so it must appear with a packet rate.
        assertTrue(Pattern.compile("\\d\\. Chat \\|+ [\\d.]+ pkt/s").matcher(net).find(), net);
        assertTrue(net.contains("top: ClientboundSystemChatPacket"), net);
        // Fetch blocks on its socket on the main thread, which must be reported under the Socket
        // label.
        assertTrue(Pattern.compile("Fetch → Socket .*samples ON THE MAIN THREAD").matcher(net).find(), net);
    }

    @Test
    void packetsShowOnePluginsTypesFoundByAnyCaseOrModName() {
        String chat = run(console, "profiler packets chat");
        assertTrue(chat.contains("Chat — packets") && chat.contains("1. ClientboundSystemChatPacket"), chat);
        // Creating a stats entry named mod:Forge lets the case-insensitive lookup by "forge" be
        // tested.
        profiler.stats().get("mod:Forge");
        assertTrue(run(console, "profiler packets forge").contains("mod:Forge — packets"));
        assertTrue(run(console, "profiler packets nobody").contains("No data for nobody"));
    }

    @Test
    void pingListsWhatDegradesIt() {
        String ping = run(console, "profiler ping");
        assertTrue(ping.contains("Average ping now: ") && ping.contains("\n1. "), ping);
        assertTrue(ping.contains("impact = 0.45·netty"), ping);
    }

    @Test
    void playerReportShowsTypesAndAMeasuredPingWhosePongsAreSwallowed() {
        String report = run(console, "profiler player alex");
        assertTrue(report.contains("Client → server") && report.contains("└ MovePlayer"), report);
        assertTrue(report.contains("Server → client") && report.contains("└ SystemChat"), report);
        assertTrue(report.contains("[measured RTT]"), report);
        // Per-type counts of serverbound packets that reached Alex's connection. The map is read
        // again after 20 ticks to see new arrivals.
        Map<String, Integer> received = alex.getHandle().connection.received();
        int pongs = received.getOrDefault("ServerboundPongPacket", 0);
        int moves = received.get("ServerboundMovePlayerPacket");
        server.waitTicks(20);
        assertTrue(received.get("ServerboundMovePlayerPacket") > moves);
        // Moves kept arriving while the pong count stayed the same: the probe's pongs are consumed
        // before they reach the connection.
        assertEquals(pongs, received.getOrDefault("ServerboundPongPacket", 0));
    }

    @Test
    void playersTableListsPingAndPacketRates() {
        String players = run(console, "profiler live");
        assertTrue(players.contains("Players (live)") && players.contains("Ping source: measured"), players);
        assertTrue(Pattern.compile("\\d\\. Bob \\d+ ms").matcher(players).find(), players);
        // Requires at least one inbound rate whose first digit is non-zero.
        assertTrue(Pattern.compile("└ ▲ [1-9][\\d.]* pkt/s").matcher(players).find(), players);
    }

    @Test
    void prettyShortensPacketClassNames() {
        assertEquals("SystemChat", LiveGui.pretty("ClientboundSystemChatPacket"));
        assertEquals("MovePlayer", LiveGui.pretty("ServerboundMovePlayerPacket"));
        // Without a known prefix, or with nothing between prefix and suffix, the name is returned
        // unchanged.
        assertEquals("Packet", LiveGui.pretty("Packet"));
        assertEquals("ClientboundPacket", LiveGui.pretty("ClientboundPacket"));
        assertEquals("KeepAlive", LiveGui.pretty("KeepAlive"));
    }

    @Test
    void reloadRereadsTheConfigAndRebuildsTheIndex() throws Exception {
        // Late is enabled after the index was built, so the index does not know it yet.
        server.enable(Map.of("name", "Late", "main", LatePlugin.class.getName()), getClass().getClassLoader());
        assertNull(profiler.index().pluginOf(LatePlugin.class.getName()));
        Path config = folder.resolve("plugins/PluginProfiler/config.yml");
        // Disables network tracking in the file; the reload must pick this up.
        Files.writeString(config, CONFIG.replace("network:\n", "network:\n  enabled: false\n"));
        assertEquals("Config reloaded, index rebuilt, profiling restarted.", run(console, "profiler reload"));
        assertEquals("Late", profiler.index().pluginOf(LatePlugin.class.getName()));
        assertTrue(run(console, "profiler net").contains("Network tracking is disabled"));
        // The original config is restored and reloaded so that later tests keep network tracking.
        Files.writeString(config, CONFIG);
        run(console, "profiler reload");
        assertTrue(profiler.network().isActive());
    }

    @Test
    void resetZeroesTheCounters() {
        assertEquals("All counters were reset.", run(console, "profiler reset"));
        assertTrue(run(console, "profiler top").contains("Window: 0s"));
        // Fewer than 20 outbound packets right after the reset shows the counter restarted from
        // zero.
        assertTrue(profiler.network().outboundPackets() < 20);
    }

    @Test
    void startAndStopProfiling() {
        assertEquals("Profiling stopped.", run(console, "profiler stop"));
        assertFalse(profiler.isProfiling());
        assertTrue(run(console, "profiler top").contains("Profiling is stopped"));
        assertEquals("Profiling started.", run(console, "profiler start"));
        assertTrue(profiler.isProfiling() && profiler.network().isActive());
    }

    @Test
    void tabCompletesSubcommandsPluginsAndPlayers() {
        // Prefix matching ignores case; the four subcommands come back in this order.
        assertEquals(List.of("packets", "ping", "players", "player"), server.tabComplete(console, "profiler P"));
        assertEquals(List.of("Busy"), server.tabComplete(console, "profiler events bu"));
        assertEquals(List.of("Bob"), server.tabComplete(console, "profiler player b"));
        // Nothing is completed after top's number.
        assertEquals(List.of(), server.tabComplete(console, "profiler top 1"));
    }

    @Test
    void usageAndRefusals() {
        assertTrue(run(console, "profiler nonsense").startsWith("▬▬▬ PluginProfiler ▬▬▬\n/profiler top"));
        // Bob lacks the use permission.
        assertEquals("You do not have permission.", run(bob, "profiler top"));
        // A sender holding only pluginprofiler.use may read reports but not run admin commands.
        StandInSender user = new StandInSender() {
            @Override
            public boolean hasPermission(String name) {
                return name.equals("pluginprofiler.use");
            }

            @Override
            public String getName() {
                return "user";
            }
        };
        assertEquals("You need pluginprofiler.admin.", run(user, "profiler start"));
        // The refused stop left profiling running.
        assertTrue(profiler.isProfiling());
        assertEquals("Usage: /profiler player <nick>", run(console, "profiler player"));
        assertEquals("Player nobody is not online.", run(console, "profiler player nobody"));
        assertEquals("Only a player can open the GUI.", run(console, "profiler gui"));
    }
}
