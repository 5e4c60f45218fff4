// The stand-in host's network: the payloads the mod registered, each sent through its STREAM_CODEC into
// bytes and back before the other side's handler runs; menus opened on the server shown on the client
// with their screen; slot clicks and closing sent back; slot contents kept in step. Other players who join
// have no client: what is sent to them is kept, decoded.
package host;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class Network {
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                              IPayloadHandler<T> handler) {
    }

    private static Network current;
    private final Map<ResourceLocation, Registration<?>> toServer = new HashMap<>();
    private final Map<ResourceLocation, Registration<?>> toClient = new HashMap<>();
    final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new HashMap<>();
    private ServerPlayer serverPlayer;
    private Minecraft minecraft;
    private int containerCounter;

    Network() {
        current = this;
    }

    void connect(ServerPlayer serverPlayer, Minecraft minecraft) {
        this.serverPlayer = serverPlayer;
        this.minecraft = minecraft;
    }

    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean clientbound) {
        Map<ResourceLocation, Registration<?>> map = clientbound ? current.toClient : current.toServer;
        if (map.put(type.id(), new Registration<>(codec, handler)) != null)
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
    }

    /** Whether a payload id is registered, and for which direction. */
    public static boolean registered(ResourceLocation id, boolean clientbound) {
        return (clientbound ? current.toClient : current.toServer).containsKey(id);
    }

    public static void toServer(CustomPacketPayload payload) {
        if (current.minecraft != null && current.minecraft.player == null) throw new IllegalStateException("The client is in no world: no server to send to");
        current.deliver(current.toServer, payload, current.serverPlayer, false);
    }

    public static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        if (player == current.serverPlayer && current.minecraft != null)
            current.deliver(current.toClient, payload, current.minecraft.player, true);
        else if (current.others.containsKey(player)) current.keep(player, payload);
    }

    public static void toAllClients(CustomPacketPayload payload) {
        toClient(current.serverPlayer, payload);
        for (ServerPlayer other : List.copyOf(current.others.keySet())) toClient(other, payload);
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> void deliver(Map<ResourceLocation, Registration<?>> map, T payload, Player receiver,
                                                          boolean clientbound) {
        ResourceLocation id = payload.type().id();
        Registration<T> reg = (Registration<T>) map.get(id);
        if (reg == null) throw new IllegalStateException("Payload " + id + " is not registered to go " + (clientbound ? "to clients" : "to the server"));
        // The buffer carries only the built-in registries, whereas on a real connection it carries
        // the world's registry access, datapack registries included.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        reg.codec().encode(buf, payload);
        T received = reg.codec().decode(buf);
        if (buf.readableBytes() != 0) throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
        reg.handler().handle(received, new IPayloadContext() {
            @Override
            public Player player() {
                return receiver;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // The task runs at once on the calling thread and the future comes back already
                // complete, whereas NeoForge hands the task to the main game thread to run there.
                task.run();
                return CompletableFuture.completedFuture(null);
            }

            @Override
            public void reply(CustomPacketPayload reply) {
                if (clientbound) toServer(reply);
                else toClient((ServerPlayer) receiver, reply);
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static OptionalInt openMenu(ServerPlayer player, MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        Network net = current;
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        int id = net.containerCounter = net.containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(id, player.getInventory(), player);
        if (menu == null) return OptionalInt.empty();
        player.containerMenu = menu;
        if (player == net.serverPlayer && net.minecraft != null) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
            extraData.accept(buf);
            LocalPlayer client = net.minecraft.player;
            AbstractContainerMenu clientMenu = menu.getType().create(id, client.getInventory(), buf);
            client.containerMenu = clientMenu;
            MenuScreens.ScreenConstructor constructor = net.screens.get(menu.getType());
            if (constructor != null) net.minecraft.setScreen((Screen) constructor.create(clientMenu, client.getInventory(), provider.getDisplayName()));
            net.syncMenu();
        }
        return OptionalInt.of(id);
    }

    public static void clickSlot(int containerId, int slotId, int button, ClickType type) {
        AbstractContainerMenu menu = current.serverPlayer.containerMenu;
        // Only the container id is checked here; the vanilla server handler also ignores the click
        // when the player is a spectator or the open menu fails stillValid.
        if (menu.containerId != containerId) return;
        menu.clicked(slotId, button, type, current.serverPlayer);
        current.syncMenu();
    }

    /** The client closed its menu: the server's closes too. */
    public static void closeMenu() {
        ServerPlayer player = current.serverPlayer;
        // Closing in vanilla also calls transferState on the inventory menu to carry state across
        // from the closed menu before switching back to it; this stub skips that step.
        player.containerMenu.removed(player);
        player.containerMenu = player.inventoryMenu;
    }

    /** The server closed a menu: the client's screen closes. */
    public static void closeClientScreen(ServerPlayer player) {
        Minecraft mc = current.minecraft;
        if (player != current.serverPlayer || mc == null) return;
        mc.player.containerMenu = mc.player.inventoryMenu;
        mc.setScreen(null);
    }

    /** Sends what changed in the open menu's slots (the inventory's with none open), and the carried stack, to the client's copy of it. */
    void syncMenu() {
        if (minecraft == null || minecraft.player == null || serverPlayer == null) return;
        AbstractContainerMenu server = serverPlayer.containerMenu;
        AbstractContainerMenu client = minecraft.player.containerMenu;
        server.broadcastChanges();
        if (server == serverPlayer.inventoryMenu) {
            // With no other menu open the inventory menu sends the inventory itself.
            for (int i = 0; i < serverPlayer.getInventory().getContainerSize(); i++) {
                ItemStack there = serverPlayer.getInventory().getItem(i);
                if (!ItemStack.matches(there, minecraft.player.getInventory().getItem(i))) minecraft.player.getInventory().setItem(i, there.copy());
            }
            return;
        }
        if (server.containerId != client.containerId) return;
        for (int i = 0; i < server.slots.size() && i < client.slots.size(); i++) {
            ItemStack there = server.getSlot(i).getItem();
            if (!ItemStack.matches(there, client.getSlot(i).getItem())) client.getSlot(i).set(there.copy());
        }
        client.setCarried(server.getCarried().copy());
    }

    /** Other players on the server (they have no client here), each with the payloads sent to it. */
    private final Map<ServerPlayer, List<CustomPacketPayload>> others = new LinkedHashMap<>();

    void join(ServerPlayer player) {
        others.put(player, new ArrayList<>());
    }

    /** Every player on the server: the host's own, then those who joined. */
    List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>(List.of(serverPlayer));
        players.addAll(others.keySet());
        return players;
    }

    /** What the server sent a joined player, each payload as its client reads it from the bytes. */
    public static List<CustomPacketPayload> received(ServerPlayer player) {
        return current.others.get(player);
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> void keep(ServerPlayer player, T payload) {
        Registration<T> reg = (Registration<T>) toClient.get(payload.type().id());
        if (reg == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to clients");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        reg.codec().encode(buf, payload);
        others.get(player).add(reg.codec().decode(buf));
    }

    /** A joined player's client sends a payload to the server. */
    public static void toServer(ServerPlayer from, CustomPacketPayload payload) {
        current.deliver(current.toServer, payload, from, false);
    }
}
