package io.sylalio.mods.mm.structure;

import io.sylalio.mods.mm.structure.layout.StructureKeyChar;
import io.sylalio.mods.mm.structure.layout.StructureLayout;
import io.sylalio.mods.mm.structure.layout.StructureLayoutPiece;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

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
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Saved overrides for which helper keys a structure seats and how many helpers
 * it fits. The server keeps a snapshot of the saved rules; the client keeps the
 * rules it last received.
 */
@EventBusSubscriber(modid = "mm")
public final class HelperSlotOverrides extends SavedData {
	private static final String DATA_ID = "mm_helper_slots";
	public static final int MAX_LIMIT = 64;
	public static final int MAX_RULES = 4096;

	/**
	 * Which helper keys a structure seats, and how many.
	 */
	public record Rule(Set<Character> keys, int maxHelpers) {
		public Rule {
			// Copying makes the key set immutable and rejects null elements, so a Rule never
			// changes after it is built. Its iteration order is unspecified, which is why
			// keysString sorts.
			keys = Set.copyOf(keys);
		}
	}

	public enum Action {
		TOGGLE_KEY,
		SET_MAX,
		RESET
	}

	private final Map<ResourceLocation, Rule> rules = new LinkedHashMap<>();
	/**
	 * Null until get() runs on this server, and again after the server stops. rule() then falls
	 * back to loading the saved data.
	 */
	private static volatile Map<ResourceLocation, Rule> server;
	private static volatile Map<ResourceLocation, Rule> client = Map.of();

	/**
	 * Effective rule for a structure on the calling side: the client snapshot
	 * when clientSide, the live server snapshot otherwise. Null means no
	 * override is saved and the structure's own layout decides.
	 */
	@Nullable
	public static Rule rule(ResourceLocation structureId, boolean clientSide) {
		if (clientSide) {
			return client.get(structureId);
		}
		// Read the volatile field once, so a stop between the null check and the lookup cannot
		// make this dereference null.
		Map<ResourceLocation, Rule> current = server;
		if (current == null) {
			MinecraftServer running = ServerLifecycleHooks.getCurrentServer();
			if (running == null) {
				return null;
			}
			// get() also stores the snapshot in server, so later calls skip this lookup.
			current = get(running).snapshot();
		}
		return current.get(structureId);
	}

	public static Map<ResourceLocation, Rule> clientSnapshot() {
		return client;
	}

	public static void receive(Map<ResourceLocation, Rule> rules) {
		client = Map.copyOf(rules);
	}

	public static HelperSlotOverrides get(MinecraftServer running) {
		HelperSlotOverrides data = running.overworld().getDataStorage().computeIfAbsent(
			new Factory<>(HelperSlotOverrides::new, HelperSlotOverrides::load, null),
			DATA_ID
		);
		// Every get() refreshes the server snapshot from the saved data.
		server = data.snapshot();
		return data;
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Both sides are cleared so a later world in the same process starts with no rules.
		server = null;
		client = Map.of();
	}

	public Map<ResourceLocation, Rule> snapshot() {
		return Map.copyOf(rules);
	}

	/**
	 * The seating a layout has without any override: every piece that allows a
	 * helper and is not a port, keyed by its character.
	 */
	public static Rule fromStructure(StructureModel model) {
		Set<Character> keys = new TreeSet<>();
		StructureLayout layout = model.layout();
		for (Map.Entry<StructureKeyChar, StructureLayoutPiece> entry : layout.getPieces().entrySet()) {
			if (entry.getValue().allowsHelper() && !StructureLayout.isPortPiece(entry.getValue().piece())) {
				keys.add(entry.getKey().character());
			}
		}
		return new Rule(keys, layout.getMaxHelpers());
	}

	/**
	 * The rule that actually seats a structure: a saved override wins over
	 * everything, otherwise the structure's own helper spots.
	 */
	public static Rule effective(StructureModel model, boolean clientSide) {
		Rule admin = rule(model.id(), clientSide);
		return admin != null ? admin : fromStructure(model);
	}

