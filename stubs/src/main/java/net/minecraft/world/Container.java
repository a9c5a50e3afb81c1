// Stand-in for Minecraft in this project: something holding item stacks in numbered slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    /** Takes up to amount from the slot. */
    ItemStack removeItem(int slot, int amount);

    /** Empties the slot and returns what was there. */
    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    /** Stand-in: a client's copy of the slot takes the server's stack (see {@code AbstractContainerMenu.setItem}). */
    default void setItemFromServer(int slot, ItemStack stack) {
        setItem(slot, stack);
    }

    default int getMaxStackSize() {
        return 99;
    }

    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    void setChanged();

    /**
     * Defaults to true in this stub, whereas Minecraft's Container leaves stillValid for each
     * implementation to define.
     */
    default boolean stillValid(Player player) {
        return true;
    }

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    void clearContent();
}
