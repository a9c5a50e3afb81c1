/*
 * Answers the block, fluid and inventory questions that the bot's pathing and task code asks,
 * covering vanilla content and, for modded content, "c" namespace tags and substrings in registry
 * paths. evaluateSpace is the core of the pathing side. It combines the hazard, climbable,
 * swimmable, door and collision-shape checks to sort a feet position into a Clearance, and
 * canStandAt turns that result into a yes or no. The break checks and break-time estimates are
 * built from isProtectedBlock, bestToolFor and getEffectiveToolSpeed. The scaffold and lava-plug
 * helpers take blocks out of the bot's inventory through its iterator. The class holds no mutable
 * state of its own; its tag keys live in a lazily initialised holder class.
 */
package com.lanrerex.ai.path;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.tasks.MineTask;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ModdedWorldAdapter {
    /**
     * Builds a block tag key in the "c" namespace from a path. TagsHolder uses it for every block
     * tag it declares.
     */
    private static TagKey<Block> cBlockTag(String path) {
        return TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", path));
    }

    /**
     * Builds the item-tag counterpart of cBlockTag, also in the "c" namespace.
     */
    private static TagKey<Item> cItemTag(String path) {
        return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", path));
    }

    /**
     * Kept as a plain Identifier rather than a TagKey, so reading it does not trigger
     * initialisation of TagsHolder.
     */
    public static final Identifier COMMON_ORES_TAG_ID = Identifier.fromNamespaceAndPath("c", "ores");

    /**
     * Java creates these keys only when TagsHolder is first touched. Each state.is or stack.is
     * check against them matches whatever the loaded tag data puts in that tag.
     */
    private static final class TagsHolder {
        static final TagKey<Block> COMMON_ORES_TAG = cBlockTag("ores");
        static final TagKey<Block> C_DIAMOND_ORES = cBlockTag("diamond_ores");
        static final TagKey<Block> C_IRON_ORES = cBlockTag("iron_ores");
        static final TagKey<Block> C_GOLD_ORES = cBlockTag("gold_ores");
        static final TagKey<Block> C_COPPER_ORES = cBlockTag("copper_ores");
        static final TagKey<Block> C_COAL_ORES = cBlockTag("coal_ores");
        static final TagKey<Block> C_EMERALD_ORES = cBlockTag("emerald_ores");
        static final TagKey<Block> C_LAPIS_ORES = cBlockTag("lapis_ores");
        static final TagKey<Block> C_REDSTONE_ORES = cBlockTag("redstone_ores");
        static final TagKey<Block> C_QUARTZ_ORES = cBlockTag("quartz_ores");
        static final TagKey<Block> C_NETHERITE_SCRAP_ORES = cBlockTag("netherite_scrap_ores");

        static final TagKey<Block> C_CHESTS = cBlockTag("chests");
        static final TagKey<Block> C_WOODEN_CHESTS = cBlockTag("wooden_chests");
        static final TagKey<Block> C_BARRELS = cBlockTag("barrels");
        static final TagKey<Block> C_WOODEN_BARRELS = cBlockTag("wooden_barrels");
        
        /**
         * Both the singular and plural tag names are checked wherever they are used, so a block
         * listed under either name counts.
         */
        static final TagKey<Block> C_STONE_BLOCKS = cBlockTag("stone");
        static final TagKey<Block> C_STONES_BLOCKS = cBlockTag("stones");
        static final TagKey<Block> C_COBBLESTONE_BLOCKS = cBlockTag("cobblestone");
        static final TagKey<Block> C_COBBLESTONES_BLOCKS = cBlockTag("cobblestones");
        static final TagKey<Item> C_COBBLESTONE_ITEMS = cItemTag("cobblestone");
        static final TagKey<Item> C_COBBLESTONES_ITEMS = cItemTag("cobblestones");
        static final TagKey<Item> C_STONE_ITEMS = cItemTag("stone");
        static final TagKey<Item> C_STONES_ITEMS = cItemTag("stones");
        static final TagKey<Item> C_SEEDS_ITEMS = cItemTag("seeds");
    }

    
    
    /**
     * A null or empty stack gives false before BotUtils is asked. The axe, shovel and hoe variants
     * below follow the same pattern.
     */
    public static boolean canDigWithPickaxe(ItemStack stack) {
        return stack != null && !stack.isEmpty() && BotUtils.isPickaxe(stack);
    }

    
    public static boolean canDigWithAxe(ItemStack stack) {
        return stack != null && !stack.isEmpty() && BotUtils.isAxe(stack);
    }

    
    public static boolean canDigWithShovel(ItemStack stack) {
        return stack != null && !stack.isEmpty() && BotUtils.isShovel(stack);
    }

    public static boolean canDigWithHoe(ItemStack stack) {
        return stack != null && !stack.isEmpty() && BotUtils.isHoe(stack);
    }

    
    /**
     * Accepts the vanilla cobblestone-like items, the vanilla stone-crafting-materials item tag,
     * or either "c" cobblestone item tag. A null or empty stack is false.
     */
    public static boolean isCobblestoneCraftMaterial(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        return stack.is(Items.COBBLESTONE)
            || stack.is(Items.COBBLED_DEEPSLATE)
            || stack.is(Items.BLACKSTONE)
            || stack.is(net.minecraft.tags.ItemTags.STONE_CRAFTING_MATERIALS)
            || stack.is(TagsHolder.C_COBBLESTONE_ITEMS)
            || stack.is(TagsHolder.C_COBBLESTONES_ITEMS);
    }

    /**
     * Starts from isCobblestoneCraftMaterial and widens it to plain stone and the "c" stone item
     * tags. The null and empty guard is repeated because the first call only reports false for
     * such stacks.
     */
    public static boolean isStoneOrCobbleItem(ItemStack stack) {
        if (isCobblestoneCraftMaterial(stack)) return true;
        return stack != null && !stack.isEmpty() &&
            (stack.is(Items.STONE) || stack.is(TagsHolder.C_STONE_ITEMS) || stack.is(TagsHolder.C_STONES_ITEMS));
    }

    
    /**
     * Air is rejected up front. Otherwise any of the listed vanilla blocks, the overworld
     * base-stone tag, or one of the four "c" stone or cobblestone block tags gives true.
     */
    public static boolean isStoneOrCobbleBlock(BlockState state) {
        if (state == null || state.isAir()) return false;
        return state.is(Blocks.STONE)
            || state.is(Blocks.COBBLESTONE)
            || state.is(Blocks.DEEPSLATE)
            || state.is(Blocks.COBBLED_DEEPSLATE)
            || state.is(BlockTags.BASE_STONE_OVERWORLD)
            || state.is(TagsHolder.C_STONE_BLOCKS)
            || state.is(TagsHolder.C_STONES_BLOCKS)
            || state.is(TagsHolder.C_COBBLESTONE_BLOCKS)
            || state.is(TagsHolder.C_COBBLESTONES_BLOCKS);
    }

    /**
     * Private constructor, because the class exposes only static members.
     */
    private ModdedWorldAdapter() {
    }

    
    
    /**
     * The lava tag is checked first. Any other fluid counts when its registry path, lowercased
     * with the root locale, contains "lava", "molten" or "blazing". For example, a path
     * "molten_iron" gives true and "water" gives false. Any exception during the lookup gives
     * false.
     */
    public static boolean isScorchingFluid(FluidState fluid) {
        if (fluid == null || fluid.isEmpty()) return false;
        if (fluid.is(FluidTags.LAVA)) return true;
        try {
            net.minecraft.resources.Identifier key =
                net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(fluid.getType());
            if (key == null) return false;
            String p = key.getPath().toLowerCase(java.util.Locale.ROOT);
            return p.contains("lava") || p.contains("molten") || p.contains("blazing");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Convenience overload that reads the fluid at pos. A null level or null pos gives false.
     */
    public static boolean isScorchingFluid(BlockGetter level, BlockPos pos) {
        return level != null && pos != null && isScorchingFluid(level.getFluidState(pos));
    }

    
    
    /**
     * The scorching test runs first, so a fluid that is in the water tag but is also judged
     * scorching is not swimmable. Only fluids in the water tag pass.
     */
    public static boolean isSwimmableFluid(FluidState fluid, com.lanrerex.entity.LanrerexEntity bot) {
        if (fluid == null || fluid.isEmpty()) return false;
        if (isScorchingFluid(fluid)) return false; 
        return fluid.is(FluidTags.WATER);
    }

    
    
    
    /**
     * Water always gives false. Other fluids are toxic when their lowercased registry path
     * contains "acid", "poison", "toxic", "cryo" or "void". Scorching fluids are not excluded
     * here; isHazardBlock handles them before it calls this.
     */
    public static boolean isToxicModdedFluid(FluidState fluid) {
        if (fluid == null || fluid.isEmpty() || fluid.is(FluidTags.WATER)) return false;
        try {
            net.minecraft.resources.Identifier key =
                net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(fluid.getType());
            if (key == null) return false;
            String p = key.getPath().toLowerCase(java.util.Locale.ROOT);
            return p.contains("acid") || p.contains("poison") || p.contains("toxic")
                || p.contains("cryo") || p.contains("void");
        } catch (Throwable t) {
            return false;
        }
    }

    
    /**
     * Checks run in a fixed order: scorching fluids, toxic fluid names, blocks that always hurt,
     * fire sources (only for a bot without fire immunity), and last the vanilla walk-path
     * classification as a catch-all. A null bot counts as not fire-immune. The bot is immune if it
     * is fire-immune itself or has Fire Resistance.
     */
    public static boolean isHazardBlock(BlockGetter level, BlockPos pos, BlockState state,
                                        com.lanrerex.entity.LanrerexEntity bot) {
        FluidState fluid = state.getFluidState();
        boolean fireImmune = bot != null && (bot.fireImmune() || bot.hasEffect(MobEffects.FIRE_RESISTANCE));
        // A scorching fluid settles the answer on the spot. For a fire-immune bot it returns
        // false, so lava never reaches the path-type LAVA test further down.
        if (isScorchingFluid(fluid)) {
            return !fireImmune; 
        }
        if (isToxicModdedFluid(fluid)) return true;
        if (state.is(Blocks.CACTUS) || state.is(Blocks.SWEET_BERRY_BUSH)
            || state.is(Blocks.WITHER_ROSE) || state.is(Blocks.POWDER_SNOW)) return true;
        if (!fireImmune) {
            if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.LAVA_CAULDRON)) return true;
            // A campfire counts only when it has the LIT property and that property is true, so an
            // unlit campfire is passable.
            if (state.getBlock() instanceof CampfireBlock && state.hasProperty(CampfireBlock.LIT)
                && state.getValue(CampfireBlock.LIT)) return true;
        }
        
        
        try {
            // The path-type lookup needs a CollisionGetter and a bot to build the
            // PathfindingContext. Without them, or if the lookup throws, the method ends at the
            // final return false.
            if (!(level instanceof CollisionGetter cg) || bot == null) return false;
            net.minecraft.world.level.pathfinder.PathType pathType =
                WalkNodeEvaluator.getPathTypeStatic(new PathfindingContext(cg, bot), pos.mutable());
            if (pathType == null) return false;
            // These damage types are hazards whatever the fire immunity. The fire and lava types
            // that follow count only for a bot that is not immune.
            if (pathType == net.minecraft.world.level.pathfinder.PathType.DAMAGING
                || pathType == net.minecraft.world.level.pathfinder.PathType.DAMAGING_IN_NEIGHBOR
                || pathType == net.minecraft.world.level.pathfinder.PathType.DAMAGE_CAUTIOUS
                || pathType == net.minecraft.world.level.pathfinder.PathType.POWDER_SNOW) {
                return true;
            }
            if (!fireImmune && (pathType == net.minecraft.world.level.pathfinder.PathType.LAVA
                || pathType == net.minecraft.world.level.pathfinder.PathType.FIRE
                || pathType == net.minecraft.world.level.pathfinder.PathType.FIRE_IN_NEIGHBOR)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    
    /**
     * Decides from the block state: the climbable tag, scaffolding, or ladder, vine or scaffolding
     * subclasses that are not in the tag.
     */
    public static boolean isClimbable(LevelReader level, BlockPos pos, BlockState state,
                                      com.lanrerex.entity.LanrerexEntity bot) {
        if (state.is(BlockTags.CLIMBABLE) || state.is(Blocks.SCAFFOLDING)) return true;
        Block b = state.getBlock();
        return b instanceof net.minecraft.world.level.block.LadderBlock
            || b instanceof net.minecraft.world.level.block.VineBlock
            || b instanceof net.minecraft.world.level.block.ScaffoldingBlock;
    }

    /**
     * Reads the state at pos from the level and delegates to the four-argument overload.
     */
    public static boolean isClimbable(LevelReader level, BlockPos pos,
                                      com.lanrerex.entity.LanrerexEntity bot) {
        return isClimbable(level, pos, level.getBlockState(pos), bot);
    }

    
    /**
     * For doors, the block set type decides, so doors whose type cannot be opened by hand give
     * false. If that call throws, membership in the wooden-doors tag decides instead. Fence gates
     * always count, either by class or by the fence-gates tag.
     */
    public static boolean isHandOpenableDoorOrGate(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof DoorBlock door) {
            try {
                return door.type().canOpenByHand();
            } catch (Throwable t) {
                return state.is(BlockTags.WOODEN_DOORS);
            }
        }
        return block instanceof net.minecraft.world.level.block.FenceGateBlock
            || state.is(BlockTags.FENCE_GATES);
    }

    
    /**
     * A door counts only when it can be opened by hand and is currently closed; an exception gives
     * false. A gate needs to be a FenceGateBlock with an OPEN property set to false. A block that
     * is only in the fence-gates tag gives false here, unlike in isHandOpenableDoorOrGate.
     */
    public static boolean isClosedHandDoorOrGate(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof DoorBlock door) {
            try {
                return door.type().canOpenByHand() && !door.isOpen(state);
            } catch (Throwable t) {
                return false;
            }
        }
        if (block instanceof net.minecraft.world.level.block.FenceGateBlock
            && state.hasProperty(net.minecraft.world.level.block.FenceGateBlock.OPEN)) {
            return !state.getValue(net.minecraft.world.level.block.FenceGateBlock.OPEN);
        }
        return false;
    }

    
    /**
     * Returns whether the passage is open after the call. A closed hand-openable door is opened
     * and the bot swings its arm. A door that cannot be opened by hand reports only its current
     * open state. A gate is opened by writing OPEN=true and playing the gate sound, or reports
     * true if it is already open. Opening dereferences bot, so the bot must not be null on those
     * paths.
     */
    public static boolean openDoorOrGate(ServerLevel level, BlockPos pos,
                                         com.lanrerex.entity.LanrerexEntity bot) {
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        if (block instanceof DoorBlock door) {
            if (door.type().canOpenByHand() && !door.isOpen(state)) {
                door.setOpen(bot, level, state, pos, true);
                bot.swing(InteractionHand.MAIN_HAND, true);
                return true;
            }
            // This covers both a hand-openable door that is already open (true) and a closed door
            // of a type that cannot be opened by hand (false).
            return door.isOpen(state);
        }
        if (block instanceof net.minecraft.world.level.block.FenceGateBlock
            && state.hasProperty(net.minecraft.world.level.block.FenceGateBlock.OPEN)) {
            if (!state.getValue(net.minecraft.world.level.block.FenceGateBlock.OPEN)) {
                level.setBlock(pos, state.setValue(net.minecraft.world.level.block.FenceGateBlock.OPEN, true), 10);
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.FENCE_GATE_OPEN,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 1.0f);
                bot.swing(InteractionHand.MAIN_HAND, true);
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Mirrors openDoorOrGate without a return value. Null or unloaded positions are skipped. Doors
     * close through setOpen without a swing. Gates get OPEN=false and the close sound at volume
     * 0.7.
     */
    public static void closeDoorOrGate(ServerLevel level, BlockPos pos,
                                       com.lanrerex.entity.LanrerexEntity bot) {
        if (pos == null || !level.isLoaded(pos)) return;
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        if (block instanceof DoorBlock door) {
            if (door.type().canOpenByHand() && door.isOpen(state)) {
                door.setOpen(bot, level, state, pos, false);
            }
        } else if (block instanceof net.minecraft.world.level.block.FenceGateBlock
            && state.hasProperty(net.minecraft.world.level.block.FenceGateBlock.OPEN)
            && state.getValue(net.minecraft.world.level.block.FenceGateBlock.OPEN)) {
            level.setBlock(pos, state.setValue(net.minecraft.world.level.block.FenceGateBlock.OPEN, false), 10);
            level.playSound(null, pos, net.minecraft.sounds.SoundEvents.FENCE_GATE_CLOSE,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 1.0f);
        }
    }

    
    /**
     * When a bot is given, its collision context is used, so shapes that depend on the entity are
     * resolved for it; without a bot an empty context is used. If building the context or the
     * lookup throws, the call is retried with the overload that takes no context.
     */
    public static VoxelShape safeCollisionShape(BlockGetter level, BlockPos pos, BlockState state,
                                                com.lanrerex.entity.LanrerexEntity bot) {
        try {
            net.minecraft.world.phys.shapes.CollisionContext ctx = bot != null
                ? net.minecraft.world.phys.shapes.CollisionContext.of(bot)
                : net.minecraft.world.phys.shapes.CollisionContext.empty();
            return state.getCollisionShape(level, pos, ctx);
        } catch (Throwable t) {
            return state.getCollisionShape(level, pos);
        }
    }

    
    /**
     * Returns the highest collision point within the cell, or 0 when there is no collision. For
     * example, a bottom slab gives 0.5.
     */
    public static double getTopCollisionY(BlockGetter level, BlockPos pos, BlockState state,
                                          com.lanrerex.entity.LanrerexEntity bot) {
        VoxelShape shape = safeCollisionShape(level, pos, state, bot);
        if (shape == null || shape.isEmpty()) return 0;
        return shape.max(net.minecraft.core.Direction.Axis.Y);
    }

    /**
     * Returns the lowest collision point within the cell, or 1 when there is no collision, meaning
     * nothing starts below the top of the cell. For example, a top slab gives 0.5.
     */
    public static double getBottomCollisionY(BlockGetter level, BlockPos pos, BlockState state,
                                             com.lanrerex.entity.LanrerexEntity bot) {
        VoxelShape shape = safeCollisionShape(level, pos, state, bot);
        if (shape == null || shape.isEmpty()) return 1;
        return shape.min(net.minecraft.core.Direction.Axis.Y);
    }

    
    
    /**
     * Fences, walls and closed gates are always tall. Any other block is tall when its collision
     * top is above 1.05. A full block at 1.0 is not tall; a shape reaching 1.5 is.
     */
    public static boolean isTallBarrier(BlockGetter level, BlockPos pos, BlockState state,
                                        com.lanrerex.entity.LanrerexEntity bot) {
        if (state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS)) return true;
        if (state.getBlock() instanceof FenceGateBlock
            && state.hasProperty(FenceGateBlock.OPEN)
            && !state.getValue(FenceGateBlock.OPEN)) {
            return true;
        }
        return getTopCollisionY(level, pos, state, bot) > 1.05;
    }

    
    /**
     * groundPos is the block under the feet. Air and hazards are rejected first. Scaffolding is
     * accepted before the tall-barrier test. Anything else needs a collision top between 0.125 and
     * 1.05 inclusive. For example, a collision top of 0.0625 is rejected, while a bottom slab
     * (0.5) and a full block (1.0) are accepted.
     */
    public static boolean canStandOn(LevelReader level, BlockPos groundPos,
                                     com.lanrerex.entity.LanrerexEntity bot) {
        BlockState ground = level.getBlockState(groundPos);
        if (ground.isAir() || isHazardBlock(level, groundPos, ground, bot)) return false;
        if (ground.is(Blocks.SCAFFOLDING)) return true;
        if (isTallBarrier(level, groundPos, ground, bot)) return false;
        VoxelShape shape = safeCollisionShape(level, groundPos, ground, bot);
        if (shape == null || shape.isEmpty()) return false;
        double maxY = shape.max(net.minecraft.core.Direction.Axis.Y);
        return maxY >= 0.125 && maxY <= 1.05;
    }

    
    /**
     * A stair with no HALF property counts as a bottom stair. Blocks in the stairs tag that are
     * not StairBlock subclasses are judged by the same HALF test.
     */
    public static boolean isBottomStair(BlockState state) {
        if (state.getBlock() instanceof StairBlock) {
            return !state.hasProperty(StairBlock.HALF) || state.getValue(StairBlock.HALF) == Half.BOTTOM;
        }
        return state.is(BlockTags.STAIRS)
            && (!state.hasProperty(StairBlock.HALF) || state.getValue(StairBlock.HALF) == Half.BOTTOM);
    }

    /**
     * Result of evaluateSpace. canStandAt accepts STANDING_1_8, CLIMBABLE, SWIMMABLE and
     * DOOR_CLOSED, and rejects CROUCH_1_5, HAZARD and BLOCKED.
     */
    public enum Clearance { STANDING_1_8, CROUCH_1_5, CLIMBABLE, SWIMMABLE, DOOR_CLOSED, HAZARD, BLOCKED }

    
    
    /**
     * All heights are in blocks, measured from the bottom of feetPos. The checks run in a fixed
     * order: hazard, the narrow-gap test for wide bots, climbable, swimmable, closed door, and
     * then the floor-to-ceiling gap. An earlier match decides, so, for example, a hazardous ladder
     * reports HAZARD rather than CLIMBABLE.
     */
    public static Clearance evaluateSpace(LevelReader level, BlockPos feetPos,
                                          com.lanrerex.entity.LanrerexEntity bot) {
        BlockState feet = level.getBlockState(feetPos);
        BlockPos headPos = feetPos.above();
        BlockState head = level.getBlockState(headPos);
        
        
        
        
        // The bot's box height minus 0.02, but never below 0.55; a null bot uses 1.78. For
        // example, a box height of 1.8 gives 1.78, and a box height of 0.5 gives max(0.55, 0.48) =
        // 0.55.
        double standHeight = bot != null
            ? Math.max(0.55, bot.getBbHeight() - 0.02)
            : 1.78;
        double botWidth = bot != null ? bot.getBbWidth() : 0.6;
        // A bot with standHeight at or below 0.96 fits inside the feet cell, so head-cell checks
        // are skipped for it in several places below. A missing bot uses width 0.6.
        boolean smallMorph = standHeight <= 0.96;
        // A bot wider than 1.02 blocks, for example one 1.4 wide, is tested against walls on both
        // sides of the cell before anything else.
        boolean wordWidth = botWidth > 1.02;

        
        // The head cell is checked for hazards only when the bot is too tall to fit in the feet
        // cell.
        if (isHazardBlock(level, feetPos, feet, bot)
            || (!smallMorph && isHazardBlock(level, headPos, head, bot))) return Clearance.HAZARD;

        
        
        
        
        
        
        
        // Only wide bots run this test. It reports BLOCKED when walls close in on both sides along
        // either horizontal axis.
        if (wordWidth && isPinchedOneBlockWide(level, feetPos, headPos, smallMorph, bot)) {
            return Clearance.BLOCKED;
        }

        
        
        
        
        
        // A climbable feet cell gives CLIMBABLE for a small bot, or for a taller bot whose head
        // cell is empty, climbable, or has collision starting at 0.75 or higher. Otherwise
        // evaluation falls through to the later checks.
        if (isClimbable(level, feetPos, feet, bot)) {
            if (smallMorph) return Clearance.CLIMBABLE;
            VoxelShape headShape = safeCollisionShape(level, headPos, head, bot);
            if (headShape.isEmpty()) return Clearance.CLIMBABLE;
            
            if (isClimbable(level, headPos, head, bot) || headShape.min(net.minecraft.core.Direction.Axis.Y) >= 0.75) {
                return Clearance.CLIMBABLE;
            }
        }

        
        
        
        
        
        
        
        FluidState feetFluid = feet.getFluidState();
        // Water counts as SWIMMABLE only when the feet cell has no collision. The head cell must
        // also be empty or have collision starting at 0.5 or higher, unless the bot is small.
        if (isSwimmableFluid(feetFluid, bot)) {
            VoxelShape feetShape = safeCollisionShape(level, feetPos, feet, bot);
            VoxelShape headShape = safeCollisionShape(level, headPos, head, bot);
            if (feetShape.isEmpty() && (smallMorph || headShape.isEmpty()
                    || headShape.min(net.minecraft.core.Direction.Axis.Y) >= 0.5)) {
                return Clearance.SWIMMABLE;
            }
        }

        
        
        
        // A closed door or gate that can be opened by hand, at the feet or (for taller bots) at
        // the head, gives DOOR_CLOSED. canStandAt accepts that result.
        if (isClosedHandDoorOrGate(feet) || (!smallMorph && isClosedHandDoorOrGate(head)))
            return Clearance.DOOR_CLOSED;

        
        // Feet-cell collision up to 0.6 is treated as a raised floor; anything higher blocks the
        // cell. For example, a bottom slab gives floorInFeet 0.5, while a full block or a stair
        // (top 1.0) gives BLOCKED.
        VoxelShape feetShape = safeCollisionShape(level, feetPos, feet, bot);
        double floorInFeet = 0;
        if (!feetShape.isEmpty()) {
            double maxY = feetShape.max(net.minecraft.core.Direction.Axis.Y);
            if (maxY > 0.6) return Clearance.BLOCKED;  
            floorInFeet = maxY;
        }
        
        
        
        
        // A small bot can already stand when the space from the feet floor to the top of the feet
        // cell is enough. For example, standHeight 0.55 on a 0.5 slab leaves a gap of 0.5, which
        // is too small, so the head cell is examined next.
        if (smallMorph) {
            double oneBlockCeil = feetShape.isEmpty() ? 1.0 : 1.0;
            if (oneBlockCeil - floorInFeet >= standHeight) return Clearance.STANDING_1_8;
        }
        VoxelShape headShape = safeCollisionShape(level, headPos, head, bot);
        // The default ceiling is the top of the head cell, used when the head cell has no
        // collision.
        double ceilingY = 2;
        if (!headShape.isEmpty()) {
            // An open trapdoor in the head cell skips the usual ceiling calculation. It gives
            // standing room only when the feet floor is at most 0.125, and BLOCKED otherwise.
            if (head.getBlock() instanceof TrapDoorBlock
                && head.hasProperty(TrapDoorBlock.OPEN) && head.getValue(TrapDoorBlock.OPEN)) {
                return floorInFeet <= 0.125 ? Clearance.STANDING_1_8 : Clearance.BLOCKED;
            }
            // The ceiling is the bottom of the head block's collision, offset by one cell. For
            // example, a top slab overhead starts at 0.5, giving ceilingY 1.5.
            ceilingY = 1 + headShape.min(net.minecraft.core.Direction.Axis.Y);
        } else if (standHeight > 1.98) {
            
            
            
            // Bots taller than 1.98 also look at the third cell up. A hazard there gives HAZARD.
            // An empty third cell puts the ceiling at 3; otherwise the ceiling is 2 plus the
            // bottom of its collision.
            BlockPos above2 = feetPos.above(2);
            BlockState st2 = level.getBlockState(above2);
            if (isHazardBlock(level, above2, st2, bot)) return Clearance.HAZARD;
            VoxelShape shape2 = safeCollisionShape(level, above2, st2, bot);
            ceilingY = shape2.isEmpty() ? 3 : 2 + shape2.min(net.minecraft.core.Direction.Axis.Y);
        }
        // Worked cases for standHeight 1.78. On a flat floor under a top slab, the gap is 1.5,
        // which is too low to stand but is at least 1.48 with floor 0, so the result is
        // CROUCH_1_5. On a 0.5 slab with an empty head cell, the gap is also 1.5, but the floor is
        // above 0.08, so the result is BLOCKED.
        double verticalGap = ceilingY - floorInFeet;
        if (verticalGap >= standHeight) return Clearance.STANDING_1_8;
        if (!smallMorph && verticalGap >= 1.48 && floorInFeet <= 0.08) return Clearance.CROUCH_1_5;
        return Clearance.BLOCKED;
    }

    
    /**
     * The west side is tested only if the east side is a wall, and the north/south pair is tried
     * only if east and west are not both walls. The result is true when either opposite pair is
     * walled.
     */
    private static boolean isPinchedOneBlockWide(LevelReader level, BlockPos feetPos,
                                                 BlockPos headPos, boolean smallMorph,
                                                 com.lanrerex.entity.LanrerexEntity bot) {
        
        
        boolean eastSolid = isLateralWallAt(level, feetPos.east(), headPos.east(), smallMorph, bot);
        boolean westSolid = eastSolid && isLateralWallAt(level, feetPos.west(), headPos.west(), smallMorph, bot);
        if (eastSolid && westSolid) return true;
        boolean northSolid = isLateralWallAt(level, feetPos.north(), headPos.north(), smallMorph, bot);
        return northSolid && isLateralWallAt(level, feetPos.south(), headPos.south(), smallMorph, bot);
    }

    /**
     * A side counts as a wall when its feet-level collision top is above 0.62, so a 0.5 slab does
     * not. For taller bots, any collision at head level on that side also counts.
     */
    private static boolean isLateralWallAt(LevelReader level, BlockPos sideFeet, BlockPos sideHead,
                                           boolean smallMorph,
                                           com.lanrerex.entity.LanrerexEntity bot) {
        BlockState sf = level.getBlockState(sideFeet);
        if (getTopCollisionY(level, sideFeet, sf, bot) > 0.62) return true;
        if (!smallMorph) {
            BlockState sh = level.getBlockState(sideHead);
            return !safeCollisionShape(level, sideHead, sh, bot).isEmpty();
        }
        return false;
    }

    
    /**
     * Air, protected blocks and anything holding fluid (including waterlogged blocks) are never
     * soft. The fixed list of plant and web blocks is. Leaves count only when they have no
     * PERSISTENT property or it is false.
     */
    public static boolean isSoftClearableObstruction(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir() || isProtectedBlock(level, pos, state)) return false;
        if (!state.getFluidState().isEmpty()) return false;
        if (state.is(Blocks.COBWEB) || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.BAMBOO)
            || state.is(Blocks.VINE) || state.is(Blocks.SWEET_BERRY_BUSH)) return true;
        if (state.getBlock() instanceof LeavesBlock || state.is(BlockTags.LEAVES)) {
            return !state.hasProperty(LeavesBlock.PERSISTENT) || !state.getValue(LeavesBlock.PERSISTENT);
        }
        return false;
    }

    
    /**
     * Reduces evaluateSpace to a yes or no; CROUCH_1_5 counts as not standable.
     */
    public static boolean canStandAt(LevelReader level, BlockPos feetPos,
                                     com.lanrerex.entity.LanrerexEntity bot) {
        Clearance c = evaluateSpace(level, feetPos, bot);
        return c == Clearance.STANDING_1_8 || c == Clearance.CLIMBABLE
            || c == Clearance.SWIMMABLE || c == Clearance.DOOR_CLOSED;
    }

    
    /**
     * Looks at the block two above the current feet. A hazard there gives false. Otherwise there
     * is clearance when that block has no collision or its collision starts at least 0.35 up.
     */
    public static boolean hasHeadJumpClearance(LevelReader level, BlockPos currentFeet,
                                               com.lanrerex.entity.LanrerexEntity bot) {
        BlockPos aboveHead = currentFeet.above(2);
        BlockState st = level.getBlockState(aboveHead);
        if (isHazardBlock(level, aboveHead, st, bot)) return false;
        VoxelShape shape = safeCollisionShape(level, aboveHead, st, bot);
        return shape.isEmpty() || shape.min(net.minecraft.core.Direction.Axis.Y) >= 0.35;
    }

    
    
    
    
    /**
     * Air is never protected. Any block entity, the "c" chest and barrel tags, beds, portals, the
     * listed special blocks, and doors or gates that can be opened by hand are all protected.
     */
    public static boolean isProtectedBlock(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir()) return false;
        if (level.getBlockEntity(pos) != null) return true; // any block entity (containers, furnaces, ...)
        if (state.is(TagsHolder.C_CHESTS) || state.is(TagsHolder.C_WOODEN_CHESTS)
            || state.is(TagsHolder.C_BARRELS) || state.is(TagsHolder.C_WOODEN_BARRELS)
            || state.is(BlockTags.BEDS)
            || state.is(BlockTags.PORTALS)
            || state.is(Blocks.END_PORTAL_FRAME)
            || state.is(Blocks.RESPAWN_ANCHOR)
            || state.is(Blocks.REINFORCED_DEEPSLATE)
            || state.is(Blocks.SPAWNER)) {
            return true;
        }
        return isHandOpenableDoorOrGate(state);
    }

    
    /**
     * Checks run in order: out of bounds or unloaded gives false, air gives true because there is
     * nothing to break, fluid-holding blocks, protected blocks and negative hardness give false.
     * Hardness of 45 or more needs a best tool whose speed is at least 8. Finally, scorching fluid
     * in any of the six neighbours gives false.
     */
    public static boolean canSafelyBreakForPath(ServerLevel level, BlockPos pos,
                                                com.lanrerex.entity.LanrerexEntity bot) {
        if (!level.isInWorldBounds(pos) || !level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return true;
        if (!state.getFluidState().isEmpty()) return false;
        if (isProtectedBlock(level, pos, state)) return false;
        float destroySpeed = state.getDestroySpeed(level, pos);
        if (destroySpeed < 0) return false; 
        if (destroySpeed >= 45f) {
            ItemStack best = bestToolFor(bot, state);
            if (getEffectiveToolSpeed(bot, best, state) < 8f) return false;
        }
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.values()) {
            FluidState adjFluid = level.getFluidState(pos.relative(dir));
            if (isScorchingFluid(adjFluid)) return false; 
        }
        return true;
    }

    
    /**
     * An empty stack gives speed 1. Otherwise the stack's own destroy speed is used, at least 1,
     * and raised to 6 when it is still 1 but the tool type matches the block's mineable tag.
     * Efficiency adds eff*eff+1 only when the speed is above 1, and a dig-speed effect then
     * multiplies by 1 + (amplifier+1)*0.2. For example, speed 8 with Efficiency 3 gives 18, and
     * with amplifier 1 gives 25.2. If the first step throws, the speed reached so far is kept.
     */
    public static float getEffectiveToolSpeed(com.lanrerex.entity.LanrerexEntity bot,
                                              ItemStack stack, BlockState state) {
        if (stack == null || stack.isEmpty()) return 1f;
        float speed = 1f;
        try {
            speed = Math.max(1f, stack.getDestroySpeed(state));
            
            if (speed <= 1f && ((state.is(BlockTags.MINEABLE_WITH_PICKAXE) && BotUtils.isPickaxe(stack))
                || (state.is(BlockTags.MINEABLE_WITH_AXE) && BotUtils.isAxe(stack))
                || (state.is(BlockTags.MINEABLE_WITH_SHOVEL) && BotUtils.isShovel(stack))
                || (state.is(BlockTags.MINEABLE_WITH_HOE) && BotUtils.isHoe(stack)))) {
                speed = 6f;
            }
        } catch (Throwable ignored) {
        }
        if (speed > 1f) {
            int eff = BotUtils.getEnchantLevel(stack, Enchantments.EFFICIENCY);
            if (eff > 0) speed += eff * eff + 1f;
        }
        if (bot != null && MobEffectUtil.hasDigSpeed(bot)) {
            speed *= 1f + (MobEffectUtil.getDigSpeedAmplification(bot) + 1) * 0.2f;
        }
        return speed;
    }

    
    /**
     * Scans the bot's inventory and adds 0.5 for items that are the correct tool for drops. A
     * candidate must strictly beat the best score so far, which starts at 1. Ties keep the earlier
     * stack, and the result is EMPTY when nothing scores above 1. For example, a correct-for-drops
     * item with speed 1 scores 1.5 and is picked.
     */
    public static ItemStack bestToolFor(com.lanrerex.entity.LanrerexEntity bot, BlockState state) {
        if (bot == null || state == null) return ItemStack.EMPTY;
        ItemStack best = ItemStack.EMPTY;
        float bestSpeed = 1f;
        for (ItemStack candidate : bot.getBotInventory()) {
            if (candidate.isEmpty()) continue;
            float speed = getEffectiveToolSpeed(bot, candidate, state);
            
            if (candidate.isCorrectToolForDrops(state)) speed += 0.5f;
            if (speed > bestSpeed) {
                bestSpeed = speed;
                best = candidate;
            }
        }
        return best;
    }

    
    /**
     * Null arguments or air give 0. Negative hardness gives Integer.MAX_VALUE, returned before the
     * clamp at the end. Zero hardness gives 1 tick.
     */
    public static int computeBreakTicks(ServerLevel level, BlockPos pos, BlockState state,
                                        com.lanrerex.entity.LanrerexEntity bot) {
        if (level == null || pos == null || state == null || state.isAir()) return 0;
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0) return Integer.MAX_VALUE;
        if (hardness == 0) return 1;
        ItemStack tool = bot != null ? bestToolFor(bot, state) : ItemStack.EMPTY;
        float toolSpeed = getEffectiveToolSpeed(bot, tool, state);
        float levelBoost = bot != null ? (1f + (bot.getBotLevel() - 1) * 0.06f) * bot.getSkill().breakSpeed() : 1f;
        
        
        // For example, hardness 1.5, tool speed 6, bot level 1 and skill breakSpeed 1 give
        // ceil(1.5 / 6 * 26) = ceil(6.5) = 7 ticks. Each level above 1 adds 0.06 to the level
        // multiplier.
        int ticks = (int) Math.ceil((hardness / (toolSpeed * levelBoost)) * 26f);
        // Breaking by hand a block that needs the correct tool doubles the ticks, capped at 70.
        if (tool.isEmpty() && state.requiresCorrectToolForDrops()) {
            ticks = Math.min(ticks * 2, 70); 
        }
        
        // Scans up to three blocks above. Each falling block adds 14 ticks, air is skipped, and
        // the first other block ends the scan.
        for (int up = 1; up <= 3; up++) {
            BlockPos above = pos.above(up);
            BlockState aboveSt = level.getBlockState(above);
            if (aboveSt.getBlock() instanceof net.minecraft.world.level.block.FallingBlock) {
                ticks += 14;
            } else if (!aboveSt.isAir()) {
                break;
            }
        }
        // The result is clamped to between 1 and 140 ticks.
        return Math.max(1, Math.min(ticks, 140));
    }

    
    /**
     * The base is the attack bonus from BotUtils. A value that is not positive, including NaN,
     * scores 0. Sharpness adds 0.5*level+0.5. For example, a base of 6 with Sharpness 2 gives 7.5.
     * Any exception gives 0.
     */
    public static double getWeaponScore(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        try {
            double dmg = BotUtils.computeItemAttackDamageBonus(stack);
            if (!(dmg > 0)) return 0;
            
            int sharp = BotUtils.getEnchantLevel(stack, Enchantments.SHARPNESS);
            if (sharp > 0) {
                dmg += 0.5 * sharp + 0.5;
            }
            return dmg;
        } catch (Throwable t) {
            return 0;
        }
    }

    
    
    
    
    /**
     * Passes all arguments unchanged to SurvivalParityLogic and returns its result.
     */
    public static int computeSafeFallDistance(boolean hasSlowFalling, boolean mlgEnabled,
                                              boolean ultraWarm, boolean hasWaterBucket,
                                              boolean hasPowderSnowBucket, boolean hasSlimeOrCobweb,
                                              boolean hasHayBlock, int featherFallingLevel,
                                              float health) {
        return com.lanrerex.ai.SurvivalParityLogic.computeSafeFallDistance(hasSlowFalling, mlgEnabled, ultraWarm, hasWaterBucket, hasPowderSnowBucket, hasSlimeOrCobweb, hasHayBlock, featherFallingLevel, health);
    }

    /**
     * A null bot gives 3. Otherwise the flags are gathered from the bot's effects, its world and
     * its inventory. The else-if chain lets each stack set at most one flag, although other stacks
     * can set the rest.
     */
    public static int getSafeFallDistance(com.lanrerex.entity.LanrerexEntity bot) {
        if (bot == null) return 3;
        boolean slowFalling = bot.hasEffect(MobEffects.SLOW_FALLING);
        boolean mlgEnabled = bot.isAiFlagEnabled(16);
        boolean ultraWarm = BotUtils.isUltraWarm(bot.level());
        boolean hasWater = false;
        boolean hasPowderSnow = false;
        boolean hasSlimeOrWeb = false;
        boolean hasHay = false;
        for (ItemStack s : bot.getBotInventory()) {
            if      (s.is(Items.WATER_BUCKET))        hasWater = true;
            else if (s.is(Items.POWDER_SNOW_BUCKET))  hasPowderSnow = true;
            else if (s.is(Items.SLIME_BLOCK) || s.is(Items.COBWEB)) hasSlimeOrWeb = true;
            else if (s.is(Items.HAY_BLOCK))           hasHay = true;
        }
        int feather = BotUtils.getArmorEnchantLevel(bot, Enchantments.FEATHER_FALLING);
        return computeSafeFallDistance(slowFalling, mlgEnabled, ultraWarm, hasWater, hasPowderSnow,
            hasSlimeOrWeb, hasHay, feather, bot.getHealth());
    }

    
    /**
     * Gated on the same AI flag 16 that getSafeFallDistance passes on as mlgEnabled. Water buckets
     * are ignored in an ultra-warm world, while the other listed items count anywhere.
     */
    public static boolean hasMlgClutchItem(com.lanrerex.entity.LanrerexEntity bot) {
        if (bot == null || !bot.isAiFlagEnabled(16)) return false;
        boolean ultraWarm = BotUtils.isUltraWarm(bot.level());
        for (ItemStack s : bot.getBotInventory()) {
            if (!ultraWarm && s.is(Items.WATER_BUCKET)) return true; 
            if (s.is(Items.POWDER_SNOW_BUCKET) || s.is(Items.SLIME_BLOCK)
                || s.is(Items.HAY_BLOCK) || s.is(Items.COBWEB)) {
                return true;
            }
        }
        return false;
    }

    
    /**
     * Reads the inventory without changing it and returns the first disposable scaffold block in
     * iteration order. Cobblestone is returned when fallback is allowed and the bot is not in
     * survival mode; a null bot gets cobblestone whenever fallback is allowed.
     */
    public static BlockState peekScaffoldState(com.lanrerex.entity.LanrerexEntity bot, boolean allowFallback) {
        if (bot == null) return allowFallback ? Blocks.COBBLESTONE.defaultBlockState() : null;
        for (ItemStack s : bot.getBotInventory()) {
            if (isDisposableScaffoldItem(s)) {
                Block b = ((BlockItem) s.getItem()).getBlock();
                return b.defaultBlockState();
            }
        }
        return (allowFallback && !bot.isSurvivalPlayerMode()) ? Blocks.COBBLESTONE.defaultBlockState() : null;
    }

    
    /**
     * Takes one item from the first disposable scaffold stack. The stack is shown in the main hand
     * before it shrinks. An emptied stack is removed through the iterator and the equipped item is
     * reconciled. A null bot gives null, unlike peekScaffoldState.
     */
    public static BlockState consumeScaffoldState(com.lanrerex.entity.LanrerexEntity bot, boolean allowFallback) {
        if (bot == null) return null;
        java.util.Iterator<ItemStack> it = bot.getBotInventory().iterator();
        while (it.hasNext()) {
            ItemStack s = it.next();
            if (isDisposableScaffoldItem(s)) {
                Block b = ((BlockItem) s.getItem()).getBlock();
                bot.equipMainHandVisual(s);
                s.shrink(1);
                if (s.isEmpty()) {
                    it.remove();
                    bot.reconcileEquippedWithInventory();
                }
                return b.defaultBlockState();
            }
        }
        // In survival mode the bot does not conjure scaffold blocks out of thin air.
        if (!allowFallback || bot.isSurvivalPlayerMode()) return null;
        // The fallback cobblestone is only shown in hand; nothing is taken from the inventory.
        BlockState cobble = Blocks.COBBLESTONE.defaultBlockState();
        bot.equipMainHandVisual(new ItemStack(Items.COBBLESTONE));
        return cobble;
    }

    /**
     * Only block items qualify. Falling blocks, liquids, TNT and magma are excluded first, so
     * gravel or sand never qualify even if they match a later test. Then a fixed item list,
     * planks, or BotUtils stone items are accepted, and anything else must be in the vanilla stone
     * or dirt base block tags.
     */
    public static boolean isDisposableScaffoldItem(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof BlockItem bi)) return false;
        Block b = bi.getBlock();
        if (b instanceof net.minecraft.world.level.block.FallingBlock
            || b instanceof net.minecraft.world.level.block.LiquidBlock
            || b == Blocks.TNT
            || b == Blocks.MAGMA_BLOCK) return false;
        if (stack.is(Items.COBBLESTONE) || stack.is(Items.COBBLED_DEEPSLATE)
            || stack.is(Items.DIRT)
            || stack.is(Items.STONE) || stack.is(Items.ANDESITE) || stack.is(Items.DIORITE)
            || stack.is(Items.GRANITE) || stack.is(Items.TUFF) || stack.is(Items.NETHERRACK)
            || stack.is(Items.BLACKSTONE) || stack.is(Items.END_STONE)
            || stack.is(ItemTags.PLANKS)
            || BotUtils.isStoneOrCobbleItem(stack)) return true;
        BlockState s = b.defaultBlockState();
        // Otherwise only the vanilla stone/dirt base tags.
        return s.is(BlockTags.BASE_STONE_OVERWORLD)
            || s.is(BlockTags.BASE_STONE_NETHER)
            || s.is(BlockTags.DIRT);
    }

    
    /**
     * Requires AI flag 4. For each of the six in-bounds, loaded neighbours that hold scorching
     * fluid, the neighbour is replaced with a plug block. Outside survival mode the plug is always
     * cobblestone and nothing is consumed. In survival mode, running out of blocks returns at
     * once, leaving the remaining neighbours unplugged.
     */
    public static void plugAdjacentHazards(ServerLevel level, com.lanrerex.entity.LanrerexEntity bot, BlockPos center) {
        if (level == null || bot == null || center == null) return;
        if (!bot.isAiFlagEnabled(4)) return;
        boolean survival = bot.isSurvivalPlayerMode();
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.values()) {
            BlockPos adj = center.relative(dir);
            if (!level.isInWorldBounds(adj) || !level.isLoaded(adj)) continue;
            BlockState adjState = level.getBlockState(adj);
            if (!isScorchingFluid(adjState.getFluidState())) continue;
            // In survival mode, plug only with blocks taken from the bot's inventory.
            BlockState plug = survival ? consumeFireproofPlugBlock(bot) : Blocks.COBBLESTONE.defaultBlockState();
            if (plug == null) return;
            level.setBlock(adj, plug, Block.UPDATE_ALL);
            bot.swingMainHand();
            level.playSound(null, adj, net.minecraft.sounds.SoundEvents.LAVA_EXTINGUISH,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1f);
        }
    }

    /**
     * Works the same way as consumeScaffoldState, but skips plank stacks and has no cobblestone
     * fallback, returning null when nothing fits.
     */
    private static BlockState consumeFireproofPlugBlock(com.lanrerex.entity.LanrerexEntity bot) {
        java.util.Iterator<ItemStack> it = bot.getBotInventory().iterator();
        while (it.hasNext()) {
            ItemStack s = it.next();
            if (isDisposableScaffoldItem(s)) {
                // Planks are never used to plug lava.
                if (s.is(net.minecraft.tags.ItemTags.PLANKS)) continue;
                Block b = ((BlockItem) s.getItem()).getBlock();
                bot.equipMainHandVisual(s);
                s.shrink(1);
                if (s.isEmpty()) {
                    it.remove();
                    bot.reconcileEquippedWithInventory();
                }
                return b.defaultBlockState();
            }
        }
        return null;
    }

    
    /**
     * The "c" ores tag or ancient debris counts. Otherwise the lowercased block path must end with
     * "_ore", start with "ore_" or contain "_ore_". For example, "deepslate_tin_ore" matches and
     * "stone" does not.
     */
    public static boolean isModdedOrVanillaOre(BlockState state) {
        if (state == null || state.isAir()) return false;
        if (state.is(TagsHolder.COMMON_ORES_TAG) || state.is(Blocks.ANCIENT_DEBRIS)) return true;
        net.minecraft.resources.Identifier key = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (key != null) {
            String path = key.getPath().toLowerCase(java.util.Locale.ROOT);
            return path.endsWith("_ore") || path.startsWith("ore_") || path.contains("_ore_");
        }
        return false;
    }

    /**
     * Each specific target accepts its "c" ore tag plus the vanilla stone and deepslate variants
     * (with nether gold for GOLD). ANY falls back to isModdedOrVanillaOre.
     */
    public static boolean matchesTargetOre(BlockState state, MineTask.TargetOre target) {
        return switch (target) {
            case DIAMOND -> state.is(TagsHolder.C_DIAMOND_ORES) || state.is(Blocks.DIAMOND_ORE) || state.is(Blocks.DEEPSLATE_DIAMOND_ORE);
            case IRON -> state.is(TagsHolder.C_IRON_ORES) || state.is(Blocks.IRON_ORE) || state.is(Blocks.DEEPSLATE_IRON_ORE);
            case GOLD -> state.is(TagsHolder.C_GOLD_ORES) || state.is(Blocks.GOLD_ORE) || state.is(Blocks.DEEPSLATE_GOLD_ORE) || state.is(Blocks.NETHER_GOLD_ORE);
            case COPPER -> state.is(TagsHolder.C_COPPER_ORES) || state.is(Blocks.COPPER_ORE) || state.is(Blocks.DEEPSLATE_COPPER_ORE);
            case COAL -> state.is(TagsHolder.C_COAL_ORES) || state.is(Blocks.COAL_ORE) || state.is(Blocks.DEEPSLATE_COAL_ORE);
            case EMERALD -> state.is(TagsHolder.C_EMERALD_ORES) || state.is(Blocks.EMERALD_ORE) || state.is(Blocks.DEEPSLATE_EMERALD_ORE);
            case LAPIS -> state.is(TagsHolder.C_LAPIS_ORES) || state.is(Blocks.LAPIS_ORE) || state.is(Blocks.DEEPSLATE_LAPIS_ORE);
            case REDSTONE -> state.is(TagsHolder.C_REDSTONE_ORES) || state.is(Blocks.REDSTONE_ORE) || state.is(Blocks.DEEPSLATE_REDSTONE_ORE);
            case ANCIENT_DEBRIS -> state.is(TagsHolder.C_NETHERITE_SCRAP_ORES) || state.is(Blocks.ANCIENT_DEBRIS);
            case ANY -> isModdedOrVanillaOre(state);
        };
    }

    
    /**
     * Vanilla logs other than oak map directly to their sapling. Other logs have "stripped_",
     * "_log", "_wood" and "_stem" removed anywhere in the path, and "_sapling", "_propagule" and
     * "_fungus" are tried in that order in the same namespace. For example, "crimson_stem" becomes
     * "crimson" and then "crimson_fungus", and "oak_log" becomes "oak_sapling".
     */
    public static net.minecraft.world.level.block.Block findSaplingForLog(BlockState logState, com.lanrerex.entity.LanrerexEntity bot) {
        if (logState.is(Blocks.BIRCH_LOG)) return Blocks.BIRCH_SAPLING;
        if (logState.is(Blocks.SPRUCE_LOG)) return Blocks.SPRUCE_SAPLING;
        if (logState.is(Blocks.JUNGLE_LOG)) return Blocks.JUNGLE_SAPLING;
        if (logState.is(Blocks.ACACIA_LOG)) return Blocks.ACACIA_SAPLING;
        if (logState.is(Blocks.DARK_OAK_LOG)) return Blocks.DARK_OAK_SAPLING;
        if (logState.is(Blocks.CHERRY_LOG)) return Blocks.CHERRY_SAPLING;
        if (logState.is(Blocks.MANGROVE_LOG)) return Blocks.MANGROVE_PROPAGULE;

        net.minecraft.resources.Identifier key = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(logState.getBlock());
        if (key != null) {
            String ns = key.getNamespace();
            String base = key.getPath()
                .replace("stripped_", "").replace("_log", "").replace("_wood", "").replace("_stem", "");
            for (String suffix : new String[]{"_sapling", "_propagule", "_fungus"}) {
                net.minecraft.resources.Identifier candKey = net.minecraft.resources.Identifier.tryParse(ns + ":" + base + suffix);
                if (candKey != null) {
                    net.minecraft.world.level.block.Block cand = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(candKey).orElse(null);
                    if (cand != null && cand != Blocks.AIR) return cand;
                }
            }
        }
        
        // If no registered block matched, the first sapling in the bot's inventory is used; oak is
        // the final default.
        if (bot != null) {
            for (ItemStack s : bot.getBotInventory()) {
                if (s.is(net.minecraft.tags.ItemTags.SAPLINGS) && s.getItem() instanceof net.minecraft.world.item.BlockItem bi) {
                    return bi.getBlock();
                }
            }
        }
        return Blocks.OAK_SAPLING;
    }

    
    /**
     * CropBlocks use isMaxAge, and nether wart needs AGE of at least 3. Other blocks in the crops
     * tag need an "age" property at its highest value; a highest value of 0 gives false.
     */
    public static boolean isMatureModdedCrop(BlockState state) {
        if (state.getBlock() instanceof CropBlock crop) return crop.isMaxAge(state);
        if (state.is(Blocks.NETHER_WART)) return state.getValue(NetherWartBlock.AGE) >= 3;
        if (state.is(BlockTags.CROPS)) {
            net.minecraft.world.level.block.state.properties.IntegerProperty ageProp = findAgeProperty(state);
            if (ageProp != null) {
                int max = ageProp.getPossibleValues().stream().mapToInt(Integer::intValue).max().orElse(0);
                return max > 0 && state.getValue(ageProp) >= max;
            }
        }
        return false;
    }

    
    /**
     * Mirrors isMatureModdedCrop but checks for an age below the highest value. Nether wart has no
     * special case here, so it is judged by the tag path.
     */
    public static boolean isImmatureModdedCrop(BlockState state) {
        if (state.getBlock() instanceof CropBlock crop) return !crop.isMaxAge(state);
        if (state.is(BlockTags.CROPS)) {
            net.minecraft.world.level.block.state.properties.IntegerProperty ageProp = findAgeProperty(state);
            if (ageProp != null) {
                int max = ageProp.getPossibleValues().stream().mapToInt(Integer::intValue).max().orElse(0);
                return max > 0 && state.getValue(ageProp) < max;
            }
        }
        return false;
    }

    
    /**
     * CropBlocks return their age-0 state and nether wart returns AGE 0. Other blocks keep their
     * other properties with "age" set to its lowest value. For example, age 7 of a 0..7 range
     * becomes 0. Without an age property the result is air.
     */
    public static BlockState replantModdedCrop(BlockState harvested) {
        if (harvested.getBlock() instanceof CropBlock crop) return crop.getStateForAge(0);
        if (harvested.is(Blocks.NETHER_WART)) return Blocks.NETHER_WART.defaultBlockState().setValue(NetherWartBlock.AGE, 0);
        net.minecraft.world.level.block.state.properties.IntegerProperty ageProp = findAgeProperty(harvested);
        if (ageProp != null) {
            int min = ageProp.getPossibleValues().stream().mapToInt(Integer::intValue).min().orElse(0);
            return harvested.setValue(ageProp, min);
        }
        return Blocks.AIR.defaultBlockState();
    }

    
    /**
     * The "c" seeds tag or the listed vanilla items count. Otherwise a block item qualifies when
     * its block is a CropBlock or its default state is in the crops tag.
     */
    public static boolean isModdedSeedOrReplantItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (stack.is(TagsHolder.C_SEEDS_ITEMS) || stack.is(Items.WHEAT_SEEDS) || stack.is(Items.BEETROOT_SEEDS)
            || stack.is(Items.MELON_SEEDS) || stack.is(Items.PUMPKIN_SEEDS) || stack.is(Items.CARROT)
            || stack.is(Items.POTATO) || stack.is(Items.NETHER_WART)) return true;

        net.minecraft.world.item.Item item = stack.getItem();
        if (item instanceof net.minecraft.world.item.BlockItem bi) {
            return bi.getBlock() instanceof CropBlock || bi.getBlock().defaultBlockState().is(BlockTags.CROPS);
        }
        return false;
    }

    /**
     * Returns the first integer property named "age", ignoring case, or null when the state has
     * none.
     */
    private static net.minecraft.world.level.block.state.properties.IntegerProperty findAgeProperty(BlockState state) {
        for (net.minecraft.world.level.block.state.properties.Property<?> prop : state.getProperties()) {
            if (prop instanceof net.minecraft.world.level.block.state.properties.IntegerProperty ip) {
                if ("age".equalsIgnoreCase(prop.getName())) return ip;
            }
        }
        return null;
    }
}
