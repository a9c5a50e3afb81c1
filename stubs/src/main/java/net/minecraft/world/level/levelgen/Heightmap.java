// Stand-in for Minecraft in this project: the kinds of column height.
package net.minecraft.world.level.levelgen;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether a block of this state counts as the top of the column for this kind. */
        public boolean counts(BlockState state) {
            if (state.isAir()) return false;
            return switch (this) {
                // Here any non-air block counts, but Minecraft's motion-blocking kinds skip
                // flowers and torches.
                case WORLD_SURFACE_WG, WORLD_SURFACE, MOTION_BLOCKING -> true;
                case OCEAN_FLOOR_WG, OCEAN_FLOOR -> !state.is(Blocks.WATER) && !state.is(Blocks.LAVA);
                case MOTION_BLOCKING_NO_LEAVES -> !state.is(BlockTags.LEAVES);
            };
        }
    }
}
