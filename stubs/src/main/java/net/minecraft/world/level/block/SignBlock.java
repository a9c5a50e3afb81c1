// Stand-in for Minecraft in this project: a sign.
package net.minecraft.world.level.block;

public class SignBlock extends Block {
    public SignBlock(Properties properties) {
        super(properties);
    }
}
