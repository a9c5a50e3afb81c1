// Stand-in for Minecraft in this project: powder snow, which a bucket can scoop up.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class PowderSnowBlock extends Block implements BucketPickup {
    public PowderSnowBlock(Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack pickupBlock(@Nullable LivingEntity entity, LevelAccessor level, BlockPos pos, BlockState state) {
        // Unlike Minecraft, no break particles or sound event is sent here.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
        return new ItemStack(Items.POWDER_SNOW_BUCKET);
    }
}
