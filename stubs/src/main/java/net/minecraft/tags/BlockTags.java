// Stand-in for Minecraft in this project: the block tags, filled with the blocks that Blocks defines.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Tag contents are fixed in code here and list only blocks this stub defines; in the game, tags
 * are filled from data packs and hold many more blocks.
 */
public final class BlockTags {
    public static final TagKey<Block> BASE_STONE_NETHER = create("base_stone_nether").add(Blocks.NETHERRACK,
            Blocks.BASALT, Blocks.BLACKSTONE);
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld").add(Blocks.STONE,
            Blocks.GRANITE, Blocks.DIORITE, Blocks.ANDESITE, Blocks.DEEPSLATE, Blocks.TUFF);
    /**
     * Only five bed colours are members here, where the game's tag holds all sixteen.
     */
    public static final TagKey<Block> BEDS = create("beds").add(Blocks.WHITE_BED, Blocks.RED_BED, Blocks.BLUE_BED,
            Blocks.CYAN_BED, Blocks.YELLOW_BED);
    /**
     * Holds only three of the game's climbable blocks; the other vines are left out.
     */
    public static final TagKey<Block> CLIMBABLE = create("climbable").add(Blocks.LADDER, Blocks.VINE,
            Blocks.SCAFFOLDING);
    /**
     * Torchflower and pitcher crops, members in the game, are left out here.
     */
    public static final TagKey<Block> CROPS = create("crops").add(Blocks.WHEAT, Blocks.CARROTS, Blocks.POTATOES,
            Blocks.BEETROOTS, Blocks.MELON_STEM, Blocks.PUMPKIN_STEM);
    /**
     * Shorter than the game's tag, which also lists coarse dirt, podzol and rooted dirt.
     */
    public static final TagKey<Block> DIRT = create("dirt").add(Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.MYCELIUM,
            Blocks.MOSS_BLOCK, Blocks.MUD);
    public static final TagKey<Block> FENCES = create("fences").add(Blocks.OAK_FENCE, Blocks.ACACIA_FENCE,
            Blocks.DARK_OAK_FENCE, Blocks.NETHER_BRICK_FENCE);
    /**
     * Empty here, unlike the game, where every fence gate belongs to this tag.
     */
    public static final TagKey<Block> FENCE_GATES = create("fence_gates");
    /**
     * Only three kinds of leaves here, where the game's tag holds every kind.
     */
    public static final TagKey<Block> LEAVES = create("leaves").add(Blocks.OAK_LEAVES, Blocks.JUNGLE_LEAVES,
            Blocks.CHERRY_LEAVES);
    public static final TagKey<Block> LOGS = create("logs").add(Blocks.OAK_LOG, Blocks.SPRUCE_LOG, Blocks.BIRCH_LOG,
            Blocks.JUNGLE_LOG, Blocks.ACACIA_LOG, Blocks.DARK_OAK_LOG, Blocks.MANGROVE_LOG, Blocks.CHERRY_LOG,
            Blocks.CRIMSON_STEM, Blocks.WARPED_STEM, Blocks.STRIPPED_OAK_LOG, Blocks.STRIPPED_SPRUCE_LOG,
            Blocks.STRIPPED_BIRCH_LOG, Blocks.STRIPPED_JUNGLE_LOG, Blocks.STRIPPED_ACACIA_LOG,
            Blocks.STRIPPED_DARK_OAK_LOG, Blocks.STRIPPED_MANGROVE_LOG, Blocks.STRIPPED_CHERRY_LOG,
            Blocks.STRIPPED_CRIMSON_STEM, Blocks.STRIPPED_WARPED_STEM, Blocks.SPRUCE_WOOD, Blocks.BIRCH_WOOD,
            Blocks.JUNGLE_WOOD, Blocks.ACACIA_WOOD, Blocks.DARK_OAK_WOOD, Blocks.MANGROVE_WOOD, Blocks.CHERRY_WOOD,
            Blocks.CRIMSON_HYPHAE, Blocks.WARPED_HYPHAE, Blocks.STRIPPED_SPRUCE_WOOD, Blocks.STRIPPED_BIRCH_WOOD,
            Blocks.STRIPPED_JUNGLE_WOOD, Blocks.STRIPPED_ACACIA_WOOD, Blocks.STRIPPED_DARK_OAK_WOOD,
            Blocks.STRIPPED_MANGROVE_WOOD, Blocks.STRIPPED_CHERRY_WOOD, Blocks.STRIPPED_CRIMSON_HYPHAE,
            Blocks.STRIPPED_WARPED_HYPHAE);
    public static final TagKey<Block> MINEABLE_WITH_AXE = create("mineable/axe").add(Blocks.OAK_PLANKS,
            Blocks.SPRUCE_PLANKS, Blocks.BIRCH_PLANKS, Blocks.JUNGLE_PLANKS, Blocks.ACACIA_PLANKS,
            Blocks.DARK_OAK_PLANKS, Blocks.MANGROVE_PLANKS, Blocks.CHERRY_PLANKS, Blocks.BAMBOO_PLANKS,
            Blocks.CRIMSON_PLANKS, Blocks.WARPED_PLANKS, Blocks.OAK_LOG, Blocks.SPRUCE_LOG, Blocks.BIRCH_LOG,
            Blocks.JUNGLE_LOG, Blocks.ACACIA_LOG, Blocks.DARK_OAK_LOG, Blocks.MANGROVE_LOG, Blocks.CHERRY_LOG,
            Blocks.CRIMSON_STEM, Blocks.WARPED_STEM, Blocks.BAMBOO_BLOCK, Blocks.STRIPPED_OAK_LOG,
            Blocks.STRIPPED_SPRUCE_LOG, Blocks.STRIPPED_BIRCH_LOG, Blocks.STRIPPED_JUNGLE_LOG,
            Blocks.STRIPPED_ACACIA_LOG, Blocks.STRIPPED_DARK_OAK_LOG, Blocks.STRIPPED_MANGROVE_LOG,
            Blocks.STRIPPED_CHERRY_LOG, Blocks.STRIPPED_CRIMSON_STEM, Blocks.STRIPPED_WARPED_STEM, Blocks.SPRUCE_WOOD,
            Blocks.BIRCH_WOOD, Blocks.JUNGLE_WOOD, Blocks.ACACIA_WOOD, Blocks.DARK_OAK_WOOD, Blocks.MANGROVE_WOOD,
            Blocks.CHERRY_WOOD, Blocks.CRIMSON_HYPHAE, Blocks.WARPED_HYPHAE, Blocks.STRIPPED_SPRUCE_WOOD,
            Blocks.STRIPPED_BIRCH_WOOD, Blocks.STRIPPED_JUNGLE_WOOD, Blocks.STRIPPED_ACACIA_WOOD,
            Blocks.STRIPPED_DARK_OAK_WOOD, Blocks.STRIPPED_MANGROVE_WOOD, Blocks.STRIPPED_CHERRY_WOOD,
            Blocks.STRIPPED_CRIMSON_HYPHAE, Blocks.STRIPPED_WARPED_HYPHAE, Blocks.MANGROVE_ROOTS, Blocks.BOOKSHELF,
            Blocks.CHEST, Blocks.CRAFTING_TABLE, Blocks.OAK_DOOR, Blocks.SPRUCE_DOOR, Blocks.BIRCH_DOOR,
            Blocks.JUNGLE_DOOR, Blocks.ACACIA_DOOR, Blocks.DARK_OAK_DOOR, Blocks.MANGROVE_DOOR, Blocks.CHERRY_DOOR,
            Blocks.BAMBOO_DOOR, Blocks.CRIMSON_DOOR, Blocks.WARPED_DOOR, Blocks.LADDER, Blocks.OAK_SLAB,
            Blocks.SPRUCE_SLAB, Blocks.BIRCH_SLAB, Blocks.ACACIA_SLAB, Blocks.DARK_OAK_SLAB, Blocks.MANGROVE_SLAB,
            Blocks.CHERRY_SLAB, Blocks.BAMBOO_SLAB, Blocks.OAK_FENCE, Blocks.ACACIA_FENCE, Blocks.DARK_OAK_FENCE,
            Blocks.BAMBOO, Blocks.RED_MUSHROOM_BLOCK, Blocks.MUSHROOM_STEM, Blocks.BARREL, Blocks.SOUL_CAMPFIRE);
    public static final TagKey<Block> MINEABLE_WITH_HOE = create("mineable/hoe").add(Blocks.OAK_LEAVES,
            Blocks.JUNGLE_LEAVES, Blocks.CHERRY_LEAVES, Blocks.HAY_BLOCK, Blocks.SCULK, Blocks.MOSS_BLOCK,
            Blocks.SHROOMLIGHT);
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe").add(Blocks.STONE,
            Blocks.GRANITE, Blocks.POLISHED_GRANITE, Blocks.DIORITE, Blocks.POLISHED_DIORITE, Blocks.ANDESITE,
            Blocks.POLISHED_ANDESITE, Blocks.DEEPSLATE, Blocks.COBBLED_DEEPSLATE, Blocks.DEEPSLATE_BRICKS,
            Blocks.DEEPSLATE_TILES, Blocks.TUFF, Blocks.CALCITE, Blocks.MUD_BRICKS, Blocks.MUD_BRICK_SLAB,
            Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE, Blocks.GOLD_ORE, Blocks.DEEPSLATE_GOLD_ORE, Blocks.IRON_ORE,
            Blocks.DEEPSLATE_IRON_ORE, Blocks.COAL_ORE, Blocks.DEEPSLATE_COAL_ORE, Blocks.COPPER_ORE,
            Blocks.DEEPSLATE_COPPER_ORE, Blocks.LAPIS_ORE, Blocks.DEEPSLATE_LAPIS_ORE, Blocks.REDSTONE_ORE,
            Blocks.DEEPSLATE_REDSTONE_ORE, Blocks.DIAMOND_ORE, Blocks.DEEPSLATE_DIAMOND_ORE, Blocks.EMERALD_ORE,
            Blocks.DEEPSLATE_EMERALD_ORE, Blocks.NETHER_GOLD_ORE, Blocks.ANCIENT_DEBRIS, Blocks.SANDSTONE,
            Blocks.CHISELED_SANDSTONE, Blocks.CUT_SANDSTONE, Blocks.SMOOTH_SANDSTONE, Blocks.SANDSTONE_SLAB,
            Blocks.SANDSTONE_WALL, Blocks.GOLD_BLOCK, Blocks.IRON_BLOCK, Blocks.COPPER_BLOCK, Blocks.CUT_COPPER,
            Blocks.CUT_COPPER_SLAB, Blocks.REDSTONE_BLOCK, Blocks.COAL_BLOCK, Blocks.AMETHYST_BLOCK, Blocks.BRICKS,
            Blocks.BRICK_SLAB, Blocks.OBSIDIAN, Blocks.SPAWNER, Blocks.FURNACE, Blocks.BLAST_FURNACE, Blocks.SMOKER,
            Blocks.IRON_DOOR, Blocks.STONE_SLAB, Blocks.STONE_BRICK_SLAB, Blocks.NETHER_BRICK_SLAB,
            Blocks.QUARTZ_SLAB, Blocks.BLACKSTONE_SLAB, Blocks.NETHER_BRICK_FENCE, Blocks.STONE_BRICK_WALL,
            Blocks.NETHERRACK, Blocks.BASALT, Blocks.POLISHED_BASALT, Blocks.SMOOTH_BASALT, Blocks.NETHER_BRICKS,
            Blocks.RED_NETHER_BRICKS, Blocks.CRIMSON_NYLIUM, Blocks.WARPED_NYLIUM, Blocks.MAGMA_BLOCK,
            Blocks.BLACKSTONE, Blocks.POLISHED_BLACKSTONE, Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.STONE_BRICKS,
            Blocks.CRACKED_STONE_BRICKS, Blocks.CHISELED_STONE_BRICKS, Blocks.SMOOTH_STONE, Blocks.IRON_BARS,
            Blocks.ENCHANTING_TABLE, Blocks.CAULDRON, Blocks.LAVA_CAULDRON, Blocks.END_STONE, Blocks.END_STONE_BRICKS,
            Blocks.ENDER_CHEST, Blocks.ANVIL, Blocks.QUARTZ_BLOCK, Blocks.QUARTZ_BRICKS, Blocks.QUARTZ_PILLAR,
            Blocks.PURPUR_BLOCK, Blocks.PURPUR_PILLAR, Blocks.PRISMARINE, Blocks.PRISMARINE_BRICKS,
            Blocks.DARK_PRISMARINE, Blocks.TERRACOTTA, Blocks.ORANGE_TERRACOTTA, Blocks.BROWN_TERRACOTTA,
            Blocks.LODESTONE, Blocks.RESPAWN_ANCHOR, Blocks.ICE, Blocks.PACKED_ICE, Blocks.BLUE_ICE,
            Blocks.GLOWSTONE);
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel").add(Blocks.GRASS_BLOCK,
            Blocks.DIRT, Blocks.MYCELIUM, Blocks.MUD, Blocks.PACKED_MUD, Blocks.CLAY, Blocks.GRAVEL, Blocks.FARMLAND,
            Blocks.SOUL_SAND, Blocks.SOUL_SOIL, Blocks.SNOW_BLOCK, Blocks.POWDER_SNOW);
    /**
     * Crying obsidian and netherite blocks, members in the game, are left out here.
     */
    public static final TagKey<Block> NEEDS_DIAMOND_TOOL = create("needs_diamond_tool").add(Blocks.OBSIDIAN,
            Blocks.ANCIENT_DEBRIS, Blocks.RESPAWN_ANCHOR);
    /**
     * Diamond, emerald and raw gold blocks, members in the game, are left out here.
     */
    public static final TagKey<Block> NEEDS_IRON_TOOL = create("needs_iron_tool").add(Blocks.GOLD_ORE,
            Blocks.DEEPSLATE_GOLD_ORE, Blocks.DIAMOND_ORE, Blocks.DEEPSLATE_DIAMOND_ORE, Blocks.EMERALD_ORE,
            Blocks.DEEPSLATE_EMERALD_ORE, Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_REDSTONE_ORE, Blocks.GOLD_BLOCK);
    public static final TagKey<Block> NEEDS_STONE_TOOL = create("needs_stone_tool").add(Blocks.IRON_ORE,
            Blocks.DEEPSLATE_IRON_ORE, Blocks.COPPER_ORE, Blocks.DEEPSLATE_COPPER_ORE, Blocks.LAPIS_ORE,
            Blocks.DEEPSLATE_LAPIS_ORE, Blocks.IRON_BLOCK, Blocks.COPPER_BLOCK, Blocks.CUT_COPPER,
            Blocks.CUT_COPPER_SLAB);
    /**
     * The end gateway, a member in the game, is left out here.
     */
    public static final TagKey<Block> PORTALS = create("portals").add(Blocks.NETHER_PORTAL, Blocks.END_PORTAL);
    /**
     * Empty here; in the game every stair block belongs to this tag.
     */
    public static final TagKey<Block> STAIRS = create("stairs");
    public static final TagKey<Block> WALLS = create("walls").add(Blocks.SANDSTONE_WALL, Blocks.STONE_BRICK_WALL);
    /**
     * Empty here, while the game's tag holds the nether and warped wart blocks.
     */
    public static final TagKey<Block> WART_BLOCKS = create("wart_blocks");
    public static final TagKey<Block> WOODEN_DOORS = create("wooden_doors").add(Blocks.OAK_DOOR, Blocks.SPRUCE_DOOR,
            Blocks.BIRCH_DOOR, Blocks.JUNGLE_DOOR, Blocks.ACACIA_DOOR, Blocks.DARK_OAK_DOOR, Blocks.MANGROVE_DOOR,
            Blocks.CHERRY_DOOR, Blocks.BAMBOO_DOOR, Blocks.CRIMSON_DOOR, Blocks.WARPED_DOOR);

    private BlockTags() {
    }

    private static TagKey<Block> create(String path) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
    }
}
