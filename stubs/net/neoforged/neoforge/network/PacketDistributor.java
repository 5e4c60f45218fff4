// Stand-in for NeoForge's PacketDistributor: sends payloads between client and server through the host.
package net.neoforged.neoforge.network;

import host.Network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Network.toServer(payload);
        for (CustomPacketPayload p : payloads) Network.toServer(p);
    }

    /**
     * Each payload goes out on its own through the host; NeoForge wraps extra payloads with the
     * first in one bundle packet.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Network.toClient(player, payload);
        for (CustomPacketPayload p : payloads) Network.toClient(player, p);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Network.toAllClients(payload);
        for (CustomPacketPayload p : payloads) Network.toAllClients(p);
    }
}
