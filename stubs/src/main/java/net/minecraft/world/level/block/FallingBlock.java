// Stand-in for Minecraft in this project: a block that falls when unsupported (sand, gravel).
package net.minecraft.world.level.block;

/**
 * Never falls here; Minecraft schedules a fall when nothing holds it up.
 */
public class FallingBlock extends Block {
    public FallingBlock(Properties properties) {
        super(properties);
    }
}
