// Stand-in for Minecraft's Level: block states and block entities by position, the game time, and
// each tick the tickers of its block entities. A listener (the host's) hears of block changes and
// block updates, so a client level can follow the server's.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

public abstract class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntityTicker<BlockEntity>> tickers = new HashMap<>();
    private final boolean clientSide;
    private final RandomSource random = RandomSource.create(0);
    protected long gameTime;
    private long dayTime;
    /** Told of every block change and block update; the host's way to keep clients in step. */
    @Nullable public Listener listener;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** The stand-in game has one dimension. */
    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public boolean isLoaded(BlockPos pos) {
        return true;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Places a state: the old one's removal runs, and a block with a block entity gets a new one. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) states.remove(pos);
        else states.put(pos, state);
        old.onRemove(this, pos, state, false);
        if (state.hasBlockEntity() && !old.is(state.getBlock())) {
            BlockEntity be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
            if (be != null) setBlockEntity(be);
        } else if (blockEntities.get(pos) != null) {
            blockEntities.get(pos).setBlockState(state);
        }
        if (listener != null) listener.blockChanged(this, pos, old, state);
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Only a server level keeps the entities added to it. */
    public boolean addFreshEntity(net.minecraft.world.entity.Entity entity) {
        return false;
    }

    /** Whether a neighbour powers the position: a block next to it gives a redstone signal. */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            BlockPos neighbour = pos.relative(direction);
            if (getBlockState(neighbour).getSignal(this, neighbour, direction) > 0) return true;
        }
        return false;
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** NeoForge's: the block entity only if already there (the stand-in's chunks are always loaded). */
    @Nullable
    public BlockEntity getExistingBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @SuppressWarnings("unchecked")
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        BlockState state = getBlockState(pos);
        BlockEntityTicker<?> ticker = state.getBlock() instanceof EntityBlock eb ? eb.getTicker(this, state, be.getType()) : null;
        if (ticker != null) tickers.put(pos, (BlockEntityTicker<BlockEntity>) ticker);
        else tickers.remove(pos);
        be.onLoad();
    }

    /** The stand-in's chunks are all loaded. */
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    /** The chunk at those chunk coordinates, with the block entities in it. */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) {
        Map<BlockPos, BlockEntity> inside = new LinkedHashMap<>();
        blockEntities.forEach((pos, be) -> {
            if (pos.getX() >> 4 == chunkX && pos.getZ() >> 4 == chunkZ) inside.put(pos, be);
        });
        return new net.minecraft.world.level.chunk.LevelChunk(inside);
    }

    /** Every block entity in the level (the host draws them). */
    public java.util.Collection<BlockEntity> blockEntities() {
        return java.util.Collections.unmodifiableCollection(blockEntities.values());
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        tickers.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** The block at pos changed in a way clients should see (its block entity's update packet). */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (listener != null) listener.blockUpdated(this, pos);
    }

    public void blockEntityChanged(BlockPos pos) {
    }

    /** The server running this level; null on the client. */
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    /** Particles are only drawn; nothing keeps them. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    /** One game tick: every block entity ticker, then the clock. */
    public void tick() {
        for (Map.Entry<BlockPos, BlockEntityTicker<BlockEntity>> e : new ArrayList<>(tickers.entrySet())) {
            BlockEntity be = blockEntities.get(e.getKey());
            if (be != null && !be.isRemoved()) e.getValue().tick(this, e.getKey(), getBlockState(e.getKey()), be);
        }
        gameTime++;
        dayTime++;
    }

    /** The time of day and the day count, 24000 ticks a day; it runs with the game time. */
    public long getDayTime() {
        return dayTime;
    }

    /** As /time set does. */
    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Hears what changes in a level. */
    public interface Listener {
        void blockChanged(Level level, BlockPos pos, BlockState oldState, BlockState newState);

        void blockUpdated(Level level, BlockPos pos);
    }
}
