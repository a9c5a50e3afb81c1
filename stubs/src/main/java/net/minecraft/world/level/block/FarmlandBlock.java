// Stand-in for Minecraft in this project: tilled soil.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class FarmlandBlock extends Block {
    /**
     * Moisture changes only when set here; Minecraft raises or lowers it on random ticks.
     */
    public static final IntegerProperty MOISTURE = BlockStateProperties.MOISTURE;

    public FarmlandBlock(Properties properties) {
        super(properties);
        addProperty(MOISTURE, 0);
    }
}
