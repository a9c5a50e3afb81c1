// Stand-in for Minecraft in this project: a trapdoor (a thin slab when closed, no collision when open).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;

public class TrapDoorBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public TrapDoorBlock(Properties properties) {
        super(properties);
        addProperty(FACING, Direction.NORTH);
        addProperty(HALF, Half.BOTTOM);
        addProperty(OPEN, false);
    }

    @Override
    public double collisionHeight(BlockState state) {
        // Ignores HALF and gives an open trapdoor no collision; Minecraft raises a closed top half
        // and keeps an open one as a side panel.
        return state.getValue(OPEN) ? 0 : 0.1875;
    }
}
