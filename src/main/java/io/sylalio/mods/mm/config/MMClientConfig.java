/*
 * Builds the client config's effects section and keeps each value handle for readers; the
 * constructor must run on a builder before that builder is built.
 */
package io.sylalio.mods.mm.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client settings: machine effects and their budgets. */
public final class MMClientConfig {
    public final ModConfigSpec.BooleanValue machineEffects;
    public final ModConfigSpec.DoubleValue effectDistance;
    /** A percentage: 150 spawns one and a half times the particles. */
    public final ModConfigSpec.IntValue effectParticles;
    public final ModConfigSpec.IntValue effectMaxParticles;
    public final ModConfigSpec.EnumValue<EffectQuality> effectQuality;

    /**
     * Every define sits between push and pop, so each key lives under effects, e.g.
     * effects.effectDistance in the file.
     */
    MMClientConfig(ModConfigSpec.Builder builder) {
        builder.push("effects");
        machineEffects = builder.comment("Draw effects on formed machines").define("machineEffects", true);
        effectDistance = builder.comment("Effects are not drawn beyond this many blocks").defineInRange("effectDistance", 64.0, 8.0, 256.0);
        // Up to 400, so at most four times the base amount; 0 spawns none.
        effectParticles = builder.comment("Particle amount, in percent").defineInRange("effectParticles", 100, 0, 400);
        effectMaxParticles = builder.comment("Most particles one effect layer keeps").defineInRange("effectMaxParticles", 1500, 0, 10000);
        // defineEnum stores the constant's name, so the file takes LOW, MEDIUM or HIGH.
        effectQuality = builder.comment("Detail of effects close by").defineEnum("effectQuality", EffectQuality.HIGH);
        builder.pop();
    }

    /** How much detail effects keep near the player. */
    public enum EffectQuality {
        LOW,
        MEDIUM,
        HIGH
    }
}
