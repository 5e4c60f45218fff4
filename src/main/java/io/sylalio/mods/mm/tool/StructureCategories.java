package io.sylalio.mods.mm.tool;

import io.sylalio.mods.mm.builder.structure.BuildableStructureRegistry;
import io.sylalio.mods.mm.builder.structure.BuilderStructures;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The categories operators file structures under in the tool's gallery, saved with the world: one
 * category name per structure id. Clients keep the categories they last received, counted by a revision
 * that grows with every receive, so a page notices a change by its revision.
 */
@EventBusSubscriber(modid = "mm")
public final class StructureCategories extends SavedData {
    private static final String DATA_ID = "mm_structure_categories";
    /** Longest category name, on the wire and saved. */
    public static final int MAX_NAME = 32;
    public static final int MAX_ENTRIES = 4096;

    /** The categories a client knows, and the revision they came with. */
    public record Snapshot(long revision, Map<ResourceLocation, String> categories) {
        /** The structure's category, "" when it has none. */
        public String category(ResourceLocation structure) {
            return categories.getOrDefault(structure, "");
        }
    }

    private final Map<ResourceLocation, String> categories = new LinkedHashMap<>();
    private static volatile Snapshot client = new Snapshot(0, Map.of());

    public static Snapshot clientSnapshot() {
        return client;
    }

    public static void receive(Map<ResourceLocation, String> categories) {
        client = new Snapshot(client.revision() + 1, Map.copyOf(categories));
    }

    public static StructureCategories get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
            new Factory<>(StructureCategories::new, StructureCategories::load, null), DATA_ID);
    }

    /** A later world in the same process starts with no categories on the client. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        receive(Map.of());
    }

    public Map<ResourceLocation, String> snapshot() {
        return Map.copyOf(categories);
    }

    /**
     * Files a structure the tool can build under a category, or takes it out of its category with an
     * empty name. False when the structure is unknown, the name too long, the cap reached or nothing
     * changes.
     */
    public boolean set(ResourceLocation structure, String category) {
        String name = category.strip();
        if (name.length() > MAX_NAME || !BuilderStructures.exists(structure, BuildableStructureRegistry.SERVER)
            || name.equals(categories.getOrDefault(structure, ""))) {
            return false;
        }
        if (name.isEmpty()) {
            categories.remove(structure);
        } else if (categories.size() >= MAX_ENTRIES && !categories.containsKey(structure)) {
            return false;
        } else {
            categories.put(structure, name);
        }
        setDirty();
        return true;
    }

    private static StructureCategories load(CompoundTag tag, HolderLookup.Provider registries) {
        StructureCategories data = new StructureCategories();
        ListTag entries = tag.getList("Categories", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size() && data.categories.size() < MAX_ENTRIES; i++) {
            CompoundTag entry = entries.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("Structure"));
            String name = entry.getString("Category");
            if (id != null && !name.isEmpty()) {
                data.categories.put(id, name);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        categories.forEach((id, name) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("Structure", id.toString());
            entry.putString("Category", name);
            entries.add(entry);
        });
        tag.put("Categories", entries);
        return tag;
    }
}
