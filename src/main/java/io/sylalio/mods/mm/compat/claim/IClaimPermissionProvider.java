/*
 * Declares one check for whether a server player may modify a block position.
 */
package io.sylalio.mods.mm.compat.claim;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public interface IClaimPermissionProvider {
    Boolean canModify(ServerPlayer player, BlockPos blockPos);
}
