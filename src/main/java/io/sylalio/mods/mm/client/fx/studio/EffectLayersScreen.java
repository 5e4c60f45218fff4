package io.sylalio.mods.mm.client.fx.studio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.NativeImage;

import io.sylalio.mods.mm.client.fx.FxManager;
import io.sylalio.mods.mm.client.fx.studio.FxSchema.Field;
import io.sylalio.mods.mm.client.fx.studio.FxSchema.Kind;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/**
 * The editor for one effect: a scrollable layer list on the left (the layer
 * types' friendly names, plus an "Add layer" button - any number of layers),
 * the selected layer's settings form on the right, and the effect's own
 * Settings (see {@link FxSchema#EFFECT}) whenever nothing is selected.
 * <p>
 * Each field gets a simple control - a texture picker, a colour row, sliders,
 * toggle and choice buttons, advanced fields collapsed under "More" so the
 * panel stays short. Hovering a field describes it underneath the form. Raw
 * values show only under the Expert toggle. The preview updates live on every
 * change - see {@link #apply()}.
 */
public class EffectLayersScreen extends Screen {

    /** Add-layer order - friendly names and tooltips come from lang keys ({@code gui.mm.effect_studio.layer.<type>}). */
    private static final List<String> TYPES = List.copyOf(FxSchema.LAYERS.keySet());
    private static final int ROW = 22;
    private static final int CELL = 44;

    private static final int[] SWATCHES = {0xC01818, 0xFF8A1A, 0xFFD040, 0x3AFF7A, 0x40E0FF, 0x3060FF, 0x8020FF, 0xFFFFFF};
    /** Expert mode is a preference, remembered across editor screens. */
    private static boolean expert;

    private final EffectStudio.Session session;
    private final Screen parent;
    private final ResourceLocation id;

    /** The effect JSON being edited - the session's copy. */
    private final JsonObject json;
    private List<ResourceLocation> textures;

    /**
     * The texture-picker state. Mode 0 lists the {@code textures/fx} catalog,
     * mode 1 fluid textures, mode 2 every texture in every pack.
     */
    private @Nullable List<ResourceLocation> allTextures;  // lazy: every texture in every pack
    private @Nullable List<ResourceLocation> pickerCache;  // the current list after filter/mode
    private final EditBox pickerSearch;
    private @Nullable String folderError;        // set when the folder button fails
    private @Nullable List<ResourceLocation> fluidTextures; // lazy: fluid textures out of allTextures
    private int pickerMode;                      // 0 fx textures · 1 fluids · 2 all textures
    private boolean reloadingTextures;           // a pack reload is in flight
    /** Loaded effect parts - the +Add Part list. */
    private final Map<String, JsonObject> presets = EffectStudio.library("mm_fx_parts");
    private final List<String> presetNames = new ArrayList<>(presets.keySet());
    /** The textures' info decoded once - painting would otherwise re-read them every frame. */
    private final Map<ResourceLocation, int[]> textureInfo = new HashMap<>();

    /** A visible row - a field, or the "More" toggle carrying the hidden count. */
    private record Row(@Nullable Field field, int hidden) {
        public @Nullable Field field() { return field; }
    }

    // -1 = the effect itself (Settings), 0..n = a layer
    private int selected = -1;
    private int scroll;
    /** First visible entry of the layer list (which can hold any number of layers). */
    private int listScroll;
    /** How many layer rows fit - computed in {@link #buildList}. */
    private int listFit = 1;
    private boolean showMore;
    /** The thumbnail browser for the layer's texture. */
    private boolean pickerOpen;
    private int pickerScroll;

    // Data-driven option/preset chooser: a scrollable centred modal listing
    // {name, tooltip} entries, calling chooserAction(index) on pick.
    private boolean chooserOpen;
    private String chooserTitle = "";
    private List<String[]> chooserEntries = List.of(); // {name, tooltip}
    private java.util.function.Consumer<Integer> chooserAction = i -> {};
    private int chooserScroll;

    // Layout metrics set in init() - proportional to the window size.
    private int panelX;   // settings panel
    private int ctrlX;    // control column (after the label gutter)
    private int ctrlW;    // control width
    private int rowsTop;
    private int rowsFit;

    private @Nullable String error;

    private static final int MAX_PREVIEW = 512, GRID_TOP = 42, GRID_FOOT = 30;

    public EffectLayersScreen(EffectStudio.Session session, Screen parent, ResourceLocation id) {
        super(Component.literal(id.toString()));

        this.session = session;
        this.parent = parent;
        this.id = id;
        JsonObject source = FxManager.source(id);
        // The session keeps one edited copy per effect, so reopening this screen resumes the
        // earlier edits. The deep copy leaves FxManager's source untouched.
        this.json = session.edited.computeIfAbsent(id, k -> source == null ? new JsonObject() : source.deepCopy());

        // Guarantees the "layers" array that layers() and every list operation read.
        if (!json.has("layers")) json.add("layers", new JsonArray());

        textures = listTextures("textures/fx");
        // positioned and sized when the picker paints
        pickerSearch = new EditBox(Minecraft.getInstance().font, 0, 0, 100, 14, Component.empty());
        pickerSearch.setMaxLength(60);
        // Any edit to the search invalidates the cached list and returns to the top.
        pickerSearch.setResponder(v -> { pickerCache = null; pickerScroll = 0; });
    }

    /** Every {@code .png} under {@code dir} in all resource packs. */
    private static List<ResourceLocation> listTextures(String dir) {
        var manager = Minecraft.getInstance().getResourceManager();
        // Sorted, so the catalog order stays stable between walks.
        return manager.listResources(dir, rl -> rl.getPath().endsWith(".png")).keySet().stream().sorted().toList();
    }

    /** Stills and flows from every fluid that registered a client type. */
    private static List<ResourceLocation> listFluidTextures(List<ResourceLocation> all) {
        var manager = Minecraft.getInstance().getResourceManager();
        var found = new java.util.TreeSet<ResourceLocation>();
        for (var fluid : net.minecraft.core.registries.BuiltInRegistries.FLUID) {
            try {
                var ext = net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions.of(fluid);
                for (var tex : new ResourceLocation[]{ext.getStillTexture(), ext.getFlowingTexture()}) {
                    if (tex == null) continue;
                    // A fluid's still and flowing textures are sprite names. The file lives under
                    // textures/ with a .png suffix, so "ns:block/x" becomes
                    // "ns:textures/block/x.png". Only files that actually exist are kept.
                    var png = ResourceLocation.fromNamespaceAndPath(tex.getNamespace(), "textures/" + tex.getPath() + ".png");
                    if (manager.getResource(png).isPresent()) found.add(png);
                }
            } catch (Exception ignored) {}
        }
        // name-based catch-all over every pack
        for (var tex : all) {
            var path = tex.getPath();
            // Strips the folder and the ".png" suffix, which every path from listTextures has. For
            // example "textures/block/lava_flow.png" gives "lava_flow".
            var base = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
            if (base.endsWith("_still") || base.endsWith("_flow") || base.endsWith("_flowing") || path.contains("/fluid/") || path.contains("/fluids/")) found.add(tex);
        }
        // The TreeSet leaves the list sorted and free of duplicates, whether a texture was found
        // by registry or by name.
        return List.copyOf(found);
    }

    /** The current mode's list after the search filter - computed once per query, not per frame. */
    private List<ResourceLocation> pickerList() {
        if (pickerCache == null) {
            // The fluid list is derived from the full list, so the full list must be loaded first
            // in fluid mode too.
            if (pickerMode > 0 && allTextures == null) allTextures = listTextures("textures");
            if (pickerMode == 1 && fluidTextures == null) fluidTextures = listFluidTextures(allTextures);
            var source = pickerMode == 0 ? textures : pickerMode == 1 ? fluidTextures : allTextures;
            var needle = pickerSearch.getValue().trim().toLowerCase(java.util.Locale.ROOT);
            // An empty search reuses the source list itself. Otherwise it keeps the textures whose
            // id contains the text, case-insensitively.
            pickerCache = needle.isEmpty() ? source
                    : source.stream().filter(t -> t.toString().toLowerCase(java.util.Locale.ROOT).contains(needle)).toList();
        }
        return pickerCache;
    }

    /** Opens the picker with its scroll, list and folder error reset. */
    private void openPicker() {
        pickerOpen = true;
        pickerScroll = 0;
        pickerCache = null;
        folderError = null;
        pickerSearch.setFocused(true);
    }

    /** Re-walks the catalog - a pack may have added sprites since the picker opened. */
    private void refreshTextures() {
        textures = listTextures("textures/fx");
        allTextures = null;
        fluidTextures = null;
        pickerCache = null;
        textureInfo.clear();
    }

