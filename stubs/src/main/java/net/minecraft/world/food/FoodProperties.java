// Stand-in for Minecraft in this project: what eating an item restores.
package net.minecraft.world.food;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ConsumableListener;
import net.minecraft.world.level.Level;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) implements ConsumableListener {
    @Override
    public void onConsume(Level level, LivingEntity entity, ItemStack stack, Consumable consumable) {
        // Only feeds the player; Minecraft also plays the consume and burp sounds here.
        if (entity instanceof Player player) {
            player.getFoodData().eat(nutrition, saturation);
        }
    }
}
