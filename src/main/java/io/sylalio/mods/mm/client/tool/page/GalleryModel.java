package io.sylalio.mods.mm.client.tool.page;

import io.sylalio.mods.mm.builder.structure.BuildableStructure;
import io.sylalio.mods.mm.builder.structure.BuildableStructureRegistry;
import io.sylalio.mods.mm.structure.StructureManager;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.tool.StructureCategories;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

/**
 * The structures the tool's screen offers: every structure the client knows, then those only the tool
 * knows (the generated machines), by name; the categories operators filed them under, with their counts;
 * and the entries a category and a search show.
 */
public final class GalleryModel {
    /** A file name's base, then from the first '_'-part that holds a digit, its size: "boiler_5x5". */
    private static final Pattern SIZED = Pattern.compile("^(.+?)(?:_(\\d.*))?$");

    /**
     * One structure: its id, its name, and the structure itself, a {@code StructureModel} for a data pack
     * structure or a {@code BuildableStructure} for one only the tool knows (a generated machine).
     */
    public record Entry(ResourceLocation id, String name, Object structure) {
    }

    /** A category and how many entries it holds; the category "" is all of them. */
    public record CategoryCount(String category, int count) {
    }

    private final List<Entry> entries = new ArrayList<>();
    private List<CategoryCount> categories = List.of();

    public GalleryModel() {
        for (StructureModel model : StructureManager.CLIENT.values()) {
            entries.add(new Entry(model.id(), model.displayName().getString(), model));
        }
        for (BuildableStructure builder : BuildableStructureRegistry.CLIENT.all()) {
            if (!StructureManager.CLIENT.containsKey(builder.id())) {
                entries.add(new Entry(builder.id(), builder.displayName().getString(), builder));
            }
        }
        entries.sort(Comparator.comparing((Entry entry) -> entry.name().toLowerCase(Locale.ROOT)).thenComparing(entry -> entry.id().toString()));
        regroup();
    }

    /** The key the sizes of one machine share: the file name's base, ':', its size part ("boiler:5x5", "smelter:"). */
    public static String machineKey(ResourceLocation id) {
        String file = id.getPath().substring(id.getPath().lastIndexOf('/') + 1);
        Matcher sized = SIZED.matcher(file);
        return sized.matches() ? sized.group(1) + ":" + (sized.group(2) == null ? "" : sized.group(2)) : file + ":";
    }

    public Collection<Entry> all() {
        return Collections.unmodifiableList(entries);
    }

    /** "" (all) first, then each category an entry is filed under, by name. */
    public List<CategoryCount> categories() {
        return categories;
    }

    /** Counts the categories again from the ones the server last sent. */
    public void regroup() {
        StructureCategories.Snapshot snapshot = StructureCategories.clientSnapshot();
        Map<String, Integer> counts = new TreeMap<>();
        for (Entry entry : entries) {
            String category = snapshot.category(entry.id());
            if (!category.isEmpty()) {
                counts.merge(category, 1, Integer::sum);
            }
        }
        List<CategoryCount> grouped = new ArrayList<>();
        grouped.add(new CategoryCount("", entries.size()));
        counts.forEach((category, count) -> grouped.add(new CategoryCount(category, count)));
        categories = List.copyOf(grouped);
    }

    /** The entries of a category ("": all) whose name or id holds the query, ignoring case. */
    public List<Entry> visible(String category, String query) {
        StructureCategories.Snapshot snapshot = StructureCategories.clientSnapshot();
        String lower = query.toLowerCase(Locale.ROOT);
        return entries.stream()
            .filter(entry -> category.isEmpty() || category.equals(snapshot.category(entry.id())))
            .filter(entry -> entry.name().toLowerCase(Locale.ROOT).contains(lower) || entry.id().toString().contains(lower))
            .toList();
    }
}
