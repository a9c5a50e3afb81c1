// Stand-in for Minecraft in this project: block tint colours; no block is tinted here.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class BlockColors {
    @Nullable
    public BlockTintSource getTintSource(BlockState state, int tintIndex) {
        return null;
    }
}
