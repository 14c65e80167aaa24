/*
 * Starts a test server with no custom config and checks four things: the default config is
 * written, profiling and network tracking run, and /profiler top answers. It then stops the server
 * and checks that profiling, network tracking and ping probing have all shut down.
 */
package dev.vip.pluginprofiler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class LifecycleTest {
    @TempDir
    Path folder;

    @Test
    void enablesWithTheDefaultConfigAndDisablesCleanly() throws Exception {
        StandInServer server = TestServer.start(folder, null);
        PluginProfilerPlugin profiler = TestServer.profiler();
        assertTrue(Files.readString(folder.resolve("plugins/PluginProfiler/config.yml")).contains("auto-start: true"));
        assertTrue(profiler.isProfiling() && profiler.network().isActive());
        assertTrue(server.command(server.console(), "/profiler top").get(0).contains("— CPU"));
        server.stop();
        assertFalse(profiler.isProfiling() || profiler.network().isActive() || profiler.probe().supported());
    }
}
