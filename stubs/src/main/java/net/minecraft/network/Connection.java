// Part of the stand-in for the Paper server (see README).
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The server end of a player's connection: the "packet_handler" that takes every decoded packet. */
public class Connection extends ChannelInboundHandlerAdapter {
    public final Channel channel;
    private final Map<String, Integer> received = new ConcurrentHashMap<>();

    public Connection(Channel channel) {
        this.channel = channel;
    }

    /**
     * Counts, then releases; Minecraft's Connection dispatches to its listener.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        received.merge(msg.getClass().getSimpleName(), 1, Integer::sum);
        ReferenceCountUtil.release(msg);
    }

    /** How many packets of each type reached the server. */
    public Map<String, Integer> received() {
        return received;
    }
}
