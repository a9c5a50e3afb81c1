// Stand-in for Minecraft in this project: a dispenser and the table of what it does with each item.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class DispenserBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    private static final Map<Item, DispenseItemBehavior> BEHAVIORS = new HashMap<>();

    public DispenserBlock(Properties properties) {
        super(properties);
        addProperty(FACING, Direction.NORTH);
    }

    public static void registerBehavior(Item item, DispenseItemBehavior behavior) {
        BEHAVIORS.put(item, behavior);
    }

    /**
     * Stand-in only, the one dispense path here (what a redstone pulse does to a dispenser): fires the stack from
     * the dispenser at pos through the behaviour registered for its item; returns what stays in the dispenser.
     */
    public static ItemStack dispenseFrom(ServerLevel level, BlockPos pos, ItemStack stack) {
        if (!(level.getBlockState(pos).getBlock() instanceof DispenserBlock)) {
            return stack;
        }
        DispenseItemBehavior behavior = BEHAVIORS.getOrDefault(stack.getItem(), new DefaultDispenseItemBehavior());
        return behavior.dispense(new BlockSource(level, pos, level.getBlockState(pos)), stack);
    }
}
