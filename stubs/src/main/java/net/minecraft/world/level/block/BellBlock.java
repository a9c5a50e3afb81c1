// Stand-in for Minecraft in this project: a bell.
package net.minecraft.world.level.block;

public class BellBlock extends Block {
    public BellBlock(Properties properties) {
        super(properties);
    }
}
