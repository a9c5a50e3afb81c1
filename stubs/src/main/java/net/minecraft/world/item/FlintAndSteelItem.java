// Stand-in for Minecraft in this project: the flint and steel item type.
package net.minecraft.world.item;

/**
 * Using it on a block lights nothing, unlike Minecraft's.
 */
public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) {
        super(properties);
    }
}
