// Stand-in for Minecraft in this project: the obsidian platform players arrive on in the End.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class EndPlatformFeature {
    private EndPlatformFeature() {
    }

    /** A 5x5 obsidian floor one below pos, with three layers of air cleared above it. */
    public static void createEndPlatform(ServerLevel level, BlockPos pos, boolean dropBlocks) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy < 3; dy++) {
                    BlockPos p = pos.offset(dx, dy, dz);
                    BlockState want = dy == -1 ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.AIR.defaultBlockState();
                    if (level.getBlockState(p) == want) continue;
                    if (dropBlocks) level.destroyBlock(p, true, null);
                    level.setBlock(p, want, 3);
                }
            }
        }
    }
}
