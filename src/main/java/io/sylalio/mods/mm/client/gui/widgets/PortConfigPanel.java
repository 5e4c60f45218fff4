/*
 * Draws and handles a side panel for a port screen; the owning screen must call setPosition before
 * render, mouseClicked and renderTooltip, as all three measure from the stored corner. Clicks only
 * send a PortConfigPkt carrying the port's position, an action and a value. The panel keeps no
 * copy of priority or lock state and reads both from the storage each frame. The lockable check
 * runs on every call, so the panel's height follows whatever storage the port has at that moment.
 */
package io.sylalio.mods.mm.client.gui.widgets;

import io.sylalio.mods.mm.net.packet.PortConfigPkt;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.common.AbstractPortBlockEntity;
import io.sylalio.mods.mm.port.common.ILockablePortStorage;
import io.sylalio.mods.mm.util.WidgetUtils;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The panel beside a port's screen: the port's output priority with buttons to lower and raise it, and
 * for a lockable storage a lock toggle and a dump button. Each click goes to the server as a
 * {@link PortConfigPkt}; what it shows comes from the port's storage.
 */
public class PortConfigPanel {
    /**
     * Panel width; the 12-pixel square buttons sit 4 pixels in from each edge.
     */
    private static final int WIDTH = 64;
    private static final int BUTTON = 12;

    private final AbstractPortBlockEntity port;
    private int x;
    private int y;

    public PortConfigPanel(AbstractPortBlockEntity port) {
        this.port = port;
    }

    /** Places the panel to the right of a window at (left, top) that is width wide. */
    public void setPosition(int left, int top, int width) {
        // Two pixels of gap separate the panel from the window's right edge.
        this.x = left + width + 2;
        this.y = top;
    }

    @Nullable
    private ILockablePortStorage lockable() {
        return port.getStorage() instanceof ILockablePortStorage lockable ? lockable : null;
    }

    /**
     * 32 pixels fits the label and the priority row; 72 adds the lock row at 36 and the dump row
     * at 54, each 12 high.
     */
    private int height() {
        return lockable() != null ? 72 : 32;
    }

    public boolean isWithin(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + WIDTH && mouseY >= y && mouseY < y + height();
    }

    private boolean within(double mouseX, double mouseY, int bx, int by, int w) {
        return WidgetUtils.isPointerWithinSized((int) Math.floor(mouseX), (int) Math.floor(mouseY), bx, by, w, BUTTON);
    }

    /**
     * Returns true for any click inside the panel, even between buttons, so such a click still
     * counts as handled; false outside.
     */
    public boolean mouseClicked(double mouseX, double mouseY) {
        if (!isWithin(mouseX, mouseY)) {
            return false;
        }
        IPortStorage storage = port.getStorage();
        if (within(mouseX, mouseY, x + 4, y + 16, BUTTON)) {
            // Sends the wanted value, current priority minus one, rather than a step, so the
            // server gets the final number.
            send(PortConfigPkt.Action.PRIORITY, storage.getPriority() - 1);
        } else if (within(mouseX, mouseY, x + WIDTH - 4 - BUTTON, y + 16, BUTTON)) {
            send(PortConfigPkt.Action.PRIORITY, storage.getPriority() + 1);
        } else if (lockable() != null && within(mouseX, mouseY, x + 4, y + 36, WIDTH - 8)) {
            // 0 unlocks and 1 locks, picked from the current state so the button toggles.
            send(PortConfigPkt.Action.LOCK, lockable().isLocked() ? 0 : 1);
        } else if (lockable() != null && within(mouseX, mouseY, x + 4, y + 54, WIDTH - 8)) {
            send(PortConfigPkt.Action.DUMP, 0);
        }
        return true;
    }

    private void send(PortConfigPkt.Action action, int value) {
        PacketDistributor.sendToServer(new PortConfigPkt(port.getBlockPos(), action, value));
    }

    public void render(GuiGraphics gfx, Font font, int mouseX, int mouseY) {
        gfx.fill(x, y, x + WIDTH, y + height(), 0xFFC6C6C6);
        gfx.drawString(font, Component.translatable("gui.mm.port.config.priority"), x + 4, y + 4, 0x404040, false);
        button(gfx, font, x + 4, y + 16, BUTTON, "-");
        String priority = String.valueOf(port.getStorage().getPriority());
        // Centred by starting half the text width left of the midpoint; e.g. a 12-pixel label
        // starts at x + 26.
        gfx.drawString(font, priority, x + WIDTH / 2 - font.width(priority) / 2, y + 18, 0x404040, false);
        button(gfx, font, x + WIDTH - 4 - BUTTON, y + 16, BUTTON, "+");
        ILockablePortStorage lockable = lockable();
        if (lockable != null) {
            // The label names what a click would do: unlock while locked, lock otherwise.
            button(gfx, font, x + 4, y + 36, WIDTH - 8,
                Component.translatable(lockable.isLocked() ? "gui.mm.port.config.unlock" : "gui.mm.port.config.lock").getString());
            button(gfx, font, x + 4, y + 54, WIDTH - 8, Component.translatable("gui.mm.port.config.dump").getString());
        }
    }

    private static void button(GuiGraphics gfx, Font font, int bx, int by, int width, String label) {
        gfx.fill(bx, by, bx + width, by + BUTTON, 0xFF8B8B8B);
        gfx.drawString(font, label, bx + width / 2 - font.width(label) / 2, by + 2, 0xFFFFFF, false);
    }

    public void renderTooltip(GuiGraphics gfx, Font font, int mouseX, int mouseY) {
        String key = null;
        // Both priority buttons share one tooltip; the hit areas match mouseClicked's, so tooltip
        // and click agree.
        if (within(mouseX, mouseY, x + 4, y + 16, BUTTON) || within(mouseX, mouseY, x + WIDTH - 4 - BUTTON, y + 16, BUTTON)) {
            key = "gui.mm.port.config.priority.tooltip";
        } else if (lockable() != null && within(mouseX, mouseY, x + 4, y + 36, WIDTH - 8)) {
            key = "gui.mm.port.config.lock.tooltip";
        } else if (lockable() != null && within(mouseX, mouseY, x + 4, y + 54, WIDTH - 8)) {
            key = "gui.mm.port.config.dump.tooltip";
        }
        if (key != null) {
            gfx.renderComponentTooltip(font, List.of(Component.translatable(key)), mouseX, mouseY);
        }
    }

    /** A port screen's title: the port's name, cut with "..." to fit the window; nothing when it has none. */
    public static void drawTitle(GuiGraphics gfx, Font font, @Nullable Component title, int width) {
        if (title == null) {
            return;
        }
        String text = title.getString();
        // Text wider than the window less 16 pixels (8 on each side) is cut to leave room for the
        // dots; e.g. a 176-wide window keeps 160 pixels, so the prefix gets 160 minus the width of
        // "...".
        if (font.width(text) > width - 16) {
            text = font.plainSubstrByWidth(text, width - 16 - font.width("...")) + "...";
        }
        gfx.drawString(font, text, 8, 8, 0x404040, false);
    }
}
