/*
 * Describes one particle emitter for a formed structure, read from a JSON entry and written back
 * by toJson. parse fills in defaults for every field but the particle, and validate only logs
 * warnings at load time. On each spawn call the controller state is checked against `when`, and
 * the particle JSON is decoded once against the level's registries and cached. Particles are then
 * placed in randomly chosen cells of the region for the given rotation, with the in-cell offset
 * and the velocity turned to match the structure. The resolved and failed fields are the only
 * mutable state, and only resolve writes them.
 */
package io.sylalio.mods.mm.structure.attachment.visuals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.controller.machine.register.ControllerState;
import io.sylalio.mods.mm.structure.layout.StructureLayout;

import java.util.Locale;

import lombok.AccessLevel;
import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;

/**
 * Spawns particles out of a region while the controller is in a matching
 * state.
 */
@Getter
public class ParticleVisual {
    private final VisualRegion region;
    /**
     * Held as raw JSON, either a bare id string or an object with "type". It is decoded only in
     * resolve, because decoding needs a level's registry access.
     */
    private final JsonElement particle;
    private final When when;
    private final float rate;
    private final double velocityX;
    private final double velocityY;
    private final double velocityZ;
    /**
     * Both arrays come from vector() and so always have three entries. Each axis lands in [offset,
     * offset + spread).
     */
    private final double[] offset;
    private final double[] spread;

    /**
     * Null until the first successful resolve; afterwards it is returned directly, so the particle
     * JSON is decoded at most once.
     */
    @Nullable
    @Getter(AccessLevel.NONE)
    private ParticleOptions resolved;
    /**
     * Set when decoding fails. spawn then returns at once on every later call, so the warning is
     * logged once and decoding is never retried.
     */
    @Getter(AccessLevel.NONE)
    private boolean failed;

    public ParticleVisual(VisualRegion region, JsonElement particle, When when, float rate, double velocityX, double velocityY, double velocityZ, double[] offset, double[] spread) {
        this.region = region;
        this.particle = particle;
        this.when = when;
        // Clamps the rate to [0, 100], e.g. 250 becomes 100 and -3 becomes 0. toJson writes this
        // clamped value, not the one given.
        this.rate = Math.max(0, Math.min(rate, 100));
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
        this.offset = offset;
        this.spread = spread;
    }

    /**
     * The defaults here (WORKING, rate 1, velocity 0, offset 0, spread 1) are exactly the values
     * toJson leaves out, so written JSON parses back to the same visual.
     */
    public static ParticleVisual parse(JsonObject json) {
        if (!json.has("particle")) {
            throw new IllegalArgumentException("particles visual needs 'particle'");
        }
        var when = json.has("when") ? parseWhen(json.get("when").getAsString()) : When.WORKING;
        var rate = json.has("rate") ? json.get("rate").getAsFloat() : 1f;
        var velocity = vector(json, "velocity", 0);
        return new ParticleVisual(
            VisualRegion.parse(json),
            json.get("particle"),
            when,
            rate,
            velocity[0], velocity[1], velocity[2],
            vector(json, "offset", 0), vector(json, "spread", 1)
        );
    }

    /**
     * Returns the fallback on all three axes when the key is absent. A present key must be an
     * array of exactly three numbers; anything else throws.
     */
    private static double[] vector(JsonObject json, String key, double fallback) {
        var result = new double[]{fallback, fallback, fallback};
        if (json.has(key)) {
            var element = json.get(key);
            if (!element.isJsonArray() || element.getAsJsonArray().size() != 3) {
                throw new IllegalArgumentException("particles '" + key + "' must be [x, y, z]");
            }
            var array = element.getAsJsonArray();
            for (int i = 0; i < 3; i++) {
                result[i] = array.get(i).getAsDouble();
            }
        }
        return result;
    }

    public static When parseWhen(String value) {
        try {
            // Upper-casing with Locale.ROOT makes "Idle" or "idle" map to IDLE whatever the
            // default locale is.
            return When.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("particles 'when' must be working, idle or formed, got: " + value);
        }
    }

    @Nullable
    public ResourceLocation particleTypeId() {
        // A primitive is taken whole as the id, and an object supplies its "type" member. Any
        // other shape yields null, as does a malformed id through tryParse.
        var type = particle.isJsonPrimitive()
            ? particle.getAsString()
            : particle.isJsonObject() && particle.getAsJsonObject().has("type")
                ? particle.getAsJsonObject().get("type").getAsString()
                : null;
        return type == null ? null : ResourceLocation.tryParse(type);
    }

    /**
     * Only warns and never throws, so a visual with an unknown particle still loads; resolve later
     * fails on it and sets failed.
     */
    public void validate(ResourceLocation structureId, StructureLayout layout) {
        region.validate(structureId, layout, "particles", "particles");
        var type = particleTypeId();
        if (type == null || !BuiltInRegistries.PARTICLE_TYPE.containsKey(type)) {
            Ref.LOG.warn("Structure {}: particles visual has an unknown particle {}", structureId, particle);
        }
    }

