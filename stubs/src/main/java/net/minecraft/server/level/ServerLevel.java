// Stand-in for Minecraft in this project: a level on the server, ticked by the server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    public static final BlockPos END_SPAWN_POINT = new BlockPos(100, 50, 0);

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final GameRules gameRules = new GameRules();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    @Nullable
    private final EnderDragonFight dragonFight;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.dragonFight = END.equals(dimension) ? new EnderDragonFight() : null;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** A position is loaded when its chunk is (near a player or held by a ticket). */
    @Override
    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos) && chunkSource.isChunkLoaded(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The dragon fight of the End; null in other dimensions. */
    @Nullable
    public EnderDragonFight getDragonFight() {
        return dragonFight;
    }

    /** Players respawn on top of the column at the origin. */
    public LevelData.RespawnData getRespawnData() {
        // Unlike Minecraft, where the respawn point is read from the saved level data, it is
        // worked out here on each call from the heightmap at the origin.
        return new LevelData.RespawnData(getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.ZERO), 0.0F, 0.0F);
    }

    /** One tick: time advances, then every entity still present ticks; removed entities leave the level. */
    public void tick() {
        // Only time, ticket expiry and entities advance; unlike Minecraft, there is no weather, no
        // block or fluid ticking, no random ticks and no mob spawning.
        gameTime++;
        dayTime++;
        chunkSource.tick();
        for (Entity e : List.copyOf(entities)) {
            if (!e.isRemoved()) e.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }

    /** A player changing dimension leaves this level at once; the same player joins the other level. */
    public void removePlayerImmediately(ServerPlayer player) {
        entities.remove(player);
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof ServerPlayer p && !p.isRemoved()) players.add(p);
        }
        return players;
    }

    // ---- save and load (the host keeps the world in the game directory) ----

    /** Stand-in: the level as kept in the world folder: time, changed blocks, container slots, entities (not players), saved data. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Time", gameTime);
        tag.putLong("DayTime", dayTime);
        ListTag blocks = new ListTag();
        for (LevelChunk chunk : chunks()) {
            // Only blocks changed since generation are written, and of a block entity only a
            // container's non-empty slots are kept, unlike Minecraft, which writes whole chunks
            // with all block entity data into region files.
            chunk.forEachChangedBlock((pos, state) -> {
                CompoundTag block = new CompoundTag();
                block.putLong("Pos", pos.asLong());
                block.put("State", NbtUtils.writeBlockState(state));
                if (getBlockEntity(pos) instanceof Container container) {
                    TagValueOutput items = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
                    for (int slot = 0; slot < container.getContainerSize(); slot++) {
                        if (!container.getItem(slot).isEmpty()) {
                            items.store(String.valueOf(slot), ItemStack.CODEC, container.getItem(slot));
                        }
                    }
                    block.put("Items", items.buildResult());
                }
                blocks.add(block);
            });
        }
        tag.put("Blocks", blocks);
        ListTag saved = new ListTag();
        // Each entity is written with its registry key under "id" so that load can create it by
        // type; players are skipped because the player list writes them to their own files.
        for (Entity entity : getAllEntities()) {
            Identifier type = EntityType.getKey(entity.getType());
            if (!(entity instanceof Player) && type != null) {
                TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
                out.putString("id", type.toString());
                entity.saveWithoutId(out);
                saved.add(out.buildResult());
            }
        }
        tag.put("Entities", saved);
        tag.put("Data", dataStorage.save());
        return tag;
    }

    /** Stand-in: puts back what save wrote: each entity is made by its type and read through its own load. */
    public void load(CompoundTag tag) {
        gameTime = tag.getLongOr("Time", 0L);
        dayTime = tag.getLongOr("DayTime", 0L);
        ListTag blocks = tag.getListOrEmpty("Blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompoundOrEmpty(i);
            BlockPos pos = BlockPos.of(block.getLongOr("Pos", 0L));
            setBlock(pos, NbtUtils.readBlockState(block.getCompoundOrEmpty("State")), Block.UPDATE_CLIENTS);
            if (getBlockEntity(pos) instanceof Container container) {
                ValueInput items = TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), block.getCompoundOrEmpty("Items"));
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    int at = slot;
                    items.read(String.valueOf(slot), ItemStack.CODEC).ifPresent(stack -> container.setItem(at, stack));
                }
            }
        }
        ListTag saved = tag.getListOrEmpty("Entities");
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag one = saved.getCompoundOrEmpty(i);
            Identifier type = Identifier.tryParse(one.getStringOr("id", ""));
            Entity entity = type == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(type)
                    .map(t -> (Entity) t.create(this, EntitySpawnReason.LOAD)).orElse(null);
            if (entity != null) {
                entity.load(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), one));
                addFreshEntity(entity);
            }
        }
        dataStorage.load(tag.getCompoundOrEmpty("Data"));
    }

    /** Particles are only drawn by clients: nothing is sent, and the count of players reached is 0. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        return 0;
    }

    /** No structures are generated here, so none is ever found. */
    @Nullable
    public BlockPos findNearestMapStructure(TagKey<Structure> structures, BlockPos from, int searchRadius, boolean skipKnown) {
        return null;
    }
}
