// Stand-in for Astral Sorcery's ILumenHandler: a block's lumen tank as the lumen network reaches it.
package hellfirepvp.astralsorcery.common.lumen;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

public interface ILumenHandler {
    BlockCapability<ILumenHandler, @Nullable Direction> BLOCK = BlockCapability.createSided(
        ResourceLocation.fromNamespaceAndPath("astralsorcery", "lumen_handler"), ILumenHandler.class);

    List<LumenStack> getContainedLumen();

    Optional<LumenStack> getContainedLumen(LumenLike type);

    int getCapacity(LumenLike type);

    /** Returns how much was (or would be) taken. */
    int fill(LumenStack stack, Action action);

    /** Returns what was (or would be) drained. */
    LumenStack drain(LumenLike type, int maxDrain, Action action);

    enum Action {
        EXECUTE,
        SIMULATE;

        public boolean isSimulate() {
            return this == SIMULATE;
        }
    }
}
