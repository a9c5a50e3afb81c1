// Stand-in for Minecraft in this project: a campfire (lit when placed).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class CampfireBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public CampfireBlock(Properties properties) {
        super(properties);
        addProperty(LIT, true);
        // Registers no SIGNAL_FIRE or WATERLOGGED property, which Minecraft's campfire also has.
        addProperty(FACING, Direction.NORTH);
    }
}
