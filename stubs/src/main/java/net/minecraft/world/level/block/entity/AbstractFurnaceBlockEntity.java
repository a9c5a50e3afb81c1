// Stand-in for Minecraft in this project: furnace slots (0 input, 1 fuel, 2 result); no smelting tick.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 3);
    }

    /** Nothing may be put into the result slot. */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Any item fits the fuel slot here; Minecraft takes only fuel or an empty bucket there.
        return slot != SLOT_RESULT;
    }
}
