/*
 * Runs a client-side editor for the visual effects of formed machine controllers, opened by
 * right-clicking with the effect wand. One static Session holds the bound controller position, the
 * structure id, the JSON layers being edited, buffered FX definition edits and undo/redo
 * snapshots. While that session matches a controller, the render path's calls to effects() and
 * working() get the session's parsed layers and a preview working flag instead of the machine's
 * own. Saving writes a structure binding and the edited FX definitions under the kubejs folder,
 * then asks the server to reload and reloads client resources. Presets are read from resource
 * folders and from a config directory.
 */
package io.sylalio.mods.mm.client.fx.studio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.sylalio.mods.mm.Ref;
import io.sylalio.mods.mm.client.fx.FxDefinition;
import io.sylalio.mods.mm.client.fx.FxManager;
import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;
import io.sylalio.mods.mm.setup.MMRegisters;
import io.sylalio.mods.mm.structure.attachment.visuals.EffectVisual;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * In-world effect authoring. Buffered session: edits live in {@code edited} and are only
 * written to KubeJS ({@code .json} data pack for structure bindings, asset overrides for FX
 * ids) on Save. Reopening an unsaved session shows the accumulated live effects.
 */
@EventBusSubscriber(modid = "mm", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class EffectStudio {

    /** Chunk radius scanned when the clicked block isn't the controller itself. */
    private static final int SEARCH_CHUNKS = 6;

    /**
     * The single shared session, null when none is open. open() replaces it and logging out clears
     * it, and the render path reads it through active() and effects().
     */
    @Nullable static Session session;

    private EffectStudio() {}

    /** Copied editor state for undo/redo. */
    record Snapshot(List<JsonObject> effects, Map<ResourceLocation, JsonObject> edited, Map<ResourceLocation, JsonObject> originals, Map<ResourceLocation, double[]> sliders, Map<ResourceLocation, String> colors, int selected) {}

    /**
     * The three constructor values identify what the session is bound to. The other fields are
     * working state that the screen and effects() read and change.
     */
    static final class Session {
        final BlockPos controller;
        final ResourceLocation structure;
        final List<JsonObject> effects;
        int selected = -1;
        boolean idle; // preview "working" flip
        int tab;
        int sliderMode;
        boolean collapsed;
        boolean open; // preview panel shown
        /**
         * Starts true so the first effects() call parses the layers. Any change to the effects
         * list must set it again, or the cached preview in combined stays stale.
         */
        boolean dirty = true;
        boolean unsaved;
        int previewFluid;
        @Nullable List<EffectVisual> base;
        @Nullable List<EffectVisual> combined;
        // Buffered edits (committed on Save, discarded with the session).
        final Map<ResourceLocation, JsonObject> edited = new LinkedHashMap<>();
        final Map<ResourceLocation, JsonObject> originals = new HashMap<>();
        final Map<ResourceLocation, double[]> sliders = new HashMap<>();
        final Map<ResourceLocation, String> colors = new HashMap<>();
        // Undo/redo stacks, dropped with the session.
        final List<Snapshot> undo = new ArrayList<>();
        final List<Snapshot> redo = new ArrayList<>();

        /**
         * The effects list is stored as given, not copied; bound() always passes a fresh list.
         */
        Session(BlockPos controller, ResourceLocation structure, List<JsonObject> effects) {
            this.controller = controller;
            this.structure = structure;
            this.effects = effects;
        }
    }

    /**
     * While a studio session is active for this controller, its layers replace the
     * controller's own effects entirely.
     */
    @Nullable
    public static List<EffectVisual> effects(MachineControllerBlockEntity be) {
        // Read before the active check so an inactive controller gets its own list back unchanged.
        List<EffectVisual> base = be.effects();
        Session s = session;
        if (!active(be)) return base;
        // The cache is rebuilt when an edit marked it dirty, or when the controller's own list is
        // a different object (a reference comparison) from the one seen last time.
        if (s.dirty || s.base != base) {
            List<EffectVisual> parsed = new ArrayList<>();
            for (JsonObject json : s.effects) {
                try {
                    parsed.add(EffectVisual.parse(json));
                } catch (Exception e) {
                    // Bad in-progress layer: skip it, keep the rest live.
                }
            }
            s.base = base;
            s.dirty = false;
            // With three layers where one fails to parse, combined holds two. If none parse or the
            // list is empty it becomes null, so the machine shows no effects at all rather than
            // falling back to its own.
            s.combined = parsed.isEmpty() ? null : List.copyOf(parsed);
        }
        return s.combined;
    }

    /**
     * True only if a session exists at this position and the machine is formed, has a structure
     * and rotation, and that structure's id matches the session's. A machine that re-forms as
     * another structure therefore leaves the studio view.
     */
    public static boolean active(MachineControllerBlockEntity be) {
        Session s = session;
        return s != null && s.controller.equals(be.getBlockPos()) && be.isFormed()
                && be.getStructure() != null && be.getFormedRotation() != null
                && s.structure.equals(be.getStructure().id());
    }

    /**
     * Preview override for the machine's working flag while the studio panel is open.
     */
    public static boolean working(MachineControllerBlockEntity be, boolean actual) {
        if (!active(be)) return actual;
        // active() returning true guarantees session is non-null here. With the panel open, idle
        // flips the preview off; with it closed the real flag is used.
        return session.open ? !session.idle : actual;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out drops the session and any unsaved edits without a prompt, and their live previews.
        if (session != null) FxManager.reload(Minecraft.getInstance().getResourceManager());
        // Cleared even when no session existed, so this is safe to run on every logout.
        session = null;
    }

    // ---- wand entry point ----

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only client-side clicks holding the wand are handled; any other event is left untouched.
        if (!event.getLevel().isClientSide() || !event.getItemStack().is(MMRegisters.EFFECT_WAND.get())) return;
        // Cancelled for both hands, so the off-hand click is also blocked from normal interaction
        // even though it does nothing further.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Both hands fire the event; only act once, as if main hand.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        MachineControllerBlockEntity be = controllerAt(event.getLevel(), event.getPos());
        if (be != null) {
            open(be);
        } else {
            // The second argument shows the message above the hotbar instead of in chat.
            Minecraft.getInstance().player.displayClientMessage(Component.translatable("gui.mm.effect_studio.no_machine"), true);
        }
    }

    /** The clicked block if it's a controller, otherwise the nearest formed controller containing it. */
    @Nullable
    private static MachineControllerBlockEntity controllerAt(Level level, BlockPos pos) {
        // A directly clicked controller is returned even if unformed; open() then reports that it
        // isn't formed.
        if (level.getBlockEntity(pos) instanceof MachineControllerBlockEntity be) return be;
        MachineControllerBlockEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // The arithmetic shift gives the chunk coordinate, including for negatives: x = 35 gives 2
        // and x = -1 gives -1.
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        // Covers a square of 13 by 13 chunks, 169 in all, centred on the clicked chunk.
        for (int x = cx - SEARCH_CHUNKS; x <= cx + SEARCH_CHUNKS; x++) {
            for (int z = cz - SEARCH_CHUNKS; z <= cz + SEARCH_CHUNKS; z++) {
                // Unloaded chunks are skipped, so a controller in one of them is never found.
                if (!level.hasChunk(x, z)) continue;
                for (BlockEntity entity : level.getChunk(x, z).getBlockEntities().values()) {
                    if (!(entity instanceof MachineControllerBlockEntity controller)) continue;
                    if (!controller.isFormed() || controller.getStructure() == null || controller.getFormedRotation() == null) continue;
                    // Keeps only controllers whose formed layout, placed at their own position and
                    // rotation, includes the clicked block.
                    if (!controller.getStructure().layout().contains(controller.getBlockPos(), controller.getFormedRotation(), pos)) continue;
                    // Nearest controller by squared distance; on a tie the one found first is
                    // kept.
                    double d = controller.getBlockPos().distSqr(pos);
                    if (d < bestDist) { bestDist = d; best = controller; }
                }
            }
        }
        return best;
    }

    // ---- panel opening ----

    private static void open(MachineControllerBlockEntity be) {
        Minecraft mc = Minecraft.getInstance();
        // Permission level 2 is also what the reload command sent by save() needs.
        if (!mc.player.hasPermissions(2)) {
            mc.player.displayClientMessage(Component.translatable("gui.mm.effect_studio.no_permission"), true);
            return;
        }
        if (be.getStructure() == null || be.getFormedRotation() == null) {
            mc.player.displayClientMessage(Component.translatable("gui.mm.effect_studio.not_formed"), true);
            return;
        }
        ResourceLocation structureId = be.getStructure().id();
        // Reopening the same controller with the same structure keeps the existing session and its
        // buffered edits.
        boolean same = session != null && session.controller.equals(be.getBlockPos()) && session.structure.equals(structureId);
        if (!same && session != null && session.unsaved) {
            // Guard before dropping buffered edits for another structure.
            mc.setScreen(new ConfirmScreen(yes -> {
                // The callback runs later, so the machine is checked again; a removed controller
                // is treated like a refusal.
                if (yes && !be.isRemoved()) {
                    FxManager.reload(mc.getResourceManager());
                    // The new session's layers are read from the machine when the player confirms,
                    // not when the wand was used.
                    session = new Session(be.getBlockPos(), structureId, bound(be));
                    mc.setScreen(new EffectStudioScreen(session));
                } else {
                    // Declining closes the dialog and leaves the old session and its unsaved edits
                    // in place.
                    mc.setScreen(null);
                }
            }, Component.translatable("gui.mm.effect_studio.switch_title"), Component.translatable("gui.mm.effect_studio.switch_message")));
            return;
        }
        if (!same) {
            // The old session's live previews go, as on the confirm path.
            if (session != null) FxManager.reload(mc.getResourceManager());
            session = new Session(be.getBlockPos(), structureId, bound(be));
        }
        mc.setScreen(new EffectStudioScreen(session));
    }

    /** The formed machine for the open session, if it's still the bound one. */
    @Nullable
    static MachineControllerBlockEntity machine(Session s) {
        ClientLevel level = Minecraft.getInstance().level;
        // Null when there is no level, when the position no longer holds a controller, or when
        // active() fails for it.
        return level != null && level.getBlockEntity(s.controller) instanceof MachineControllerBlockEntity be && active(be) ? be : null;
    }

    /** All valid {@code *.json} effect definitions under a resource folder, keyed by path relative to it. */
    static Map<String, JsonObject> library(String folder) {
        // A TreeMap, so presets come back sorted by their relative path.
        TreeMap<String, JsonObject> result = new TreeMap<>();
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        for (Map.Entry<ResourceLocation, Resource> entry : resources.listResources(folder, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = entry.getKey().getPath();
            // Drops the folder, its slash and the ".json" suffix: folder "presets" and path
            // "presets/fire/big.json" give "fire/big".
            String refPath = path.substring(folder.length() + 1, path.length() - 5);
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Validate so the library never lists junk.
                FxDefinition.parse(ResourceLocation.fromNamespaceAndPath(entry.getKey().getNamespace(), refPath), json);
                // Throws, and so skips the file, if "layers" is missing or any layer is not a JSON
                // object.
                json.getAsJsonArray("layers").forEach(layer -> layer.getAsJsonObject());
                result.put(refPath, json);
            } catch (Exception e) {
                Ref.LOG.warn("Ignoring effect preset {}: {}", entry.getKey(), e.toString());
            }
        }
        return result;
    }

    /**
     * Converts the machine's current effects into the editable JSON layers a new session starts
     * with; no effects give an empty list.
     */
    private static List<JsonObject> bound(MachineControllerBlockEntity be) {
        List<JsonObject> result = new ArrayList<>();
        if (be.effects() != null) {
            for (EffectVisual visual : be.effects()) {
                JsonObject json = visual.toJson();
                json.remove("type"); // studio entries are stored without a type
                result.add(json);
            }
        }
        return result;
    }

    // ---- user preset library ----

    static java.nio.file.Path presetDir() {
        return FMLPaths.CONFIGDIR.get().resolve("mm").resolve("effect_presets");
    }

    /** User presets ({@code config/mm/effect_presets/*.json}), keyed by file name. */
    static Map<String, JsonObject> userPresets() {
        TreeMap<String, JsonObject> result = new TreeMap<>();
        java.nio.file.Path dir = presetDir();
        // A missing directory simply yields no presets.
        if (!java.nio.file.Files.isDirectory(dir)) return result;
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(dir)) {
            for (java.nio.file.Path file : files.toList()) {
                String fileName = file.getFileName().toString();
                if (!fileName.endsWith(".json")) continue;
                String name = fileName.substring(0, fileName.length() - 5);
                try (Reader reader = java.nio.file.Files.newBufferedReader(file, java.nio.charset.StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // Every user preset is validated under the same fixed id, because only the
                    // file name identifies it.
                    FxDefinition.parse(ResourceLocation.fromNamespaceAndPath("mm", "preset"), json);
                    json.getAsJsonArray("layers").forEach(layer -> layer.getAsJsonObject());
                    result.put(name, json);
                } catch (Exception e) {
                    Ref.LOG.warn("Ignoring effect preset {}: {}", file, e.toString());
                }
            }
        } catch (Exception e) {
            Ref.LOG.warn("Could not list effect presets in {}: {}", dir, e.toString());
        }
        return result;
    }

    /**
     * Writing replaces any existing preset of the same name; the directory is created on first
     * use.
     */
    static boolean saveUserPreset(String name, JsonObject json) {
        try {
            java.nio.file.Files.createDirectories(presetDir());
            java.nio.file.Files.writeString(presetDir().resolve(name + ".json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(json), java.nio.charset.StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            Ref.LOG.error("Effect Studio: could not save preset {}", name, e);
            return false;
        }
    }

    static boolean deleteUserPreset(String name) {
        try {
            // False both when no such file exists and when deletion fails.
            return java.nio.file.Files.deleteIfExists(presetDir().resolve(name + ".json"));
        } catch (Exception e) {
            Ref.LOG.error("Effect Studio: could not delete preset {}", name, e);
            return false;
        }
    }

    static boolean renameUserPreset(String from, String to) {
        try {
            java.nio.file.Path target = presetDir().resolve(to + ".json");
            // An existing target is refused so one preset never silently overwrites another. A
            // missing source makes the move throw, which also returns false.
            if (java.nio.file.Files.exists(target)) return false;
            java.nio.file.Files.move(presetDir().resolve(from + ".json"), target);
            return true;
        } catch (Exception e) {
            Ref.LOG.error("Effect Studio: could not rename preset {} to {}", from, to, e);
            return false;
        }
    }

    /** Sanitized preset name: lowercase [a-z0-9_-], at most 48 chars, reserved Windows device names escaped. */
    static String presetName(String text) {
        // "  My Fire!! " becomes "my fire!!", then "my_fire_" (each run of other characters is one
        // underscore), then "my_fire" once edge underscores are stripped. Input with no allowed
        // characters yields an empty string.
        String name = text.trim().toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_\\-]+", "_").replaceAll("^_+|_+$", "");
        name = name.length() > 48 ? name.substring(0, 48) : name;
        // The whole name must match, so "com1" becomes "com1_" while "console" is left as it is.
        return name.matches("con|prn|aux|nul|com[0-9]|lpt[0-9]") ? name + "_" : name;
    }

    /**
     * Returns false if any file write fails, leaving the session marked unsaved.
     */
    static boolean save(Session s) {
        // Binding file: the session's layers, with replace = true.
        JsonObject json = new JsonObject();
        json.addProperty("structure", s.structure.toString());
        json.addProperty("replace", true);
        JsonArray list = new JsonArray();
        s.effects.forEach(list::add);
        json.add("effects", list);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // For a structure "foo:bar" this is kubejs/data/foo/mm/structure_effects/bar.json under
        // the game directory.
        java.nio.file.Path path = FMLPaths.GAMEDIR.get().resolve("kubejs").resolve("data")
                .resolve(s.structure.getNamespace()).resolve("mm").resolve("structure_effects")
                .resolve(s.structure.getPath() + ".json");
        try {
            java.nio.file.Files.createDirectories(path.getParent());
            // If this write fails, no FX files are written. If a later FX write fails, files
            // already written stay on disk.
            java.nio.file.Files.writeString(path, gson.toJson(json), java.nio.charset.StandardCharsets.UTF_8);
            // Edited FX definitions go to kubejs/assets/<namespace>/mm_fx.
            for (Map.Entry<ResourceLocation, JsonObject> entry : s.edited.entrySet()) {
                java.nio.file.Path fx = FMLPaths.GAMEDIR.get().resolve("kubejs").resolve("assets")
                        .resolve(entry.getKey().getNamespace()).resolve("mm_fx")
                        .resolve(entry.getKey().getPath() + ".json");
                java.nio.file.Files.createDirectories(fx.getParent());
                java.nio.file.Files.writeString(fx, gson.toJson(entry.getValue()), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            Ref.LOG.error("Effect Studio: could not write {}", path, e);
            return false;
        }
        // Reached only after every file was written.
        s.unsaved = false;
        // Runs the reload command on the server so the new data pack file is picked up. It relies
        // on the same level-2 permission that open checks. The FX files are client resources, read
        // again by a resource reload.
        Minecraft.getInstance().player.connection.sendCommand("reload");
        Minecraft.getInstance().reloadResourcePacks();
        return true;
    }

}
