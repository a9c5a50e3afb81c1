// Stand-in for Minecraft in this project: a block that keeps a block entity (chests, barrels, furnaces).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public interface EntityBlock {
    /** The block entity a level stores at pos when this block is placed there. */
    @Nullable
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
