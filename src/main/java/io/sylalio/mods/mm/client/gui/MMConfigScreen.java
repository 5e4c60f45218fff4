package io.sylalio.mods.mm.client.gui;

import io.sylalio.mods.mm.config.MMConfigSetup;
import io.sylalio.mods.mm.net.packet.MMConfigEditPkt;
import io.sylalio.mods.mm.net.packet.MMConfigRequestPkt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's config screen, opened from the mod list: the server's common values (outside a world the
 * local ones), one box each. Save sends each value an operator changed to the server
 * ({@link MMConfigEditPkt}), which checks it and sends the values it keeps back to every player.
 */
public class MMConfigScreen extends Screen {
    private static final int ROW = 24;

    /** The server's common values as this client last heard them (outside a world the local ones), by path. */
    private static Map<String, String> serverValues = Map.of();

    @Nullable
    private final Screen parent;
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();

    public MMConfigScreen(@Nullable Screen parent) {
        super(Component.translatable("gui.mm.config.title"));
        this.parent = parent;
        // Asked once here, not in init: the answer rebuilds the boxes, which runs init again. Outside a
        // world there is no server to ask: the local common values show.
        if (Minecraft.getInstance().player == null) {
            serverValues = MMConfigSetup.COMMON.texts();
        } else {
            PacketDistributor.sendToServer(new MMConfigRequestPkt());
        }
    }

    public static Map<String, String> serverValues() {
        return serverValues;
    }

    /** The server sent its values: an open config screen shows them at once. */
    public static void receive(Map<String, String> values) {
        serverValues = values;
        if (Minecraft.getInstance().screen instanceof MMConfigScreen screen) {
            screen.rebuildWidgets();
        }
    }

    @Override
    protected void init() {
        boxes.clear();
        int y = 40;
        for (Map.Entry<String, String> value : serverValues.entrySet()) {
            EditBox box = new EditBox(font, width / 2 + 5, y, 150, 20, Component.translatable("config.mm." + value.getKey()));
            box.setMaxLength(256);
            box.setValue(value.getValue());
            boxes.put(value.getKey(), addRenderableWidget(box));
            y += ROW;
        }
        Button save = addRenderableWidget(Button.builder(Component.translatable("gui.mm.config.save"), b -> save())
            .bounds(width / 2 - 75, height - 28, 150, 20).build());
        // The server refuses anyone else's edits anyway.
        save.active = minecraft.player != null && minecraft.player.hasPermissions(2);
    }

    /** Sends the values that differ from the server's. */
    private void save() {
        // Collected first: each answer rebuilds the boxes.
        List<MMConfigEditPkt> edits = boxes.entrySet().stream()
            .filter(box -> !box.getValue().getValue().equals(serverValues.get(box.getKey())))
            .map(box -> new MMConfigEditPkt(box.getKey(), box.getValue().getValue()))
            .toList();
        edits.forEach(edit -> PacketDistributor.sendToServer(edit));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFF);
        boxes.values().forEach(box -> graphics.drawString(font, box.getMessage(), width / 2 - 155, box.getY() + 6, 0xFFFFFF));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
