// Stand-in for Minecraft in this project: the hoe item type.
package net.minecraft.world.item;

/**
 * Using it on dirt tills nothing, unlike Minecraft's hoe.
 */
public class HoeItem extends Item {
    public HoeItem(Properties properties) {
        super(properties);
    }
}
