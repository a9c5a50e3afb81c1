// Stand-in for Minecraft in this project: a world holding blocks, block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    private static final int MAX_HORIZONTAL = 30_000_000;
    private static final int BLOCK_LIGHT_REACH = 7;

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean isClientSide;
    private final RandomSource random = RandomSource.create();
    private final Holder<Biome> biome;
    private final DamageSources damageSources;
    private final EnvironmentAttributeSystem environmentAttributes;
    // Chunks by ChunkPos.pack; concurrent so that worker threads may read columns while the server writes.
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    /**
     * Fixed at NORMAL, unlike Minecraft, where a level takes its difficulty from the world's
     * settings.
     */
    private final Difficulty difficulty = Difficulty.NORMAL;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.dimensionType = NETHER.equals(dimension) ? DimensionType.NETHER : END.equals(dimension) ? DimensionType.END : DimensionType.OVERWORLD;
        String biomeName = NETHER.equals(dimension) ? "nether_wastes" : END.equals(dimension) ? "the_end" : "plains";
        this.biome = new Holder.Reference<>(ResourceKey.create(Biome.REGISTRY, Identifier.withDefaultNamespace(biomeName)), new Biome());
        this.damageSources = new DamageSources(registryAccess());
        this.environmentAttributes = new EnvironmentAttributeSystem(this);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    /** The server running this level; null on a client level. */
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    /** Every feature is enabled. */
    public FeatureFlagSet enabledFeatures() {
        return FeatureFlagSet.ALL;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** Daytime in a dimension with a sky: the first 13000 ticks of each 24000-tick day. */
    public boolean isBrightOutside() {
        return dimensionType.hasSkyLight() && Math.floorMod(dayTime, 24000L) < 13000L;
    }

    public boolean isDarkOutside() {
        return !isBrightOutside();
    }

    // No weather is simulated.
    public boolean isRaining() {
        return false;
    }

    public boolean isThundering() {
        return false;
    }

    public boolean isRainingAt(BlockPos pos) {
        return false;
    }

    /**
     * One biome per dimension answers for every position (plains, nether wastes or the end),
     * unlike Minecraft, which looks the biome up by position.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    // ---- height ----

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    public int getLogicalHeight() {
        return dimensionType.logicalHeight();
    }

    public int getSeaLevel() {
        return dimensionType.seaLevel();
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && Math.abs(pos.getX()) < MAX_HORIZONTAL && Math.abs(pos.getZ()) < MAX_HORIZONTAL;
    }

    /** Every chunk inside the world bounds is loaded here (chunks are made when first needed). */
    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos);
    }

    /** The Y just above the highest block counted by the type, or minY for an empty column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(x >> 4, z >> 4));
        if (chunk == null) {
            // A column not made yet holds the generated ground.
            int y = Math.min(63, getMaxY());
            while (y >= getMinY() && !type.counts(LevelChunk.generatedState(this, y))) y--;
            return y + 1;
        }
        return chunk.getHeight(type, x & 15, z & 15) + 1;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    // ---- chunks and blocks ----

    /** The chunk at the chunk coordinates, made (with the generated ground) when first asked for. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    /** Stand-in: the chunks made so far (those holding changed blocks), for saving the world. */
    protected Collection<LevelChunk> chunks() {
        return chunks.values();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        // A chunk is only stored once a block in it changes; until then it holds the generated ground.
        return chunk == null ? LevelChunk.generatedState(this, pos.getY()) : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Sets the state; a block that keeps a block entity gets a fresh one when its block changes. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Of the flags, only bit 1 (neighbour updates) is read here; Minecraft also uses the other
        // bits, such as 2 to send the change to clients. As in Minecraft, setting the same state
        // again returns false.
        if (!isInWorldBounds(pos)) return false;
        BlockPos key = pos.immutable();
        BlockState old = getChunk(key.getX() >> 4, key.getZ() >> 4).setBlockState(key, state);
        if (old == state) return false;
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(key);
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntity be = eb.newBlockEntity(key, state);
                if (be != null) blockEntities.put(key, be);
            }
        } else if (blockEntities.get(key) != null) {
            blockEntities.get(key).setBlockState(state);
        }
        if ((flags & 1) != 0) updateNeighborsAt(key, state.getBlock());
        return true;
    }

    /** Breaks the block to air; with drop, its own item falls as an item entity at the block's centre. */
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop && !isClientSide) {
            // The block's own item drops whatever broke it, unlike Minecraft, which rolls the
            // block's loot table.
            ItemStack stack = new ItemStack(state.getBlock().asItem());
            if (!stack.isEmpty()) {
                addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
            }
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Tells the blocks on the six sides of pos that the block there changed. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            BlockState state = getBlockState(neighbor);
            state.getBlock().neighborChanged(state, this, neighbor, block);
        }
    }

    // Block events, break progress and level events only concern clients: nothing happens.
    public void blockEvent(BlockPos pos, Block block, int type, int data) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    public void levelEvent(int type, BlockPos pos, int data) {
    }

    /**
     * Game events do nothing here either, though Minecraft's server delivers them to listeners
     * such as sculk sensors.
     */
    public void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) {
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    // Sounds are only heard on clients: nothing happens.
    public void playSound(@Nullable Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    // ---- light ----

    /** Sky: 15 where nothing but air is above (in a dimension with a sky), else 0. Block: brightest emitter nearby, less its distance. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return dimensionType.hasSkyLight() && canSeeSky(pos) ? 15 : 0;
        // Only Manhattan distance counts, so light passes through solid blocks, unlike Minecraft's
        // light engine, where opaque blocks stop it. For example, an emitter of 15 at offset (2,
        // 1, 0) gives 15 - 3 = 12.
        int best = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -BLOCK_LIGHT_REACH; dx <= BLOCK_LIGHT_REACH; dx++) {
            for (int dy = -BLOCK_LIGHT_REACH; dy <= BLOCK_LIGHT_REACH; dy++) {
                for (int dz = -BLOCK_LIGHT_REACH; dz <= BLOCK_LIGHT_REACH; dz++) {
                    int dist = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    p.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    int light = getBlockState(p).getLightEmission() - dist;
                    if (light > best) best = light;
                }
            }
        }
        return best;
    }

    public int getMaxLocalRawBrightness(BlockPos pos) {
        return Math.max(getBrightness(LightLayer.SKY, pos), getBrightness(LightLayer.BLOCK, pos));
    }

    /** No non-air block above the position. */
    public boolean canSeeSky(BlockPos pos) {
        return getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) <= pos.getY() + 1;
    }

    // ---- entities ----

    /** Adds the entity to this level (and points the entity at it). */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity e : entities) {
            if (e.getId() == id && !e.isRemoved()) return e;
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        List<Entity> live = new ArrayList<>();
        for (Entity e : entities) {
            if (!e.isRemoved()) live.add(e);
        }
        return live;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities) {
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) {
                found.add(type.cast(e));
            }
        }
        return found;
    }

    public abstract List<? extends Player> players();

    /** Closest living non-spectator player within maxDistance (any distance when negative). */
    @Nullable
    public Player getNearestPlayer(Entity from, double maxDistance) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : players()) {
            if (p.isRemoved() || p.isSpectator()) continue;
            double d = p.distanceToSqr(from.getX(), from.getY(), from.getZ());
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    @Nullable
    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }
}
