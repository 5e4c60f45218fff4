// Stand-in for Minecraft's client: its level, player, screen, options, font, camera and resources. The
// window is 427 by 240 GUI pixels.
// The stand-in host creates it on the client side.
package net.minecraft.client;

import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    /** What the crosshair is on, or null. */
    public net.minecraft.world.phys.HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    public MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();
    private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer = new net.minecraft.client.renderer.block.BlockRenderDispatcher();
    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();
    private final ResourceManager resourceManager;
    private boolean running = true;

    public Minecraft(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /**
     * Looks textures up on an atlas. The stand-in gives each texture that exists the whole UV
     * square, and the missing sprite otherwise.
     */
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return id -> {
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/" + id.getPath() + ".png");
            return resourceManager.getResource(file).isPresent()
                ? new TextureAtlasSprite(id, 0, 0, 1, 1)
                : new TextureAtlasSprite(MissingTextureAtlasSprite.getLocation(), 0, 0, 1, 1);
        };
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, 427, 240);
    }

    public net.minecraft.client.renderer.block.BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    /** Runs the task on the client's thread: here, at once. */
    public void execute(Runnable task) {
        task.run();
    }

    /** Reads the resource packs again (F3+T), through what the host set here. */
    public java.util.concurrent.CompletableFuture<Void> reloadResourcePacks() {
        resourceReload.run();
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    /** What reloadResourcePacks runs; the host sets it. */
    public Runnable resourceReload = () -> {
    };

    public com.mojang.blaze3d.platform.Window getWindow() {
        return window;
    }

    public net.minecraft.client.renderer.RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows();
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
