// Stand-in for Minecraft in this project: marker for mobs that attack from range.
package net.minecraft.world.entity.monster;

/**
 * Empty here, while Minecraft's interface declares performRangedAttack.
 */
public interface RangedAttackMob {
}
