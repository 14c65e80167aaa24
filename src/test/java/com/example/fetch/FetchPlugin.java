package com.example.fetch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.bukkit.plugin.java.JavaPlugin;

/** Waits 10 ms of every tick on the main thread for a loopback socket that never answers. */
public class FetchPlugin extends JavaPlugin {
    /**
     * Set by the test before the server enables this plugin.
     */
    public static int port;
    private Socket socket;

    @Override
    public void onEnable() {
        getServer().getScheduler().runTaskTimer(this, this::fetch, 1, 1);
    }

    private void fetch() {
        try {
            if (socket == null) {
                // Opened on the first run and then kept for every later tick.
                socket = new Socket(InetAddress.getLoopbackAddress(), port);
                // Each read waits at most 10 ms. The test's socket accepts the connection but
                // never writes, so every read times out.
                socket.setSoTimeout(10);
            }
            socket.getInputStream().read();
        } catch (SocketTimeoutException expected) {
            // nothing arrived, as always
        } catch (IOException e) {
            // Rethrown unchecked, because a scheduled task cannot throw IOException.
            throw new UncheckedIOException(e);
        }
    }
}
