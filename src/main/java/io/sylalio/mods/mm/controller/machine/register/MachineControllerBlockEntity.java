package io.sylalio.mods.mm.controller.machine.register;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.client.geo.GeoModelConfig;
import io.sylalio.mods.mm.pattern.PatternBuffer;
import io.sylalio.mods.mm.pattern.PatternReturn;
import io.sylalio.mods.mm.pattern.PatternRun;
import io.sylalio.mods.mm.pattern.PatternStartResult;
import io.sylalio.mods.mm.port.IControllerAwareStorage;
import io.sylalio.mods.mm.port.IPortIngredient;
import io.sylalio.mods.mm.port.IPortStorage;
import io.sylalio.mods.mm.port.IRecipeDemandListener;
import io.sylalio.mods.mm.port.common.AbstractPortBlockEntity;
import io.sylalio.mods.mm.port.energy.EnergyPortStorage;
import io.sylalio.mods.mm.port.fluid.FluidPortStorage;
import io.sylalio.mods.mm.port.item.ItemPortHandler;
import io.sylalio.mods.mm.port.item.ItemPortStorage;
import io.sylalio.mods.mm.recipe.MachineRecipeManager;
import io.sylalio.mods.mm.recipe.OutputSimulation;
import io.sylalio.mods.mm.recipe.RecipeBlockReason;
import io.sylalio.mods.mm.recipe.RecipeModel;
import io.sylalio.mods.mm.recipe.RecipeStateModel;
import io.sylalio.mods.mm.recipe.RecipeStorages;
import io.sylalio.mods.mm.recipe.condition.IRecipeCondition;
import io.sylalio.mods.mm.recipe.condition.RecipeConditionContext;
import io.sylalio.mods.mm.recipe.input.IRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.input.consume.ConsumeRecipeIngredientEntry;
import io.sylalio.mods.mm.recipe.output.IRecipeOutputEntry;
import io.sylalio.mods.mm.setup.RegistryGroupHolder;
import io.sylalio.mods.mm.structure.NearbyMachines;
import io.sylalio.mods.mm.structure.StructureBoost;
import io.sylalio.mods.mm.structure.StructureManager;
import io.sylalio.mods.mm.structure.StructureModel;
import io.sylalio.mods.mm.structure.attachment.visuals.EffectVisual;
import io.sylalio.mods.mm.structure.attachment.visuals.StructureEffects;
import io.sylalio.mods.mm.structure.attachment.visuals.FluidVolumeState;
import io.sylalio.mods.mm.structure.attachment.visuals.FluidVolumeVisual;
import io.sylalio.mods.mm.structure.attachment.visuals.ParticleVisual;
import io.sylalio.mods.mm.structure.attachment.visuals.VisualsStructureAttachment;
import io.sylalio.mods.mm.structure.layout.PositionedLayoutPiece;
import io.sylalio.mods.mm.structure.layout.StructureLayout;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * A machine's controller. Every second it checks the structures its controller forms, forms the first
 * that stands in some rotation and gathers the storages of that structure's ports; it unforms when none
 * stands. A formed machine runs recipes of its structure: it starts one when its conditions hold, its
 * inputs are in the input ports and its outputs fit the output ports, takes the inputs, runs for the
 * recipe's ticks (faster with the structure's boosts) and puts the outputs. A recipe that can't start,
 * or a finished run whose outputs don't fit, leaves a reason the screen shows.
 */
public class MachineControllerBlockEntity extends BlockEntity implements MenuProvider, ControllerAccess {
    private static final int CHECK_INTERVAL = 20;
    /** How many recipes short of an input an unpicked machine checks each tick, for their reasons. */
    private static final int NEAR_MISSES = 4;

