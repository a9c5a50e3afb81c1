// Stand-in for Minecraft in this project: a level on the server, ticked by the server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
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
        return new LevelData.RespawnData(getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.ZERO), 0.0F, 0.0F);
    }

    /** One tick: time advances, then every entity still present ticks; removed entities leave the level. */
    public void tick() {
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
