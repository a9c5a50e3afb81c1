// Stand-in for Minecraft in this project: the default dispenser behaviour, run through execute().
package net.minecraft.core.dispenser;

import net.minecraft.world.item.ItemStack;

public class DefaultDispenseItemBehavior implements DispenseItemBehavior {
    @Override
    public final ItemStack dispense(BlockSource source, ItemStack stack) {
        return execute(source, stack);
    }

    /** Plain default: the stack stays in the dispenser unchanged. */
    protected ItemStack execute(BlockSource source, ItemStack stack) {
        // Minecraft's default instead drops one item into the world and returns the rest of the
        // stack.
        return stack;
    }
}
