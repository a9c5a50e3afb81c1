// Stand-in for Minecraft in this project: a lantern.
package net.minecraft.world.level.block;

/**
 * No HANGING or waterlogged state here, unlike Minecraft's lantern.
 */
public class LanternBlock extends Block {
    public LanternBlock(Properties properties) {
        super(properties);
    }
}
