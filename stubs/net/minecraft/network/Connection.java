// Stand-in for Minecraft's Connection: the link between client and server (a type only here).
package net.minecraft.network;

public class Connection {
}