    @Getter
    private final ControllerModel model;
    @Getter
    @Nullable
    private StructureModel structure;
    @Getter
    @Nullable
    private Rotation formedRotation;
    @Getter
    private RecipeStorages storages = new RecipeStorages(List.of(), List.of());
    @Getter
    private final List<MachineProcess> processes = new ArrayList<>();
    @Getter
    @Nullable
    private ResourceLocation selectedRecipe;
    @Getter
    private RedstoneMode redstoneMode = RedstoneMode.IGNORED;
    @Getter
    private ModelDisplay modelDisplay = ModelDisplay.ON;
    /** Why recipes couldn't start or finish at the last try, for the screen. */
    @Getter
    private List<RecipeBlockReason> blockReasons = List.of();
    /** The positions the closest structure lacked at the last check while unformed. */
    @Getter
    private List<BlockPos> missing = List.of();
    @Nullable
    private NearbyMachines.Lookup nearby;
    /** The structure's recipes by what they need, for the structure and recipe generation they were taken from. */
    @Nullable
    private RecipeCandidateIndex candidateIndex;
    @Nullable
    private StructureModel indexedStructure;
    private int indexedGeneration;
    private long lastCheck = Long.MIN_VALUE / 2;

    public MachineControllerBlockEntity(ControllerModel model, RegistryGroupHolder groupHolder, BlockPos pos, BlockState state) {
        super(groupHolder.getBe().get(), pos, state);
        this.model = model;
    }

    @Override
    public BlockEntity getBlockEntity() {
        return this;
    }

    public boolean isFormed() {
        return structure != null;
    }

    public void serverTick() {
        long now = level.getGameTime();
        if (now - lastCheck >= CHECK_INTERVAL) {
            lastCheck = now;
            checkStructure();
        }
        tickPatternRuns();
        if (structure == null) {
            return;
        }
        if (!redstoneMode.allows(level.hasNeighborSignal(worldPosition))) {
            setControllerState(ControllerState.IDLE);
            return;
        }
        List<RecipeBlockReason> reasons = new ArrayList<>();
        boolean worked = tickProcesses(reasons);
        worked |= startProcesses(reasons);
        if (!reasons.equals(blockReasons)) {
            blockReasons = List.copyOf(reasons);
        }
        setControllerState(worked ? ControllerState.WORKING : ControllerState.IDLE);
    }

    /** Forms the first structure of this controller that stands here, or unforms. */
    protected void checkStructure() {
        List<StructureModel> candidates = new ArrayList<>();
        if (structure != null && StructureManager.STRUCTURES.containsKey(structure.id())) {
            candidates.add(StructureManager.STRUCTURES.get(structure.id()));
        }
        for (StructureModel candidate : StructureManager.STRUCTURES.values()) {
            if (candidate.controller().equals(model.id()) && !candidates.contains(candidate)) {
                candidates.add(candidate);
            }
        }
        List<BlockPos> closest = null;
        for (StructureModel candidate : candidates) {
            StructureLayout.Match match = candidate.layout().match(level, worldPosition, candidate);
            if (match.formed()) {
                form(candidate, match.rotation());
                return;
            }
            if (closest == null || match.missing().size() < closest.size()) {
                closest = match.missing();
            }
        }
        missing = closest == null ? List.of() : List.copyOf(closest);
        unform();
    }

    protected void form(StructureModel formed, Rotation rotation) {
        // A controller loaded from its save knows its structure but hasn't told NearbyMachines yet.
        boolean changed = formed != structure || rotation != formedRotation || nearby == null;
        if (changed) {
            // Runs of another structure's recipes can't go on in this one.
            processes.removeIf(process -> !process.getRecipe().structureId().equals(formed.id()));
            structure = formed;
            formedRotation = rotation;
            missing = List.of();
            nearby = new NearbyMachines.Lookup(level, worldPosition);
            NearbyMachines.formed(level, this);
        }
        collectStorages();
        if (changed) {
            setControllerState(ControllerState.IDLE);
            sync();
        }
    }

    private void unform() {
        if (structure == null) {
            return;
        }
        NearbyMachines.unformed(level, this);
        structure = null;
        formedRotation = null;
        storages = new RecipeStorages(List.of(), List.of());
        blockReasons = List.of();
        setControllerState(ControllerState.UNFORMED);
        sync();
    }

