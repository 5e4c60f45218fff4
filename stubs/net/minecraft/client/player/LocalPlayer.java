// Stand-in for Minecraft's LocalPlayer: the client's player. Keeps the messages shown to it.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    /** Every message shown, in order. */
    public final List<Component> messages = new ArrayList<>();
    private final int permissionLevel;

    public LocalPlayer(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(message);
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }
}
