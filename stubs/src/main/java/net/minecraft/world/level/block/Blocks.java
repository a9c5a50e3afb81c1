// Stand-in for Minecraft in this project: the block constants, registered under minecraft:<lowercase name>.
package net.minecraft.world.level.block;

import java.util.function.ToIntFunction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

/**
 * Properties here keep only destroy time, tool need, light, one collision height, replaceability,
 * air and sound, so Minecraft's explosion resistance, friction, speed and jump factors, occlusion
 * and map colour are absent. Many blocks that are their own classes in Minecraft, such as slabs,
 * fences, walls, panes, fire and TNT, are plain Blocks here with no state properties.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block STONE = register("stone",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block GRANITE = register("granite",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block POLISHED_GRANITE = register("polished_granite",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block DIORITE = register("diorite",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block POLISHED_DIORITE = register("polished_diorite",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block ANDESITE = register("andesite",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block POLISHED_ANDESITE = register("polished_andesite",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE = register("deepslate",
            new RotatedPillarBlock(Properties.of().strength(3f).requiresCorrectToolForDrops()));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate",
            new Block(Properties.of().strength(3.5f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks",
            new Block(Properties.of().strength(3.5f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles",
            new Block(Properties.of().strength(3.5f).requiresCorrectToolForDrops()));
    public static final Block REINFORCED_DEEPSLATE = register("reinforced_deepslate",
            new Block(Properties.of().strength(55f)));
    public static final Block TUFF = register("tuff",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block CALCITE = register("calcite",
            new Block(Properties.of().strength(0.75f).requiresCorrectToolForDrops()));
    public static final Block GRASS_BLOCK = register("grass_block",
            new Block(Properties.of().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block SHORT_GRASS = register("short_grass",
            new Block(Properties.of().sound(SoundType.GRASS).noCollision().replaceable()));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5f).sound(SoundType.GRASS)));
    public static final Block MYCELIUM = register("mycelium",
            new Block(Properties.of().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block MUD = register("mud", new Block(Properties.of().strength(0.5f).collisionHeight(0.875)));
    public static final Block PACKED_MUD = register("packed_mud", new Block(Properties.of().strength(1f)));
    public static final Block MUD_BRICKS = register("mud_bricks",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    /**
     * A plain Block with no slab type or waterlogged state, so its collision is always the 0.5
     * bottom half; Minecraft's slabs are SlabBlocks with top, bottom and double states, and their
     * shapes follow the state.
     */
    public static final Block MUD_BRICK_SLAB = register("mud_brick_slab",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops().collisionHeight(0.5)));
    public static final Block CLAY = register("clay", new Block(Properties.of().strength(0.6f)));
    public static final Block GRAVEL = register("gravel", new FallingBlock(Properties.of().strength(0.6f)));
    public static final Block COBBLESTONE = register("cobblestone",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops()));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops()));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1f)));
    public static final Block OAK_PLANKS = register("oak_planks",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block BIRCH_PLANKS = register("birch_planks",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block JUNGLE_PLANKS = register("jungle_planks",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block ACACIA_PLANKS = register("acacia_planks",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block MANGROVE_PLANKS = register("mangrove_planks",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block CHERRY_PLANKS = register("cherry_planks",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block BAMBOO_PLANKS = register("bamboo_planks",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block CRIMSON_PLANKS = register("crimson_planks",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block WARPED_PLANKS = register("warped_planks",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block OAK_SAPLING = register("oak_sapling",
            new Block(Properties.of().sound(SoundType.GRASS).noCollision()));
    public static final Block SPRUCE_SAPLING = register("spruce_sapling",
            new Block(Properties.of().sound(SoundType.GRASS).noCollision()));
    public static final Block BIRCH_SAPLING = register("birch_sapling",
            new Block(Properties.of().sound(SoundType.GRASS).noCollision()));
    public static final Block JUNGLE_SAPLING = register("jungle_sapling",
            new Block(Properties.of().sound(SoundType.GRASS).noCollision()));
    public static final Block ACACIA_SAPLING = register("acacia_sapling",
            new Block(Properties.of().sound(SoundType.GRASS).noCollision()));
    public static final Block DARK_OAK_SAPLING = register("dark_oak_sapling",
            new Block(Properties.of().sound(SoundType.GRASS).noCollision()));
    public static final Block CHERRY_SAPLING = register("cherry_sapling",
            new Block(Properties.of().sound(SoundType.GRASS).noCollision()));
    public static final Block MANGROVE_PROPAGULE = register("mangrove_propagule",
            new Block(Properties.of().sound(SoundType.GRASS).noCollision()));
    public static final Block WATER = register("water", new LiquidBlock(
            Fluids.WATER,
            Fluids.FLOWING_WATER,
            () -> Items.WATER_BUCKET,
            Properties.of().strength(100f).noCollision().replaceable()));
    public static final Block LAVA = register("lava", new LiquidBlock(
            Fluids.LAVA,
            Fluids.FLOWING_LAVA,
            () -> Items.LAVA_BUCKET,
            Properties.of().strength(100f).noCollision().replaceable().lightLevel(s -> 15)));
    public static final Block OAK_LOG = register("oak_log",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block SPRUCE_LOG = register("spruce_log",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block BIRCH_LOG = register("birch_log",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block JUNGLE_LOG = register("jungle_log",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block ACACIA_LOG = register("acacia_log",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block DARK_OAK_LOG = register("dark_oak_log",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block MANGROVE_LOG = register("mangrove_log",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block CHERRY_LOG = register("cherry_log",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block CRIMSON_STEM = register("crimson_stem",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block WARPED_STEM = register("warped_stem",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block BAMBOO_BLOCK = register("bamboo_block",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_BIRCH_LOG = register("stripped_birch_log",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_JUNGLE_LOG = register("stripped_jungle_log",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_ACACIA_LOG = register("stripped_acacia_log",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_DARK_OAK_LOG = register("stripped_dark_oak_log",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_MANGROVE_LOG = register("stripped_mangrove_log",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_CHERRY_LOG = register("stripped_cherry_log",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_CRIMSON_STEM = register("stripped_crimson_stem",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_WARPED_STEM = register("stripped_warped_stem",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block SPRUCE_WOOD = register("spruce_wood",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block BIRCH_WOOD = register("birch_wood",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block JUNGLE_WOOD = register("jungle_wood",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block ACACIA_WOOD = register("acacia_wood",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block DARK_OAK_WOOD = register("dark_oak_wood",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block MANGROVE_WOOD = register("mangrove_wood",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block CHERRY_WOOD = register("cherry_wood",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block CRIMSON_HYPHAE = register("crimson_hyphae",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block WARPED_HYPHAE = register("warped_hyphae",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_SPRUCE_WOOD = register("stripped_spruce_wood",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_BIRCH_WOOD = register("stripped_birch_wood",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_JUNGLE_WOOD = register("stripped_jungle_wood",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_ACACIA_WOOD = register("stripped_acacia_wood",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_DARK_OAK_WOOD = register("stripped_dark_oak_wood",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_MANGROVE_WOOD = register("stripped_mangrove_wood",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_CHERRY_WOOD = register("stripped_cherry_wood",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_CRIMSON_HYPHAE = register("stripped_crimson_hyphae",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block STRIPPED_WARPED_HYPHAE = register("stripped_warped_hyphae",
            new RotatedPillarBlock(Properties.of().strength(2f).sound(SoundType.WOOD)));
    public static final Block MANGROVE_ROOTS = register("mangrove_roots",
            new Block(Properties.of().strength(0.7f).sound(SoundType.WOOD)));
    public static final Block OAK_LEAVES = register("oak_leaves",
            new LeavesBlock(Properties.of().strength(0.2f).sound(SoundType.GRASS)));
    public static final Block JUNGLE_LEAVES = register("jungle_leaves",
            new LeavesBlock(Properties.of().strength(0.2f).sound(SoundType.GRASS)));
    public static final Block CHERRY_LEAVES = register("cherry_leaves",
            new LeavesBlock(Properties.of().strength(0.2f).sound(SoundType.GRASS)));
    public static final Block GOLD_ORE = register("gold_ore",
            new Block(Properties.of().strength(3f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore",
            new Block(Properties.of().strength(4.5f).requiresCorrectToolForDrops()));
    public static final Block IRON_ORE = register("iron_ore",
            new Block(Properties.of().strength(3f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore",
            new Block(Properties.of().strength(4.5f).requiresCorrectToolForDrops()));
    public static final Block COAL_ORE = register("coal_ore",
            new Block(Properties.of().strength(3f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore",
            new Block(Properties.of().strength(4.5f).requiresCorrectToolForDrops()));
    public static final Block COPPER_ORE = register("copper_ore",
            new Block(Properties.of().strength(3f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore",
            new Block(Properties.of().strength(4.5f).requiresCorrectToolForDrops()));
    public static final Block LAPIS_ORE = register("lapis_ore",
            new Block(Properties.of().strength(3f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore",
            new Block(Properties.of().strength(4.5f).requiresCorrectToolForDrops()));
    public static final Block REDSTONE_ORE = register("redstone_ore",
            new Block(Properties.of().strength(3f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore",
            new Block(Properties.of().strength(4.5f).requiresCorrectToolForDrops()));
    public static final Block DIAMOND_ORE = register("diamond_ore",
            new Block(Properties.of().strength(3f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore",
            new Block(Properties.of().strength(4.5f).requiresCorrectToolForDrops()));
    public static final Block EMERALD_ORE = register("emerald_ore",
            new Block(Properties.of().strength(3f).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore",
            new Block(Properties.of().strength(4.5f).requiresCorrectToolForDrops()));
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore",
            new Block(Properties.of().strength(3f).requiresCorrectToolForDrops()));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris",
            new Block(Properties.of().strength(30f).requiresCorrectToolForDrops()));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3f)));
    public static final Block TINTED_GLASS = register("tinted_glass", new Block(Properties.of().strength(0.3f)));
    public static final Block CYAN_STAINED_GLASS = register("cyan_stained_glass",
            new Block(Properties.of().strength(0.3f)));
    public static final Block LIGHT_BLUE_STAINED_GLASS = register("light_blue_stained_glass",
            new Block(Properties.of().strength(0.3f)));
    public static final Block MAGENTA_STAINED_GLASS = register("magenta_stained_glass",
            new Block(Properties.of().strength(0.3f)));
    public static final Block RED_STAINED_GLASS = register("red_stained_glass",
            new Block(Properties.of().strength(0.3f)));
    public static final Block YELLOW_STAINED_GLASS = register("yellow_stained_glass",
            new Block(Properties.of().strength(0.3f)));
    /**
     * Collides as a full cube here; Minecraft's panes are thin bars that reach only toward the
     * neighbours they connect to.
     */
    public static final Block GLASS_PANE = register("glass_pane", new Block(Properties.of().strength(0.3f)));
    public static final Block RED_STAINED_GLASS_PANE = register("red_stained_glass_pane",
            new Block(Properties.of().strength(0.3f)));
    public static final Block YELLOW_STAINED_GLASS_PANE = register("yellow_stained_glass_pane",
            new Block(Properties.of().strength(0.3f)));
    public static final Block SANDSTONE = register("sandstone",
            new Block(Properties.of().strength(0.8f).requiresCorrectToolForDrops()));
    public static final Block CHISELED_SANDSTONE = register("chiseled_sandstone",
            new Block(Properties.of().strength(0.8f).requiresCorrectToolForDrops()));
    public static final Block CUT_SANDSTONE = register("cut_sandstone",
            new Block(Properties.of().strength(0.8f).requiresCorrectToolForDrops()));
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops()));
    public static final Block SANDSTONE_SLAB = register("sandstone_slab",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops().collisionHeight(0.5)));
    /**
     * 1.5 is the height Minecraft also gives walls, but here the box fills the cell, where
     * Minecraft's wall is a narrow post with arms only toward connected neighbours.
     */
    public static final Block SANDSTONE_WALL = register("sandstone_wall",
            new Block(Properties.of().strength(0.8f).requiresCorrectToolForDrops().collisionHeight(1.5)));
    public static final Block WHITE_WOOL = register("white_wool", new Block(Properties.of().strength(0.8f)));
    public static final Block LIGHT_GRAY_WOOL = register("light_gray_wool", new Block(Properties.of().strength(0.8f)));
    public static final Block RED_WOOL = register("red_wool", new Block(Properties.of().strength(0.8f)));
    public static final Block YELLOW_WOOL = register("yellow_wool", new Block(Properties.of().strength(0.8f)));
    public static final Block WHITE_CARPET = register("white_carpet",
            new CarpetBlock(Properties.of().strength(0.1f).collisionHeight(0.0625)));
    public static final Block WHITE_BED = register("white_bed",
            new BedBlock(Properties.of().strength(0.2f).sound(SoundType.WOOD).collisionHeight(0.5625)));
    public static final Block RED_BED = register("red_bed",
            new BedBlock(Properties.of().strength(0.2f).sound(SoundType.WOOD).collisionHeight(0.5625)));
    public static final Block BLUE_BED = register("blue_bed",
            new BedBlock(Properties.of().strength(0.2f).sound(SoundType.WOOD).collisionHeight(0.5625)));
    public static final Block CYAN_BED = register("cyan_bed",
            new BedBlock(Properties.of().strength(0.2f).sound(SoundType.WOOD).collisionHeight(0.5625)));
    public static final Block YELLOW_BED = register("yellow_bed",
            new BedBlock(Properties.of().strength(0.2f).sound(SoundType.WOOD).collisionHeight(0.5625)));
    public static final Block GOLD_BLOCK = register("gold_block",
            new Block(Properties.of().strength(3f).requiresCorrectToolForDrops()));
    public static final Block IRON_BLOCK = register("iron_block",
            new Block(Properties.of().strength(5f).requiresCorrectToolForDrops()));
    public static final Block COPPER_BLOCK = register("copper_block",
            new Block(Properties.of().strength(3f).requiresCorrectToolForDrops()));
    public static final Block CUT_COPPER = register("cut_copper",
            new Block(Properties.of().strength(3f).requiresCorrectToolForDrops()));
    public static final Block CUT_COPPER_SLAB = register("cut_copper_slab",
            new Block(Properties.of().strength(3f).requiresCorrectToolForDrops().collisionHeight(0.5)));
    public static final Block REDSTONE_BLOCK = register("redstone_block",
            new Block(Properties.of().strength(5f).requiresCorrectToolForDrops()));
    public static final Block COAL_BLOCK = register("coal_block",
            new Block(Properties.of().strength(5f).requiresCorrectToolForDrops()));
    public static final Block AMETHYST_BLOCK = register("amethyst_block",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block BRICKS = register("bricks",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops()));
    public static final Block BRICK_SLAB = register("brick_slab",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops().collisionHeight(0.5)));
    /**
     * A plain Block here, so it can never be primed or explode; Minecraft's TNT is a TntBlock.
     */
    public static final Block TNT = register("tnt", new Block(Properties.of().sound(SoundType.GRASS)));
    public static final Block BOOKSHELF = register("bookshelf",
            new Block(Properties.of().strength(1.5f).sound(SoundType.WOOD)));
    public static final Block OBSIDIAN = register("obsidian",
            new Block(Properties.of().strength(50f).requiresCorrectToolForDrops()));
    public static final Block TORCH = register("torch",
            new TorchBlock(Properties.of().sound(SoundType.WOOD).noCollision().lightLevel(s -> 14)));
    public static final Block WALL_TORCH = register("wall_torch",
            new WallTorchBlock(Properties.of().sound(SoundType.WOOD).noCollision().lightLevel(s -> 14)));
    public static final Block SOUL_TORCH = register("soul_torch",
            new TorchBlock(Properties.of().sound(SoundType.WOOD).noCollision().lightLevel(s -> 10)));
    /**
     * A plain Block here, with no spreading, burning out or damage; Minecraft's fire is a
     * FireBlock.
     */
    public static final Block FIRE = register("fire",
            new Block(Properties.of().noCollision().replaceable().lightLevel(s -> 15)));
    public static final Block SOUL_FIRE = register("soul_fire",
            new Block(Properties.of().noCollision().replaceable().lightLevel(s -> 10)));
    public static final Block SPAWNER = register("spawner",
            new Block(Properties.of().strength(5f).requiresCorrectToolForDrops()));
    /**
     * 0.875 matches Minecraft's chest height, but this box spans the whole footprint, where
     * Minecraft's chest box is inset by 1/16 on each side.
     */
    public static final Block CHEST = register("chest",
            new ChestBlock(Properties.of().strength(2.5f).sound(SoundType.WOOD).collisionHeight(0.875)));
    public static final Block CRAFTING_TABLE = register("crafting_table",
            new Block(Properties.of().strength(2.5f).sound(SoundType.WOOD)));
    public static final Block WHEAT = register("wheat",
            new CropBlock(Properties.of().sound(SoundType.GRASS).noCollision()));
    public static final Block CARROTS = register("carrots",
            new CropBlock(Properties.of().sound(SoundType.GRASS).noCollision()));
    public static final Block POTATOES = register("potatoes",
            new CropBlock(Properties.of().sound(SoundType.GRASS).noCollision()));
    public static final Block BEETROOTS = register("beetroots",
            new CropBlock(Properties.of().sound(SoundType.GRASS).noCollision(), BlockStateProperties.AGE_3));
    public static final Block MELON_STEM = register("melon_stem",
            new Block(Properties.of().sound(SoundType.GRASS).noCollision()));
    public static final Block PUMPKIN_STEM = register("pumpkin_stem",
            new Block(Properties.of().sound(SoundType.GRASS).noCollision()));
    public static final Block FARMLAND = register("farmland",
            new FarmlandBlock(Properties.of().strength(0.6f).sound(SoundType.GRASS).collisionHeight(0.9375)));
    public static final Block FURNACE = register("furnace",
            new FurnaceBlock(Properties.of().strength(3.5f).requiresCorrectToolForDrops().lightLevel(litLight(13))));
    public static final Block BLAST_FURNACE = register("blast_furnace", new BlastFurnaceBlock(
            Properties.of().strength(3.5f).requiresCorrectToolForDrops().lightLevel(litLight(13))));
    public static final Block SMOKER = register("smoker",
            new SmokerBlock(Properties.of().strength(3.5f).requiresCorrectToolForDrops().lightLevel(litLight(13))));
    public static final Block DISPENSER = register("dispenser",
            new DispenserBlock(Properties.of().strength(3.5f).requiresCorrectToolForDrops()));
    public static final Block OAK_DOOR = register("oak_door",
            new DoorBlock(BlockSetType.OAK, Properties.of().strength(3f).sound(SoundType.WOOD)));
    public static final Block SPRUCE_DOOR = register("spruce_door",
            new DoorBlock(BlockSetType.SPRUCE, Properties.of().strength(3f).sound(SoundType.WOOD)));
    public static final Block BIRCH_DOOR = register("birch_door",
            new DoorBlock(BlockSetType.BIRCH, Properties.of().strength(3f).sound(SoundType.WOOD)));
    public static final Block JUNGLE_DOOR = register("jungle_door",
            new DoorBlock(BlockSetType.JUNGLE, Properties.of().strength(3f).sound(SoundType.WOOD)));
    public static final Block ACACIA_DOOR = register("acacia_door",
            new DoorBlock(BlockSetType.ACACIA, Properties.of().strength(3f).sound(SoundType.WOOD)));
    public static final Block DARK_OAK_DOOR = register("dark_oak_door",
            new DoorBlock(BlockSetType.DARK_OAK, Properties.of().strength(3f).sound(SoundType.WOOD)));
    public static final Block MANGROVE_DOOR = register("mangrove_door",
            new DoorBlock(BlockSetType.MANGROVE, Properties.of().strength(3f).sound(SoundType.WOOD)));
    public static final Block CHERRY_DOOR = register("cherry_door",
            new DoorBlock(BlockSetType.CHERRY, Properties.of().strength(3f).sound(SoundType.WOOD)));
    public static final Block BAMBOO_DOOR = register("bamboo_door",
            new DoorBlock(BlockSetType.BAMBOO, Properties.of().strength(3f).sound(SoundType.WOOD)));
    public static final Block CRIMSON_DOOR = register("crimson_door",
            new DoorBlock(BlockSetType.CRIMSON, Properties.of().strength(3f).sound(SoundType.WOOD)));
    public static final Block WARPED_DOOR = register("warped_door",
            new DoorBlock(BlockSetType.WARPED, Properties.of().strength(3f).sound(SoundType.WOOD)));
    public static final Block IRON_DOOR = register("iron_door",
            new DoorBlock(BlockSetType.IRON, Properties.of().strength(5f).requiresCorrectToolForDrops()));
    /**
     * Has no collision here; Minecraft's ladder has a thin box, 3/16 deep, against the wall it
     * faces.
     */
    public static final Block LADDER = register("ladder",
            new LadderBlock(Properties.of().strength(0.4f).sound(SoundType.WOOD).noCollision()));
    public static final Block RAIL = register("rail", new Block(Properties.of().strength(0.7f).noCollision()));
    public static final Block OAK_SLAB = register("oak_slab",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD).collisionHeight(0.5)));
    public static final Block SPRUCE_SLAB = register("spruce_slab",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD).collisionHeight(0.5)));
    public static final Block BIRCH_SLAB = register("birch_slab",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD).collisionHeight(0.5)));
    public static final Block ACACIA_SLAB = register("acacia_slab",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD).collisionHeight(0.5)));
    public static final Block DARK_OAK_SLAB = register("dark_oak_slab",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD).collisionHeight(0.5)));
    public static final Block MANGROVE_SLAB = register("mangrove_slab",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD).collisionHeight(0.5)));
    public static final Block CHERRY_SLAB = register("cherry_slab",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD).collisionHeight(0.5)));
    public static final Block BAMBOO_SLAB = register("bamboo_slab",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD).collisionHeight(0.5)));
    public static final Block STONE_SLAB = register("stone_slab",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops().collisionHeight(0.5)));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops().collisionHeight(0.5)));
    public static final Block NETHER_BRICK_SLAB = register("nether_brick_slab",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops().collisionHeight(0.5)));
    public static final Block QUARTZ_SLAB = register("quartz_slab",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops().collisionHeight(0.5)));
    public static final Block BLACKSTONE_SLAB = register("blackstone_slab",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops().collisionHeight(0.5)));
    /**
     * 1.5 matches Minecraft's fence height for entities, but here the box fills the cell, where
     * Minecraft's fence is a narrow post with arms only toward connected neighbours.
     */
    public static final Block OAK_FENCE = register("oak_fence",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD).collisionHeight(1.5)));
    public static final Block ACACIA_FENCE = register("acacia_fence",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD).collisionHeight(1.5)));
    public static final Block DARK_OAK_FENCE = register("dark_oak_fence",
            new Block(Properties.of().strength(2f).sound(SoundType.WOOD).collisionHeight(1.5)));
    public static final Block NETHER_BRICK_FENCE = register("nether_brick_fence",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops().collisionHeight(1.5)));
    public static final Block STONE_BRICK_WALL = register("stone_brick_wall",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops().collisionHeight(1.5)));
    /**
     * Properties here keep no friction, so ice is no more slippery than stone; Minecraft gives ice
     * and packed ice 0.98, and blue ice 0.989, against the default of 0.6.
     */
    public static final Block ICE = register("ice", new Block(Properties.of().strength(0.5f)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().strength(0.5f)));
    public static final Block BLUE_ICE = register("blue_ice", new Block(Properties.of().strength(2.8f)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().strength(0.2f)));
    /**
     * Never collides here; in Minecraft, whether powder snow holds an entity up depends on the
     * collision context, for example leather boots.
     */
    public static final Block POWDER_SNOW = register("powder_snow",
            new PowderSnowBlock(Properties.of().strength(0.25f).noCollision()));
    /**
     * Collides as a full cube here; Minecraft's cactus box is inset by 1/16 at each side and is
     * 15/16 high.
     */
    public static final Block CACTUS = register("cactus",
            new Block(Properties.of().strength(0.4f).sound(SoundType.GRASS)));
    /**
     * Collides as a full cube here; Minecraft's bamboo collides only with its thin stalk.
     */
    public static final Block BAMBOO = register("bamboo",
            new Block(Properties.of().strength(1f).sound(SoundType.WOOD)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush",
            new Block(Properties.of().sound(SoundType.GRASS).noCollision()));
    public static final Block WITHER_ROSE = register("wither_rose",
            new Block(Properties.of().sound(SoundType.GRASS).noCollision()));
    public static final Block VINE = register("vine",
            new VineBlock(Properties.of().strength(0.2f).sound(SoundType.GRASS).noCollision().replaceable()));
    public static final Block COBWEB = register("cobweb",
            new Block(Properties.of().strength(4f).noCollision().requiresCorrectToolForDrops()));
    public static final Block NETHERRACK = register("netherrack",
            new Block(Properties.of().strength(0.4f).requiresCorrectToolForDrops()));
    /**
     * Collides as a full cube and does not slow anyone here; Minecraft's soul sand box is 14/16
     * high and its speed factor is 0.4.
     */
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of().strength(0.5f)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(Properties.of().strength(0.5f)));
    public static final Block BASALT = register("basalt",
            new RotatedPillarBlock(Properties.of().strength(1.25f).requiresCorrectToolForDrops()));
    public static final Block POLISHED_BASALT = register("polished_basalt",
            new RotatedPillarBlock(Properties.of().strength(1.25f).requiresCorrectToolForDrops()));
    public static final Block SMOOTH_BASALT = register("smooth_basalt",
            new Block(Properties.of().strength(1.25f).requiresCorrectToolForDrops()));
    public static final Block GLOWSTONE = register("glowstone",
            new Block(Properties.of().strength(0.3f).lightLevel(s -> 15)));
    public static final Block NETHER_PORTAL = register("nether_portal",
            new NetherPortalBlock(Properties.of().strength(-1f).noCollision().lightLevel(s -> 11)));
    public static final Block NETHER_WART = register("nether_wart",
            new NetherWartBlock(Properties.of().sound(SoundType.GRASS).noCollision()));
    public static final Block NETHER_BRICKS = register("nether_bricks",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops()));
    public static final Block RED_NETHER_BRICKS = register("red_nether_bricks",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops()));
    public static final Block CRIMSON_NYLIUM = register("crimson_nylium",
            new Block(Properties.of().strength(0.4f).requiresCorrectToolForDrops()));
    public static final Block WARPED_NYLIUM = register("warped_nylium",
            new Block(Properties.of().strength(0.4f).requiresCorrectToolForDrops()));
    public static final Block SHROOMLIGHT = register("shroomlight",
            new Block(Properties.of().strength(1f).lightLevel(s -> 15)));
    public static final Block MAGMA_BLOCK = register("magma_block",
            new Block(Properties.of().strength(0.5f).requiresCorrectToolForDrops().lightLevel(s -> 3)));
    public static final Block BLACKSTONE = register("blackstone",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops()));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block STONE_BRICKS = register("stone_bricks",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block SMOOTH_STONE = register("smooth_stone",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops()));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block",
            new Block(Properties.of().strength(0.2f).sound(SoundType.WOOD)));
    public static final Block MUSHROOM_STEM = register("mushroom_stem",
            new Block(Properties.of().strength(0.2f).sound(SoundType.WOOD)));
    /**
     * Collides as a full cube here; Minecraft's iron bars are thin bars that join their
     * neighbours, like panes.
     */
    public static final Block IRON_BARS = register("iron_bars",
            new Block(Properties.of().strength(5f).requiresCorrectToolForDrops()));
    /**
     * Collides as a full cube here; Minecraft's enchanting table is 12/16 high.
     */
    public static final Block ENCHANTING_TABLE = register("enchanting_table",
            new Block(Properties.of().strength(5f).requiresCorrectToolForDrops().lightLevel(s -> 7)));
    /**
     * Collides as a full cube here; Minecraft's cauldron is hollow, with walls around an open
     * basin.
     */
    public static final Block CAULDRON = register("cauldron",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops()));
    public static final Block LAVA_CAULDRON = register("lava_cauldron",
            new Block(Properties.of().strength(2f).requiresCorrectToolForDrops().lightLevel(s -> 15)));
    public static final Block END_PORTAL = register("end_portal",
            new Block(Properties.of().strength(-1f).noCollision().lightLevel(s -> 15)));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame",
            new EndPortalFrameBlock(Properties.of().strength(-1f).collisionHeight(0.8125).lightLevel(s -> 1)));
    public static final Block END_STONE = register("end_stone",
            new Block(Properties.of().strength(3f).requiresCorrectToolForDrops()));
    public static final Block END_STONE_BRICKS = register("end_stone_bricks",
            new Block(Properties.of().strength(3f).requiresCorrectToolForDrops()));
    public static final Block DRAGON_EGG = register("dragon_egg",
            new FallingBlock(Properties.of().strength(3f).lightLevel(s -> 1)));
    public static final Block ENDER_CHEST = register("ender_chest", new Block(
            Properties.of().strength(22.5f).requiresCorrectToolForDrops().collisionHeight(0.875).lightLevel(s -> 7)));
    public static final Block BEACON = register("beacon", new Block(Properties.of().strength(3f).lightLevel(s -> 15)));
    public static final Block ANVIL = register("anvil",
            new FallingBlock(Properties.of().strength(5f).requiresCorrectToolForDrops()));
    public static final Block QUARTZ_BLOCK = register("quartz_block",
            new Block(Properties.of().strength(0.8f).requiresCorrectToolForDrops()));
    public static final Block QUARTZ_BRICKS = register("quartz_bricks",
            new Block(Properties.of().strength(0.8f).requiresCorrectToolForDrops()));
    public static final Block QUARTZ_PILLAR = register("quartz_pillar",
            new RotatedPillarBlock(Properties.of().strength(0.8f).requiresCorrectToolForDrops()));
    public static final Block PURPUR_BLOCK = register("purpur_block",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block PURPUR_PILLAR = register("purpur_pillar",
            new RotatedPillarBlock(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block PRISMARINE = register("prismarine",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block PRISMARINE_BRICKS = register("prismarine_bricks",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block DARK_PRISMARINE = register("dark_prismarine",
            new Block(Properties.of().strength(1.5f).requiresCorrectToolForDrops()));
    public static final Block SEA_LANTERN = register("sea_lantern",
            new Block(Properties.of().strength(0.3f).lightLevel(s -> 15)));
    public static final Block HAY_BLOCK = register("hay_block",
            new RotatedPillarBlock(Properties.of().strength(0.5f).sound(SoundType.GRASS)));
    public static final Block TERRACOTTA = register("terracotta",
            new Block(Properties.of().strength(1.25f).requiresCorrectToolForDrops()));
    public static final Block ORANGE_TERRACOTTA = register("orange_terracotta",
            new Block(Properties.of().strength(1.25f).requiresCorrectToolForDrops()));
    public static final Block BROWN_TERRACOTTA = register("brown_terracotta",
            new Block(Properties.of().strength(1.25f).requiresCorrectToolForDrops()));
    /**
     * With no friction or bounce kept in these Properties, slime behaves here like any full cube;
     * Minecraft gives it a friction of 0.8 and makes entities bounce off it.
     */
    public static final Block SLIME_BLOCK = register("slime_block", new Block(Properties.of()));
    public static final Block HONEYCOMB_BLOCK = register("honeycomb_block", new Block(Properties.of().strength(0.6f)));
    public static final Block MOSS_BLOCK = register("moss_block",
            new Block(Properties.of().strength(0.1f).sound(SoundType.GRASS)));
    public static final Block SCULK = register("sculk", new Block(Properties.of().strength(0.2f)));
    public static final Block KELP = register("kelp", new Block(Properties.of().sound(SoundType.GRASS).noCollision()));
    /**
     * Has no collision here; Minecraft's scaffolding can be stood on from above, depending on the
     * collision context.
     */
    public static final Block SCAFFOLDING = register("scaffolding",
            new ScaffoldingBlock(Properties.of().noCollision()));
    public static final Block BARREL = register("barrel",
            new BarrelBlock(Properties.of().strength(2.5f).sound(SoundType.WOOD)));
    public static final Block LODESTONE = register("lodestone",
            new Block(Properties.of().strength(3.5f).requiresCorrectToolForDrops()));
    public static final Block RESPAWN_ANCHOR = register("respawn_anchor",
            new Block(Properties.of().strength(50f).requiresCorrectToolForDrops()));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(
            Properties.of().strength(2f).sound(SoundType.WOOD).collisionHeight(0.4375).lightLevel(litLight(10))));

    private Blocks() {
    }

    /** Light only while the state is lit (furnaces, campfires). */
    private static ToIntFunction<BlockState> litLight(int level) {
        return state -> state.getValue(BlockStateProperties.LIT) ? level : 0;
    }

    /**
     * A vanilla block that the constants above don't list (users' schematics may name any): a plain block and its
     * item, registered when its minecraft: id is first looked up. Ids of other namespaces name nothing.
     */
    public static void plain(Identifier id) {
        Bootstrap.bootStrap(); // the constants first, so a listed block is never made twice
        // Returns without registering anything for another namespace or for an id that is already
        // registered, so looking up the same id again adds nothing.
        if (!id.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) || BuiltInRegistries.BLOCK.keySet().contains(id)) {
            return;
        }
        // The new block gets default Properties: destroy time 0, no tool needed, full-cube
        // collision, no light, not replaceable and stone sound, whatever the real block's settings
        // are.
        Block block = Registry.register(BuiltInRegistries.BLOCK, id, new Block(Properties.of()));
        // An item that already has this id is kept as it is, and no BlockItem is made for the new
        // block.
        if (!BuiltInRegistries.ITEM.keySet().contains(id)) {
            ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
            Registry.register(BuiltInRegistries.ITEM, key, new BlockItem(block, new Item.Properties().setId(key)));
        }
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(id), block);
    }
}
