// Stand-in for Astral Sorcery's LumenUtil: moves lumen along a chain from its source's handler into a target.
package hellfirepvp.astralsorcery.common.util;

import hellfirepvp.astralsorcery.common.lumen.ILumenHandler;
import hellfirepvp.astralsorcery.common.lumen.LumenStack;
import hellfirepvp.astralsorcery.common.lumen.transfer.LumenTransferChain;

import net.minecraft.server.level.ServerLevel;

public final class LumenUtil {
    private LumenUtil() {
    }

    /** Moves as much of the stack as the source gives and the target takes; returns what moved. */
    public static LumenStack tryChainTransfer(ILumenHandler target, ServerLevel level, LumenTransferChain chain, LumenStack stack,
                                              ILumenHandler.Action action) {
        ILumenHandler source = level.getCapability(ILumenHandler.BLOCK, chain.source(), null);
        if (source == null || stack.isEmpty()) {
            return LumenStack.EMPTY;
        }
        LumenStack offered = source.drain(stack, stack.getAmount(), ILumenHandler.Action.SIMULATE);
        int taken = target.fill(offered, ILumenHandler.Action.SIMULATE);
        if (taken <= 0) {
            return LumenStack.EMPTY;
        }
        if (action.isSimulate()) {
            return LumenStack.of(stack.getLumen(), taken);
        }
        LumenStack moved = source.drain(stack, taken, ILumenHandler.Action.EXECUTE);
        target.fill(moved, ILumenHandler.Action.EXECUTE);
        return moved;
    }
}
