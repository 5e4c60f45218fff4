package io.sylalio.mods.mm.networklink;

import net.neoforged.fml.ModList;

/** The link to an ME network: there is one only when AE2 is loaded. */
public final class NetworkLink {
    /** Read once, when the class loads, as the loaded mods don't change while the game runs. */
    public static final boolean AVAILABLE = ModList.get().isLoaded("ae2");

    private NetworkLink() {
    }
}
