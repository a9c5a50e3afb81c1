// Stand-in for Minecraft in this project: a data-driven enchantment, known by its registry key.
package net.minecraft.world.item.enchantment;

/**
 * Only a maximum level is held here; Minecraft's Enchantment also carries its definition,
 * exclusive set and effects.
 */
public record Enchantment(int maxLevel) {
}
