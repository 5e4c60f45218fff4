package io.sylalio.mods.mm.port.astral.lumen.feature;

import hellfirepvp.astralsorcery.common.lib.RegistriesAS;
import hellfirepvp.astralsorcery.common.lumen.ILumenHandler;
import hellfirepvp.astralsorcery.common.lumen.Lumen;
import hellfirepvp.astralsorcery.common.lumen.LumenStack;
import hellfirepvp.astralsorcery.common.lumen.transfer.LumenNetworkHelper;
import hellfirepvp.astralsorcery.common.lumen.transfer.LumenNode;
import hellfirepvp.astralsorcery.common.lumen.transfer.LumenRequestHelper;
import hellfirepvp.astralsorcery.common.util.LumenUtil;

import io.sylalio.mods.mm.port.astral.lumen.AstralLumenPortStorage;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * Attaches a port block to the Astral Sorcery <em>lumen network</em>.
 *
 * Input ports periodically request the lumen they want from the network to top
 * their buffer up; output ports register a source node and advertise the lumen
 * types they currently hold. Transfers run every {@code TRANSFER_INTERVAL} ticks
 * and each request is capped at {@code MAX_REQUEST}.
 */
public class AstralLumenNetworkFeature {

    private static final int TRANSFER_INTERVAL = 20;
    private static final int MAX_REQUEST = 500;

    private final AstralLumenPortStorage storage;
    private final boolean input;
    private boolean attached = false;

    public AstralLumenNetworkFeature(AstralLumenPortStorage storage, boolean input) {
        this.storage = storage;
        this.input = input;
    }

    public void tick(ServerLevel level, BlockPos pos) {
        // Output ports register their source node once.
        if (!input && !attached) {
            // The flag is set before the node lookup, so registration is attempted once per
            // feature instance. A node already at this position is reused, not duplicated.
            attached = true;
            if (LumenNetworkHelper.getNode(level, pos).isEmpty()) {
                LumenNetworkHelper.createNode(level, pos, pos.getCenter(), LumenNode.ConnectionType.SOURCE);
            }
        }
        // Work runs only when game time is a multiple of 20, which is once a second at 20 ticks
        // per second. Node registration above runs before this check.
        if (level.getGameTime() % TRANSFER_INTERVAL != 0) {
            return;
        }
        if (input) {
            pull(level, pos);
        } else {
            advertise(level, pos);
        }
    }

    /** Request wanted lumen from the network up to capacity (input ports). */
    private void pull(ServerLevel level, BlockPos pos) {
        for (ResourceLocation id : storage.wantedLumen(level.getGameTime())) {
            // Room is recomputed for each type because earlier transfers in this loop fill the
            // same buffer. The loop stops once the buffer is full.
            int room = storage.getCapacity() - storage.getTotal();
            if (room <= 0) return;
            Lumen lumen = RegistriesAS.REGISTRY_LUMEN.getOptional(id).orElse(null);
            // Ids missing from the lumen registry are skipped.
            if (lumen == null) continue;
            // Example: capacity 2000 and total 1800 request 200. With total 0, the request is
            // capped at 500.
            LumenStack request = LumenStack.of(lumen, Math.min(room, MAX_REQUEST));
            LumenRequestHelper.requestRelayed(level, pos, request).ifPresent(chain -> {
                LumenStack moved = LumenUtil.tryChainTransfer(
                        storage.getHandler(), level, chain, request, ILumenHandler.Action.EXECUTE);
                if (!moved.isEmpty()) {
                    chain.playTransferEffect(level, moved.getLumen());
                }
            });
        }
    }

    /** Advertise the lumen types currently held so receivers can request them. */
    private void advertise(ServerLevel level, BlockPos pos) {
        // only lumen we currently hold is advertised
        LumenNetworkHelper.getNode(level, pos).ifPresent(node -> {
            Set<Lumen> provided = new HashSet<>();
            storage.getStoredByLumen().keySet().forEach(
                    id -> RegistriesAS.REGISTRY_LUMEN.getOptional(id).ifPresent(provided::add));
            // The network is updated only when the held set differs from what the node already
            // advertises.
            if (!provided.equals(node.getProvidedLumenTypes())) {
                LumenNetworkHelper.setNodeProvidedLumenTypes(level, node, provided);
            }
        });
    }

    /** Fully detaches the port's node from the network. */
    public static void detach(ServerLevel level, BlockPos pos) {
        // This is static, so a node can be removed without a feature instance. It does nothing if
        // no node exists.
        LumenNetworkHelper.getNode(level, pos).ifPresent(node -> LumenNetworkHelper.removeNode(level, node));
    }
}
