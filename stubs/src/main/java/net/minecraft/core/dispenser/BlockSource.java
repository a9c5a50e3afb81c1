// Stand-in for Minecraft in this project: the dispenser that is dispensing (level, position, state).
package net.minecraft.core.dispenser;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Minecraft's record also carries the dispenser's block entity as a fourth component; this one has
 * only level, position and state.
 */
public record BlockSource(ServerLevel level, BlockPos pos, BlockState state) {
}
