// Stand-in for Minecraft in this project: a component that reacts when its item is consumed.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface ConsumableListener {
    default void onConsume(Level level, LivingEntity entity, ItemStack stack, Consumable consumable) {
    }
}
