// Stand-in for Minecraft in this project: a button.
package net.minecraft.world.level.block;

/**
 * Adds no powered, face or facing properties, unlike Minecraft's button.
 */
public class ButtonBlock extends Block {
    public ButtonBlock(Properties properties) {
        super(properties);
    }
}