	/**
	 * Applies one edit and persists it. Returns false when the structure or key
	 * is unknown, the value is out of range, the storage cap is hit, or there is
	 * nothing to reset.
	 */
	public boolean apply(Action action, ResourceLocation structureId, char key, int value) {
		StructureModel model = StructureManager.STRUCTURES.get(structureId);
		if (model == null) {
			return false;
		}
		// Without a saved rule, the edit starts from the layout's own seating. The first edit
		// therefore saves the layout defaults together with the change.
		Rule current = rules.containsKey(structureId) ? rules.get(structureId) : fromStructure(model);
		switch (action) {
			case TOGGLE_KEY -> {
				StructureLayoutPiece piece = model.layout().getPieces().get(new StructureKeyChar(key));
				// Any existing non-port piece can be toggled, including pieces whose layout does
				// not allow a helper.
				if (piece == null || StructureLayout.isPortPiece(piece.piece())) {
					return false;
				}
				Set<Character> keys = new TreeSet<>(current.keys());
				// If the key is present it is removed, otherwise it is added. For example, {A, B}
				// toggled with B gives {A}, and toggled with C gives {A, B, C}.
				if (!keys.remove(key)) {
					keys.add(key);
				}
				if (!put(structureId, new Rule(keys, current.maxHelpers()))) {
					return false;
				}
			}
			case SET_MAX -> {
				// Accepted range is -1 to MAX_LIMIT. -1 is also what load uses when Max is absent.
				if (value < -1 || value > MAX_LIMIT || !put(structureId, new Rule(current.keys(), value))) {
					return false;
				}
			}
			case RESET -> {
				// Fails when no override is saved, so nothing is marked dirty.
				if (rules.remove(structureId) == null) {
					return false;
				}
			}
		}
		// Refresh the snapshot before marking dirty, so rule() sees the edit at once.
		server = snapshot();
		setDirty();
		return true;
	}

	private boolean put(ResourceLocation structureId, Rule rule) {
		// The cap only blocks new structure ids. Replacing an existing rule always succeeds.
		if (!rules.containsKey(structureId) && rules.size() >= MAX_RULES) {
			return false;
		}
		rules.put(structureId, rule);
		return true;
	}

	private static HelperSlotOverrides load(CompoundTag tag, HolderLookup.Provider registries) {
		HelperSlotOverrides data = new HelperSlotOverrides();
		ListTag entries = tag.getList("Rules", Tag.TAG_COMPOUND);
		// Stops at the same cap that put enforces. A later entry with a repeated id overwrites the
		// earlier one.
		for (int i = 0; i < entries.size() && data.rules.size() < MAX_RULES; i++) {
			CompoundTag entry = entries.getCompound(i);
			ResourceLocation id = ResourceLocation.tryParse(entry.getString("Structure"));
			if (id == null) {
				continue;
			}
			Set<Character> keys = new LinkedHashSet<>();
			// One character per key. An empty string gives an empty key set.
			for (char c : entry.getString("Keys").toCharArray()) {
				keys.add(c);
			}
			int max = entry.contains("Max") ? entry.getInt("Max") : -1;
			// Clamped to -1..64, so a stored 100 becomes 64 and -5 becomes -1.
			data.rules.put(id, new Rule(keys, Math.max(-1, Math.min(MAX_LIMIT, max))));
		}
		return data;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag entries = new ListTag();
		rules.forEach((id, rule) -> {
			CompoundTag entry = new CompoundTag();
			entry.putString("Structure", id.toString());
			entry.putString("Keys", keysString(rule.keys()));
			entry.putInt("Max", rule.maxHelpers());
			entries.add(entry);
		});
		tag.put("Rules", entries);
		return tag;
	}

	public static String keysString(Set<Character> keys) {
		StringBuilder text = new StringBuilder();
		// Sorted so the text is stable. {C, A} becomes "AC".
		new TreeSet<>(keys).forEach(text::append);
		return text.toString();
	}
}
