// Stand-in for Minecraft in this project: which tooltip parts an item shows.
package net.minecraft.world.item.component;

/**
 * Only the whole-tooltip flag is held here; Minecraft's TooltipDisplay also keeps a set of hidden
 * components.
 */
public record TooltipDisplay(boolean hideTooltip) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
