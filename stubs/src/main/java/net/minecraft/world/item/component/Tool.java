// Stand-in for Minecraft in this project: mining behaviour of a tool (speed on its blocks, tier limits).
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record Tool(TagKey<Block> mineable, float speed, List<TagKey<Block>> incorrectForDrops) {
    public float getMiningSpeed(BlockState state) {
        return state.is(mineable) ? speed : 1.0F;
    }

    public boolean isCorrectForDrops(BlockState state) {
        if (!state.is(mineable)) return false;
        for (TagKey<Block> tag : incorrectForDrops) {
            if (state.is(tag)) return false;
        }
        return true;
    }
}
