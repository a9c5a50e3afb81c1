// Stand-in for Fabric API: the item list of a creative tab that listeners add to.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class FabricCreativeModeTabOutput implements CreativeModeTab.Output {
    private final List<ItemStack> stacks = new ArrayList<>();

    @Override
    public void accept(ItemStack stack) {
        stacks.add(stack);
    }

    public List<ItemStack> getStacks() {
        return stacks;
    }
}
