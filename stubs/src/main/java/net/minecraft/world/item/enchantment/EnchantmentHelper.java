// Stand-in for Minecraft in this project: enchantment effects on attacks (plain: no effect).
package net.minecraft.world.item.enchantment;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Inputs come back unchanged and post-attack effects do nothing, unlike Minecraft, which applies
 * the weapon's enchantment effects.
 */
public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
        return damage;
    }

    public static float modifyKnockback(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float knockback) {
        return knockback;
    }

    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {
    }
}
