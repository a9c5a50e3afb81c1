// Stand-in for Minecraft in this project: the axe item type.
package net.minecraft.world.item;

/**
 * Using this on a block passes here, while Minecraft's axe strips logs.
 */
public class AxeItem extends Item {
    public AxeItem(Properties properties) {
        super(properties);
    }
}
