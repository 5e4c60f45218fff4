package io.sylalio.mods.mm.client.builder;

import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.layout.StructureLayoutPiece;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * The tier rows of a structure's detail page: each layout key that offers several blocks (several port
 * definitions of its type, or a tag), with its blocks by tier, in the layout's key order. A key takes
 * its preferred tier's block, or its last when it offers fewer tiers (as {@code TierPrefs.choose}).
 */
public class StructureTierRows {
    private final Map<String, Map<Integer, Block>> rows = new LinkedHashMap<>();

    public StructureTierRows(@Nullable StructureModel model) {
        if (model == null) {
            return;
        }
        for (StructureLayoutPiece key : model.layout().getPieces().values()) {
            List<Block> blocks = key.piece().createBlocksSupplier().get();
            if (blocks.size() > 1) {
                Map<Integer, Block> tiers = new TreeMap<>();
                for (int tier = 0; tier < blocks.size(); tier++) {
                    tiers.put(tier, blocks.get(tier));
                }
                rows.put(key.valueId(), Collections.unmodifiableMap(tiers));
            }
        }
    }

    public Map<String, Map<Integer, Block>> rows() {
        return Collections.unmodifiableMap(rows);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** The block the key takes for the preferred tier, or null for a key with no row. */
    @Nullable
    public Block chosenBlock(String key, int preferred) {
        Map<Integer, Block> tiers = rows.get(key);
        return tiers == null ? null : tiers.get(Math.max(0, Math.min(preferred, tiers.size() - 1)));
    }

    /** Whether the key takes another tier than the preferred one (the key offers fewer). */
    public boolean adjusted(String key, int preferred) {
        Map<Integer, Block> tiers = rows.get(key);
        return tiers != null && !tiers.containsKey(preferred);
    }
}
