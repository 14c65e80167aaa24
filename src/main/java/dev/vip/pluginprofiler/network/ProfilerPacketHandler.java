package dev.vip.pluginprofiler.network;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;

/**
 * Counts decoded packets in both directions for one player; sits before {@code packet_handler},
 * where messages are packet objects. Swallows the ping probe's own pongs.
 */
public final class ProfilerPacketHandler extends ChannelDuplexHandler {

    private final NetworkWatcher watcher;
    private final PlayerNetStats player;
    private final boolean trackTypes;

    public ProfilerPacketHandler(NetworkWatcher watcher, PlayerNetStats player, boolean trackTypes) {
        this.watcher = watcher;
        this.player = player;
        this.trackTypes = trackTypes;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        PingProbe probe = PingProbe.active();
        // A pong the probe claims stops here. Nothing further along sees it and it is not counted,
        // so this handler releases its reference.
        if (probe != null && probe.consumeInbound(msg, player.uuid)) {
            ReferenceCountUtil.release(msg);
            return;
        }
        // The simple class name, such as ClientboundSystemChatPacket, is the key for both totals
        // and per-type counts.
        String type = msg.getClass().getSimpleName();
        watcher.onInboundPacket(type);
        // Without type tracking only the player's total is bumped.
        if (trackTypes) player.countIn(type);
        else player.packetsIn.increment();
        ctx.fireChannelRead(msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        PingProbe probe = PingProbe.active();
        // Probe packets are still written, but they are never counted as packets.
        if (probe != null && probe.isProbePacket(msg)) {
            // Cleared so the probe's bytes are not charged to the owner of an earlier packet.
            ctx.channel().attr(NetworkWatcher.CURRENT_PLUGIN).set(null);
        } else {
            String type = msg.getClass().getSimpleName();
            watcher.onOutboundPacket(ctx.channel(), type);
            if (trackTypes) player.countOut(type);
            else player.packetsOut.increment();
        }
        // Every outbound message is written, probe packets included.
        ctx.write(msg, promise);
    }
}
