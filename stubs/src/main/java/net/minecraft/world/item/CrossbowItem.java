// Stand-in for Minecraft in this project: the crossbow item type.
package net.minecraft.world.item;

/**
 * Using it loads and fires nothing in this stub, unlike Minecraft's crossbow.
 */
public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) {
        super(properties);
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.CROSSBOW;
    }
}
