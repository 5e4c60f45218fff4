// The stand-in host: loads the mod as NeoForge does and runs it in a stand-in game. It finds the mod by
// its META-INF/neoforge.mods.toml, constructs the @Mod class, registers the @EventBusSubscriber classes
// on the mod bus or the game bus for the side, loads the configs, posts the start-up events the mod
// listens for, reads resources from the mod and from pack folders, runs the reload listeners, starts a
// server level and on the client a client with its level and player, ticks, and stops.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class Host {
    public final Dist dist;
    public final Path runDir;
    public final List<Path> roots = new ArrayList<>();
    /** The packs' assets and data; the files are read from disk on every call, so one of each serves every reload. */
    private final ResourceManager assets = new FolderResourceManager(roots, "assets");
    private final ResourceManager data = new FolderResourceManager(roots, "data");
    public final IEventBus modBus = BusBuilder.builder().build();
    public final IEventBus gameBus;
    public final ModContainer container;
    public final Object mod;
    public final List<Class<?>> subscribers = new ArrayList<>();
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public final List<PreparableReloadListener> clientReloadListeners = new ArrayList<>();
    public final List<PreparableReloadListener> serverReloadListeners = new ArrayList<>();
    public final ServerLevel serverLevel;
    /** The server, running serverLevel as its overworld. */
    public final MinecraftServer server;
    /** The player on the server; on the client side it is the client's player too. */
    public final ServerPlayer serverPlayer;
    /** The client, on the client side only. */
    public final Minecraft minecraft;
    public final Network network = new Network();
    /** Each loaded config file's text as last read, to notice when it changes. */
    private final Map<ModConfig, String> configTexts = new HashMap<>();
    /** Each block entity type's renderer, on the client. */
    public final Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.client.renderer.blockentity.BlockEntityRenderer<?>> blockEntityRenderers = new HashMap<>();
    /** What the frames' block entity renderers drew into, counted by render type. */
    public final net.minecraft.client.renderer.MultiBufferSource.BufferSource frameBuffers = net.minecraft.client.renderer.MultiBufferSource
        .immediateWithBuffers(new java.util.LinkedHashMap<>(), new com.mojang.blaze3d.vertex.ByteBufferBuilder(1536));
    /** The client's level and player, kept while it is on the title screen. */
    private ClientLevel clientLevel;
    private LocalPlayer clientPlayer;
    /** JEI's and Jade's stand-ins, when the run loads those mods. */
    public mezz.jei.library.startup.JeiStarter jei;
    public snownee.jade.Jade jade;

    private Host(Dist dist, Path runDir, List<Path> packs, Set<String> otherMods) {
        this.dist = dist;
        this.runDir = runDir;
        FMLEnvironment.dist = dist;
        FMLPaths.gameDir = runDir;
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        gameBus = NeoForge.EVENT_BUS;
        Bootstrap.bootStrap();

        Path modRoot = modRoot();
        roots.add(modRoot);
        roots.addAll(packs);
        packs.forEach(pack -> installConfig(pack, runDir));
        String modId = modId(modRoot);
        Set<String> loaded = new HashSet<>(otherMods);
        loaded.add(modId);
        ModList.set(new ModList(loaded));
        // KubeJS reads the run folder's kubejs/data and kubejs/assets as a data pack and a resource pack.
        if (loaded.contains("kubejs")) roots.add(runDir.resolve("kubejs"));
        container = new ModContainer(modId, modBus);

        List<Class<?>> classes = classes(modRoot);
        Class<?> main = classes.stream()
            .filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId))
            .findFirst().orElseThrow(() -> new IllegalStateException("no @Mod(\"" + modId + "\") class"));
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !sub.modid().equals(modId)) continue;
            if (sub.value().length > 0 && !Arrays.asList(sub.value()).contains(dist)) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : gameBus).register(c);
            subscribers.add(c);
        }
        OtherMods.start();
        mod = construct(main);

        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.CLIENT && dist != Dist.CLIENT) continue;
            ((ModConfigSpec) config.getSpec()).load(runDir.resolve("config").resolve(config.getFileName()));
            configTexts.put(config, configText(config));
            modBus.post(new ModConfigEvent.Loading(config));
        }

        // Registries fill in NeoForge's order: components, blocks, items, then what names blocks.
        for (var key : List.of(Registries.DATA_COMPONENT_TYPE, Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.MENU)) {
            modBus.post(new RegisterEvent(key));
        }
        modBus.post(new net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());

        serverReloadListeners.addAll(gameBus.post(new AddReloadListenerEvent()).getListeners());
        reloadServerData();
        serverLevel = new ServerLevel();
        server = new MinecraftServer(serverLevel);
        ServerLifecycleHooks.currentServer = server;
        // the player is an operator
        serverPlayer = new ServerPlayer(serverLevel, 4);

        if (dist == Dist.CLIENT) {
            keyMappings.addAll(modBus.post(new RegisterKeyMappingsEvent()).getMappings());
            clientReloadListeners.addAll(modBus.post(new RegisterClientReloadListenersEvent()).getListeners());
            network.screens.putAll(modBus.post(new RegisterMenuScreensEvent()).getScreens());
            modBus.post(new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers()).getBlockEntityRenderers()
                .forEach((type, provider) -> blockEntityRenderers.put(type, provider.create(new net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.Context())));
            // GeckoLib bakes its models and animations on every resource reload
            if (ModList.get().isLoaded("geckolib")) clientReloadListeners.add((net.minecraft.server.packs.resources.ResourceManagerReloadListener) software.bernie.geckolib.cache.GeckoLibCache::reload);
            minecraft = new Minecraft(assets);
            minecraft.level = clientLevel = new ClientLevel();
            minecraft.player = clientPlayer = new LocalPlayer(minecraft.level, 4);
            clientPlayer.connection = new net.minecraft.client.multiplayer.ClientPacketListener(this::command);
            minecraft.resourceReload = this::reloadClientResources;
            serverLevel.listener = new ClientSync(minecraft.level);
            reloadClientResources();
            listSaves();
        } else {
            minecraft = null;
        }
        network.connect(serverPlayer, minecraft);
        login(serverPlayer);
        // Other mods' stand-ins that look for their plugins among the mod's classes start once the world is up.
        if (ModList.get().isLoaded("jade")) jade = snownee.jade.Jade.start(classes, dist == Dist.CLIENT);
        if (ModList.get().isLoaded("jei") && dist == Dist.CLIENT) jei = mezz.jei.library.startup.JeiStarter.start(classes);
    }

    /** A pack folder's config/ files go into the run's config folder, as a modpack installs its configs. */
    private static void installConfig(Path pack, Path runDir) {
        Path config = pack.resolve("config");
        if (!Files.isDirectory(config)) return;
        try (Stream<Path> files = Files.walk(config)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                Path target = runDir.resolve("config").resolve(config.relativize(file).toString());
                Files.createDirectories(target.getParent());
                Files.copy(file, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Keeps the client's level in step with the server's: a changed block is placed on the client with
     * its block entity's update tag, and a block update sends the block entity's update packet. Tags go
     * through their byte form on the way.
     */
    private record ClientSync(ClientLevel client) implements Level.Listener {
        @Override
        public void blockChanged(Level level, BlockPos pos, BlockState oldState, BlockState newState) {
            client.setBlock(pos, newState, 3);
            BlockEntity server = level.getBlockEntity(pos);
            BlockEntity mirror = client.getBlockEntity(pos);
            if (server != null && mirror != null) mirror.handleUpdateTag(wire(server.getUpdateTag(level.registryAccess())), client.registryAccess());
        }

        @Override
        public void blockUpdated(Level level, BlockPos pos) {
            BlockEntity server = level.getBlockEntity(pos);
            BlockEntity mirror = client.getBlockEntity(pos);
            if (server != null && mirror != null && server.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) {
                mirror.loadWithComponents(wire(packet.getTag()), client.registryAccess());
            }
        }

        private static CompoundTag wire(CompoundTag tag) {
            io.netty.buffer.ByteBuf bytes = io.netty.buffer.Unpooled.buffer();
            net.minecraft.network.FriendlyByteBuf buf = new net.minecraft.network.FriendlyByteBuf(bytes);
            buf.writeNbt(tag);
            return buf.readNbt();
        }
    }

    /** Starts the mod on one side with the given pack folders; other mod ids count as loaded. */
    public static Host start(Dist dist, Path runDir, List<Path> packs, String... otherMods) {
        return new Host(dist, runDir, packs, Set.of(otherMods));
    }

    /** Reads the data packs again (/reload): the tags, then every listener the mod added. */
    public void reloadServerData() {
        loadTags(BuiltInRegistries.ITEM, "item");
        loadTags(BuiltInRegistries.BLOCK, "block");
        loadTags(BuiltInRegistries.FLUID, "fluid");
        reload(serverReloadListeners, data);
        // the new contents go to every player
        if (server != null) gameBus.post(new OnDatapackSyncEvent(network.players(), null));
    }

    /** data/<ns>/tags/<kind>/<path>.json: {"values": [id or "#tag", ...]}, packs adding to each other's tags. */
    private void loadTags(Registry<?> registry, String kind) {
        Map<ResourceLocation, List<String>> raw = new HashMap<>();
        String folder = "tags/" + kind;
        data.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath().substring(folder.length() + 1, file.getPath().length() - ".json".length());
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                List<String> values = raw.computeIfAbsent(ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path), k -> new ArrayList<>());
                json.getAsJsonArray("values").forEach(v -> values.add(v.getAsString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        Map<ResourceLocation, List<ResourceLocation>> tags = new HashMap<>();
        raw.keySet().forEach(tag -> tags.put(tag, expand(tag, raw, new HashSet<>())));
        registry.bindTags(tags);
    }

    private static List<ResourceLocation> expand(ResourceLocation tag, Map<ResourceLocation, List<String>> raw, Set<ResourceLocation> seen) {
        List<ResourceLocation> members = new ArrayList<>();
        if (!seen.add(tag)) return members;
        for (String value : raw.getOrDefault(tag, List.of())) {
            if (value.startsWith("#")) members.addAll(expand(ResourceLocation.parse(value.substring(1)), raw, seen));
            else members.add(ResourceLocation.parse(value));
        }
        return members;
    }

    private static void reload(List<PreparableReloadListener> listeners, ResourceManager resources) {
        PreparableReloadListener.PreparationBarrier barrier = CompletableFuture::completedFuture;
        for (PreparableReloadListener listener : listeners) {
            listener.reload(barrier, resources, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, Runnable::run, Runnable::run).join();
        }
    }

    /** Reads the client resources again (F3+T): language, then every registered listener. */
    public void reloadClientResources() {
        loadLanguage(assets);
        reload(clientReloadListeners, assets);
    }

    private static void loadLanguage(ResourceManager resources) {
        Map<String, String> entries = new HashMap<>();
        resources.listResources("lang", id -> id.getPath().equals("lang/en_us.json")).values().forEach(resource -> {
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                json.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        Language.inject(new Language(entries));
    }

    /**
     * One game tick: changed config files read again, the server level, the player picking up the items
     * lying within a block of it, and the open menu's slots sent on, then on the client the client tick
     * events and its level.
     */
    public void tick() {
        reloadChangedConfigs();
        serverLevel.tick();
        serverLevel.getAllEntities().removeIf(e -> e instanceof net.minecraft.world.entity.item.ItemEntity item
            && e.distanceToSqr(serverPlayer.position()) <= 2.25 && item.playerTouch(serverPlayer));
        network.syncMenu();
        if (minecraft != null) {
            gameBus.post(new ClientTickEvent.Pre());
            if (minecraft.level != null) minecraft.level.tick();
            gameBus.post(new ClientTickEvent.Post());
        }
    }

    /** The player places a block, as using its block item on the block below would. */
    public void placeBlock(BlockPos pos, Block block) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        placeBlock(pos, block.getStateForPlacement(new net.minecraft.world.item.context.BlockPlaceContext(serverPlayer,
            net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY, hit)));
    }

    /** The player places a block in the given state (facing a way, say). */
    public void placeBlock(BlockPos pos, BlockState state) {
        serverLevel.setBlock(pos, state, 3);
    }

    /** The player breaks the block. */
    public void breakBlock(BlockPos pos) {
        serverLevel.removeBlock(pos, false);
    }

    /** The player uses (right-clicks) the block with an empty hand. */
    public InteractionResult useBlock(BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        serverPlayer.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        return serverLevel.getBlockState(pos).useWithoutItem(serverLevel, serverPlayer, hit);
    }

    /** Puts a stack into the player's inventory. */
    public void give(ItemStack stack) {
        serverPlayer.getInventory().add(stack);
        network.syncMenu();
    }

    /** The client's open screen, or null. */
    public Screen screen() {
        return minecraft.screen;
    }

    /** Draws the open screen with the mouse at (x, y) and returns what it drew. */
    public GuiGraphics render(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        minecraft.screen.render(graphics, mouseX, mouseY, 0);
        return graphics;
    }

    /** Clicks the open screen at (x, y); with shift held for a shift-click. */
    public boolean click(double x, double y, int button, boolean shift) {
        AbstractContainerScreen.shiftDown = shift;
        try {
            return minecraft.screen.mouseClicked(x, y, button);
        } finally {
            AbstractContainerScreen.shiftDown = false;
        }
    }

    /** The player presses Escape on the open screen. */
    public void closeScreen() {
        minecraft.screen.keyPressed(256, 0, 0);
    }

    /** Sends a payload from the client to the server, as the mod's own code would. */
    public void sendToServer(CustomPacketPayload payload) {
        Network.toServer(payload);
    }

    /** The context a server-bound payload's handler gets: the server's player, work run at once. */
    public IPayloadContext serverContext() {
        return serverContext(serverPlayer);
    }

    /** A config file whose text changed since it was last read is read again, as NeoForge's file watcher does. */
    private void reloadChangedConfigs() {
        for (Map.Entry<ModConfig, String> entry : configTexts.entrySet()) {
            String text = configText(entry.getKey());
            if (text.equals(entry.getValue())) continue;
            entry.setValue(text);
            ((ModConfigSpec) entry.getKey().getSpec()).load(runDir.resolve("config").resolve(entry.getKey().getFileName()));
            modBus.post(new ModConfigEvent.Reloading(entry.getKey()));
        }
    }

    private String configText(ModConfig config) {
        Path file = runDir.resolve("config").resolve(config.getFileName());
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The context a server-bound payload's handler gets when the given player sent it. */
    public IPayloadContext serverContext(ServerPlayer player) {
        return new IPayloadContext() {
            @Override
            public net.minecraft.world.entity.player.Player player() {
                return player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public void reply(CustomPacketPayload payload) {
                Network.toClient(player, payload);
            }
        };
    }

    /** The context a client-bound payload's handler gets: the client's player, work run at once. */
    public IPayloadContext clientContext() {
        return new IPayloadContext() {
            @Override
            public net.minecraft.world.entity.player.Player player() {
                return minecraft.player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public void reply(CustomPacketPayload payload) {
                Network.toServer(payload);
            }
        };
    }

    public void stop() {
        if (minecraft != null && minecraft.player != null) gameBus.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
        if (jei != null) jei.stop();
        if (minecraft != null) minecraft.stop();
        gameBus.post(new ServerStoppedEvent());
        ServerLifecycleHooks.currentServer = null;
    }

    /** Opens the mod's config screen, as the Config button of the mod list does. */
    public Screen openConfigScreen() {
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class)
            .orElseThrow(() -> new IllegalStateException("the mod registered no config screen"));
        minecraft.setScreen(factory.createScreen(container, minecraft.screen));
        return minecraft.screen;
    }

    /** Types text into the open screen's focused widget. */
    public void type(String text) {
        for (char c : text.toCharArray()) minecraft.screen.charTyped(c, 0);
    }

    /** Presses a key (a GLFW key code, e.g. 259 for Backspace) on the open screen. */
    public void pressKey(int keyCode) {
        minecraft.screen.keyPressed(keyCode, 0, 0);
    }

    private Object construct(Class<?> main) {
        Constructor<?> ctor = main.getConstructors()[0];
        Object[] args = new Object[ctor.getParameterCount()];
        Class<?>[] types = ctor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) args[i] = modBus;
            else if (types[i] == ModContainer.class) args[i] = container;
            else if (types[i] == Dist.class) args[i] = dist;
            else throw new IllegalStateException("can't supply " + types[i] + " to " + main);
        }
        try {
            return ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("constructing " + main, e);
        }
    }

    /** The folder the mod's META-INF/neoforge.mods.toml lies in. */
    private static Path modRoot() {
        URL url = Host.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (url == null || !url.getProtocol().equals("file")) throw new IllegalStateException("no mod folder with META-INF/neoforge.mods.toml");
        try {
            return Path.of(url.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String modId(Path root) {
        try {
            for (String line : Files.readAllLines(root.resolve("META-INF/neoforge.mods.toml"))) {
                line = line.strip();
                if (line.startsWith("modId")) return line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        throw new IllegalStateException("no modId in neoforge.mods.toml");
    }

    /** Every class in the mod folder, loaded without running its static initialisers. */
    private static List<Class<?>> classes(Path root) {
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace('\\', '/').replace('/', '.');
                name = name.substring(0, name.length() - ".class".length());
                try {
                    found.add(Class.forName(name, false, Host.class.getClassLoader()));
                } catch (Throwable ignored) {
                    // a class whose outside types are missing can't carry a subscriber either
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        found.sort((a, b) -> a.getName().compareTo(b.getName()));
        return Collections.unmodifiableList(found);
    }

    /** Clicks the open screen at (x, y) with Ctrl held. */
    public boolean controlClick(double x, double y, int button) {
        Screen.controlDown = true;
        try {
            return minecraft.screen.mouseClicked(x, y, button);
        } finally {
            Screen.controlDown = false;
        }
    }

    /** The lines Jade shows while the client's player looks at the block. */
    public List<net.minecraft.network.chat.Component> lookAt(BlockPos pos) {
        return jade.lookAt(serverLevel, minecraft.level, pos);
    }

    /** The client hears that its player is no longer an operator (/deop); the server's player keeps its level. */
    public void deop() {
        minecraft.player.setPermissionLevel(0);
    }

    /** The client's player turns its crosshair onto the block (its top face). */
    public void aimAt(BlockPos pos) {
        minecraft.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /** The player uses (right-clicks) the item in that hand in the air. */
    public net.minecraft.world.InteractionResultHolder<ItemStack> useItem(net.minecraft.world.InteractionHand hand) {
        return serverPlayer.getItemInHand(hand).getItem().use(serverLevel, serverPlayer, hand);
    }

    /**
     * One frame on the client with the F3 screen open, as the game draws it: the level's render stages,
     * with each block entity renderer whose block entity lies within its view distance of the camera (at
     * the player's eyes) drawn into {@link #frameBuffers} after the entities; then the F3 text and the
     * frame's end. Returns the F3 screen's left lines.
     */
    @SuppressWarnings("unchecked")
    public List<String> renderFrame(float partialTick) {
        net.minecraft.client.Camera camera = minecraft.gameRenderer.getMainCamera();
        camera.setPosition(new Vec3(minecraft.player.getX(), minecraft.player.getY() + 1.62, minecraft.player.getZ()));
        Vec3 eye = camera.getPosition();
        com.mojang.blaze3d.vertex.PoseStack levelPose = new com.mojang.blaze3d.vertex.PoseStack();
        org.joml.Matrix4f projection = new org.joml.Matrix4f();
        for (var stage : List.of(RenderLevelStageEvent.Stage.AFTER_SKY, RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, RenderLevelStageEvent.Stage.AFTER_ENTITIES)) {
            gameBus.post(new RenderLevelStageEvent(stage, levelPose, projection, camera));
        }
        for (BlockEntity be : new ArrayList<>(minecraft.level.blockEntities())) {
            var renderer = (net.minecraft.client.renderer.blockentity.BlockEntityRenderer<BlockEntity>) blockEntityRenderers.get(be.getType());
            BlockPos pos = be.getBlockPos();
            if (renderer == null || Vec3.atCenterOf(pos).distanceTo(eye) >= renderer.getViewDistance()) continue;
            com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
            pose.translate(pos.getX() - eye.x, pos.getY() - eye.y, pos.getZ() - eye.z);
            renderer.render(be, partialTick, pose, frameBuffers, net.minecraft.client.renderer.LevelRenderer.getLightColor(minecraft.level, pos),
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        }
        frameBuffers.endBatch();
        for (var stage : List.of(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                RenderLevelStageEvent.Stage.AFTER_PARTICLES, RenderLevelStageEvent.Stage.AFTER_LEVEL)) {
            gameBus.post(new RenderLevelStageEvent(stage, levelPose, projection, camera));
        }
        List<String> debug = gameBus.post(new CustomizeGuiOverlayEvent.DebugText()).getLeft();
        gameBus.post(new RenderFrameEvent.Post());
        return debug;
    }

    /** The packs' saved worlds, {@code saves/<name>.json}, which the client opens by name. */
    private void listSaves() {
        WorldOpenFlows.SAVES.clear();
        for (Path root : roots) {
            if (!Files.isDirectory(root.resolve("saves"))) continue;
            try (Stream<Path> files = Files.list(root.resolve("saves"))) {
                for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                    String name = file.getFileName().toString();
                    WorldOpenFlows.SAVES.put(name.substring(0, name.length() - ".json".length()), () -> openWorld(file));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Loads a saved world into the server level and joins it. A save draws its blocks as structure files
     * do: {@code {"origin": [x, y, z], "player": [x, y, z, yRot], "keys": {"B": "minecraft:stone_bricks",
     * "F": {"block": "minecraft:furnace", "properties": {"facing": "south"}}}, "layers": [[row, ...], ...]}},
     * layers bottom first, rows north to south, characters west to east, spaces left empty.
     */
    private void openWorld(Path file) {
        JsonObject json;
        try (Reader reader = Files.newBufferedReader(file)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        var origin = json.getAsJsonArray("origin");
        BlockPos base = new BlockPos(origin.get(0).getAsInt(), origin.get(1).getAsInt(), origin.get(2).getAsInt());
        var layers = json.getAsJsonArray("layers");
        for (int y = 0; y < layers.size(); y++) {
            var rows = layers.get(y).getAsJsonArray();
            for (int z = 0; z < rows.size(); z++) {
                String row = rows.get(z).getAsString();
                for (int x = 0; x < row.length(); x++) {
                    if (row.charAt(x) != ' ') placeBlock(base.offset(x, y, z), savedState(json.getAsJsonObject("keys").get(String.valueOf(row.charAt(x)))));
                }
            }
        }
        minecraft.level = clientLevel;
        minecraft.player = clientPlayer;
        if (json.has("player")) {
            var at = json.getAsJsonArray("player");
            for (net.minecraft.world.entity.player.Player player : List.of(serverPlayer, minecraft.player)) {
                player.setPos(at.get(0).getAsDouble(), at.get(1).getAsDouble(), at.get(2).getAsDouble());
                player.setYRot(at.size() > 3 ? at.get(3).getAsFloat() : 0);
            }
        }
        minecraft.setScreen(null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState savedState(com.google.gson.JsonElement key) {
        JsonObject json = key.isJsonObject() ? key.getAsJsonObject() : new JsonObject();
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(key.isJsonObject() ? json.get("block").getAsString() : key.getAsString()));
        BlockState state = block.defaultBlockState();
        if (json.has("properties")) {
            for (var e : json.getAsJsonObject("properties").entrySet()) {
                net.minecraft.world.level.block.state.properties.Property property = block.getStateDefinition().getProperty(e.getKey());
                state = state.setValue(property, (Comparable) property.getValue(e.getValue().getAsString()).orElseThrow());
            }
        }
        return state;
    }

    /** The client leaves its world for the title screen, as the game starts. */
    public void toTitleScreen() {
        if (minecraft.player != null) gameBus.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
        minecraft.level = null;
        minecraft.player = null;
        minecraft.setScreen(new net.minecraft.client.gui.screens.TitleScreen());
    }

    /** A second player joins the server, at that permission level; {@link Network#received} lists what the server sent it. */
    public ServerPlayer joinPlayer(int permissionLevel) {
        ServerPlayer player = new ServerPlayer(serverLevel, permissionLevel);
        network.join(player);
        login(player);
        return player;
    }

    /** A player joins: the server sends it the data packs' contents, then the login event is posted. */
    private void login(ServerPlayer player) {
        gameBus.post(new OnDatapackSyncEvent(network.players(), player));
        gameBus.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Sends a payload from a joined player's client to the server. */
    public void sendToServer(ServerPlayer from, CustomPacketPayload payload) {
        Network.toServer(from, payload);
    }

    /**
     * Starts the mod on the client with the pack folders given, prints what loaded, runs a second
     * of ticks (drawing frames between them) and stops, printing the F3 screen's lines. {@code --server}
     * starts the dedicated server side instead; {@code --mods=jei,jade} counts other mods as loaded;
     * {@code --world=NAME} starts the client on the title screen, from where the player opens the packs'
     * saved world NAME; {@code --ticks=N} runs N ticks (the run ends earlier when the client stops).
     */
    public static void main(String[] args) {
        boolean server = Arrays.asList(args).contains("--server");
        List<Path> packs = Arrays.stream(args).filter(a -> !a.startsWith("--")).map(Path::of).toList();
        String[] mods = Arrays.stream(args).filter(a -> a.startsWith("--mods=")).flatMap(a -> Arrays.stream(a.substring(7).split(",")))
            .filter(m -> !m.isEmpty()).toArray(String[]::new);
        Host host = start(server ? Dist.DEDICATED_SERVER : Dist.CLIENT, Path.of("run"), packs, mods);
        System.out.println("Started mod " + host.container.getModId() + " on " + host.dist + " with packs " + packs);
        host.subscribers.forEach(c -> System.out.println("  subscriber " + c.getName()));
        host.container.getConfigs().forEach(c -> System.out.println("  config " + c.getFileName()));
        host.keyMappings.forEach(k -> System.out.println("  key mapping " + k.getName()));
        host.serverReloadListeners.forEach(l -> System.out.println("  server reload listener " + l.getName()));
        BuiltInRegistries.BLOCK.keySet().stream().filter(id -> id.getNamespace().equals(host.container.getModId()))
            .forEach(id -> System.out.println("  block " + id + " (" + new ItemStack(BuiltInRegistries.ITEM.get(id)).getHoverName().getString() + ")"));
        host.clientReloadListeners.forEach(l -> System.out.println("  client reload listener " + l.getName()));
        io.sylalio.mods.mm.structure.StructureManager.STRUCTURES.values().forEach(s -> System.out.println("  structure " + s.id()
            + " (" + s.displayName().getString() + "), controller " + s.controller() + ", " + s.layout().getPositionedPieces().size() + " blocks"));
        if (host.jei != null) host.jei.recipes.forEach((type, recipes) -> System.out.println("  JEI category " + type.uid() + " with " + recipes.size() + " recipes"));
        if (host.jade != null) host.jade.componentProviders.keySet().forEach(p -> System.out.println("  Jade provider " + p.getUid()));
        String world = Arrays.stream(args).filter(a -> a.startsWith("--world=")).map(a -> a.substring(8)).findFirst().orElse("");
        int ticks = Arrays.stream(args).filter(a -> a.startsWith("--ticks=") && a.length() > 8).mapToInt(a -> Integer.parseInt(a.substring(8))).findFirst().orElse(20);
        if (!world.isEmpty() && host.minecraft != null) {
            host.toTitleScreen();
        }
        // Ticks at 20 a second of wall time, with frames drawn between them, until the client stops.
        List<String> debug = List.of();
        long next = System.nanoTime();
        for (int i = 0; i < ticks && (host.minecraft == null || host.minecraft.isRunning()); ) {
            if (System.nanoTime() - next >= 0) {
                host.tick();
                next += 50_000_000L;
                // On the title screen the player opens the named world (unless something opened one first).
                if (i++ == 0 && !world.isEmpty() && host.minecraft != null && host.minecraft.screen instanceof net.minecraft.client.gui.screens.TitleScreen) {
                    host.minecraft.createWorldOpenFlows().openWorld(world, () -> System.out.println("  no saved world " + world));
                }
            }
            if (host.minecraft != null && host.minecraft.level != null) debug = host.renderFrame(0);
            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        debug.forEach(line -> System.out.println("  F3: " + line));
        host.stop();
        System.out.println("Stopped after " + host.serverLevel.getGameTime() + " ticks");
    }

    /** A command a client sends (its player is an operator); the host knows /reload only. */
    private void command(String command) {
        if (!command.equals("reload")) throw new IllegalArgumentException("the host runs no command /" + command);
        reloadServerData();
    }

    /**
     * The player uses the item in its main hand on a block's top, as a right click does: the client's
     * player (holding what the server's holds) posts the use on the client's game bus. Returns the result
     * a handler that cancelled the use gave, else PASS (the host has no item use on a block beyond that).
     */
    public InteractionResult useItemOn(BlockPos pos) {
        minecraft.player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, serverPlayer.getMainHandItem().copy());
        var event = gameBus.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(minecraft.player,
            net.minecraft.world.InteractionHand.MAIN_HAND, pos, Direction.UP));
        return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
    }
}
