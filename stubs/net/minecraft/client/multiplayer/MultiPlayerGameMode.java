// Stand-in for Minecraft's MultiPlayerGameMode: the client's way to act on the server; slot clicks go
// to the server's menu through the host.
package net.minecraft.client.multiplayer;

import host.Network;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        Network.clickSlot(containerId, slotId, button, clickType);
    }
}