    /** The storages of the ports standing in the formed structure, inputs and outputs apart. */
    protected void collectStorages() {
        RecipeStorages ports = portStorages();
        setStorages(ports.inputStorages(), ports.outputStorages());
    }

    protected void setStorages(List<IPortStorage> inputs, List<IPortStorage> outputs) {
        storages = new RecipeStorages(inputs, outputs);
        for (IPortStorage storage : storages.allStorages()) {
            if (storage instanceof IControllerAwareStorage aware) {
                aware.attachController(this, level.getGameTime());
            }
        }
    }

    private RecipeConditionContext context() {
        return new RecipeConditionContext(level, worldPosition, structure, nearby);
    }

    /** How many ticks of progress one tick makes: one, plus the structure's boosts. */
    private double speed() {
        double speed = 1;
        for (StructureBoost boost : structure.boosts()) {
            speed += boost.bonus(nearby);
        }
        return speed;
    }

    /** Moves every run on; returns whether any moved or finished. */
    private boolean tickProcesses(List<RecipeBlockReason> reasons) {
        boolean worked = false;
        RecipeConditionContext ctx = context();
        for (MachineProcess process : new ArrayList<>(processes)) {
            RecipeModel recipe = process.getRecipe();
            RecipeStateModel state = process.getState();
            if (!conditionsHold(recipe, ctx, state, false) || !process.done() && !tickRun(process)) {
                reasons.add(reason(recipe, state));
                continue;
            }
            if (!process.done()) {
                worked = true;
                continue;
            }
            if (!outputsFit(recipe, state)) {
                reasons.add(reason(recipe, state));
                continue;
            }
            for (IRecipeOutputEntry output : recipe.outputs().outputs()) {
                output.output(level, storages, state);
            }
            for (IRecipeCondition condition : recipe.conditions().conditions()) {
                condition.onFinish(ctx);
            }
            processes.remove(process);
            worked = true;
        }
        if (worked) {
            setChanged();
        }
        return worked;
    }

    /** One tick of a run: what it takes and makes every tick must be there and fit. */
    private boolean tickRun(MachineProcess process) {
        RecipeModel recipe = process.getRecipe();
        RecipeStateModel state = process.getState();
        List<IRecipeIngredientEntry> inputs = recipe.inputs().inputs();
        for (int i = 0; i < inputs.size(); i++) {
            if (inputs.get(i) instanceof ConsumeRecipeIngredientEntry consume && consume.isPerTick()
                && !consume.canProcess(level, storages, state)) {
                state.markBlocked(RecipeBlockReason.Kind.INPUT, i);
                return false;
            }
        }
        List<IPortIngredient> perTick = new ArrayList<>();
        for (IRecipeOutputEntry output : recipe.outputs().outputs()) {
            perTick.addAll(output.plannedTickOutputs(level, state));
        }
        if (!perTick.isEmpty() && !OutputSimulation.fitTogether(level, storages, state, perTick)) {
            state.markBlocked(RecipeBlockReason.Kind.OUTPUT, -1);
            return false;
        }
        inputs.forEach(input -> input.processTick(level, storages, state));
        recipe.outputs().outputs().forEach(output -> output.processTick(level, storages, state));
        process.advance(speed());
        return true;
    }

    /** Starts runs of the selected recipe, or of any recipe of the structure, while each may run more. */
    private boolean startProcesses(List<RecipeBlockReason> reasons) {
        boolean started = false;
        RecipeConditionContext ctx = context();
        for (RecipeModel recipe : candidates()) {
            while (running(recipe) < recipe.parallelProcessing()) {
                tellDemand(recipe);
                RecipeStateModel state = new RecipeStateModel();
                if (!canStart(recipe, ctx, state)) {
                    if (running(recipe) == 0) {
                        reasons.add(reason(recipe, state));
                    }
                    break;
                }
                start(recipe, ctx, state);
                started = true;
            }
        }
        if (started) {
            setChanged();
        }
        return started;
    }

