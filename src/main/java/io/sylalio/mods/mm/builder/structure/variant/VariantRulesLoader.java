/*
 * Reload listener that gathers every JSON file under structure_builder/variants, orders the files
 * by resource id and hands them as one array to the server rule set. Each file is expected to hold
 * a single rule object; VariantRules.replace skips and logs any file that does not parse as one.
 */
package io.sylalio.mods.mm.builder.structure.variant;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.NotNull;

/**
 * Collects every {@code structure_builder/variants/<name>.json} rule file across all datapacks into
 * {@link VariantRules#SERVER}. Every file's rule is kept, since each rule names the structures it
 * applies to.
 */
public class VariantRulesLoader extends SimpleJsonResourceReloadListener {

    public VariantRulesLoader() {
        // The directory prefix the superclass scans for JSON files.
        super(new Gson(), "structure_builder/variants");
    }

    @Override
    protected void apply(@NotNull Map<ResourceLocation, JsonElement> files,
                         @NotNull ResourceManager resourceManager,
                         @NotNull ProfilerFiller profiler) {
        // Each file's JSON element becomes one array entry.
        JsonArray rules = new JsonArray();
        // Sorted for a stable merge order across reloads.
        new TreeMap<>(files).values().forEach(rules::add);
        // Replaces the whole server set, so rules from removed files disappear on reload.
        VariantRules.SERVER.replace(rules);
    }
}
