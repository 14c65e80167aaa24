/*
 * Passes every message of one player's channel on unchanged and reports the readable size of each
 * raw ByteBuf to the shared NetworkWatcher, inbound from channelRead and outbound from write.
 */
package dev.vip.pluginprofiler.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

/** Counts the bytes of one player's connection; first in the pipeline, where messages are bytes. */
public final class ProfilerByteHandler extends ChannelDuplexHandler {

    private final NetworkWatcher watcher;
    private final PlayerNetStats player;

    public ProfilerByteHandler(NetworkWatcher watcher, PlayerNetStats player) {
        this.watcher = watcher;
        this.player = player;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The size is read before forwarding, since later handlers may consume the buffer.
        // Messages other than ByteBufs pass through uncounted.
        if (msg instanceof ByteBuf buf) watcher.onInboundBytes(buf.readableBytes(), player);
        ctx.fireChannelRead(msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        if (msg instanceof ByteBuf buf) watcher.onOutboundBytes(buf.readableBytes(), ctx.channel(), player);
        ctx.write(msg, promise);
    }
}
