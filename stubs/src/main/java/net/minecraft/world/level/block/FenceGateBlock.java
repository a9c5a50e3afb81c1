// Stand-in for Minecraft in this project: a fence gate (fence-high when closed, passable when open).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Minecraft's fence gate also has IN_WALL and POWERED properties, absent here.
 */
public class FenceGateBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public FenceGateBlock(Properties properties) {
        super(properties);
        addProperty(FACING, Direction.NORTH);
        addProperty(OPEN, false);
    }

    @Override
    public double collisionHeight(BlockState state) {
        return state.getValue(OPEN) ? 0 : 1.5;
    }
}
