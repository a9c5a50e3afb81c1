// Stand-in for Minecraft in this project: a level's terrain source. Nothing is generated here: the terrain is what the level holds.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import org.jetbrains.annotations.Nullable;

public class ChunkGenerator {
    private final Level level;

    public ChunkGenerator(Level level) {
        this.level = level;
    }

    /** The Y above the column's top block of the type, as the level holds it. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState) {
        return level.getHeight(type, x, z);
    }

    public int getSeaLevel() {
        return level.getSeaLevel();
    }

    /** No structures are generated, so none is found. */
    @Nullable
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
            BlockPos from, int searchRadius, boolean skipKnown) {
        return null;
    }
}
