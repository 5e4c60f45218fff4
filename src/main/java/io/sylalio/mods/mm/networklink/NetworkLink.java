package io.sylalio.mods.mm.networklink;

import net.neoforged.fml.ModList;

/** Linking items to an ME network: there is one only when AE2 is loaded. */
public final class NetworkLink {
    public static final boolean AVAILABLE = ModList.get().isLoaded("ae2");

    private NetworkLink() {
    }
}
