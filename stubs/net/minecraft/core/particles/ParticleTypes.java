// Stand-in for Minecraft's ParticleTypes: a few vanilla particle types, and the codec that reads
// particle options as {"type": id} from the particle type registry.
package net.minecraft.core.particles;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    public static final SimpleParticleType FLAME = register("flame");
    public static final SimpleParticleType SMOKE = register("smoke");

    public static final Codec<ParticleOptions> CODEC = Codec.of(ParticleTypes::decode, options -> {
        JsonObject json = new JsonObject();
        json.addProperty("type", BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType()).toString());
        return json;
    });

    private ParticleTypes() {
    }

    private static ParticleOptions decode(JsonElement json) {
        ResourceLocation id = ResourceLocation.tryParse(json.getAsJsonObject().get("type").getAsString());
        ParticleType<?> type = id == null ? null : BuiltInRegistries.PARTICLE_TYPE.get(id);
        if (type == null) throw new IllegalArgumentException("Unknown particle type: " + json.getAsJsonObject().get("type"));
        // Types with options are rejected here; Minecraft's codec reads their options through each
        // type's own codec.
        if (!(type instanceof SimpleParticleType simple)) throw new IllegalArgumentException("Particle type " + id + " needs options");
        return simple;
    }

    private static SimpleParticleType register(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), new SimpleParticleType());
    }
}
