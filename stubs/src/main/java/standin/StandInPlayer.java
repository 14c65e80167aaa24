// Part of the stand-in for the Paper server (see README).
package standin;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundPingPacket;
import net.minecraft.network.protocol.common.ServerboundPongPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * A joined player: its connection is an EmbeddedChannel ("decoder", "encoder", "packet_handler") with a
 * simulated client at the other end that moves every tick and answers each ping once its ping has passed.
 */
public final class StandInPlayer extends StandInSender implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private volatile int ping;
    private final EmbeddedChannel channel = new EmbeddedChannel();
    private final ServerPlayer handle = new ServerPlayer(new Connection(channel));
    private final StandInInventory crafting = new StandInInventory(null, 5, Component.text("Crafting"));
    private volatile StandInInventory open;
    /** Pongs the client still owes: when each is due (nanoTime) and its id. */
    private final Deque<long[]> pongs = new ArrayDeque<>();
    private double x;

    StandInPlayer(StandInServer server, String name, int ping, boolean op) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.ping = ping;
        this.op = op;
        channel.pipeline().addLast("decoder", new PacketCodec.Decoder())
                .addLast("encoder", new PacketCodec.Encoder())
                .addLast("packet_handler", handle.connection);
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the configured delay as set, whereas Paper reports a latency measured over the
     * player's connection.
     */
    @Override
    public int getPing() {
        return ping;
    }

    /** The client's network delay from now on. */
    public void setPing(int ping) {
        this.ping = ping;
    }

    /**
     * The permission name is ignored and the op flag answers for every node, whereas Bukkit
     * resolves it through permission defaults and attachments.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    protected String prefix() {
        return "[" + name + "] ";
    }

    @Override
    public void sendMessage(String message) {
        super.sendMessage(message);
        server.execute(() -> channel.writeAndFlush(new ClientboundSystemChatPacket(message)));
    }

    /**
     * No InventoryOpenEvent is fired, so listeners cannot cancel the opening as they can in
     * Bukkit.
     */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        open = (StandInInventory) inventory;
        System.out.println(prefix() + open.render().replace("\n", "\n" + prefix()));
        return getOpenInventory();
    }

    /**
     * No InventoryCloseEvent is fired here, unlike Bukkit.
     */
    @Override
    public void closeInventory() {
        open = null;
    }

    @Override
    public InventoryView getOpenInventory() {
        StandInInventory top = open;
        return () -> top != null ? top : crafting;
    }

    /** One tick of the connection, on the main thread: pending channel tasks, then the client's side. */
    void tickNetwork() {
        channel.runPendingTasks();
        for (Object msg; (msg = channel.readOutbound()) != null; ) {
            ByteBuf buf = (ByteBuf) msg;
            try {
                if (PacketCodec.decode(buf) instanceof ClientboundPingPacket p) {
                    pongs.add(new long[]{System.nanoTime() + ping * 1_000_000L, p.id()});
                }
            } finally {
                buf.release();
            }
        }
        while (!pongs.isEmpty() && pongs.peek()[0] <= System.nanoTime()) {
            send(new ServerboundPongPacket((int) pongs.poll()[1]));
        }
        x += 0.1;
        send(new ServerboundMovePlayerPacket(x, 64, 0));
    }

    private void send(Packet packet) {
        ByteBuf buf = Unpooled.buffer();
        PacketCodec.encode(packet, buf);
        channel.writeInbound(buf);
    }

    void disconnect() {
        channel.finishAndReleaseAll();
    }
}
