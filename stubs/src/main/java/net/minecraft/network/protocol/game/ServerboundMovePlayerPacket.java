// Part of the stand-in for the Paper server (see README): a packet of the simulated game protocol.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Minecraft's version is an abstract class with rotation and ground fields.
 */
public record ServerboundMovePlayerPacket(double x, double y, double z) implements Packet {
}