    // Emits `rate` particles per call on average: the whole part always, the
    // fractional part as the chance of one more. Each particle goes to a random
    // cell of the region.
    public void spawn(Level level, BlockPos controllerPos, StructureLayout layout, Rotation rotation, ControllerState state) {
        // Cheap checks come before resolve, so idle or disabled visuals never touch the codec.
        if (failed || rate <= 0 || !when.matches(state)) {
            return;
        }
        var type = resolve(level);
        if (type == null) {
            return;
        }
        // The region caches these cells per rotation. An area key that matches no piece gives an
        // empty array and nothing is spawned.
        var cells = region.relativeCells(layout, rotation);
        if (cells.length == 0) {
            return;
        }
        var random = level.getRandom();
        // A fractional rate becomes a random extra particle. For example, rate 2.3 gives emit 2,
        // and a roll below 0.3 raises it to 3, averaging 2.3 per call.
        int emit = (int) rate;
        if (random.nextFloat() < rate - emit) {
            emit++;
        }
        // Cell size 0 turns the velocity as a direction without shifting it. The Y component is
        // unaffected by a rotation about the vertical axis.
        double velocityX = rotateX(this.velocityX, this.velocityZ, rotation, 0);
        double velocityZ = rotateZ(this.velocityX, this.velocityZ, rotation, 0);
        for (int i = 0; i < emit; i++) {
            var cell = cells[random.nextInt(cells.length)];
            double ox = offset[0] + random.nextDouble() * spread[0];
            double oy = offset[1] + random.nextDouble() * spread[1];
            double oz = offset[2] + random.nextDouble() * spread[2];
            // The cell is already rotated, so only the in-cell offset is turned here, with cell
            // size 1. For example, under CLOCKWISE_90, ox 0.2 and oz 0.7 give an x part of 1 - 0.7
            // = 0.3 and a z part of 0.2.
            double x = controllerPos.getX() + BlockPos.getX(cell) + rotateX(ox, oz, rotation, 1);
            double y = controllerPos.getY() + BlockPos.getY(cell) + oy;
            double z = controllerPos.getZ() + BlockPos.getZ(cell) + rotateZ(ox, oz, rotation, 1);
            level.addParticle(type, x, y, z, velocityX, velocityY, velocityZ);
        }
    }

    // Rotates a structure-local x/z pair with the structure; the size is 1 for
    // positions inside a cell and 0 for directions.
    private static double rotateX(double x, double z, Rotation rotation, double cellSize) {
        // Example under CLOCKWISE_180: a position x of 0.25 with cell size 1 maps to 0.75, which
        // stays inside the cell. A direction x of 0.25 with cell size 0 maps to -0.25.
        return switch (rotation) {
            case NONE -> x;
            case CLOCKWISE_90 -> cellSize - z;
            case CLOCKWISE_180 -> cellSize - x;
            case COUNTERCLOCKWISE_90 -> z;
        };
    }

    /**
     * Companion to rotateX and always called with the same arguments, so the pair (x, z) is turned
     * as one point.
     */
    private static double rotateZ(double x, double z, Rotation rotation, double cellSize) {
        return switch (rotation) {
            case NONE -> z;
            case CLOCKWISE_90 -> x;
            case CLOCKWISE_180 -> cellSize - z;
            case COUNTERCLOCKWISE_90 -> cellSize - x;
        };
    }

    /**
     * Decodes with ParticleTypes.CODEC over RegistryOps built from the level's registry access, so
     * options that refer to registry entries can be looked up.
     */
    @Nullable
    private ParticleOptions resolve(Level level) {
        if (resolved != null) {
            return resolved;
        }
        // Accept a bare type id as shorthand for {"type": id}.
        var json = particle;
        if (particle.isJsonPrimitive()) {
            var object = new JsonObject();
            object.add("type", particle);
            json = object;
        }
        var parsed = ParticleTypes.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, level.registryAccess()), json);
        // A decode error leaves the result empty, which gives null here and marks the visual as
        // failed.
        resolved = parsed.result().orElse(null);
        if (resolved == null) {
            failed = true;
            Ref.LOG.warn("Not showing particles {}: {}", particle, parsed.error().map(e -> e.message()).orElse("unknown particle"));
        }
        return resolved;
    }

    /**
     * Writes only non-default fields, mirroring the defaults in parse; the region writes its own
     * keys.
     */
    public JsonObject toJson() {
        var json = new JsonObject();
        json.addProperty("type", "particles");
        region.writeJson(json);
        json.add("particle", particle);
        // Written in lower case to match the documented values; parseWhen accepts it in any case.
        if (when != When.WORKING) json.addProperty("when", when.name().toLowerCase(Locale.ROOT));
        if (rate != 1f) json.addProperty("rate", rate);
        if (velocityX != 0 || velocityY != 0 || velocityZ != 0) json.add("velocity", vectorJson(velocityX, velocityY, velocityZ));
        if (offset[0] != 0 || offset[1] != 0 || offset[2] != 0) json.add("offset", vectorJson(offset[0], offset[1], offset[2]));
        if (spread[0] != 1 || spread[1] != 1 || spread[2] != 1) json.add("spread", vectorJson(spread[0], spread[1], spread[2]));
        return json;
    }

    private static JsonArray vectorJson(double x, double y, double z) {
        var array = new JsonArray();
        array.add(x);
        array.add(y);
        array.add(z);
        return array;
    }

    /**
     * FORMED matches every state other than UNFORMED, so it covers both WORKING and IDLE.
     */
    public enum When {
        WORKING, IDLE, FORMED;

        boolean matches(ControllerState state) {
            return switch (this) {
                case WORKING -> state == ControllerState.WORKING;
                case IDLE -> state == ControllerState.IDLE;
                case FORMED -> state != ControllerState.UNFORMED;
            };
        }
    }
}
