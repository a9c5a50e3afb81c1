// Stand-in for Minecraft in this project: a 16-wide column of block states, stored in 16-high sections.
package net.minecraft.world.level.chunk;

import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    // sections[(y - minY) >> 4] holds 16x16x16 states (null entries are air); a null section still holds
    // the generated ground, and is only made once a block in it changes
    private final BlockState[][] sections;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new BlockState[(level.getHeight() + 15) >> 4][];
    }

    /** A section made from the generated ground, for the first change in it. */
    private BlockState[] generateSection(int s) {
        BlockState[] section = new BlockState[4096];
        int base = level.getMinY() + (s << 4);
        for (int y = base; y < base + 16; y++) {
            BlockState state = generatedState(level, y);
            if (state.isAir()) continue;
            for (int i = 0; i < 256; i++) {
                section[((y & 15) << 8) | i] = state;
            }
        }
        return section;
    }

    /** The flat ground's state at the height (the same in every column): what a chunk holds before any change. */
    public static BlockState generatedState(Level level, int y) {
        if (y > 63 || level.isOutsideBuildHeight(y)) return Blocks.AIR.defaultBlockState();
        boolean nether = Level.NETHER.equals(level.dimension());
        boolean end = Level.END.equals(level.dimension());
        return (y == level.getMinY() ? Blocks.BEDROCK
                : nether ? Blocks.NETHERRACK : end ? Blocks.END_STONE
                : y == 63 ? Blocks.GRASS_BLOCK : y >= 60 ? Blocks.DIRT : Blocks.STONE).defaultBlockState();
    }

    public ChunkPos getPos() {
        return pos;
    }

    public BlockState getBlockState(BlockPos p) {
        return getBlockState(p.getX(), p.getY(), p.getZ());
    }

    BlockState getBlockState(int x, int y, int z) {
        if (level.isOutsideBuildHeight(y)) return Blocks.AIR.defaultBlockState();
        BlockState[] section = sections[(y - level.getMinY()) >> 4];
        if (section == null) return generatedState(level, y);
        BlockState state = section[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Stores the state and returns the previous one; positions outside the build height are ignored. */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        int y = p.getY();
        if (level.isOutsideBuildHeight(y)) return Blocks.AIR.defaultBlockState();
        int s = (y - level.getMinY()) >> 4;
        if (sections[s] == null) {
            // A state equal to the generated ground returns itself here, but Minecraft's
            // setBlockState returns null when the state is unchanged; this stub always returns a
            // state.
            if (state == generatedState(level, y)) return state;
            sections[s] = generateSection(s);
        }
        int i = index(p.getX(), y, p.getZ());
        BlockState old = sections[s][i];
        sections[s][i] = state.isAir() ? null : state;
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }

    /** Stand-in: each position of the chunk whose state differs from the generated ground, with its state (saving a world). */
    public void forEachChangedBlock(BiConsumer<BlockPos, BlockState> action) {
        for (int s = 0; s < sections.length; s++) {
            if (sections[s] == null) continue;
            for (int i = 0; i < 4096; i++) {
                int y = level.getMinY() + (s << 4) + (i >> 8);
                BlockState state = sections[s][i] == null ? Blocks.AIR.defaultBlockState() : sections[s][i];
                if (state != generatedState(level, y)) {
                    action.accept(new BlockPos((pos.x() << 4) + (i & 15), y, (pos.z() << 4) + ((i >> 4) & 15)), state);
                }
            }
        }
    }

    /** Y of the highest block counted by the type in the local column, or minY - 1 when there is none. */
    public int getHeight(Heightmap.Types type, int localX, int localZ) {
        int x = (pos.x() << 4) + (localX & 15);
        int z = (pos.z() << 4) + (localZ & 15);
        for (int s = sections.length - 1; s >= 0; s--) {
            int base = level.getMinY() + (s << 4);
            for (int y = base + 15; y >= base; y--) {
                if (type.counts(getBlockState(x, y, z))) return y;
            }
        }
        return level.getMinY() - 1;
    }

    private static int index(int x, int y, int z) {
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }
}
