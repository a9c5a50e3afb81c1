// Stand-in for Minecraft in this project: the chunk access of a server level.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import org.jetbrains.annotations.Nullable;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.generator = new ChunkGenerator(level);
    }

    /** Every chunk inside the world is loaded here; null only past the horizontal world border. */
    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        if (Math.abs(chunkX) >= 1_875_000 || Math.abs(chunkZ) >= 1_875_000) return null;
        return level.getChunk(chunkX, chunkZ);
    }

    /** Makes sure the chunks within the radius exist (chunks never unload here). */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                getChunkNow(pos.x() + dx, pos.z() + dz);
            }
        }
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }
}
