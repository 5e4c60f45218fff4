package io.sylalio.mods.mm.compat.ae2.linker;

import appeng.api.config.Actionable;
import appeng.api.features.GridLinkables;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import io.sylalio.mods.mm.builder.me.MeAccess;
import io.sylalio.mods.mm.builder.me.MeAccessFactory;
import io.sylalio.mods.mm.networklink.LinkData;
import io.sylalio.mods.mm.setup.MMRegisters;
import io.sylalio.mods.mm.tool.ToolData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The multiblock tool's reach into the AE2 grid it is linked to ({@link LinkerGridLinkable}): the grid of the
 * node at the linked block, taken from as the player.
 */
public final class Ae2MeAccess implements MeAccess {
    private final ServerPlayer player;
    private final LinkData.NetworkPos network;
    private KeyCounter stock = new KeyCounter();

    private Ae2MeAccess(ServerPlayer player, LinkData.NetworkPos network) {
        this.player = player;
        this.network = network;
    }

    /**
     * At common set-up with AE2 loaded: its wireless access point may link the linker and the tool to its grid,
     * and the tool reaches the linked grid.
     */
    public static void register() {
        LinkerGridLinkable linkable = new LinkerGridLinkable();
        GridLinkables.register(MMRegisters.LINKER.get(), linkable);
        GridLinkables.register(MMRegisters.MULTIBLOCK_TOOL.get(), linkable);
        MeAccessFactory.register(Ae2MeAccess::forTool);
    }

    /** The {@code MeAccessFactory} provider: an unlinked tool has no access. */
    @Nullable
    private static MeAccess forTool(ServerPlayer player, ItemStack tool) {
        LinkData.NetworkPos network = ToolData.network(tool);
        return network == null ? null : new Ae2MeAccess(player, network);
    }

    /** The linked grid's storage, or null when its block isn't there: another dimension, unloaded, or no grid node. */
    @Nullable
    private MEStorage storage() {
        Level level = player.level();
        if (!level.dimension().equals(network.dimension()) || !level.isLoaded(network.pos())
            || !(level.getBlockEntity(network.pos()) instanceof IInWorldGridNodeHost host)) {
            return null;
        }
        IGridNode node = host.getGridNode(network.side());
        return node == null ? null : node.getGrid().getStorageService().getInventory();
    }

    @Override
    public boolean reachable() {
        return storage() != null;
    }

    @Override
    public void refresh() {
        stock = new KeyCounter();
        MEStorage storage = storage();
        if (storage != null) {
            storage.getAvailableStacks(stock);
        }
    }

    @Override
    public long stock(Item item) {
        return stock.get(AEItemKey.of(item));
    }

    @Override
    public long extract(Item item, long count) {
        MEStorage storage = storage();
        return storage == null ? 0 : storage.extract(AEItemKey.of(item), count, Actionable.MODULATE, IActionSource.ofPlayer(player));
    }
}
