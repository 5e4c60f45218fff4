package io.sylalio.mods.mm.port;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.common.AbstractPortBlockEntity;
import io.sylalio.mods.mm.port.common.PortBlock;
import io.sylalio.mods.mm.port.energy.EnergyPortParser;
import io.sylalio.mods.mm.port.energy.register.EnergyPortBlockEntity;
import io.sylalio.mods.mm.port.energy.register.EnergyPortBlockItem;
import io.sylalio.mods.mm.port.fluid.FluidPortParser;
import io.sylalio.mods.mm.port.fluid.register.FluidPortBlockEntity;
import io.sylalio.mods.mm.port.fluid.register.FluidPortBlockItem;
import io.sylalio.mods.mm.port.item.ItemPortParser;
import io.sylalio.mods.mm.port.item.register.ItemPortBlockEntity;
import io.sylalio.mods.mm.port.item.register.ItemPortBlockItem;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;
import io.sylalio.mods.mm.util.DefinitionFiles;
import io.sylalio.mods.mm.util.ParserUtils;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The port types by id, each with its parser and the block entity and item its ports get; and the port
 * definitions read at start-up, each registered as its own block, item and block entity type.
 */
public final class MMPortRegistry {
    private static final Map<ResourceLocation, PortType> TYPES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, PortModel> PORTS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, RegistryGroupHolder> GROUPS = new LinkedHashMap<>();

    static {
        register(Ref.Ports.ITEM, new PortType(new ItemPortParser(), ItemPortBlockEntity::new, ItemPortBlockItem::new));
        register(Ref.Ports.FLUID, new PortType(new FluidPortParser(), FluidPortBlockEntity::new, FluidPortBlockItem::new));
        register(Ref.Ports.ENERGY, new PortType(new EnergyPortParser(), EnergyPortBlockEntity::new, EnergyPortBlockItem::new));
    }

    private MMPortRegistry() {
    }

    public static void register(ResourceLocation id, PortType type) {
        TYPES.put(id, type);
    }

    /** Takes away another mod's port type when that mod is not loaded. */
    public static void unregister(ResourceLocation id) {
        TYPES.remove(id);
    }

    /** A recipe ingredient, read by the parser of the port type its "type" names. */
    public static IPortIngredient parseIngredient(JsonElement json) {
        if (!json.isJsonObject()) {
            throw new JsonParseException("Expected an ingredient object, got " + json);
        }
        JsonObject o = json.getAsJsonObject();
        return typeOf(ParserUtils.parseId(o, "type")).parser().parseRecipeIngredient(o);
    }

    private static PortType typeOf(ResourceLocation id) {
        PortType type = TYPES.get(id);
        if (type == null) {
            throw new JsonParseException("Unknown port type: " + id);
        }
        return type;
    }

    /**
     * Reads every port definition in the folder and registers its block, item and block entity type.
     * Blocks can only be registered at start-up, so this runs when the mod is constructed. A definition
     * that fails to read is logged and skipped.
     */
    public static void loadPorts(Path folder) {
        PORTS.clear();
        GROUPS.clear();
        DefinitionFiles.read(folder, "port", json -> define(parseDefinition(json)));
        Ref.LOG.info("Loaded {} port definitions", PORTS.size());
    }

    /** Registers one port definition's block, item and block entity type; at start-up only. */
    public static void define(PortModel model) {
        if (PORTS.containsKey(model.id())) {
            throw new JsonParseException("Port " + model.id() + " is defined twice");
        }
        // An unknown type throws here, before the port is kept.
        registerGroup(model);
        PORTS.put(model.id(), model);
    }

    /**
     * {@code {"id": "item_input", "type": "mm:item", "input": true, "name": "Item Input", "config": {...}}}:
     * the block id in the mod's namespace, the port type, the direction, an optional shown name, and
     * the storage settings the type's parser reads.
     */
    private static PortModel parseDefinition(JsonObject json) {
        if (!json.has("id")) {
            throw new JsonParseException("Missing 'id'");
        }
        return parsePort(Ref.id(json.get("id").getAsString()), json);
    }

    /** A port definition whose id is given, for ports that are part of another block (a single machine's). */
    public static PortModel parsePort(ResourceLocation id, JsonObject json) {
        ResourceLocation type = ParserUtils.parseId(json, "type");
        if (!json.has("input")) {
            throw new JsonParseException("Missing 'input'");
        }
        boolean input = json.get("input").getAsBoolean();
        Component name = json.has("name") ? Component.literal(json.get("name").getAsString()) : null;
        JsonObject config = json.has("config") ? json.getAsJsonObject("config") : new JsonObject();
        return new PortModel(id, type, input, name, typeOf(type).parser().parseStorage(config));
    }

    private static void registerGroup(PortModel model) {
        PortType type = typeOf(model.type());
        GROUPS.put(model.id(), RegistryGroupHolder.register(model.id(), PortBlock::new, group -> type.item().apply(model, group),
            group -> (pos, state) -> type.blockEntity().create(model, group, pos, state)));
    }

    public static Collection<PortModel> ports() {
        return PORTS.values();
    }

    public static RegistryGroupHolder group(PortModel model) {
        return GROUPS.get(model.id());
    }

    /** What makes one port type: its parser, and the block entity and item each of its ports gets. */
    public record PortType(IPortParser parser, BlockEntityFactory blockEntity,
                           BiFunction<PortModel, RegistryGroupHolder, Item> item) {
    }

    @FunctionalInterface
    public interface BlockEntityFactory {
        AbstractPortBlockEntity create(PortModel model, RegistryGroupHolder groupHolder, BlockPos pos, BlockState state);
    }
}
