// Stand-in for Astral Sorcery's Lumen: one kind of lumen, a registry entry.
package hellfirepvp.astralsorcery.common.lumen;

import net.minecraft.network.chat.Component;

public class Lumen implements LumenLike {
    private final String name;

    public Lumen(String name) {
        this.name = name;
    }

    public Component getName() {
        return Component.literal(Character.toUpperCase(name.charAt(0)) + name.substring(1) + " Lumen");
    }

    @Override
    public Lumen asLumen() {
        return this;
    }
}
