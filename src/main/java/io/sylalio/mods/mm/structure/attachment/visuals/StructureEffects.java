package io.sylalio.mods.mm.structure.attachment.visuals;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.util.ParserUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Effects data packs bind to structures, as the effect studio saves them:
 * {@code data/<ns>/mm/structure_effects/<path>.json} is {@code {"structure": id, "replace": true,
 * "effects": [{"fx": ..., "anchors": {...}, "port": ...}, ...]}}. With {@code replace} the effects take
 * the place of the structure's own and the adding files'; without it they come after them. Read on every
 * reload; a file that fails to read is logged and left out. The controller reads them where it reads its
 * structure's effects.
 */
public final class StructureEffects extends SimpleJsonResourceReloadListener {
    private record Binding(boolean replace, List<EffectVisual> effects) {
    }

    /** Replaced whole on each reload. */
    private static Map<ResourceLocation, Binding> bindings = Map.of();
    /** Counts the reloads, so a controller knows when to take its effects again. */
    private static int revision;

    public StructureEffects() {
        super(new Gson(), "mm/structure_effects");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<ResourceLocation, Binding> next = new HashMap<>();
        // In file order, adding files first and replacing ones after them, a later binding of the same
        // structure replaces or adds to an earlier one: a replacing file (as the studio saves) stands as
        // the structure's whole list.
        new TreeMap<>(files).entrySet().stream().sorted(Comparator.comparing(entry -> replace(entry.getValue()))).forEach(entry -> {
            try {
                JsonObject json = entry.getValue().getAsJsonObject();
                ResourceLocation structure = ParserUtils.parseId(json, "structure");
                boolean replace = replace(json);
                List<EffectVisual> effects = new ArrayList<>();
                Binding before = next.get(structure);
                if (before != null && !replace) {
                    effects.addAll(before.effects());
                }
                for (JsonElement effect : json.getAsJsonArray("effects")) {
                    effects.add(EffectVisual.parse(effect.getAsJsonObject()));
                }
                next.put(structure, new Binding(replace || before != null && before.replace(), List.copyOf(effects)));
            } catch (RuntimeException e) {
                Ref.LOG.error("Skipping structure effects {}: {}", entry.getKey(), e.getMessage());
            }
        });
        bindings = next;
        revision++;
    }

    private static boolean replace(JsonElement file) {
        return file instanceof JsonObject json && json.get("replace") instanceof JsonPrimitive value && value.getAsBoolean();
    }

    public static int revision() {
        return revision;
    }

    /** The effects a structure shows: its own, as its binding replaces or adds to them. */
    public static List<EffectVisual> effects(ResourceLocation structure, List<EffectVisual> own) {
        Binding binding = bindings.get(structure);
        if (binding == null) {
            return own;
        }
        if (binding.replace()) {
            return binding.effects();
        }
        List<EffectVisual> all = new ArrayList<>(own);
        all.addAll(binding.effects());
        return List.copyOf(all);
    }
}
