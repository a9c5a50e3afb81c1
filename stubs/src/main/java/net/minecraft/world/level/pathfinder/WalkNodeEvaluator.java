// Stand-in for Minecraft in this project: how a walking mob rates a block position.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class WalkNodeEvaluator extends NodeEvaluator {
    /**
     * As a walking mob rates a block: a burning, damaging or fluid block is its own type, any other solid block is
     * blocked; an air block takes its floor's hazard, is open over air or a fluid, and over solid ground is walkable
     * unless a burning or damaging block is around it (its own column aside).
     */
    public static PathType getPathTypeStatic(PathfindingContext context, BlockPos.MutableBlockPos pos) {
        CollisionGetter level = context.level();
        BlockPos at = pos.immutable();
        BlockState state = level.getBlockState(at);
        PathType own = hazard(state);
        if (own != null) return own;
        if (state.getFluidState().is(FluidTags.WATER)) return PathType.WATER;
        // Minecraft rates doors, fences, leaves and flowers by their own types, but here all are
        // blocked.
        if (!state.isAir()) return PathType.BLOCKED;
        BlockState floor = level.getBlockState(at.below());
        PathType floorHazard = hazard(floor);
        if (floorHazard == PathType.FIRE || floorHazard == PathType.DAMAGING) return floorHazard;
        if (floor.isAir() || !floor.getFluidState().isEmpty()) return PathType.OPEN;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    PathType near = hazard(level.getBlockState(at.offset(dx, dy, dz)));
                    if (near == PathType.LAVA || near == PathType.FIRE) return PathType.FIRE_IN_NEIGHBOR;
                    if (near == PathType.DAMAGING) return PathType.DAMAGING_IN_NEIGHBOR;
                }
            }
        }
        // Minecraft returns a walkable type over solid ground, but this enum lacks one.
        return PathType.OPEN;
    }

    private static PathType hazard(BlockState state) {
        if (state.getFluidState().is(FluidTags.LAVA)) return PathType.LAVA;
        if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.MAGMA_BLOCK)) return PathType.FIRE;
        if (state.is(Blocks.POWDER_SNOW)) return PathType.POWDER_SNOW;
        if (state.is(Blocks.CACTUS) || state.is(Blocks.SWEET_BERRY_BUSH)) return PathType.DAMAGING;
        return null;
    }
}
