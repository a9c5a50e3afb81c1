// Stand-in for Minecraft in this project: the item form of a block.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Using this on a block only passes in this stub, whereas Minecraft's block item places its block.
 */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        Item.registerBlockItem(block, this);
    }

    public Block getBlock() {
        return block;
    }

    /** "block.<ns>.<path>" when the item shares the block's id, else the item's own name (seeds and crops). */
    @Override
    public String getDescriptionId() {
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(block);
        return blockId != null && blockId.equals(BuiltInRegistries.ITEM.getKey(this))
                ? "block." + descriptionPath() : super.getDescriptionId();
    }
}
