// Part of the stand-in for the Paper server (see README): a packet of the simulated game protocol.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;

public record ServerboundPongPacket(int id) implements Packet {
}