    /**
     * The {@code textures/fx/} folder of the studio's namespace, in the KubeJS
     * assets of the game dir - created on first use so the button always lands somewhere.
     */
    private void openTextureFolder() {
        var dir = FMLPaths.GAMEDIR.get().resolve("kubejs").resolve("assets")
                .resolve(session.structure.getNamespace()).resolve("textures").resolve("fx");
        try {
            Files.createDirectories(dir);
            Util.getPlatform().openFile(dir.toFile());
        } catch (Exception e) {
            // Some exceptions carry no message, so their string form is shown instead.
            folderError = e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /**
     * Reloads every resource pack, then re-applies the edited previews and
     * re-walks the catalog - freshly written sprites appear without leaving
     * the studio.
     */
    private void reloadTextures() {
        // Only one reload at a time. The flag is cleared in finally even if re-applying or
        // re-walking throws.
        if (reloadingTextures) return;
        reloadingTextures = true;
        var mc = Minecraft.getInstance();
        // The reload finishes asynchronously. The follow-up is handed to mc.execute so the
        // previews and texture lists are rebuilt on the client thread.
        mc.reloadResourcePacks().thenRun(() -> mc.execute(() -> {
            try {
                // the reload replaced every texture - re-apply every edited preview
                session.edited.forEach((editedId, editedJson) -> {
                    // One failing preview must not stop the others from being re-applied.
                    try { FxManager.preview(editedId, editedJson); } catch (Exception ignored) {}
                });
                refreshTextures();
            } finally {
                reloadingTextures = false;
            }
        }));
    }

    private JsonArray layers() {
        return json.getAsJsonArray("layers");
    }

    private static String type(JsonObject layer) {
        return layer.has("type") ? layer.get("type").getAsString() : "?";
    }

    /** What the form edits - the layer, or the effect itself when Settings is selected. */
    private JsonObject target() {
        // A layer entry that is not a JSON object cannot be edited, so the form falls back to the
        // effect itself.
        return selected < 0 || !layers().get(selected).isJsonObject() ? json : layers().get(selected).getAsJsonObject();
    }

    /** The fields shown: the effect's own, or the selected layer's type. */
    private List<Field> fields() {
        return selected < 0 ? FxSchema.EFFECT : FxSchema.LAYERS.getOrDefault(type(target()), List.of());
    }

    private static String typeName(String type) {
        var key = "gui.mm.effect_studio.layer." + type;

        return I18n.exists(key) ? I18n.get(key) : type;
    }

    /** What the list shows for a layer: its {@code name}, or the type's friendly name. */
    private String layerName(int i) {
        if (!layers().get(i).isJsonObject()) return "?";
        var layer = layers().get(i).getAsJsonObject();

        if (layer.has("name") && layer.get("name").isJsonPrimitive() && !layer.get("name").getAsString().isBlank())
            return layer.get("name").getAsString();

        return typeName(type(layer));
    }

    /** Unknown keys get readable labels until they gain a lang line. */
    private static String pretty(String key) {
        var spaced = key.replace('_', ' ');

        return spaced.isEmpty() ? spaced : Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    @Override
    protected void init() {
        panelX = 160;
        // The label gutter is 70..134 px wide. At width 480 it is min(134, 164) = 134, giving
        // ctrlX 294 and ctrlW 150. At width 360 it drops to the 70 px floor, giving ctrlX 230 and
        // ctrlW 94.
        ctrlX = panelX + Math.max(70, Math.min(134, width - panelX - 36 - 120));
        ctrlW = Math.max(60, width - 36 - ctrlX);
        rowsTop = 44;
        // At least one row always shows. Height 240 gives infoY 172, and (172 - 4 - 44) / 22 = 5
        // rows.
        rowsFit = Math.max(1, (infoY() - 4 - rowsTop) / ROW);

        // rebuildWidgets re-runs init. The old reset buttons are gone, so their lookup must be
        // emptied before rows add new ones.
        resets.clear();
        buildList();
        if (expert) buildRaw();
        else buildRows();

        addRenderableWidget(Button.builder(Component.translatable("gui.mm.effect_studio.back"), b -> onClose())
                .bounds(10, height - 26, 80, 20).build());

        // expert is remembered across reopens
        addRenderableWidget(Button.builder(Component.translatable(expert
                        ? "gui.mm.effect_studio.expert_on" : "gui.mm.effect_studio.expert_off"), b -> {
            expert = !expert;
            scroll = 0;
            rebuildWidgets();
        }).tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.expert_tip")))
                .bounds(width - 134, height - 26, 124, 20).build());
    }

    private int infoY() {
        return height - 68;
    }

    /** The visible layer-name buttons, so a rename can relabel in place. */
    private final List<net.minecraft.client.gui.components.Button> layerButtons = new ArrayList<>();

    /**
     * Settings, the layer buttons, then the add and action buttons at the
     * bottom. The list scrolls once there are more layers than fit.
     */
    private void buildList() {
        layerButtons.clear();
        int y;

        addRenderableWidget(Button.builder(Component.translatable("gui.mm.effect_studio.settings"), b -> select(-1))
                .bounds(10, 28, 140, 16).build());

        // the add buttons sit at the bottom, Add Part lowest
        y = height - 48;
        // The list is laid out bottom-up. At height 240, Add Part sits at 192, Add layer at 174,
        // and the move, copy and delete row at 152 (only with a layer selected).
        int addPreset = presetNames.isEmpty() ? -1 : y;
        if (addPreset >= 0) y -= 18;
        int add = y;
        // copy/move/delete apply to the selected layer only
        y -= 22;
        int actions = selected >= 0 ? y : -1;

        // entries between the settings button and the buttons
        int listBottom = (selected >= 0 ? y : add) - 4;
        // Rows are 18 px from y 46. With a selection at height 240, the list bottom is 148, so
        // (148 - 46) / 18 = 5 layers fit.
        listFit = Math.max(1, (listBottom - 46) / 18);
        // Keeps the scroll in range after deletes or resizes. With fewer layers than fit, the
        // bound goes negative and the scroll clamps to 0.
        listScroll = Math.max(0, Math.min(listScroll, layers().size() - listFit));

        for (int i = listScroll, end = Math.min(layers().size(), listScroll + listFit); i < end; i++) {
            final var idx = i;
            int ry = 46 + (i - listScroll) * 18;
            boolean off = layerOff(i);

            // a filled dot is on - click it to switch the layer off
            addRenderableWidget(Button.builder(Component.literal(off ? "\u25CB" : "\u25CF")
                            .withStyle(off ? net.minecraft.ChatFormatting.GRAY : net.minecraft.ChatFormatting.GREEN),
                            b -> toggleLayer(idx))
                    .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.layer_on_tip")))
                    .bounds(10, ry, 16, 16).build());

            String label = (i == selected ? "> " : "") + (i + 1) + ". "
                    + font.plainSubstrByWidth(layerName(i), 96);

            layerButtons.add(addRenderableWidget(Button.builder(Component.literal(label)
                            .withStyle(off ? net.minecraft.ChatFormatting.DARK_GRAY : net.minecraft.ChatFormatting.WHITE),
                            b -> select(idx))
                    .bounds(28, ry, 122, 16).build()));
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.mm.effect_studio.add_layer"), b -> openLayerChooser())
                .bounds(10, add, 140, 16).build());
        if (addPreset >= 0)
            addRenderableWidget(Button.builder(Component.translatable("gui.mm.effect_studio.add_part"), b -> openPartChooser())
                    .bounds(10, addPreset, 140, 16).build());
        if (actions >= 0) {
            addRenderableWidget(Button.builder(Component.literal("^"), b -> move(-1))
                    .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.move_up")))
                    .bounds(10, actions, 20, 16).build());
            addRenderableWidget(Button.builder(Component.literal("v"), b -> move(1))
                    .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.move_down")))
                    .bounds(32, actions, 20, 16).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.mm.effect_studio.copy"), b -> {
                        // The copy is appended at the end and selected, not inserted next to the
                        // original.
                        layers().add(target().deepCopy());
                        select(layers().size() - 1);
                        apply();
                    }).tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.copy_tip")))
                    .bounds(54, actions, 44, 16).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.mm.effect_studio.remove"), b -> {
                        // After removing the layer, selection returns to Settings, since the index
                        // would otherwise point at the next layer or past the end.
                        layers().remove(selected);
                        select(-1);
                        apply();
                    }).tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.delete_layer_tip")))
                    .bounds(100, actions, 50, 16).build());
        }
    }

    /** Relabels the selected layer's list entry after its name changed. */
    private void refreshLayerLabel() {
        // Only the layers from listScroll on have buttons, so the selected layer's button sits at
        // selected - listScroll. Anything outside the visible window is left alone.
        var slot = selected - listScroll;

        if (selected < 0 || slot < 0 || slot >= layerButtons.size() || layerButtons.get(slot) == null) return;

        var off = layerOff(selected);

        // relabel in place - rebuilding the list would drop the typing focus on every keystroke
        layerButtons.get(slot).setMessage(Component.literal("> " + (selected + 1) + ". "
                        + font.plainSubstrByWidth(layerName(selected), 96))
                .withStyle(off ? net.minecraft.ChatFormatting.DARK_GRAY : net.minecraft.ChatFormatting.WHITE));
    }

    // -- Layer enable-on (absent means enabled) -------------------------------

    private boolean layerOff(int index) {
        // An absent or non-object "off" reads as on. Only a stored true switches the layer off.
        return layers().get(index).isJsonObject() && layers().get(index).getAsJsonObject().has("off")
                && layers().get(index).getAsJsonObject().get("off").getAsBoolean();
    }

    private void toggleLayer(int index) {
        if (!layers().get(index).isJsonObject()) return;
        var layer = layers().get(index).getAsJsonObject();
        // Switching back on removes the key instead of writing false, so enabled layers stay free
        // of it.
        if (layerOff(index)) layer.remove("off"); else layer.addProperty("off", true);
        apply();
        rebuildWidgets();
    }

    // -- Option/preset chooser (data-driven, scrollable) ----------------------

    /** Opens the centred scrollable modal over the screen. */
    private void openChooser(String title, List<String[]> entries, java.util.function.Consumer<Integer> action) {
        chooserOpen = true;
        chooserTitle = title;
        chooserEntries = entries;
        chooserAction = action;
        chooserScroll = 0;
    }

    /** Pick a layer type to append (friendly names + tooltip from lang). */
    private void openLayerChooser() {
        var entries = new ArrayList<String[]>();
        for (var t : TYPES) {
            var tip = "gui.mm.effect_studio.layer." + t + ".tip";
            entries.add(new String[]{typeName(t), I18n.exists(tip) ? I18n.get(tip) : ""});
        }
        // The chooser entries are built in TYPES order, so the picked index maps straight back to
        // a type.
        openChooser(I18n.get("gui.mm.effect_studio.choose_layer"), entries, i -> addLayer(TYPES.get(i)));
    }

    /** Pick a part to append - its layers are copied into the effect (names/tooltips from lang). */
    private void openPartChooser() {
        var entries = new ArrayList<String[]>();
        for (var p : presetNames) {
            var nm = "gui.mm.effect_studio.part." + p;
            var tip = nm + ".tip";
            entries.add(new String[]{I18n.exists(nm) ? I18n.get(nm) : pretty(p), I18n.exists(tip) ? I18n.get(tip) : ""});
        }
        openChooser(I18n.get("gui.mm.effect_studio.choose_part"), entries, i -> {
            // Each preset layer is deep-copied, so later edits never change the loaded library
            // part.
            for (var layer : presets.get(presetNames.get(i)).getAsJsonArray("layers"))
                layers().add(layer.deepCopy());
            select(layers().size() - 1);
            apply();
        });
    }

    /** New layer with its type plus a texture. */
    private void addLayer(String type) {
        var layer = new JsonObject();

        layer.addProperty("type", type);

        // a plausible starting sprite
        var texture = defaultTexture(type);
        if (texture != null) layer.addProperty("texture", texture.toString());

        layers().add(layer);
        select(layers().size() - 1);
        apply();
    }

    /** The first library texture that suits the layer - otherwise any, otherwise none. */
    private @Nullable ResourceLocation defaultTexture(String type) {
        // Picks a path substring per type. The first fx texture containing it wins, for example
        // "beam" for beam layers and "flow" for streams, drips and drops.
        String want = switch (type) { case "beam" -> "beam"; case "stream", "drip", "drops" -> "flow";
            case "seep" -> "white"; case "pool", "ripple" -> "pool"; case "emitter" -> "spark";
            default -> "glow"; };

        for (var rl : textures)
            if (rl.getPath().contains(want)) return rl;

        return textures.isEmpty() ? null : textures.get(0);
    }

    /** What each shown row is: a field, or the More toggle. */
    private final List<Row> rows = new ArrayList<>();
    private final Map<String, List<Button>> resets = new HashMap<>();

    private void buildRows() {
        rows.clear();

        var fields = fields();
        int more = 0;

        for (var f : fields) if (f.more()) more++;

        for (var f : fields) if (!f.more()) rows.add(new Row(f, 0));

        if (more > 0) {
            rows.add(new Row(null, more));

            if (showMore) for (var f : fields) if (f.more()) rows.add(new Row(f, 0));
        }

        // Clamps the form scroll after the row count changes, for example when More collapses. It
        // is never negative.
        scroll = Math.max(0, Math.min(scroll, rows.size() - rowsFit));

        for (int i = scroll, end = Math.min(rows.size(), scroll + rowsFit); i < end; i++)
            addRow(rows.get(i), rowsTop + (i - scroll) * ROW);
    }

    private void addRow(Row row, int y) {
        var f = row.field();

        if (f == null) {
            addRenderableWidget(Button.builder(Component.translatable(showMore
                            ? "gui.mm.effect_studio.fewer" : "gui.mm.effect_studio.more", row.hidden()),
                            b -> {
                                showMore = !showMore;
                                rebuildWidgets();
                            })
                    .bounds(panelX, y, width - 10 - panelX, 18).build());
            return;
        }

        switch (f.kind()) {
            case TOGGLE -> addToggle(f, y);
            case NUMBER -> addNumber(f, y);
            case PAIR -> addPair(f, y);
            case COLOR -> addColor(f, y);
            case TEXTURE -> addTexture(f, y);
            case CHOICE -> addChoice(f, y, f.options());
            case ANCHOR -> addAnchor(f, y);
            case TEXT -> addText(f, y);
        }

        if (f.kind() != Kind.TEXTURE) {
            var reset = Button.builder(net.minecraft.network.chat.Component.literal("\u21BA"), b -> {
                        target().remove(f.key());
                        apply();
                        rebuildWidgets();
                    }).tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.reset")))
                    .bounds(width - 28, y, 18, 18).build();

            // The reset is only live while the key is stored. An unset field already shows its
            // default.
            reset.active = target().has(f.key());
            resets.computeIfAbsent(f.key(), k -> new ArrayList<>()).add(reset);
            addRenderableWidget(reset);
        }
    }

    /** Lights up a field's reset - nothing is set until you change it. */
    private void touched(String key) {
        for (var reset : resets.getOrDefault(key, List.of())) reset.active = true;
    }

    private Component toggleText(boolean on) {
        return Component.translatable(on ? "gui.mm.effect_studio.toggle_on" : "gui.mm.effect_studio.toggle_off")
                .withStyle(on ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.GRAY);
    }

    private void addToggle(Field f, int y) {
        // The one-element array lets the click lambda flip the state it closes over.
        boolean[] on = {toggleValue(f)};
        addRenderableWidget(Button.builder(toggleText(on[0]), b -> {
                    on[0] = !on[0];
                    // An inverted field shows the opposite of what it stores. When the stored
                    // value would be false, the key is removed instead of written, so the default
                    // applies again.
                    boolean value = f.invert() != on[0]; // display polarity -> stored polarity
                    if (f.invert() && !value) target().remove(f.key());
                    else target().addProperty(f.key(), value);
                    b.setMessage(toggleText(on[0]));
                    // The reset only lights up when the toggle left the key stored.
                    if (target().has(f.key())) touched(f.key());
                    apply();
                }).bounds(ctrlX, y, 70, 18).build());
    }

    /** A toggle shows its effective state - including the default when unset. */
    private boolean toggleValue(Field f) {
        boolean value = Boolean.parseBoolean(f.def());
        var el = target().get(f.key());

        // A non-boolean stored value is ignored, and the default stands.
        if (el != null && el.isJsonPrimitive()) try { value = el.getAsBoolean(); } catch (Exception ignored) {}

        return f.invert() != value;
    }

    /** A slider over one component of a numeric field. */
    private void addNumber(Field f, int y) {
        int part = Math.max(0, f.part());
        double[] values = numberParts(f);
        NumberSlider slider = new NumberSlider(ctrlX, y, Math.min(ctrlW, 190), 18, "", f, values[Math.min(part, values.length - 1)],
                v -> {
                    // Re-reads all components at write time, so changing one component of a vector
                    // keeps the others as currently stored.
                    double[] now = numberParts(f);
                    now[Math.max(0, f.part())] = v;
                    writeNumberParts(f, now);
                    touched(f.key());
                    apply();
                });
        addRenderableWidget(slider);
    }

    private void addPair(Field f, int y) {
        // equal halves write a plain value, only a split writes the idle/working object
        double[] value = idleWorking(f);
        int gap = 4, half = (Math.min(ctrlW, 190) - gap) / 2;
        for (int i = 0; i < 2; i++) {
            final int part = i;
            var slider = new NumberSlider(ctrlX + i * (half + gap), y, half, 18,
                    I18n.get(i == 0 ? "gui.mm.effect_studio.pair_idle" : "gui.mm.effect_studio.pair_working"), f,
                    value[i], v -> {
                        double[] now = idleWorking(f);
                        now[part] = v;

                        // Equal halves are stored as one number, so idle 1 and working 1 store 1.
                        // Idle 1 and working 2 store {"idle": 1, "working": 2}.
                        if (now[0] == now[1]) target().add(f.key(), number(now[0]));
                        else {
                            var pair = new JsonObject();

                            pair.add("idle", number(now[0]));
                            pair.add("working", number(now[1]));
                            target().add(f.key(), pair);
                        }
                        touched(f.key());
                        apply();
                    });
            addRenderableWidget(slider);
        }
    }

    /** {idle, working} for a pair field - a plain value reads as both. */
    private double[] idleWorking(Field f) {
        double def = parse(f.def(), 0);
        double[] v = {def, def};
        var el = target().get(f.key());

        try {
            if (el != null && el.isJsonObject()) {
                var o = el.getAsJsonObject();
                // A pair object missing one side falls back to the default for that side only.
                // Non-numeric values leave the defaults in place.
                v[0] = o.has("idle") ? o.get("idle").getAsDouble() : def;
                v[1] = o.has("working") ? o.get("working").getAsDouble() : def;
            } else if (el != null && el.isJsonPrimitive()) {
                v[0] = el.getAsDouble();
                v[1] = v[0];
            }
        } catch (Exception ignored) {}

        return v;
    }

    /** All components of a numeric field - scalars and vectors alike. */
    private double[] numberParts(Field f) {
        int n = Math.max(1, f.count());
        String[] defs = f.def().split(",");
        double[] out = new double[n];
        var el = target().get(f.key());

        for (int i = 0; i < n; i++) {
            // Each component starts from its default. A short default repeats its last value, so
            // def "0,1" with count 3 gives 0, 1, 1. A stored scalar then fills every component.
            out[i] = parse(defs[Math.min(i, defs.length - 1)], 0); // short defaults repeat their last

            try {
                if (el != null && el.isJsonArray() && el.getAsJsonArray().size() > i) out[i] = el.getAsJsonArray().get(i).getAsDouble();
                else if (el != null && el.isJsonPrimitive()) out[i] = el.getAsDouble();
            } catch (Exception ignored) {}
        }

        return out;
    }

    private void writeNumberParts(Field f, double[] values) {
        // Collapses to a plain number when the field has one component, or when both halves of a
        // pair are equal, so [1, 1] is stored as 1. Three or more components always stay an array.
        if (f.count() <= 1 || values.length == 1 || values.length == 2 && values[0] == values[1]) {
            target().add(f.key(), number(values[0]));
        } else {
            var array = new JsonArray();
            for (double v : values) array.add(number(v));
            target().add(f.key(), array);
        }
    }

    private static double parse(String text, double fallback) {
        try { return Double.parseDouble(text.trim()); } catch (NumberFormatException ignored) { return fallback; }
    }

    /** Round-tripped maths leaves float dust - 0.3499999940395355 has no business in a file. */
    private static com.google.gson.JsonPrimitive number(double value) {
        // Rounds to six decimals, so 0.3499999940395355 * 1e6 = 349999.994 rounds to 350000 and
        // becomes 0.35. A result within 1e-9 of a whole number is written as an integer, so
        // 2.0000001 becomes 2.
        double rounded = Math.round(value * 1_000_000d) / 1_000_000d;
        return Math.abs(rounded - Math.rint(rounded)) < 1e-9
                ? new com.google.gson.JsonPrimitive((long) Math.rint(rounded))
                : new com.google.gson.JsonPrimitive(rounded);
    }

    /** The number control: a slider snapped to the field's step. */
    private static final class NumberSlider extends net.minecraft.client.gui.components.AbstractSliderButton {
        private final String prefix;

        private final double min, max, step;
        private final Consumer<Double> onChange;
        private double last = Double.NaN;

        NumberSlider(int x, int y, int width, int height, String prefix, Field f, double value, Consumer<Double> onChange) {
            super(x, y, width, height, net.minecraft.network.chat.Component.empty(), 0);

            this.prefix = prefix;
            // The range widens to hold the current value, so a stored 20 on a 0..10 field still
            // maps into the slider's 0..1 position instead of being clipped.
            this.min = Math.min(f.min(), value); // values outside the field's range stay representable
            this.max = Math.max(f.max(), value);
            this.step = f.step();
            this.onChange = onChange;

            // A zero-width range, with max equal to min, puts the knob at the start instead of
            // dividing by zero.
            this.value = max > min ? (value - min) / (max - min) : 0;
            setMessage(Component.literal(prefix + format(value)));
        }

        private double real() {
            double raw = min + value * (max - min);
            // Snaps to the field's step. For example, min 0, max 10, step 0.5 and slider position
            // 0.37 give raw 3.7, then round(7.4) = 7, then 3.5.
            raw = Math.round(raw / step) * step;
            // The clamp comes after snapping because a min that is not a multiple of step can snap
            // outside the range. For example, min 0.1 with step 0.25 snaps to 0, which clamps back
            // to 0.1.
            return Math.max(min, Math.min(max, Math.round(raw * 1e6) / 1e6));
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(prefix + format(real())));
        }

        @Override
        protected void applyValue() {
            double v = real();

            // applyValue fires on every drag step. Comparing against the last snapped value writes
            // to the JSON only when the snapped number actually changes.
            if (v != last) { last = v; onChange.accept(v); }
        }
    }

    /** Trims noise out of values - 2 not 2.000, 0.25 not 0.250. */
    private static String format(double v) {
        if (Math.abs(v - Math.rint(v)) < 1e-9) return Long.toString((long) Math.rint(v));

        String s = String.format(java.util.Locale.ROOT, "%.3f", v);

        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);

        return s;
    }

    private void addColor(Field f, int y) {
        // preset swatches first, then the hex field
        int col = 0, capacity = Math.max(0, Math.min(SWATCHES.length, (ctrlW - 22 - 58) / 13));

        for (int i = 0, n = capacity; i < n; i++) {
            final int rgb = SWATCHES[i];

            addRenderableWidget(new Swatch(ctrlX + 20 + col++ * 13, y + 3, rgb, () -> {
                writeColor(f, rgb);
                touched(f.key());
                apply();
                rebuildWidgets();
            }));
        }

        int x = ctrlX + 20 + col * 13;
        EditBox hex = new EditBox(font, x + 2, y, 56, 18, Component.literal(f.key()));

        hex.setMaxLength(7);
        // The filter admits partial input while typing. The responder only writes once six hex
        // digits are present.
        hex.setFilter(s -> s.matches("#?[0-9a-fA-F]{0,6}"));
        // Shown lower-case with a leading #, so 0xFF8A1A shows as "#ff8a1a".
        hex.setValue(String.format(java.util.Locale.ROOT, "#%06x", colorValue(f)));
        hex.setResponder(s -> {
            int rgb = hex(s);

            // "#ff8a1a" and "ff8a1a" both apply. Anything shorter, such as "#ff8a1", is ignored
            // until finished.
            if (rgb < 0 || s.length() != 6 && s.length() != 7) return;

            writeColor(f, rgb);
            touched(f.key());
            apply();
        });
        addRenderableWidget(hex);
    }

    /** #RRGGBB with a leading # optional. */
    private static int hex(String text) {
        var s = text.startsWith("#") ? text.substring(1) : text;

        if (s.length() != 6) return -1;

        try {
            return Integer.parseInt(s, 16);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** Components as stored, as strings. */
    private String[] colorParts(Field f) {
        int n = Math.max(1, f.count());
        String[] defs = f.def().split(",");
        String[] out = new String[n];
        var el = target().get(f.key());

        for (int i = 0; i < n; i++) {
            out[i] = defs[Math.min(i, defs.length - 1)].trim();

            try {
                if (el != null && el.isJsonArray() && el.getAsJsonArray().size() > i) out[i] = el.getAsJsonArray().get(i).getAsString();
                else if (el != null && el.isJsonPrimitive()) out[i] = el.getAsString();
            } catch (Exception ignored) {}
        }

        return out;
    }

    /** The field's colour, white when it is not a valid hex value. */
    private int colorValue(Field f) {
        var parts = colorParts(f);
        // The component index is clamped to the parts that exist. An invalid stored value shows as
        // white.
        int rgb = hex(parts[Math.max(0, Math.min(f.part(), parts.length - 1))]);

        return rgb < 0 ? 0xFFFFFF : rgb;
    }

    private void writeColor(Field f, int rgb) {
        var parts = colorParts(f);
        parts[Math.max(0, f.part())] = String.format(java.util.Locale.ROOT, "#%06x", rgb);

        // A colour whose first two components match is stored as one string instead of an array.
        if (parts.length == 1 || parts[0].equalsIgnoreCase(parts[1])) target().addProperty(f.key(), parts[0]);
        else {
            var array = new JsonArray();

            for (var part : parts) array.add(part);

            target().add(f.key(), array);
        }
    }

    /** The current texture as a button: click opens the picker. */
    private void addTexture(Field f, int y) {
        // Reads the "texture" key itself, whatever the field's key is.
        var current = target().has("texture") && target().get("texture").isJsonPrimitive() ? target().get("texture").getAsString() : "";

        var label = current.isEmpty() ? Component.translatable("gui.mm.effect_studio.texture_none")
                : Component.literal(font.plainSubstrByWidth(textureName(current), ctrlW - 28));

        // leaves room for the thumbnail drawn beside it
        addRenderableWidget(Button.builder(label, b -> openPicker())
                .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.texture_pick")))
                .bounds(ctrlX + 22, y, Math.min(ctrlW - 22, 168), 18).build());
    }

    /** The file's own name, without folder or extension. */
    private static String textureName(String value) {
        var rl = ResourceLocation.tryParse(value);

        if (rl == null) return value;

        var path = rl.getPath();
        var name = path.substring(path.lastIndexOf('/') + 1);

        if (name.endsWith(".png")) name = name.substring(0, name.length() - 4);

        // the studio's own art reads bare - other namespaces keep their tag
        return rl.getNamespace().equals("mm") ? name : rl.getNamespace() + ": " + name;
    }

    /** Which anchor shapes a field accepts, by layer and field. */
    private java.util.Set<String> anchorKinds(Field f) {
        var layer = type(target());
        if (layer.equals("stream") && f.key().equals("to")
                || layer.equals("drip") && f.key().equals("to")
                || layer.equals("pool") && f.key().equals("to")) return java.util.Set.of("height", "point");
        if (layer.equals("seep") && f.key().equals("top")) return java.util.Set.of("height");
        // A glow offers point anchors only when its mode is explicitly stored as "halo". Unset
        // reads as faces, which takes areas.
        if (layer.equals("glow") && f.key().equals("at")) // a halo sits on a point, other modes cover an area
            return target().has("mode") && "halo".equals(choiceMode()) ? java.util.Set.of("point") : java.util.Set.of("area");

        return java.util.Set.of("point");
    }

    /** The glow's mode, defaulting to faces. */
    private String choiceMode() {
        var el = target().get("mode");

        return el == null || !el.isJsonPrimitive() ? "faces" : el.getAsString();
    }

    /** The shape an anchor describes: a number is a height, an array a point, anything else an area. */
    private String anchorKind(com.google.gson.JsonElement anchor) {
        // A numeric anchor is a height, an array is a point, and objects or strings count as
        // areas.
        if (anchor.isJsonPrimitive() && anchor.getAsJsonPrimitive().isNumber()) return "height";

        return anchor.isJsonArray() ? "point" : "area";
    }

    /** The anchor choices: the selected effect's anchors that fit the field. */
    private List<String> anchorOptions(Field f) {
        var names = new ArrayList<String>();

        // a field only offers the anchors shaped like it
        if (session.selected >= 0 && session.selected < session.effects.size()) {
            var effect = session.effects.get(session.selected);

            if (effect.has("anchors") && effect.get("anchors").isJsonObject()) {
                var kinds = anchorKinds(f);

                for (var entry : effect.getAsJsonObject("anchors").entrySet())
                    if (kinds.contains(anchorKind(entry.getValue()))) names.add(entry.getKey());
            }
        }

        // the current value stays listed even when no anchor matches it
        var current = choiceValue(f);

        // Put first so the cycling button starts from the value that is actually stored.
        if (!current.isEmpty() && !names.contains(current)) names.add(0, current);

        // With no anchors and no stored value, the list still holds one entry, so cycling has
        // something to land on.
        if (names.isEmpty()) names.add(f.def()); // nothing to offer: the default

        return names;
    }

    private void addAnchor(Field f, int y) {
        // a point field gains a button that places a new spot in the studio
        if (anchorKinds(f).contains("point") && selected >= 0 && session.selected >= 0 && parent instanceof EffectStudioScreen st) {
            int hw = Math.min(ctrlW, 168) - 22;
            addChoice(f, y, anchorOptions(f), hw);
            addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.literal("+"), b -> {
                        var name = freeSpotName(type(target()) + "_spot");
                        // The target is captured now because this screen is replaced below. The
                        // previous value is deep-copied before being overwritten, then handed over
                        // with the new name.
                        var layer = target(); // this screen closes; resolve it now
                        var prev = layer.has(f.key()) ? layer.get(f.key()).deepCopy() : null;
                        layer.addProperty(f.key(), name);
                        touched(f.key());
                        apply();
                        // The name is stored and previewed before control passes back to the
                        // studio.
                        st.startNewSpot(name, selected, f.key(), prev);
                        minecraft.setScreen(parent);
                    })
                    .tooltip(Tooltip.create(Component.translatable("gui.mm.effect_studio.new_spot.tip")))
                    .bounds(ctrlX + hw + 4, y, 18, 18).build());
            return;
        }

        addChoice(f, y, anchorOptions(f));
    }

    /** base, or base_2, base_3... not taken by this effect's anchors or any layer's string value. */
    private String freeSpotName(String base) {
        var taken = new java.util.HashSet<String>();
        var effect = session.effects.get(session.selected);

        if (effect.has("anchors") && effect.get("anchors").isJsonObject()) taken.addAll(effect.getAsJsonObject("anchors").keySet());

        for (var entry : layers())
            if (entry.isJsonObject()) for (var v : entry.getAsJsonObject().entrySet())
                if (v.getValue().isJsonPrimitive() && v.getValue().getAsJsonPrimitive().isString()) taken.add(v.getValue().getAsString());

        var name = base;

        // Counts up from 2 until the name is free, so a taken "beam_spot" becomes "beam_spot_2".
        for (int i = 2; taken.contains(name); i++) name = base + "_" + i;

        return name;
    }

    /** The field's current value as text - the default when unset. */
    private String choiceValue(Field f) {
        var el = target().get(f.key());

        if (el == null || el.isJsonNull()) return f.def();

        return el.isJsonPrimitive() ? el.getAsString() : text(el);
    }

    /** A field's option label - friendly when the lang has one, the raw value otherwise. */
    private net.minecraft.network.chat.Component optionText(Field f, String value) {
        var key = "gui.mm.effect_studio.opt." + f.key() + "." + value;

        return I18n.exists(key) ? net.minecraft.network.chat.Component.translatable(key)
                : net.minecraft.network.chat.Component.literal(value);
    }

    /** Click cycles to the next option. */
    private void addChoice(Field f, int y, List<String> options) {
        addChoice(f, y, options, Math.min(ctrlW, 168));
    }

    private void addChoice(Field f, int y, List<String> options, int width) {
        String[] current = {choiceValue(f)};

        addRenderableWidget(Button.builder(optionText(f, current[0]), b -> {
                    // A value not among the options gives indexOf -1, so the click lands on the
                    // first option. The last option wraps to the first.
                    current[0] = options.get((options.indexOf(current[0]) + 1) % options.size());
                    target().addProperty(f.key(), current[0]);
                    b.setMessage(optionText(f, current[0]));
                    touched(f.key());
                    apply();
                }).bounds(ctrlX, y, width, 18).build());
    }

    /** Free text - the layer's name, a comma-separated palette, or any parsed value. */
    private void addText(Field f, int y) {
        var box = new EditBox(font, ctrlX, y, Math.min(ctrlW, 168), 18, Component.literal(f.key()));

        box.setMaxLength(512);
        box.setValue(target().has(f.key()) ? text(target().get(f.key())) : "");

        if (!f.def().isEmpty()) box.setHint(Component.literal(f.def()).withStyle(net.minecraft.ChatFormatting.DARK_GRAY));

        box.setResponder(s -> {
            // A name only changes the list label, which is relabelled in place. Rebuilding would
            // drop the text box's focus while typing.
            if (f.key().equals("name")) {
                // blank removes the name: the list shows the type name again
                if (s.isBlank()) target().remove("name");
                else target().addProperty("name", s);
                refreshLayerLabel();
            } else if (f.key().equals("palette")) {
                // "ff00ff, 400080" - a blank field removes the palette
                var array = new JsonArray();

                for (var hexColour : s.split(",")) {
                    var value = hexColour.trim();

                    if (!value.isEmpty()) array.add(value);
                }

                if (array.isEmpty()) target().remove("palette");
                else target().add("palette", array);
            } else {
                // Other keys go through the shared text parser. Blank input removes the key.
                var parsed = EffectLayersScreen.parse(s);

                if (parsed == null) target().remove(f.key());
                else target().add(f.key(), parsed);
            }

            touched(f.key());
            apply();
        });

        addRenderableWidget(box);
    }

    private void buildRaw() {
        String[] keys = FxSchema.rawKeys(fields());

        // rawKeys holds key and hint pairs, so there are keys.length / 2 rows. The scroll counts
        // rows, which is why the loop starts at scroll * 2.
        scroll = Math.max(0, Math.min(scroll, keys.length / 2 - rowsFit));

        for (int i = scroll * 2, y = rowsTop; i < keys.length && y < rowsTop + rowsFit * ROW; i += 2, y += ROW) {
            var key = keys[i];
            var box = new EditBox(font, ctrlX, y, ctrlW, 18, Component.literal(key));

            box.setMaxLength(512);
            box.setValue(target().has(key) ? text(target().get(key)) : "");
            box.setHint(Component.literal(keys[i + 1]).withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            box.setResponder(s -> {
                var parsed = parse(s);
                if (parsed == null) target().remove(key);
                else target().add(key, parsed);
                apply();
            });
            addRenderableWidget(box);

            // steps through the fx textures
            if (key.equals("texture") && !textures.isEmpty())
                addRenderableWidget(Button.builder(net.minecraft.network.chat.Component.literal(">"), b -> {
                    // An unparsable or unlisted value gives indexOf -1, so the button starts from
                    // the first texture. It wraps after the last one.
                    int at = (textures.indexOf(ResourceLocation.tryParse(box.getValue())) + 1) % textures.size();
                    box.setValue(textures.get(at).toString());
                }).bounds(ctrlX + ctrlW + 2, y, 16, 18).build());
        }
    }

    private void select(int index) {
        // keep the selection visible in the list
        if (index >= 0 && index < listScroll) listScroll = index;
        else if (index >= listScroll + listFit) listScroll = index - listFit + 1;

        selected = index;
        scroll = 0;
        showMore = false;
        rebuildWidgets();
    }

    /** Swap with the neighbour in the layer array. */
    private void move(int by) {
        int other = selected + by;

        // Moving past either end does nothing.
        if (other < 0 || other >= layers().size()) return;

        var layer = layers().get(selected);

        layers().set(selected, layers().get(other));
        layers().set(other, layer);
        select(other);
        apply();
    }

    /** Pushes the edit into the preview now - every change is visible immediately. */
    private void apply() {
        try {
            FxManager.preview(id, json);
            error = null;
        } catch (Exception e) {
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    // -- Scalar <-> text ------------------------------------------------------

    /** "0.5" -> 0.5, "x" -> "x"; blank -> null (key removed); "ff0000, 7a1540" -> [..]; "idle / working" -> pair. */
    static @Nullable JsonElement parse(String text) {
        // idle / working pair
        int slash = text.indexOf(" / ");

        // Pairs are checked before lists, so "1, 2 / 3" gives idle [1, 2] and working 3. "0.5 / 1"
        // gives {"idle": 0.5, "working": 1}; a blank half is left out, so "0.5 / " gives {"idle": 0.5}.
        if (slash >= 0) {
            var pair = new JsonObject();
            var idle = parse(text.substring(0, slash));
            var working = parse(text.substring(slash + 3));
            if (idle != null) pair.add("idle", idle);
            if (working != null) pair.add("working", working);
            return pair.size() == 0 ? null : pair;
        }

        text = text.trim();

        if (text.isEmpty()) return null;

        // lists - commas separate
        if (text.contains(",")) {
            var array = new JsonArray();

            // Blank pieces are dropped, so "1,,2" gives [1, 2]. Each piece is parsed on its own,
            // so numbers and text can mix.
            for (var part : text.split(",")) {
                var value = parse(part);

                if (value != null) array.add(value);
            }

            return array;
        }

        // booleans are lowercase only
        if (text.equals("true") || text.equals("false")) return new JsonPrimitive(Boolean.parseBoolean(text));

        try {
            // Every number is parsed as a double, so "3" is stored as the number 3, not the text.
            return new JsonPrimitive(Double.parseDouble(text));
        } catch (NumberFormatException ignored) {
            return new JsonPrimitive(text);
        }
    }

    /** Readable text for any element - lists join with ", ", idle/working pairs with " / ", both read back by {@link #parse}. */
    static String text(com.google.gson.JsonElement value) {
        // Only the halves that are there: {"idle": 0.4} gives "0.4 / ".
        if (value instanceof JsonObject pair && (pair.has("idle") || pair.has("working")))
            return (pair.has("idle") ? text(pair.get("idle")) : "") + " / " + (pair.has("working") ? text(pair.get("working")) : "");

        if (value.isJsonArray()) {
            var parts = new ArrayList<String>();
            value.getAsJsonArray().forEach(e -> parts.add(text(e)));
            return String.join(", ", parts);
        }

        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            double n = value.getAsDouble();
            // Whole numbers print without a fraction, so 2.0 shows as "2" and 0.25 as "0.25". This
            // matches what parse reads back.
            return n == Math.rint(n) ? Long.toString((long) n) : Double.toString(n);
        }

        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    // -- Rendering ------------------------------------------------------------

    /**
     * A field's lang key: a layer-specific (or effect-specific) key beats the
     * shared one for the field.
     */
    private String fieldKey(Field f, String suffix) {
        var layer = selected < 0 ? "effect" : type(target());
        // A vector field's label names its component. For example, part 1 of a beam's two-part
        // field tries "f.beam.<key>.1" before the shared "f.<key>.1".
        var slot = f.count() > 1 ? "." + f.part() : "";
        var specific = "gui.mm.effect_studio.f." + layer + "." + f.key() + slot + suffix;

        return I18n.exists(specific) ? specific : "gui.mm.effect_studio.f." + f.key() + slot + suffix;
    }

    private String fieldName(Field f) {
        var key = fieldKey(f, "");

        return I18n.exists(key) ? I18n.get(key) : pretty(f.key());
    }

    private String fieldTip(Field f) {
        var key = fieldKey(f, ".tip");
        var text = I18n.exists(key) ? I18n.get(key) : "";

        // pair fields also explain the idle/working split
        return f.kind() == Kind.PAIR ? (text + " " + I18n.get("gui.mm.effect_studio.pair_tip")).trim() : text;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (chooserOpen) {
            // Each wheel notch moves one row. Only the bottom is clamped here, and the upper bound
            // is clamped when painting.
            chooserScroll = Math.max(0, chooserScroll - (int) Math.signum(sy));
            return true;
        }
        if (pickerOpen) {
            pickerScroll = Math.max(0, pickerScroll - (int) Math.signum(sy));
            return true;
        }
        // over the layer list (which scrolls only once it outgrows the space)
        if (mx < panelX - 4 && my > 44) {
            listScroll = Math.max(0, listScroll - (int) Math.signum(sy));
            rebuildWidgets();
            return true;
        }
        if (mx >= panelX) {
            scroll -= (int) Math.signum(sy);
            if (scroll < 0) scroll = 0;
            rebuildWidgets();
            return true;
        }

        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (chooserOpen) {
            // Key 256 is GLFW's Escape. Every other key is swallowed while the chooser is open.
            if (key == 256) chooserOpen = false; // esc closes the modal, not the screen
            return true;
        }
        if (pickerOpen) {
            if (key == 256) // esc closes the picker, not the screen
                pickerOpen = false;
            else
                pickerSearch.keyPressed(key, scan, mods);

            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    /** Escape goes back to the studio, as Back does. */
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean charTyped(char c, int mods) {
        if (pickerOpen) {
            pickerSearch.charTyped(c, mods);
            return true;
        }
        return super.charTyped(c, mods);
    }

    /** Centred box sized to the entries, capped by the screen (the list scrolls). */
    private int[] chooserBox() {
        int w = Math.min(width - 40, 360);
        // Sized to the entries. Five entries give 30 + 5 * 26 = 160 px, capped to 60 px less than
        // the window.
        int h = Math.min(height - 60, 30 + chooserEntries.size() * 26);
        return new int[]{(width - w) / 2, (height - h) / 2, w, h};
    }

    private int chooserRows() {
        // Entry rows are 26 px below a 22 px title, and at least one row always shows.
        return Math.max(1, (chooserBox()[3] - 30) / 26);
    }

    private int chooserIndexAt(double mx, double my) {
        var b = chooserBox();
        if (mx < b[0] + 6 || mx >= b[0] + b[2] - 6 || my < b[1] + 22) return -1;
        int row = (int) (my - (b[1] + 22)) / 26;
        // Rows beyond those painted do not map to an entry. The caller still checks the index
        // against the entry count.
        return row >= chooserRows() ? -1 : chooserScroll + row;
    }

    private void renderChooser(GuiGraphics g, int mx, int my) {
        g.pose().pushPose();
        // Drawn 400 deep so the modal covers every widget painted before it.
        g.pose().translate(0, 0, 400);
        g.fill(0, 0, width, height, 0xA0000000);
        var b = chooserBox();
        g.fill(b[0] - 1, b[1] - 1, b[0] + b[2] + 1, b[1] + b[3] + 1, 0xFF8080A0);
        g.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], 0xFF1E1E28);
        g.drawString(font, chooserTitle, b[0] + 8, b[1] + 6, 0xFFFFFF);
        int rows = chooserRows();
        // Clamped here, where the row count is known, so overscrolling with the wheel cannot leave
        // blank rows.
        chooserScroll = Math.max(0, Math.min(chooserScroll, Math.max(0, chooserEntries.size() - rows)));
        int hover = chooserIndexAt(mx, my);
        for (int r = 0; r < rows; r++) {
            int idx = chooserScroll + r;
            if (idx >= chooserEntries.size()) break;
            int yy = b[1] + 22 + r * 26;
            g.fill(b[0] + 6, yy, b[0] + b[2] - 6, yy + 24, idx == hover ? 0xFF3A4A66 : 0xFF2A2A38);
            g.drawString(font, font.plainSubstrByWidth(chooserEntries.get(idx)[0], b[2] - 24), b[0] + 10, yy + 3, 0xFFFFFF);
            g.drawString(font, font.plainSubstrByWidth(chooserEntries.get(idx)[1], b[2] - 24), b[0] + 10, yy + 13, 0xA0A0A0);
        }
        g.pose().popPose();
    }

    /** Picker header buttons (lang key suffixes); 0-2 switch mode, 3 opens the folder, 4 reloads packs. */
    private static final String[] PICKER_BUTTONS = {"effects", "fluids", "all", "folder", "reload"};

    private int[] pickerBox() {
        int w = Math.min(width - 40, 420), h = Math.min(height - 40, 330);
        return new int[]{(width - w) / 2, (height - h) / 2, w, h};
    }

    private int pickerCols() {
        // Cells are 44 px after 8 px margins. A 420 px box gives (420 - 16) / 44 = 9 columns.
        return Math.max(1, (pickerBox()[2] - 16) / CELL);
    }

    private int pickerRows() {
        // A 330 px box gives (330 - 42 - 30) / 44 = 5 rows.
        return Math.max(1, (pickerBox()[3] - GRID_TOP - GRID_FOOT) / CELL);
    }

    /** Header button rects, right-aligned - shared by paint and click so they cannot drift. */
    private int[][] pickerButtonRects(int[] box) {
        var rects = new int[PICKER_BUTTONS.length][];
        int x = box[0] + box[2] - 8;
        // Laid out right to left from 8 px inside the edge, each as wide as its label plus 10,
        // with 2 px gaps.
        for (int i = PICKER_BUTTONS.length - 1; i >= 0; i--) {
            int bw = font.width(Component.translatable("gui.mm.effect_studio.texture_btn." + PICKER_BUTTONS[i])) + 10;
            x -= bw;
            rects[i] = new int[]{x, box[1] + 4, bw, 14};
            x -= 2;
        }
        return rects;
    }

    private void pickerButtonPressed(int i) {
        switch (i) {
            // A mode switch drops the cached list and returns to the top.
            case 0, 1, 2 -> { pickerMode = i; pickerCache = null; pickerScroll = 0; }
            case 3 -> openTextureFolder();
            default -> reloadTextures();
        }
    }

    /** The cell under the cursor, or -1. */
    private int pickerIndexAt(double mx, double my) {
        var box = pickerBox();
        int cols = pickerCols();
        int cx = (int) ((mx - box[0] - 8) / CELL), cy = (int) ((my - box[1] - GRID_TOP) / CELL);

        // The index does not check the list length, so callers test it against the list.
        return mx < box[0] + 8 || my < box[1] + GRID_TOP || cx >= cols || cy >= pickerRows() ? -1
                : (pickerScroll + cy) * cols + cx;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (chooserOpen) {
            var b = chooserBox();
            // A click outside the box closes the chooser without picking. A click inside it never
            // reaches the screen.
            if (mx < b[0] || mx >= b[0] + b[2] || my < b[1] || my >= b[1] + b[3]) { chooserOpen = false; return true; }
            int idx = chooserIndexAt(mx, my);
            if (button == 0 && idx >= 0 && idx < chooserEntries.size()) {
                chooserOpen = false;
                chooserAction.accept(idx);
            }
            return true;
        }

        if (!pickerOpen) return super.mouseClicked(mx, my, button);

        var box = pickerBox();

        // a click outside closes the picker, not the screen
        if (mx < box[0] || mx >= box[0] + box[2] || my < box[1] || my >= box[1] + box[3]) {
            pickerOpen = false;
            return true;
        }

        if (button == 0) {
            for (int i = 0; i < PICKER_BUTTONS.length; i++) {
                var r = pickerButtonRects(box)[i];
                if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
                    pickerButtonPressed(i);
                    return true;
                }
            }
            // Any left click inside the box that misses a header button keeps the search focused,
            // so typing keeps filtering.
            pickerSearch.mouseClicked(mx, my, button);
            pickerSearch.setFocused(true);
        }

        int i = pickerIndexAt(mx, my);
        var list = pickerList();

        if (button == 0 && i >= 0 && i < list.size()) {
            // Always writes the "texture" key of the current target.
            target().addProperty("texture", list.get(i).toString());
            pickerOpen = false;
            apply();
            rebuildWidgets(); // the field button shows the new name
        }

        return true;
    }

    /** A texture's {@code {kind, width, height}} - kind 0 unreadable, 1 transparent corner, 2 black corner, 3 other or oversized; cached. */
    private int[] info(ResourceLocation texture) {
        // Decoded once per texture until refreshTextures clears the cache after a reload.
        return textureInfo.computeIfAbsent(texture, EffectLayersScreen::readInfo);
    }

    private static int[] readInfo(ResourceLocation texture) {
        var manager = Minecraft.getInstance().getResourceManager();

        try (var stream = manager.open(texture)) {
            var bytes = stream.readAllBytes();

            // oversized PNGs skip the decode: PNG stores the size big-endian
            // right after the signature
            if (bytes.length >= 24 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
                // PNG keeps the IHDR width in bytes 16 to 19 and the height in 20 to 23,
                // big-endian. For example 00 00 02 00 reads as 512. The top byte needs no mask
                // because shifting it by 24 pushes its sign extension out.
                int w = bytes[16] << 24 | (bytes[17] & 0xFF) << 16 | (bytes[18] & 0xFF) << 8 | (bytes[19] & 0xFF);
                int h = bytes[20] << 24 | (bytes[21] & 0xFF) << 16 | (bytes[22] & 0xFF) << 8 | (bytes[23] & 0xFF);

                // An oversized image returns kind 3 with its real size, and the decode is skipped.
                // The thumbnail then shows an ellipsis instead of uploading a huge texture.
                if (w > MAX_PREVIEW || h > MAX_PREVIEW) return new int[]{3, w, h};
            }

            return decodeInfo(bytes);
        } catch (Exception e) {
            // An unreadable or missing resource reports kind 0 with a 1x1 size. The size stays
            // non-zero, so later min, max and modulo maths on it cannot divide by zero.
            return new int[]{0, 1, 1};
        }
    }

    private static int[] decodeInfo(byte[] bytes) {
        try (var image = NativeImage.read(new ByteArrayInputStream(bytes))) {
            // the top-left corner decides: transparent, black, or anything else
            int corner = image.getPixelRGBA(0, 0);
            // The top byte is alpha, so a zero there means a transparent corner. Zero in the low
            // 24 bits means an opaque black corner.
            int kind = corner >>> 24 == 0 ? 1 : (corner & 0xFFFFFF) == 0 ? 2 : 3;
            return new int[]{kind, image.getWidth(), image.getHeight()};
        } catch (Exception e) {
            return new int[]{0, 1, 1};
        }
    }

    /**
     * A texture thumbnail - a strip of square frames shows its first frame,
     * oversized textures show an ellipsis, unreadable ones a question mark.
     */
    private void thumb(GuiGraphics g, @org.jetbrains.annotations.Nullable ResourceLocation texture, int x, int y, int size) {
        g.fill(x, y, x + size, y + size, 0xFF101010);

        if (texture == null) return;

        var info = info(texture);

        if (info[0] == 0) {
            g.drawCenteredString(font, "?", x + size / 2, y + size / 2 - 4, 0xFF5555);
        } else if (info[1] > MAX_PREVIEW || info[2] > MAX_PREVIEW) {
            g.drawCenteredString(font, "\u2026", x + size / 2, y + size / 2 - 4, 0xFFAAAAAA);
        } else if (info[1] != info[2] && Math.max(info[1], info[2]) % Math.min(info[1], info[2]) == 0) {
            // a strip of frames: draw only the first square
            g.blit(texture, x, y, size, size, 0, 0, Math.min(info[1], info[2]), Math.min(info[1], info[2]), info[1], info[2]);
        } else {
            g.blit(texture, x, y, size, size, 0, 0, info[1], info[2], info[1], info[2]);
        }
    }

    // The game keeps running behind the studio.
    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);

        g.drawString(font, title, 10, 10, 0xFFFFFF);

        int w = width - panelX - 10;
        String heading = selected < 0 ? I18n.get("gui.mm.effect_studio.settings") : typeName(type(target()));
        String summary = selected < 0 ? "gui.mm.effect_studio.settings.tip" : "gui.mm.effect_studio.layer." + type(target()) + ".tip";

        g.drawString(font, heading, panelX, 8, 0xFFFFFF);

        if (I18n.exists(summary))
            g.drawWordWrap(font, Component.translatable(summary), panelX, 20, w, 0xA0A0A0);

        if (expert) renderRawLabels(g);
        else renderRows(g, mx, my);

        String warning = selected < 0 ? null : textureWarning(target());
        // A preview error takes the status line before any texture warning.
        if (error != null) g.drawString(font, font.plainSubstrByWidth(error, width - 250), 100, height - 20, 0xFF5555);
        else if (warning != null) g.drawString(font, font.plainSubstrByWidth(Component.translatable(warning).getString(), width - 250), 100, height - 20, 0xFFAA00);

        // The empty-effect hint sits just under the visible rows.
        if (layers().isEmpty() && selected < 0 && !expert)
            g.drawWordWrap(font, Component.translatable("gui.mm.effect_studio.no_layers"),
                    panelX, rowsTop + Math.min(rows.size(), rowsFit) * ROW + 8, w, 0xFFD040);

        if (pickerOpen) renderPicker(g, mx, my, pt);
        if (chooserOpen) renderChooser(g, mx, my);
    }

    /** The expert editor's labels: the plain key beside each raw value field. */
    private void renderRawLabels(GuiGraphics g) {
        String[] keys = FxSchema.rawKeys(fields());

        for (int i = scroll * 2, y = rowsTop; i < keys.length && y < rowsTop + rowsFit * ROW; i += 2, y += ROW)
            g.drawString(font, keys[i], panelX, y + 5, 0xC0C0C0);
    }

    /**
     * The form's friendly labels, with the hovered field's description shown
     * under the form.
     */
    private void renderRows(GuiGraphics g, int mx, int my) {
        Field hovered = null;

        for (int i = scroll, end = Math.min(rows.size(), scroll + rowsFit); i < end; i++) {
            var f = rows.get(i).field();
            int y = rowsTop + (i - scroll) * ROW;

            if (f == null) continue;

            boolean over = mx >= panelX && mx < width - 8 && my >= y && my < y + ROW;

            if (over) hovered = f;

            g.drawString(font, font.plainSubstrByWidth(fieldName(f), ctrlX - panelX - 6), panelX, y + 5,
                    f.more() ? 0xB0B0B0 : 0xE0E0E0);

            if (f.kind() == Kind.COLOR) {
                g.fill(ctrlX, y + 1, ctrlX + 16, y + 17, 0xFFFFFFFF);
                g.fill(ctrlX + 1, y + 2, ctrlX + 15, y + 16, 0xFF000000 | colorValue(f));
            } else if (f.kind() == Kind.TEXTURE) {
                // the texture's thumbnail next to its button
                var current = target().has("texture") && target().get("texture").isJsonPrimitive()
                        ? target().get("texture").getAsString() : "";
                thumb(g, current.isEmpty() ? null : ResourceLocation.tryParse(current), ctrlX, y, 18);
            }
        }

        // the content is taller than the window - the bar shows where you are
        if (rows.size() > rowsFit) {
            // The bar's height follows the share of rows visible. 12 rows with 5 fitting gives
            // track 110 and bar max(10, 110 * 5 / 12) = 45. It moves 65 px over 7 scroll steps.
            int top = rowsTop, track = rowsFit * ROW, bar = Math.max(10, track * rowsFit / rows.size());
            int by = top + (track - bar) * scroll / Math.max(1, rows.size() - rowsFit);

            g.fill(width - 6, top, width - 3, top + track, 0x40FFFFFF);
            g.fill(width - 6, by, width - 3, by + bar, 0xC0FFFFFF);
        }

        if (hovered != null) {
            g.drawString(font, fieldName(hovered), panelX, infoY(), 0xFFFFFF);

            String tip = fieldTip(hovered);

            if (!tip.isEmpty()) g.drawWordWrap(font, Component.literal(tip), panelX, infoY() + 11, width - panelX - 20, 0xA0A0A0);
        }
    }

    /** The texture picker overlay - header buttons switch mode, the grid picks. */
    private void renderPicker(GuiGraphics g, int mx, int my, float pt) {
        g.pose().pushPose();
        g.pose().translate(0, 0, 400); // above every widget
        g.fill(0, 0, width, height, 0xA0000000); // dim the studio
        var box = pickerBox();
        // panel: outline, fill, title
        g.fill(box[0] - 1, box[1] - 1, box[0] + box[2] + 1, box[1] + box[3] + 1, 0xFF8080A0);
        g.fill(box[0], box[1], box[0] + box[2], box[1] + box[3], 0xFF1E1E28);
        g.drawString(font, Component.translatable("gui.mm.effect_studio.texture_pick"), box[0] + 8, box[1] + 8, 0xFFFFFF);

        // header buttons, right-aligned
        String[] labels = new String[PICKER_BUTTONS.length];
        for (int i = 0; i < labels.length; i++) labels[i] = Component.translatable("gui.mm.effect_studio.texture_btn." + PICKER_BUTTONS[i]).getString();
        var rects = pickerButtonRects(box);
        String hoveredTip = null;
        for (int i = 0; i < rects.length; i++) {
            var r = rects[i];
            boolean over = mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
            // A mode button shows active for the current mode, and the reload button while a
            // reload is running.
            boolean active = i < 3 && i == pickerMode || i == 4 && reloadingTextures;
            g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], active ? 0xFF3A6A4A : over ? 0xFF4A4A60 : 0xFF2E2E40);
            g.renderOutline(r[0], r[1], r[2], r[3], over ? 0xFFFFFFFF : 0xFF606078);
            g.drawCenteredString(font, labels[i], r[0] + r[2] / 2, r[1] + 3, 0xFFFFFF);
            if (over) hoveredTip = PICKER_BUTTONS[i];
        }

        // the search box is a real widget, placed under the header each frame
        pickerSearch.setX(box[0] + 8);
        // The search box is placed every frame because the box follows the window size.
        pickerSearch.setY(box[1] + 24);
        pickerSearch.setWidth(box[2] - 16);
        pickerSearch.render(g, mx, my, pt);
        if (pickerSearch.getValue().isEmpty())
            g.drawString(font, Component.translatable("gui.mm.effect_studio.texture_search"), box[0] + 12, box[1] + 27, 0xFF707080);

        var list = pickerList();
        // Grid rows round up, so 23 textures in 9 columns take 3 rows.
        int cols = pickerCols(), rows = pickerRows(), total = (list.size() + cols - 1) / cols;

        // Clamped every frame because filtering or a mode switch can shrink the list below the
        // current scroll.
        pickerScroll = Math.max(0, Math.min(pickerScroll, Math.max(0, total - rows)));

        var current = target().has("texture") && target().get("texture").isJsonPrimitive() ? target().get("texture").getAsString() : "";
        int hovered = pickerIndexAt(mx, my);

        for (int row = 0; row < rows; row++)
            for (int col = 0; col < cols; col++) {
                int i = (pickerScroll + row) * cols + col;
                // Past the last texture the rest of the row is skipped, and every later row stops
                // at once.
                if (i >= list.size()) break;
                int x = box[0] + 8 + col * CELL, y = box[1] + GRID_TOP + row * CELL;
                var texture = list.get(i);

                boolean sel = texture.toString().equals(current);
                g.fill(x, y, x + CELL - 4, y + CELL - 4, sel ? 0xFF50C878 : i == hovered ? 0xFFFFFFFF : 0xFF404050);

                thumb(g, texture, x + 2, y + 2, 36);
            }

        // the scroll bar - a filtered list jumps in size, position alone cannot read it
        if (total > rows) {
            int top = box[1] + GRID_TOP, track = rows * CELL - 4;
            int bar = Math.max(10, track * rows / total);
            int by = top + (track - bar) * pickerScroll / Math.max(1, total - rows);
            g.fill(box[0] + box[2] - 6, top, box[0] + box[2] - 3, top + track, 0x40FFFFFF);
            g.fill(box[0] + box[2] - 6, by, box[0] + box[2] - 3, by + bar, 0xC0FFFFFF);
        }

        int fy = box[1] + box[3] - GRID_FOOT + 6;

        if (hovered >= 0 && hovered < list.size())
            g.drawString(font, font.plainSubstrByWidth(list.get(hovered).toString(), box[2] - 16), box[0] + 8, fy, 0xE0E0E0);
        else if (folderError != null)
            g.drawString(font, font.plainSubstrByWidth(folderError, box[2] - 16), box[0] + 8, fy, 0xFF5555);
        else if (list.isEmpty())
            g.drawString(font, Component.translatable("gui.mm.effect_studio.texture_empty"), box[0] + 8, fy, 0xFFAA00);
        else
            // the hint, wrapped to at most two lines
            for (int line = 0; line < Math.min(2, font.split(Component.translatable("gui.mm.effect_studio.texture_hint", session.structure.getNamespace()), box[2] - 16).size()); line++)
                g.drawString(font, font.split(Component.translatable("gui.mm.effect_studio.texture_hint", session.structure.getNamespace()), box[2] - 16).get(line), box[0] + 8, fy + line * 10, 0x909090);

        // Drawn last so the tooltip paints over the thumbnails.
        if (hoveredTip != null) // after the grid - the card must paint over the thumbnails
            g.renderTooltip(font, font.split(Component.translatable("gui.mm.effect_studio.texture_btn." + hoveredTip + ".tip"), 200), mx, my);

        g.pose().popPose();
    }

    /** A warning lang key for the layer's texture, or null when it looks fine. */
    private @org.jetbrains.annotations.Nullable String textureWarning(JsonObject layer) {
        // a missing texture always warns; emitters, beams and glows also warn
        // when their blend mode does not suit the texture's kind
        String type = type(layer);

        // Without a texture key there is no warning at all. A texture that cannot be read gives
        // the missing warning.
        if (!layer.has("texture")) return null;

        var texture = layer.get("texture").isJsonPrimitive() ? ResourceLocation.tryParse(layer.get("texture").getAsString()) : null;
        int kind = texture == null ? 0 : info(texture)[0];

        if (kind == 0) return "gui.mm.effect_studio.warn.missing";

        // Only emitters, beams and glows have a blend to check. An unset blend counts as that
        // type's usual one.
        String correct = type.equals("emitter") ? "translucent" : type.equals("beam") || type.equals("glow") ? "additive" : null;
        if (correct == null) return null;

        String blend = layer.has("blend") && layer.get("blend").isJsonPrimitive() ? layer.get("blend").getAsString() : correct;

        // Additive over a transparent corner warns, and so does translucent over a black corner.
        if (blend.equals("additive") && kind == 1) return "gui.mm.effect_studio.warn.additive";
        if (blend.equals("translucent") && kind == 2) return "gui.mm.effect_studio.warn.translucent";

        return null;
    }

    /** A clickable colour square. */
    private static final class Swatch extends AbstractWidget {
        private final int rgb;
        private final Runnable onPick;

        Swatch(int x, int y, int rgb, Runnable onPick) {
            super(x, y, 11, 11, Component.empty());

            this.rgb = rgb;
            this.onPick = onPick;
        }

        @Override
        public void onClick(double mx, double my) {
            onPick.run();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            // A 1 px frame around the square, white while hovered.
            g.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isHovered() ? 0xFFFFFFFF : 0xFF000000);
            g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000 | rgb);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {}
    }
}
