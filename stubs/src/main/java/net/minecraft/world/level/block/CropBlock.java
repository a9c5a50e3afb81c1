// Stand-in for Minecraft in this project: a crop that grows through its ages (0..7, beetroots 0..3).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    private final IntegerProperty age;

    public CropBlock(Properties properties) {
        this(properties, AGE);
    }

    /** Stand-in only: a crop with another age range. */
    public CropBlock(Properties properties, IntegerProperty age) {
        super(properties);
        this.age = age;
        addProperty(age, 0);
    }

    public int getMaxAge() {
        return age.getPossibleValues().get(age.getPossibleValues().size() - 1);
    }

    public int getAge(BlockState state) {
        return state.getValue(age);
    }

    public boolean isMaxAge(BlockState state) {
        return getAge(state) >= getMaxAge();
    }

    public BlockState getStateForAge(int value) {
        return defaultBlockState().setValue(age, value);
    }

    /** Bone meal: grows the crop by 2 to 5 ages, at most to its maximum. */
    public void growCrops(Level level, BlockPos pos, BlockState state) {
        int grown = Math.min(getMaxAge(), getAge(state) + 2 + (int) (level.getRandom().nextFloat() * 4));
        level.setBlock(pos, getStateForAge(grown), UPDATE_CLIENTS);
    }
}