    /**
     * The selected recipe, or the structure's recipes whose needed items, fluids and energy are in the
     * input ports now, in id order, and then up to NEAR_MISSES that share an item with the ports.
     */
    private List<RecipeModel> candidates() {
        if (selectedRecipe != null) {
            RecipeModel selected = MachineRecipeManager.RECIPES.get(selectedRecipe);
            return selected != null && selected.structureId().equals(structure.id()) ? List.of(selected) : List.of();
        }
        if (candidateIndex == null || indexedStructure != structure || indexedGeneration != MachineRecipeManager.generation) {
            List<RecipeModel> recipes = new ArrayList<>();
            for (RecipeModel recipe : MachineRecipeManager.getRecipesByStructureId(structure.id())) {
                // Recipes that only run when asked for come through pattern runs.
                if (!recipe.requestOnly()) {
                    recipes.add(recipe);
                }
            }
            candidateIndex = new RecipeCandidateIndex(recipes);
            indexedStructure = structure;
            indexedGeneration = MachineRecipeManager.generation;
        }
        Set<ResourceLocation> items = new HashSet<>();
        for (ItemPortStorage storage : storages.getInputStorages(ItemPortStorage.class)) {
            for (int i = 0; i < storage.getHandler().getSlots(); i++) {
                ItemStack stack = storage.getHandler().getStackInSlot(i);
                if (!stack.isEmpty()) {
                    items.add(BuiltInRegistries.ITEM.getKey(stack.getItem()));
                }
            }
        }
        Set<ResourceLocation> fluids = new HashSet<>();
        for (FluidPortStorage storage : storages.getInputStorages(FluidPortStorage.class)) {
            for (int i = 0; i < storage.getHandler().getTanks(); i++) {
                FluidStack fluid = storage.getHandler().getFluidInTank(i);
                if (!fluid.isEmpty()) {
                    fluids.add(BuiltInRegistries.FLUID.getKey(fluid.getFluid()));
                }
            }
        }
        boolean energy = storages.getInputStorages(EnergyPortStorage.class).stream().anyMatch(storage -> storage.getStored() > 0);
        IntArrayList found = new IntArrayList();
        candidateIndex.collect(items, fluids, energy, found);
        List<RecipeModel> candidates = new ArrayList<>();
        found.forEach(position -> candidates.add(candidateIndex.recipe(position)));
        // Then a few that share an item but lack something: the start check gives their reasons.
        candidateIndex.nearMisses(items, fluids, energy, NEAR_MISSES, found);
        found.forEach(position -> candidates.add(candidateIndex.recipe(position)));
        return candidates;
    }

    private int running(RecipeModel recipe) {
        int count = 0;
        for (MachineProcess process : processes) {
            if (process.getRecipe().id().equals(recipe.id())) {
                count++;
            }
        }
        return count;
    }

    private void tellDemand(RecipeModel recipe) {
        for (IPortStorage storage : storages.inputStorages()) {
            if (storage instanceof IRecipeDemandListener listener) {
                listener.setRecipeDemand(level.getGameTime(), recipe);
            }
        }
    }

    private boolean canStart(RecipeModel recipe, RecipeConditionContext ctx, RecipeStateModel state) {
        if (!conditionsHold(recipe, ctx, state, true)) {
            return false;
        }
        List<IRecipeIngredientEntry> inputs = recipe.inputs().inputs();
        for (int i = 0; i < inputs.size(); i++) {
            if (!inputs.get(i).canProcess(level, storages, state)) {
                state.markBlocked(RecipeBlockReason.Kind.INPUT, i);
                return false;
            }
        }
        return outputsFit(recipe, state);
    }

    private boolean conditionsHold(RecipeModel recipe, RecipeConditionContext ctx, RecipeStateModel state, boolean starting) {
        List<IRecipeCondition> conditions = recipe.conditions().conditions();
        for (int i = 0; i < conditions.size(); i++) {
            if (!(starting ? conditions.get(i).canStart(ctx) : conditions.get(i).canRun(ctx))) {
                state.markBlocked(RecipeBlockReason.Kind.CONDITION, i);
                return false;
            }
        }
        return true;
    }

