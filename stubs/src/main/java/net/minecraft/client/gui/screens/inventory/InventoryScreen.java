// Stand-in for Minecraft in this project: the player's inventory screen; here only its entity portrait helper.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

public final class InventoryScreen {
    private InventoryScreen() {
    }

    /** Draws the entity in the box, facing the mouse; entity rendering is not simulated, so nothing is drawn. */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor gfx, int x1, int y1, int x2, int y2, int scale,
                                                           float yOffset, float mouseX, float mouseY, LivingEntity entity) {
    }
}
