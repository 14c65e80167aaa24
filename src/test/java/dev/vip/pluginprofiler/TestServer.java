/*
 * Boots a test server in a folder, writing PluginProfiler's config.yml first when one is given. It
 * then enables the test plugins with minimal descriptors, then the profiler from its own
 * plugin.yml, and lets two ticks pass. profiler() looks the profiler up through the Bukkit plugin
 * manager, so it needs start to have run; await polls a condition for asynchronous results.
 */
package dev.vip.pluginprofiler;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;
import standin.StandInServer;

/** Starts the stand-in server in a folder, enables the given plugins, then PluginProfiler from the classpath. */
public final class TestServer {
    private TestServer() {
    }

    public static StandInServer start(Path folder, String config, Class<?>... plugins) throws IOException {
        // Written before the server starts so the file is on disk when the profiler enables; a
        // null config writes nothing.
        if (config != null) {
            Path file = folder.resolve("plugins/PluginProfiler/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        StandInServer server = StandInServer.start(folder.toFile());
        for (Class<?> main : plugins) {
            // Every "Plugin" is dropped from the simple name, so SenderPlugin registers as Sender.
            server.enable(Map.of("name", main.getSimpleName().replace("Plugin", ""), "main", main.getName()),
                    main.getClassLoader());
        }
        try (InputStream in = PluginProfilerPlugin.class.getResourceAsStream("/plugin.yml")) {
            server.enable(new Yaml().load(in), PluginProfilerPlugin.class.getClassLoader());
        }
        server.waitTicks(2);
        return server;
    }

    public static PluginProfilerPlugin profiler() {
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (plugin instanceof PluginProfilerPlugin profiler) return profiler;
        }
        throw new IllegalStateException("PluginProfiler is not enabled");
    }

    /** Waits up to 15 s for the condition. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms; fail throws, so a timeout ends the loop with an assertion error
        // instead of returning.
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
        }
    }
}
