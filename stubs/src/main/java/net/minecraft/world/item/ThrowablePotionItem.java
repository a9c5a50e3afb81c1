// Stand-in for Minecraft in this project: a potion that is thrown instead of drunk.
package net.minecraft.world.item;

public class ThrowablePotionItem extends PotionItem {
    public ThrowablePotionItem(Properties properties) {
        super(properties);
    }
}
