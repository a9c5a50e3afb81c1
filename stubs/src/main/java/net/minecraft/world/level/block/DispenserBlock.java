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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class DispenserBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty TRIGGERED = BlockStateProperties.TRIGGERED;
    private static final Map<Item, DispenseItemBehavior> BEHAVIORS = new HashMap<>();

    public DispenserBlock(Properties properties) {
        super(properties);
        addProperty(FACING, Direction.NORTH);
        addProperty(TRIGGERED, false);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return BlockEntityType.DISPENSER.create(pos, state);
    }

    public static void registerBehavior(Item item, DispenseItemBehavior behavior) {
        BEHAVIORS.put(item, behavior);
    }

    /** Fires once when power arrives (a redstone block on any side); re-arms when the power is gone. */
    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock) {
        boolean powered = false;
        for (Direction direction : Direction.values()) {
            // Only a redstone block on one of the six sides counts as power in this stub;
            // Minecraft takes any redstone signal, including one reaching the block above.
            powered |= level.getBlockState(pos.relative(direction)).is(Blocks.REDSTONE_BLOCK);
        }
        boolean triggered = state.getValue(TRIGGERED);
        if (powered && !triggered) {
            BlockState fired = state.setValue(TRIGGERED, true);
            level.setBlock(pos, fired, UPDATE_CLIENTS);
            // Dispenses at once here, while Minecraft schedules a tick four ticks later and
            // dispenses then.
            if (level instanceof ServerLevel server) dispenseFrom(server, pos, fired);
        } else if (!powered && triggered) {
            level.setBlock(pos, state.setValue(TRIGGERED, false), UPDATE_CLIENTS);
        }
    }

    /** Takes a random stack, runs it through the behaviour for its item and puts back what remains. */
    private static void dispenseFrom(ServerLevel level, BlockPos pos, BlockState state) {
        if (!(level.getBlockEntity(pos) instanceof DispenserBlockEntity dispenser)) return;
        int slot = dispenser.getRandomSlot(level.getRandom());
        // An empty dispenser returns silently here, where Minecraft plays its failure click.
        if (slot < 0) return;
        ItemStack stack = dispenser.getItem(slot);
        DispenseItemBehavior behavior = BEHAVIORS.getOrDefault(stack.getItem(), new DefaultDispenseItemBehavior());
        dispenser.setItem(slot, behavior.dispense(new BlockSource(level, pos, state), stack));
    }
}
