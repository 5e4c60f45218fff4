package io.sylalio.mods.mm.controller;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.controller.machine.register.ControllerModel;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlock;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.controller.single.register.SingleMachineBlockEntity;
import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.MMPortRegistry;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;
import io.sylalio.mods.mm.util.DefinitionFiles;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The controller definitions read at start-up from {@code config/mm/controllers/*.json}
 * ({@code {"id": "smelter_controller", "name": "Smelter Controller"}}), each registered as its own
 * block, item and block entity type. A structure names the controller that forms it. A single machine
 * is a controller with its own ports ({@code "ports": [port definitions without an id]}); its recipes
 * name its id as their structure.
 */
public final class MMControllerRegistry {
    private static final Map<ResourceLocation, ControllerModel> CONTROLLERS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, RegistryGroupHolder> GROUPS = new LinkedHashMap<>();

    private MMControllerRegistry() {
    }

    public static void loadControllers(Path folder) {
        CONTROLLERS.clear();
        GROUPS.clear();
        DefinitionFiles.read(folder, "controller", json -> {
            ControllerModel model = parseDefinition(json);
            if (CONTROLLERS.putIfAbsent(model.id(), model) != null) {
                throw new JsonParseException("Controller " + model.id() + " is defined twice");
            }
            registerGroup(model);
        });
        Ref.LOG.info("Loaded {} controller definitions", CONTROLLERS.size());
    }

    private static ControllerModel parseDefinition(JsonObject json) {
        if (!json.has("id")) {
            throw new JsonParseException("Missing 'id'");
        }
        ResourceLocation id = Ref.id(json.get("id").getAsString());
        List<PortModel> ports = new ArrayList<>();
        if (json.has("ports")) {
            JsonArray list = json.getAsJsonArray("ports");
            for (int i = 0; i < list.size(); i++) {
                ports.add(MMPortRegistry.parsePort(id.withSuffix("/port_" + i), list.get(i).getAsJsonObject()));
            }
        }
        return new ControllerModel(id, json.has("name") ? json.get("name").getAsString() : id.getPath(), List.copyOf(ports));
    }

    private static void registerGroup(ControllerModel model) {
        // The definition's name on the block and its item, as ports name theirs.
        GROUPS.put(model.id(), RegistryGroupHolder.register(model.id(), group -> new MachineControllerBlock(group, model.name()),
            group -> new BlockItem(group.getBlock().get(), new Item.Properties()) {
                @Override
                public Component getName(ItemStack stack) {
                    return getBlock().getName();
                }
            },
            group -> (pos, state) -> model.single() ? new SingleMachineBlockEntity(model, group, pos, state)
                : new MachineControllerBlockEntity(model, group, pos, state)));
    }

    public static Collection<ControllerModel> controllers() {
        return CONTROLLERS.values();
    }

    public static RegistryGroupHolder group(ControllerModel model) {
        return GROUPS.get(model.id());
    }
}
