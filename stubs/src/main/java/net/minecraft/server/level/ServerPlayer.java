// Part of the stand-in for the Paper server (see README).
package net.minecraft.server.level;

import net.minecraft.network.Connection;

/** The server's own player object, which a Player's getHandle() returns. */
public class ServerPlayer {
    /**
     * Minecraft's field holds a ServerGamePacketListenerImpl, not a Connection.
     */
    public final Connection connection;

    public ServerPlayer(Connection connection) {
        this.connection = connection;
    }
}