    /** Whether every output has room, each on its own and all together. */
    private boolean outputsFit(RecipeModel recipe, RecipeStateModel state) {
        List<IRecipeOutputEntry> outputs = recipe.outputs().outputs();
        List<IPortIngredient> planned = new ArrayList<>();
        for (int i = 0; i < outputs.size(); i++) {
            if (!outputs.get(i).canOutput(level, storages, state)) {
                state.markBlocked(RecipeBlockReason.Kind.OUTPUT, i);
                return false;
            }
            planned.addAll(outputs.get(i).plannedOutputs(level, state));
        }
        if (!planned.isEmpty() && !OutputSimulation.fitTogether(level, storages, state, planned)) {
            state.markBlocked(RecipeBlockReason.Kind.OUTPUT, -1);
            return false;
        }
        return true;
    }

    private void start(RecipeModel recipe, RecipeConditionContext ctx, RecipeStateModel state) {
        recipe.conditions().conditions().forEach(condition -> condition.onStart(ctx));
        boolean recordConsumed = recipe.outputs().outputs().stream().anyMatch(IRecipeOutputEntry::usesConsumedItems);
        List<ItemStack> before = recordConsumed ? inputItems() : List.of();
        recipe.inputs().inputs().forEach(input -> input.process(level, storages, state));
        if (recordConsumed) {
            state.setConsumedItems(consumedSince(before));
        }
        processes.add(new MachineProcess(recipe, state, 0));
    }

