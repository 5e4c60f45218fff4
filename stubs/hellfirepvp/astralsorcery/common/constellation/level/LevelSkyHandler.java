// Stand-in for Astral Sorcery's LevelSkyHandler: the sky of a level, worked out from its time of day.
package hellfirepvp.astralsorcery.common.constellation.level;

import java.util.Optional;

import net.minecraft.world.level.Level;

public final class LevelSkyHandler {
    private LevelSkyHandler() {
    }

    /** Every level of the stand-in game has a sky. */
    public static Optional<LevelContext> getContext(Level level) {
        return Optional.of(new LevelContext(level.getDayTime()));
    }
}
