// Stand-in for Minecraft in this project: how a walking mob rates a block position.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class WalkNodeEvaluator extends NodeEvaluator {
    /** The block's own hazard first; else a burning or damaging neighbour; else open (air) or blocked. */
    public static PathType getPathTypeStatic(PathfindingContext context, BlockPos.MutableBlockPos pos) {
        CollisionGetter level = context.level();
        BlockPos at = pos.immutable();
        PathType own = hazard(level.getBlockState(at));
        if (own != null) return own;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    PathType near = hazard(level.getBlockState(at.offset(dx, dy, dz)));
                    if (near == PathType.LAVA || near == PathType.FIRE) return PathType.FIRE_IN_NEIGHBOR;
                    if (near == PathType.DAMAGING) return PathType.DAMAGING_IN_NEIGHBOR;
                }
            }
        }
        BlockState state = level.getBlockState(at);
        if (state.getFluidState().is(FluidTags.WATER)) return PathType.WATER;
        return state.isAir() ? PathType.OPEN : PathType.BLOCKED;
    }

    private static PathType hazard(BlockState state) {
        if (state.getFluidState().is(FluidTags.LAVA)) return PathType.LAVA;
        if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.MAGMA_BLOCK)) return PathType.FIRE;
        if (state.is(Blocks.POWDER_SNOW)) return PathType.POWDER_SNOW;
        if (state.is(Blocks.CACTUS) || state.is(Blocks.SWEET_BERRY_BUSH)) return PathType.DAMAGING;
        return null;
    }
}
