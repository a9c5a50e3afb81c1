// Stand-in for Minecraft in this project: the arrow item, which makes arrow entities.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ArrowItem extends Item {
    public ArrowItem(Properties properties) {
        super(properties);
    }

    /** A new arrow shot by the shooter, picked up as one of this stack's item. */
    public AbstractArrow createArrow(Level level, ItemStack arrowStack, LivingEntity shooter, @Nullable ItemStack weapon) {
        return new Arrow(level, shooter, arrowStack.copyWithCount(1), weapon);
    }
}
