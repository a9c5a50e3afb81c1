// Stand-in for Minecraft in this project: the fishing rod item type.
package net.minecraft.world.item;

/**
 * Using it casts nothing and passes, unlike Minecraft's rod.
 */
public class FishingRodItem extends Item {
    public FishingRodItem(Properties properties) {
        super(properties);
    }
}
