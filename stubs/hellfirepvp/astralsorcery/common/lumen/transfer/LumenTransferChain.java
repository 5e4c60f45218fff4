// Stand-in for Astral Sorcery's relayed transfer chain: the path lumen takes from a source node to the
// block that asked for it.
package hellfirepvp.astralsorcery.common.lumen.transfer;

import hellfirepvp.astralsorcery.common.lumen.Lumen;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public record LumenTransferChain(BlockPos source, BlockPos target) {
    /** The beam along the chain is only drawn. */
    public void playTransferEffect(ServerLevel level, Lumen lumen) {
    }
}
