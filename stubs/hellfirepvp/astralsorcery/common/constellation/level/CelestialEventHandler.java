// Stand-in for Astral Sorcery's CelestialEventHandler: the solar and lunar eclipse of a level's sky.
package hellfirepvp.astralsorcery.common.constellation.level;

public final class CelestialEventHandler {
    private final CelestialEvent solarEclipse;
    private final CelestialEvent lunarEclipse;

    CelestialEventHandler(CelestialEvent solarEclipse, CelestialEvent lunarEclipse) {
        this.solarEclipse = solarEclipse;
        this.lunarEclipse = lunarEclipse;
    }

    public CelestialEvent getSolarEclipse() {
        return solarEclipse;
    }

    public CelestialEvent getLunarEclipse() {
        return lunarEclipse;
    }

    public interface CelestialEvent {
        boolean isActiveNow();
    }
}
