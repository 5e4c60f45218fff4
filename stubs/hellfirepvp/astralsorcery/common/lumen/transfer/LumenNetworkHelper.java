// Stand-in for Astral Sorcery's LumenNetworkHelper: the nodes of each level's lumen network.
package hellfirepvp.astralsorcery.common.lumen.transfer;

import hellfirepvp.astralsorcery.common.lumen.Lumen;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps each server level's nodes keyed by position in a weak map; createNode replaces any node at
 * that position and ignores the beam target.
 */
public final class LumenNetworkHelper {
    private static final Map<ServerLevel, Map<BlockPos, LumenNode>> NODES = new WeakHashMap<>();

    private LumenNetworkHelper() {
    }

    private static Map<BlockPos, LumenNode> nodes(ServerLevel level) {
        return NODES.computeIfAbsent(level, l -> new LinkedHashMap<>());
    }

    public static Optional<LumenNode> getNode(ServerLevel level, BlockPos pos) {
        return Optional.ofNullable(nodes(level).get(pos));
    }

    public static LumenNode createNode(ServerLevel level, BlockPos pos, Vec3 beamTarget, LumenNode.ConnectionType type) {
        LumenNode node = new LumenNode(pos.immutable(), type);
        nodes(level).put(node.getPos(), node);
        return node;
    }

    public static void setNodeProvidedLumenTypes(ServerLevel level, LumenNode node, Set<Lumen> provided) {
        node.setProvided(provided);
    }

    public static void removeNode(ServerLevel level, LumenNode node) {
        nodes(level).remove(node.getPos(), node);
    }

    static Collection<LumenNode> allNodes(ServerLevel level) {
        return nodes(level).values();
    }
}
