// Stand-in for Minecraft in this project: the chunk access of a server level.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import org.jetbrains.annotations.Nullable;

public class ServerChunkCache {
    /** Chunks within this many chunks of a player are loaded. */
    public static final int VIEW_DISTANCE = 10;

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    // Tickets: chunk (ChunkPos.pack) -> game time the ticket runs out; read by worker threads too.
    private final Map<Long, Long> tickets = new ConcurrentHashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.generator = new ChunkGenerator(level);
    }

    /** The chunk if it is loaded (near a player or held by a ticket), else null. */
    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return isChunkLoaded(chunkX, chunkZ) ? level.getChunk(chunkX, chunkZ) : null;
    }

    /** Inside the world border, and within the view distance of a player in the level or held by a live ticket. */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        if (Math.abs(chunkX) >= 1_875_000 || Math.abs(chunkZ) >= 1_875_000) return false;
        Long until = tickets.get(ChunkPos.pack(chunkX, chunkZ));
        if (until != null && until > level.getGameTime()) return true;
        // Whether a chunk counts as loaded is worked out afresh on each call from tickets and
        // player distance; nothing is loaded or generated, unlike Minecraft, where tickets queue
        // chunks for loading.
        for (ServerPlayer player : level.players()) {
            ChunkPos at = player.chunkPosition();
            if (Math.abs(at.x() - chunkX) <= VIEW_DISTANCE && Math.abs(at.z() - chunkZ) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    /** Loads the chunks within the radius and keeps them loaded for the ticket type's timeout. */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        long until = level.getGameTime() + type.timeout();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                tickets.merge(ChunkPos.pack(pos.x() + dx, pos.z() + dz), until, Math::max);
            }
        }
    }

    /** Drops the tickets that have run out. */
    public void tick() {
        // Only expires tickets; unlike Minecraft, no chunk is ticked, unloaded or spawned into.
        long now = level.getGameTime();
        tickets.values().removeIf(until -> until <= now);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }
}
