// Stand-in for Minecraft in this project: a water or lava block (level 0 is a source).
package net.minecraft.world.level.block;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import org.jetbrains.annotations.Nullable;

public class LiquidBlock extends Block implements BucketPickup {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;

    private final Fluid source;
    private final Fluid flowing;
    private final Supplier<Item> bucket;

    public LiquidBlock(Fluid source, Fluid flowing, Supplier<Item> bucket, Properties properties) {
        super(properties);
        this.source = source;
        this.flowing = flowing;
        this.bucket = bucket;
        addProperty(LEVEL, 0);
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        // Every level above 0 gives the flowing fluid's default state here; Minecraft picks a
        // state whose amount follows the level, with 8 and up falling.
        return (state.getValue(LEVEL) == 0 ? source : flowing).defaultFluidState();
    }

    @Override
    public ItemStack pickupBlock(@Nullable LivingEntity entity, LevelAccessor level, BlockPos pos, BlockState state) {
        if (state.getValue(LEVEL) != 0) return ItemStack.EMPTY;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
        return new ItemStack(bucket.get());
    }
}