    /** Copies of the input item ports' stacks, slot by slot. */
    private List<ItemStack> inputItems() {
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemPortStorage storage : storages.getInputStorages(ItemPortStorage.class)) {
            ItemPortHandler handler = storage.getHandler();
            for (int i = 0; i < handler.getSlots(); i++) {
                stacks.add(handler.getStackInSlot(i).copy());
            }
        }
        return stacks;
    }

    /** What left the input item ports since the copies were taken. */
    private List<ItemStack> consumedSince(List<ItemStack> before) {
        List<ItemStack> after = inputItems();
        List<ItemStack> consumed = new ArrayList<>();
        for (int i = 0; i < before.size(); i++) {
            ItemStack was = before.get(i);
            int left = ItemStack.isSameItemSameComponents(was, after.get(i)) ? after.get(i).getCount() : 0;
            if (!was.isEmpty() && left < was.getCount()) {
                consumed.add(was.copyWithCount(was.getCount() - left));
            }
        }
        return consumed;
    }

    private static RecipeBlockReason reason(RecipeModel recipe, RecipeStateModel state) {
        RecipeBlockReason.Kind kind = state.getBlockedKind() == null ? RecipeBlockReason.Kind.OUTPUT : state.getBlockedKind();
        return new RecipeBlockReason(recipe.id(), kind, state.getBlockedIndex());
    }

    private void setControllerState(ControllerState state) {
        BlockState blockState = getBlockState();
        if (blockState.getValue(ControllerState.PROPERTY) != state) {
            level.setBlock(worldPosition, blockState.setValue(ControllerState.PROPERTY, state), 3);
        }
    }

    /** Picks the recipe the machine runs, or lets it run any of its structure's (null). */
    public void selectRecipe(@Nullable ResourceLocation recipe) {
        selectedRecipe = recipe;
        sync();
    }

    public void cycleRedstoneMode() {
        redstoneMode = redstoneMode.next();
        sync();
    }

    public void setModelDisplay(ModelDisplay modelDisplay) {
        this.modelDisplay = modelDisplay;
        sync();
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    public void openController(ServerPlayer player) {
        player.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(model.name());
    }

    @Override
    public AbstractContainerMenu createMenu(int windowId, Inventory inventory, Player player) {
        return new MachineControllerMenu(windowId, inventory, this);
    }

    @Override
    public void setRemoved() {
        if (structure != null) {
            NearbyMachines.unformed(level, this);
        }
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        saveSettings(tag);
        ListTag runs = new ListTag();
        processes.forEach(process -> runs.add(process.save(registries)));
        tag.put("Processes", runs);
        tag.put("PatternRuns", savePatternRuns(registries));
    }

    private void saveSettings(CompoundTag tag) {
        if (structure != null) {
            tag.putString("Structure", structure.id().toString());
            tag.putString("Rotation", formedRotation.name());
        }
        if (selectedRecipe != null) {
            tag.putString("Recipe", selectedRecipe.toString());
        }
        tag.putString("Redstone", redstoneMode.name().toLowerCase(Locale.ROOT));
        tag.putString("Display", modelDisplay.serializedName());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ResourceLocation structureId = tag.contains("Structure") ? ResourceLocation.tryParse(tag.getString("Structure")) : null;
        structure = structureId == null ? null : structureOf(structureId);
        formedRotation = structure == null ? null : Rotation.valueOf(tag.getString("Rotation"));
        selectedRecipe = tag.contains("Recipe") ? ResourceLocation.tryParse(tag.getString("Recipe")) : null;
        try {
            redstoneMode = RedstoneMode.valueOf(tag.getString("Redstone").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            redstoneMode = RedstoneMode.IGNORED;
        }
        ModelDisplay display = ModelDisplay.parse(tag.getString("Display"));
        modelDisplay = display != null ? display : ModelDisplay.ON;
        if (tag.contains("Processes")) {
            processes.clear();
            ListTag runs = tag.getList("Processes", Tag.TAG_COMPOUND);
            for (int i = 0; i < runs.size(); i++) {
                MachineProcess process = MachineProcess.load(runs.getCompound(i), registries);
                if (process != null) {
                    processes.add(process);
                }
            }
        }
        loadPatternRuns(tag, registries);
    }

    /** The structure a save or an update names, as this side knows it. */
    @Nullable
    protected StructureModel structureOf(ResourceLocation id) {
        return StructureManager.get(id, level != null && level.isClientSide());
    }

    /** Clients hear of the formed structure and the settings, not the runs (the open screen gets those). */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveSettings(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // ---- On the client: what the controller's renderer, effects and particles read ----

    /** The structure and rotation the visuals below were taken for. */
    @Nullable
    private StructureModel visualsOf;
    @Nullable
    private Rotation visualsRotation;
    @Nullable
    private VisualsStructureAttachment visuals;
    /** The effects taken for them, and the structure_effects reload they were taken at. */
    @Nullable
    private List<EffectVisual> effects;
    private int effectsRevision;
    @Nullable
    private GeoModelConfig geoModel;
    @Nullable
    private AABB visualBounds;
    /** The fluid volumes as the ports hold them now, taken each client tick. */
    @Getter
    private List<FluidVolumeState> fluidVolumes = List.of();
    /** The fluid each effect's port holds; a new list only when one of them changes. */
    @Getter
    private List<FluidStack> effectFluids = List.of();
    /** The effects' live state ({@code FxInstance}), kept here by the renderer. */
    @Getter
    @Setter
    @Nullable
    private Object fxState;
    /** The geo model's animation state, kept here by the model bridge. */
    @Getter
    @Setter
    @Nullable
    private Object geoAnimatable;

    /** Each client tick: the fluid volumes and effect fluids from the ports, and the particles. */
    public void clientTick() {
        refreshVisuals();
        if (visuals == null) {
            return;
        }
        fluidVolumes = visuals.snapshot(level, worldPosition, structure, formedRotation, portStorages());
        effectFluids = visuals.effectFluids(level, worldPosition, structure, formedRotation, effectFluids);
        ControllerState state = getBlockState().getValue(ControllerState.PROPERTY);
        for (ParticleVisual particle : visuals.getParticles()) {
            particle.spawn(level, worldPosition, structure.layout(), formedRotation, state);
        }
    }

    /**
     * The formed structure's effects, as its structure_effects binding (if any) replaces or adds to
     * them; the same list while it stays formed and no reload changes them; null while unformed.
     */
    @Nullable
    public List<EffectVisual> effects() {
        refreshVisuals();
        if (structure != null && (effects == null || effectsRevision != StructureEffects.revision())) {
            effectsRevision = StructureEffects.revision();
            effects = StructureEffects.effects(structure.id(), visuals == null ? List.of() : visuals.getEffects());
        }
        return structure == null ? null : effects;
    }

    /** The formed structure's geo model, or null. */
    @Nullable
    public GeoModelConfig geoModel() {
        refreshVisuals();
        return geoModel;
    }

    /** The box the fluid volumes fill, in the world; null without them. */
    @Nullable
    public AABB getVisualBounds() {
        refreshVisuals();
        return visualBounds;
    }

    /** Takes the visuals of a newly formed (or unformed) structure. */
    private void refreshVisuals() {
        if (visualsOf == structure && visualsRotation == formedRotation) {
            return;
        }
        visualsOf = structure;
        visualsRotation = formedRotation;
        visuals = structure == null ? null : (VisualsStructureAttachment) structure.attachment(Ref.StructureAttachments.VISUALS);
        geoModel = structure == null ? null : GeoModelConfig.of(structure);
        effects = null;
        fluidVolumes = List.of();
        effectFluids = List.of();
        visualBounds = null;
        if (visuals == null) {
            return;
        }
        for (FluidVolumeVisual volume : visuals.getFluidVolumes()) {
            AABB bounds = new FluidVolumeState(volume.relativeCells(structure.layout(), formedRotation), FluidStack.EMPTY, 0).getBounds();
            if (bounds != null) {
                bounds = bounds.move(worldPosition);
                visualBounds = visualBounds == null ? bounds : visualBounds.minmax(bounds);
            }
        }
    }

    /** The storages of the structure's ports as this side holds them, without attaching them here. */
    private RecipeStorages portStorages() {
        List<IPortStorage> inputs = new ArrayList<>();
        List<IPortStorage> outputs = new ArrayList<>();
        for (PositionedLayoutPiece piece : structure.layout().getRotatedPositionedPieces().get(formedRotation)) {
            if (level.getBlockEntity(piece.findAbsolutePos(worldPosition)) instanceof AbstractPortBlockEntity port) {
                (port.isInput() ? inputs : outputs).add(port.getStorage());
            }
        }
        return new RecipeStorages(inputs, outputs);
    }

    // Pattern runs: AE2 patterns a pattern port of the machine pushed in (see PatternPortCraftingMachine).

    /**
     * The running and the returning pattern runs, each with the process that counts its progress; null
     * for a run loaded after its recipe went away, which only hands back what it holds.
     */
    private final Map<PatternRun, MachineProcess> patternRuns = new LinkedHashMap<>();

    public Iterable<PatternRun> getPatternRuns() {
        return patternRuns.keySet();
    }

    /**
     * Starts a run of the recipe on a pushed pattern. The run takes its inputs from the buffer (what it
     * uses every tick, or needs without using up, from the machine's input ports too), makes its outputs
     * into the buffer, and then hands the buffer back to the block at returnPos through returnFace.
     */
    public PatternStartResult startPatternRun(RecipeModel recipe, PatternBuffer buffer, BlockPos returnPos, Direction returnFace) {
        if (structure == null) {
            return PatternStartResult.NOT_FORMED;
        }
        // Runs that are only handing back what they hold no longer count.
        long running = running(recipe) + patternRuns.entrySet().stream()
            .filter(run -> !run.getKey().isReturning() && run.getValue().getRecipe().id().equals(recipe.id())).count();
        if (running >= recipe.parallelProcessing()) {
            return PatternStartResult.PARALLEL_FULL;
        }
        RecipeStateModel state = new RecipeStateModel();
        RecipeConditionContext ctx = context();
        MachineProcess process = withStorages(patternStorages(buffer), () -> {
            if (!canStart(recipe, ctx, state)) {
                return null;
            }
            // start() adds the run to the machine's processes; a pattern run goes on apart, with its buffer.
            start(recipe, ctx, state);
            return processes.remove(processes.size() - 1);
        });
        if (process == null) {
            RecipeBlockReason.Kind blocked = state.getBlockedKind();
            return blocked == RecipeBlockReason.Kind.CONDITION ? PatternStartResult.CONDITIONS
                : blocked == RecipeBlockReason.Kind.INPUT ? PatternStartResult.MISSING_INPUTS : PatternStartResult.OUTPUTS_BLOCKED;
        }
        patternRuns.put(new PatternRun(recipe.id(), state, buffer, returnPos, returnFace), process);
        setChanged();
        return PatternStartResult.STARTED;
    }

    /** The buffer's storages, then the machine's input ports; outputs go into the buffer only. */
    private RecipeStorages patternStorages(PatternBuffer buffer) {
        List<IPortStorage> inputs = new ArrayList<>(buffer.inputs());
        inputs.addAll(storages.inputStorages());
        return new RecipeStorages(inputs, buffer.outputs());
    }

    /** Runs the action with a pattern run's storages standing in for the machine's. */
    private <T> T withStorages(RecipeStorages run, Supplier<T> action) {
        RecipeStorages machine = storages;
        storages = run;
        try {
            return action.get();
        } finally {
            storages = machine;
        }
    }

    /**
     * Moves the pattern runs on while the machine runs, puts the outputs of finished ones into their
     * buffers, and hands what returning runs hold back, formed or not; a run that handed everything back
     * is done.
     */
    private void tickPatternRuns() {
        boolean runs = structure != null && redstoneMode.allows(level.hasNeighborSignal(worldPosition));
        for (Map.Entry<PatternRun, MachineProcess> entry : new ArrayList<>(patternRuns.entrySet())) {
            PatternRun run = entry.getKey();
            if (!run.isReturning() && runs && tickPatternRun(entry.getValue(), run.getBuffer())) {
                run.setReturning();
                setChanged();
            }
            if (run.isReturning() && PatternReturn.drain((ServerLevel) level, run)) {
                patternRuns.remove(run);
                setChanged();
            }
        }
    }

    /** One tick of a pattern run, as tickProcesses moves a run on; true once it made its outputs. */
    private boolean tickPatternRun(MachineProcess process, PatternBuffer buffer) {
        RecipeModel recipe = process.getRecipe();
        RecipeStateModel state = process.getState();
        return withStorages(patternStorages(buffer), () -> {
            RecipeConditionContext ctx = context();
            if (!conditionsHold(recipe, ctx, state, false) || !process.done() && !tickRun(process)
                || !process.done() || !outputsFit(recipe, state)) {
                return false;
            }
            recipe.outputs().outputs().forEach(output -> output.output(level, storages, state));
            recipe.conditions().conditions().forEach(condition -> condition.onFinish(ctx));
            return true;
        });
    }

    private ListTag savePatternRuns(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        patternRuns.forEach((run, process) -> {
            CompoundTag entry = run.save(registries);
            if (process != null) {
                entry.putDouble("Progress", process.getProgress());
            }
            list.add(entry);
        });
        return list;
    }

    /** A run whose recipe went away hands back what it holds. */
    private void loadPatternRuns(CompoundTag tag, HolderLookup.Provider registries) {
        if (!tag.contains("PatternRuns")) {
            return;
        }
        patternRuns.clear();
        ListTag list = tag.getList("PatternRuns", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            PatternRun run = PatternRun.load(list.getCompound(i), registries);
            if (run != null) {
                RecipeModel recipe = MachineRecipeManager.RECIPES.get(run.getRecipeId());
                if (recipe == null) {
                    run.setReturning();
                }
                patternRuns.put(run, recipe == null ? null : new MachineProcess(recipe, run.getState(), list.getCompound(i).getDouble("Progress")));
            }
        }
    }
}
