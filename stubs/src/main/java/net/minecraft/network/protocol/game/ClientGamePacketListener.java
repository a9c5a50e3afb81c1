// Stand-in for Minecraft in this project: the client side of the play protocol (marker only).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
