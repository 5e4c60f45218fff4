// Stand-in for Astral Sorcery's sky context of a level: its constellations and celestial events at one time.
package hellfirepvp.astralsorcery.common.constellation.level;

import hellfirepvp.astralsorcery.common.constellation.BaseConstellation;

public final class LevelContext {
    private final long day;
    private final boolean night;

    LevelContext(long dayTime) {
        this.day = dayTime / 24000;
        long time = Math.floorMod(dayTime, 24000);
        this.night = time >= 13000 && time < 23000;
    }

    public ConstellationHandler getConstellationHandler() {
        return constellation -> night && constellation.showsInPhase(Math.floorMod(day, 8));
    }

    /** A solar eclipse darkens the day every 36 days; a lunar one the night 18 days later. */
    public CelestialEventHandler getCelestialEventHandler() {
        return new CelestialEventHandler(() -> !night && Math.floorMod(day, 36) == 0, () -> night && Math.floorMod(day, 36) == 18);
    }

    /** Which constellations are active now. */
    public interface ConstellationHandler {
        boolean isCurrentlyActive(BaseConstellation constellation);
    }
}
