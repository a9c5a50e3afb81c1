// Stand-in for Minecraft in this project: a block that a bucket can scoop up.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/**
 * Only pickupBlock is declared here; Minecraft's interface also declares getPickupSound.
 */
public interface BucketPickup {
    /** Removes the block and returns the filled bucket, or ItemStack.EMPTY when nothing can be taken. */
    ItemStack pickupBlock(@Nullable LivingEntity entity, LevelAccessor level, BlockPos pos, BlockState state);
}
