// Stand-in for Astral Sorcery's LumenRequestHelper: finds a source in reach that offers the lumen asked for.
package hellfirepvp.astralsorcery.common.lumen.transfer;

import hellfirepvp.astralsorcery.common.lumen.LumenStack;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class LumenRequestHelper {
    /** How far a relayed request reaches, in blocks. */
    private static final int RANGE = 16;

    private LumenRequestHelper() {
    }

    /** The chain from the nearest source node offering the stack's lumen, if any is in range. */
    public static Optional<LumenTransferChain> requestRelayed(ServerLevel level, BlockPos pos, LumenStack request) {
        return LumenNetworkHelper.allNodes(level).stream()
            .filter(node -> node.getType() == LumenNode.ConnectionType.SOURCE && !node.getPos().equals(pos))
            .filter(node -> node.getProvidedLumenTypes().contains(request.getLumen()))
            .filter(node -> node.getPos().distSqr(pos) <= RANGE * RANGE)
            .min(Comparator.comparingDouble(node -> node.getPos().distSqr(pos)))
            .map(node -> new LumenTransferChain(node.getPos(), pos.immutable()));
    }
}
