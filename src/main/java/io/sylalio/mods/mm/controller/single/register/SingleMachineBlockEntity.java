/*
 * A controller block entity that carries its own port storages and forms from a one-block
 * structure built in its constructor. The constructor parses that structure from the model's name
 * and id, and creates a storage for each of the model's ports, sorted into input and output lists.
 * Forming, structure lookup and storage collection are overridden to use that private structure
 * and those lists, so the block needs no surrounding ports. Port contents are saved with the
 * controller's data as a list in the model's port order. openSlots opens the slots menu, which
 * sits beside the controller's own screen.
 */
package io.sylalio.mods.mm.controller.single.register;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.sylalio.mods.mm.controller.machine.register.ControllerModel;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.model.PortModel;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;
import io.sylalio.mods.mm.structure.StructureManager;
import io.sylalio.mods.mm.structure.StructureModel;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A machine in one block: a controller whose ports are its own, always formed as a structure of just
 * itself. It has the controller's screen and a screen of its slots, and a player switches between them.
 */
public class SingleMachineBlockEntity extends MachineControllerBlockEntity {
    private final StructureModel self;
    @Getter
    private final List<IPortStorage> portStorages = new ArrayList<>();
    private final List<IPortStorage> inputs = new ArrayList<>();
    private final List<IPortStorage> outputs = new ArrayList<>();

    public SingleMachineBlockEntity(ControllerModel model, RegistryGroupHolder groupHolder, BlockPos pos, BlockState state) {
        super(model, groupHolder, pos, state);
        // The JSON holds one layer containing the single row "@", with no keys, in the same form
        // StructureManager.parse reads.
        JsonObject json = new JsonObject();
        json.addProperty("name", model.name());
        json.addProperty("controller", model.id().toString());
        JsonArray layer = new JsonArray();
        layer.add("@");
        JsonArray layout = new JsonArray();
        layout.add(layer);
        json.add("layout", layout);
        json.add("keys", new JsonObject());
        // The structure is parsed under the model's id, so it shares the controller's id.
        this.self = StructureManager.parse(model.id(), json);
        for (PortModel port : model.ports()) {
            // Each storage gets setChanged as its callback, tied to this block entity.
            IPortStorage storage = port.config().createPortStorage(this::setChanged);
            portStorages.add(storage);
            (port.input() ? inputs : outputs).add(storage);
        }
    }

    @Override
    protected void checkStructure() {
        // Forming always uses its own structure with no rotation, instead of checking blocks in
        // the world.
        form(self, Rotation.NONE);
    }

    /** Its structure is its own, in no structure list, on either side. */
    @Override
    protected StructureModel structureOf(ResourceLocation id) {
        return self;
    }

    @Override
    protected void collectStorages() {
        // The storages come from the lists built in the constructor, not from neighbouring blocks.
        setStorages(inputs, outputs);
    }

    public void openSlots(ServerPlayer player) {
        // The buffer writer sends the position that SingleMachineMenu.type reads on the client to
        // find this machine.
        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return SingleMachineBlockEntity.this.getDisplayName();
            }

            @Override
            public AbstractContainerMenu createMenu(int windowId, Inventory inventory, Player player) {
                return new SingleMachineMenu(windowId, inventory, SingleMachineBlockEntity.this);
            }
        }, buf -> buf.writeBlockPos(getBlockPos()));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag ports = new ListTag();
        // Storages are saved in the model's port order; loading matches them back by index.
        portStorages.forEach(storage -> ports.add(storage.save(new CompoundTag(), registries)));
        tag.put("Ports", ports);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ListTag ports = tag.getList("Ports", Tag.TAG_COMPOUND);
        // Bounded by both sizes, so a saved list that no longer matches the ports loads what
        // overlaps: 3 saved entries into 2 ports load the first 2.
        for (int i = 0; i < ports.size() && i < portStorages.size(); i++) {
            portStorages.get(i).load(ports.getCompound(i), registries);
        }
    }
}
