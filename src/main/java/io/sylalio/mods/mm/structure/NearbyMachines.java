package io.sylalio.mods.mm.structure;

import io.sylalio.mods.mm.controller.machine.register.MachineControllerBlockEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks the formed controllers so boosts can count same-machine neighbours
 * without scanning for them. Controllers register themselves on form and drop
 * out on unform, so a count is a linear pass over the roster rather than a
 * block sweep.
 */
@EventBusSubscriber(modid = "mm")
public final class NearbyMachines {
	/** Counts refresh once a second. */
	private static final int REFRESH_TICKS = 20;

	/**
	 * Membership is by reference per dimension, and only server-side controllers are ever added.
	 */
	private static final Map<ResourceKey<Level>, Set<MachineControllerBlockEntity>> FORMED = new HashMap<>();

	private NearbyMachines() {}

	public static void formed(@Nullable Level level, MachineControllerBlockEntity controller) {
		if (level == null || level.isClientSide()) {
			return;
		}
		FORMED.computeIfAbsent(level.dimension(), k -> Collections.newSetFromMap(new IdentityHashMap<>()))
			.add(controller);
	}

	public static void unformed(@Nullable Level level, MachineControllerBlockEntity controller) {
		if (level == null || level.isClientSide()) {
			return;
		}
		Set<MachineControllerBlockEntity> controllers = FORMED.get(level.dimension());
		if (controllers != null) {
			controllers.remove(controller);
		}
	}

	/**
	 * How many other formed controllers using {@code structureId} sit inside a
	 * box of half-edge {@code radius} around {@code pos}.
	 */
	public static int count(Level level, BlockPos pos, ResourceLocation structureId, int radius) {
		Set<MachineControllerBlockEntity> controllers = FORMED.get(level.dimension());
		if (controllers == null) {
			return 0;
		}
		int found = 0;
		for (MachineControllerBlockEntity controller : controllers) {
			// Removed or unformed controllers that never called unformed() are skipped. They
			// remain in the set until unformed() or a server stop.
			if (controller.isRemoved() || !controller.isFormed() || controller.getStructure() == null) {
				continue;
			}
			BlockPos other = controller.getBlockPos();
			// The controller at the queried position never counts itself.
			if (other.equals(pos)) {
				continue;
			}
			if (!controller.getStructure().id().equals(structureId)) {
				continue;
			}
			// This is a cube, not a sphere. Radius 16 covers 33 blocks per axis, inclusive.
			if (Math.abs(other.getX() - pos.getX()) <= radius
				&& Math.abs(other.getY() - pos.getY()) <= radius
				&& Math.abs(other.getZ() - pos.getZ()) <= radius) {
				found++;
			}
		}
		return found;
	}

	/** The formed controllers of the level's dimension. */
	public static Set<MachineControllerBlockEntity> formed(Level level) {
		return Collections.unmodifiableSet(FORMED.getOrDefault(level.dimension(), Set.of()));
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		FORMED.clear();
	}

	/**
	 * Caches neighbour counts around one position. The cache is cleared once a
	 * second, or when the game time goes backwards.
	 */
	public static final class Lookup {
		private record Key(ResourceLocation structureId, int radius) {}

		private final Level level;
		private final BlockPos pos;
		private final Map<Key, Integer> counts = new HashMap<>();
		/**
		 * Half of MIN_VALUE keeps now - refreshedAt from overflowing on the first call. At now = 0
		 * the difference is 2^62, so the first call clears. Plain MIN_VALUE would overflow to
		 * negative and never refresh.
		 */
		private long refreshedAt = Long.MIN_VALUE / 2;

		public Lookup(Level level, BlockPos pos) {
			this.level = level;
			this.pos = pos;
		}

		public int count(ResourceLocation structureId, int radius) {
			long now = level.getGameTime();
			// A rewound clock also clears, so stale counts are not kept for up to the old gap.
			if (now - refreshedAt >= REFRESH_TICKS || now < refreshedAt) {
				counts.clear();
				refreshedAt = now;
			}
			// Counts are cached per structure and radius and can be up to 19 ticks old.
			return counts.computeIfAbsent(new Key(structureId, radius),
				key -> NearbyMachines.count(level, pos, key.structureId(), key.radius()));
		}
	}
}
