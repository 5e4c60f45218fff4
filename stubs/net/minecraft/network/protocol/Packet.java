// Stand-in for Minecraft's Packet: one message of the game protocol.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
