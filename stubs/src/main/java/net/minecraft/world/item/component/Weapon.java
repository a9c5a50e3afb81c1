// Stand-in for Minecraft in this project: weapon behaviour of an item.
package net.minecraft.world.item.component;

public record Weapon(int itemDamagePerAttack, float disableBlockingForSeconds) {
}
