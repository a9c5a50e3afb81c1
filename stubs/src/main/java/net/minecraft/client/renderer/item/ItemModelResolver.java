// Stand-in for Minecraft in this project: fills an item render state from a stack.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemModelResolver {
    public void updateForLiving(ItemStackRenderState output, ItemStack stack, ItemDisplayContext displayContext, LivingEntity entity) {
        output.clear();
        if (!stack.isEmpty()) {
            // Stores a copy of the stack instead of resolving its model as Minecraft does; the
            // entity is ignored.
            output.set(stack.copy(), displayContext);
        }
    }
}
