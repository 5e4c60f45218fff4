// Stand-in for Astral Sorcery's BaseConstellation: a constellation with its name, shown on the nights of
// three moon phases from its first one.
package hellfirepvp.astralsorcery.common.constellation;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public class BaseConstellation {
    private final String name;
    private final int firstPhase;

    public BaseConstellation(String name, int firstPhase) {
        this.name = name;
        this.firstPhase = firstPhase;
    }

    public Component getColoredName() {
        return Component.literal(Character.toUpperCase(name.charAt(0)) + name.substring(1)).withStyle(ChatFormatting.BLUE);
    }

    /** Whether the constellation shows in the sky in the given moon phase (0 to 7). */
    public boolean showsInPhase(int moonPhase) {
        return Math.floorMod(moonPhase - firstPhase, 8) < 3;
    }
}
