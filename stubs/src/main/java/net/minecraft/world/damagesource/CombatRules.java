// Stand-in for Minecraft in this project: how much of a hit is left after armour.
package net.minecraft.world.damagesource;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
    private CombatRules() {
    }

    /** Armour counts less against a heavy hit, toughness wins part of it back; it never counts for more than 20. */
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float toughness) {
        // Entity and source are ignored, whereas Minecraft lets the attacker's weapon enchantments
        // change how much the armour counts.
        float counted = Mth.clamp(armor - damage / (2.0F + toughness / 4.0F), armor * 0.2F, 20.0F);
        return damage * (1.0F - counted / 25.0F);
    }
}
