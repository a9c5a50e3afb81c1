// Stand-in for Minecraft in this project: read access to a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/**
 * Minecraft's LevelReader also extends BlockAndTintGetter, SignalGetter and a noise-biome source.
 */
public interface LevelReader extends CollisionGetter {
    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }
}
