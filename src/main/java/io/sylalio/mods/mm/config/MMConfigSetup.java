/*
 * Builds the common and client config specs once, in the static initializer, and hands them to the
 * mod container through register.
 */
package io.sylalio.mods.mm.config;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Holds the mod's configs and registers them with the mod. */
public final class MMConfigSetup {
    public static final MMCommonConfig COMMON;
    public static final ModConfigSpec COMMON_SPEC;
    public static final MMClientConfig CLIENT;
    public static final ModConfigSpec CLIENT_SPEC;

    static {
        // Each config object is constructed before its builder's build(), because its constructor
        // defines the values that go into the spec.
        ModConfigSpec.Builder common = new ModConfigSpec.Builder();
        COMMON = new MMCommonConfig(common);
        COMMON_SPEC = common.build();
        ModConfigSpec.Builder client = new ModConfigSpec.Builder();
        CLIENT = new MMClientConfig(client);
        CLIENT_SPEC = client.build();
    }

    private MMConfigSetup() {
    }

    public static void register(ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, COMMON_SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC);
    }
}
