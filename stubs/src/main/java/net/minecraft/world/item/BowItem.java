// Stand-in for Minecraft in this project: the bow item type.
package net.minecraft.world.item;

/**
 * Releasing a draw shoots nothing in this stub, unlike Minecraft's bow.
 */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.BOW;
    }
}
