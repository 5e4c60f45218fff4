// Stand-in for Minecraft's ClientGamePacketListener: the client's side of the game protocol (a type only here).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
