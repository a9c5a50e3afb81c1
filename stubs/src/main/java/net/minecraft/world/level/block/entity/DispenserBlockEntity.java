// Stand-in for Minecraft in this project: the 9 slots of a dispenser.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class DispenserBlockEntity extends BaseContainerBlockEntity {
    public DispenserBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.DISPENSER, pos, state, 9);
    }

    /** A random slot that holds something, or -1 when the dispenser is empty. */
    public int getRandomSlot(RandomSource random) {
        int chosen = -1;
        int seen = 0;
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty() && random.nextInt(++seen) == 0) {
                chosen = slot;
            }
        }
        return chosen;
    }
}
