// Part of the stand-in for the Paper server (see README).
package standin;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundPingPacket;
import net.minecraft.network.protocol.common.ServerboundPongPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;

/** Packets to bytes and back: an id byte, then the fields. */
final class PacketCodec {
    private PacketCodec() {
    }

    /**
     * Minecraft writes packet ids and string lengths as VarInts; here the id is a single byte and
     * the chat text length a fixed four-byte int.
     */
    static void encode(Packet packet, ByteBuf out) {
        switch (packet) {
            case ClientboundPingPacket p -> out.writeByte(0).writeInt(p.id());
            case ServerboundPongPacket p -> out.writeByte(1).writeInt(p.id());
            case ClientboundSystemChatPacket p -> {
                byte[] text = p.content().getBytes(StandardCharsets.UTF_8);
                out.writeByte(2).writeInt(text.length).writeBytes(text);
            }
            case ServerboundMovePlayerPacket p -> out.writeByte(3).writeDouble(p.x()).writeDouble(p.y()).writeDouble(p.z());
            default -> throw new IllegalArgumentException("Cannot encode " + packet);
        }
    }

    static Packet decode(ByteBuf in) {
        return switch (in.readByte()) {
            case 0 -> new ClientboundPingPacket(in.readInt());
            case 1 -> new ServerboundPongPacket(in.readInt());
            case 2 -> new ClientboundSystemChatPacket(in.readCharSequence(in.readInt(), StandardCharsets.UTF_8).toString());
            case 3 -> new ServerboundMovePlayerPacket(in.readDouble(), in.readDouble(), in.readDouble());
            default -> throw new IllegalArgumentException("Unknown packet id");
        };
    }

    /** The pipeline's "encoder". */
    static final class Encoder extends ChannelOutboundHandlerAdapter {
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            if (msg instanceof Packet packet) {
                ByteBuf buf = ctx.alloc().buffer();
                encode(packet, buf);
                msg = buf;
            }
            ctx.write(msg, promise);
        }
    }

    /** The pipeline's "decoder". */
    static final class Decoder extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof ByteBuf buf)) {
                ctx.fireChannelRead(msg);
                return;
            }
            Packet packet;
            try {
                packet = decode(buf);
            } finally {
                buf.release();
            }
            ctx.fireChannelRead(packet);
        }
    }
}
