/*
 * Drives a bot through cooking and smelting its inventory one item at a time. Each tick it
 * summarizes what it carries, keeps or finds a cooking station (crafting and placing a furnace if
 * needed), walks to it, and converts one item after a station-dependent tick count. Hard-coded
 * food and ore pairs are tried before recipe-manager lookups. In survival mode, station choice and
 * allowed items go through SurvivalParityLogic, and fuel is drawn as half-unit charges at two per
 * item; otherwise no fuel is spent and any furnace-type block is accepted. stationPos, workTicks,
 * the fuel charge and processedCount persist across ticks, and the task finishes when nothing
 * smeltable remains, no station can be had, or processing stops.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.SquadCoordinator;
import com.lanrerex.ai.SurvivalParityLogic;
import com.lanrerex.ai.path.ApexPathfinder;
import com.lanrerex.entity.LanrerexEntity;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BlastFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.SmokerBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * ChefSmeltTask — converts raw meats, fish, potatoes, iron, gold, and copper
 * ores (and other items with cooking recipes) into cooked foods and ingots.
 */
public class ChefSmeltTask extends RoamerTask {

    /**
     * Raw-to-cooked pairs, input at index 0 and output at index 1. Order sets priority, because
     * processOneItem takes the first pair the bot holds, so beef is cooked before cod. Items
     * listed here skip recipe probing in summarizeInventory and always count as campfire food.
     */
    private static final Item[][] FOOD_RECIPES = {
            {Items.BEEF, Items.COOKED_BEEF},
            {Items.PORKCHOP, Items.COOKED_PORKCHOP},
            {Items.CHICKEN, Items.COOKED_CHICKEN},
            {Items.MUTTON, Items.COOKED_MUTTON},
            {Items.RABBIT, Items.COOKED_RABBIT},
            {Items.SALMON, Items.COOKED_SALMON},
            {Items.COD, Items.COOKED_COD},
            {Items.POTATO, Items.BAKED_POTATO},
            {Items.KELP, Items.DRIED_KELP},
    };

    /**
     * Raw ore pairs, tried only after every food pair has missed; holding any of them sets
     * hasOreOrBlasting.
     */
    private static final Item[][] ORE_RECIPES = {
            {Items.RAW_IRON, Items.IRON_INGOT},
            {Items.RAW_GOLD, Items.GOLD_INGOT},
            {Items.RAW_COPPER, Items.COPPER_INGOT},
    };

    /**
     * Station in use; null means one must be found or placed on the next tick, and it is reset to
     * null whenever it stops suiting the inventory.
     */
    private BlockPos stationPos = null;
    /**
     * Refreshed from the block state each tick at the station; processOneItem reads it to choose
     * the fuel-free campfire path.
     */
    private boolean stationIsCampfire = false;
    /**
     * Ticks spent working toward the next item; reset after each item and whenever the station
     * changes.
     */
    private int workTicks = 0;
    /**
     * Fuel charge in half units. Each survival furnace item costs 2, so one coal (16) covers 8
     * items and a coal block (160) covers 80. Leftover charge carries over when the station
     * changes.
     */
    private int fuelHalfUnitsRemaining = 0;
    /**
     * Count of converted items, shown in getName and used for the closing XP reward.
     */
    private int processedCount = 0;
    /**
     * Consecutive ticks with nothing smeltable. The task waits 15 such ticks before finishing, so
     * nearby pickups still get a chance to arrive.
     */
    private int idleRetryTicks = 0;

    @Override public String getName() { return "Chef & Smelt (" + processedCount + ")"; }

    /**
     * Tops up from the shared base before work begins. Up to 32 cookable items are taken only if
     * none are carried, and 8 coal or charcoal only if no fuel of any accepted kind is held.
     */
    @Override
    public void start(ServerLevel level, LanrerexEntity bot) {
        if (!hasAnySmeltableItem(bot, level)) {
            SquadCoordinator.withdrawFromSharedBase(level, bot, stack -> isCookableOrSmeltable(stack, level), 32);
        }
        if (!hasAnyFuel(bot)) {
            SquadCoordinator.withdrawFromSharedBase(level, bot, stack -> stack.is(Items.COAL) || stack.is(Items.CHARCOAL), 8);
        }
        bot.msgOwner("§6🍖 Starting Chef & Smelting duty — cooking raw food & smelting ores!");
    }

    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        // Collects items within 3.2 blocks before the inventory is summarized, so anything picked
        // up counts this tick.
        BotUtils.collectNearby(level, bot, 3.2);

        // Recomputed every tick because each processed item changes the inventory.
        SmeltInventorySummary summary = summarizeInventory(bot, level);
        if (!summary.hasAnySmeltable()) {
            if (++idleRetryTicks >= 15) {
                extinguishTemporaryFurnaceVisual(level);
                if (processedCount > 0) {
                    // XP is twice the processed count, capped at 35: 10 items give 20 and 20 items
                    // give 35.
                    bot.addXp(Math.min(35, processedCount * 2));
                    bot.setMood(LanrerexEntity.Mood.HAPPY, 600);
                    bot.msgOwner("§a✔ Cooked & smelted §e" + processedCount + "§a item(s)!");
                    bot.triggerSituationalVoice("You just finished cooking and smelting " + processedCount + " hot meals and ingots!");
                } else {
                    bot.msgOwner("§eNo raw meats, fish, ores, or smeltable items found to cook or smelt.");
                }
                finish();
            }
            return;
        } else {
            idleRetryTicks = 0;
        }

        boolean survival = bot.isSurvivalPlayerMode();
        // A kept station is dropped once it no longer fits the inventory, for example a smoker in
        // survival when only ore remains. Its lit visual is turned off and progress reset before a
        // new search.
        if (stationPos == null || !isValidStation(level, stationPos, survival, summary)) {
            if (stationPos != null) {
                extinguishTemporaryFurnaceVisual(level);
                workTicks = 0;
            }
            // May consume 8 cobblestone, or in non-survival grant a furnace item, in order to
            // place a fresh furnace.
            stationPos = locateOrPlaceStation(level, bot, survival, summary);
            if (stationPos == null) {
                bot.msgOwner("§eNeed a compatible Furnace, Smoker, Blast Furnace, Campfire, or 8x Cobblestone nearby!");
                finish();
                return;
            }
        }

        double distSq = bot.distanceToSqr(stationPos.getX() + 0.5, stationPos.getY() + 0.5, stationPos.getZ() + 0.5);
        // A squared distance over 9 means the bot is more than 3 blocks from the station centre,
        // so it walks instead and makes no progress this tick.
        if (distSq > 9.0) {
            ApexPathfinder.PathOptions opts = ApexPathfinder.PathOptions
                    .fromBot(bot, 2.2, false, true, false);
            bot.getApexMover().moveTo(level, stationPos, 2.2, 1.22, opts);
            return;
        }

        // Both movers are stopped so the bot stays put while it works.
        bot.getNavigation().stop();
        bot.getApexMover().stop();
        BotUtils.facePos(bot, stationPos);
        BlockState st = level.getBlockState(stationPos);
        stationIsCampfire = st.getBlock() instanceof CampfireBlock;
        boolean isBlast = st.getBlock() instanceof BlastFurnaceBlock;
        boolean isSmoker = st.getBlock() instanceof SmokerBlock;
        // Forces a furnace-type block to show as lit while in use;
        // extinguishTemporaryFurnaceVisual later turns it off only if the block entity is empty.
        if (!stationIsCampfire && st.getBlock() instanceof AbstractFurnaceBlock && st.hasProperty(AbstractFurnaceBlock.LIT) && !st.getValue(AbstractFurnaceBlock.LIT)) {
            level.setBlock(stationPos, st.setValue(AbstractFurnaceBlock.LIT, true), Block.UPDATE_ALL);
        }
        // Particles are sent every 8th work tick, with the spawn point raised for campfires.
        if (workTicks % 8 == 0) {
            level.sendParticles(stationIsCampfire ? ParticleTypes.CAMPFIRE_COSY_SMOKE : ParticleTypes.FLAME,
                    stationPos.getX() + 0.5, stationPos.getY() + (stationIsCampfire ? 0.75 : 0.45), stationPos.getZ() + 0.5,
                    2, 0.16, 0.12, 0.16, 0.01);
        }

        // A blast furnace always counts as ore and a smoker or campfire always as food. A regular
        // furnace counts as ore only with ore and no food, and as food only with food and no ore.
        // Example: a regular furnace while holding raw iron and beef leaves both flags false.
        boolean treatAsOre = isBlast || (!isSmoker && !stationIsCampfire && summary.hasOreOrBlasting && !summary.hasFoodOrSmoking);
        boolean treatAsFood = isSmoker || stationIsCampfire || (!isBlast && summary.hasFoodOrSmoking && !summary.hasOreOrBlasting);
        // Survival timing comes from SurvivalParityLogic; every other mode uses a flat 24 ticks
        // per item.
        int neededTicks = survival
                ? SurvivalParityLogic.computeSurvivalSmeltTicks(isBlast, isSmoker, stationIsCampfire, treatAsOre, treatAsFood)
                : 24;

        if (++workTicks >= neededTicks) {
            workTicks = 0;
            // A false return ends the task: nothing could be matched and nothing smeltable is
            // left, fuel ran out, or the input could not be consumed.
            if (!processOneItem(level, bot)) {
                extinguishTemporaryFurnaceVisual(level);
                if (processedCount > 0) {
                    bot.msgOwner("§a✔ Finished cooking/smelting §e" + processedCount + "§a item(s)!");
                } else {
                    bot.msgOwner("§eOut of fuel (Coal, Charcoal, or Planks) for the Furnace!");
                }
                finish();
            }
        }
    }

    /**
     * Converts one item and returns whether the task should continue. A campfire tries known
     * foods, then campfire recipes, and never uses fuel. Furnaces take the first match in this
     * fixed order: known foods, known ores, smoking (smoker only), blasting (blast furnace only),
     * then generic smelting. In survival each category is gated by what the station may take, and
     * fuel is drawn only once a match exists.
     */
    private boolean processOneItem(ServerLevel level, LanrerexEntity bot) {
        if (stationIsCampfire) {
            for (Item[] pair : FOOD_RECIPES) {
                if (bot.consumeOneItem(pair[0])) {
                    bot.addToInventory(new ItemStack(pair[1], 1));
                    bot.equipMainHandVisual(new ItemStack(pair[1]));
                    bot.swingMainHand();
                    level.playSound(null, stationPos, SoundEvents.CAMPFIRE_CRACKLE, SoundSource.BLOCKS, 0.9f, 1.05f);
                    processedCount++;
                    return true;
                }
            }
            if (tryProcessRecipeType(level, bot, RecipeType.CAMPFIRE_COOKING, 1.05f, false, false)) {
                return true;
            }
            // The campfire has nothing it can cook, but other items may remain. Clearing
            // stationPos makes the next tick search for another station, and the method returns
            // true only if something smeltable is still carried.
            stationPos = null;
            workTicks = 0;
            return hasAnySmeltableItem(bot, level);
        }

        BlockState st = level.getBlockState(stationPos);
        boolean survival = bot.isSurvivalPlayerMode();
        boolean isBlast = st.getBlock() instanceof BlastFurnaceBlock;
        boolean isSmoker = st.getBlock() instanceof SmokerBlock;
        // The two queries differ only in which flag is set. Compared with the argument order in
        // isValidStation, the first sets the food slot and the second sets the ore slot.
        boolean allowFood = !survival || SurvivalParityLogic.canStationProcessItemInSurvival(
                isBlast, isSmoker, false, false, true, false, false);
        boolean allowOre = !survival || SurvivalParityLogic.canStationProcessItemInSurvival(
                isBlast, isSmoker, false, true, false, false, false);
        // In survival, items with only a generic smelting recipe are taken only at a regular
        // furnace.
        boolean allowGenericSmelt = !survival || (!isBlast && !isSmoker);

        Item matchedInput = null;
        ItemStack matchedOutput = ItemStack.EMPTY;
        float soundPitch = 1.0f;

        // Each later step runs only while matchedInput is still null, so the earliest hit wins and
        // its output and pitch stick.
        if (allowFood) {
            for (Item[] pair : FOOD_RECIPES) {
                if (BotUtils.hasItem(bot, pair[0])) {
                    matchedInput = pair[0];
                    matchedOutput = new ItemStack(pair[1], 1);
                    soundPitch = 1.0f;
                    break;
                }
            }
        }
        if (matchedInput == null && allowOre) {
            for (Item[] pair : ORE_RECIPES) {
                if (BotUtils.hasItem(bot, pair[0])) {
                    matchedInput = pair[0];
                    matchedOutput = new ItemStack(pair[1], 1);
                    soundPitch = 1.15f;
                    break;
                }
            }
        }
        if (matchedInput == null && isSmoker && allowFood) {
            RecipeMatch rm = findRecipeMatch(level, bot, RecipeType.SMOKING);
            if (rm != null) {
                matchedInput = rm.input();
                matchedOutput = rm.output();
                soundPitch = 1.0f;
            }
        }
        if (matchedInput == null && isBlast && allowOre) {
            RecipeMatch rm = findRecipeMatch(level, bot, RecipeType.BLASTING);
            if (rm != null) {
                matchedInput = rm.input();
                matchedOutput = rm.output();
                soundPitch = 1.15f;
            }
        }
        if (matchedInput == null && allowGenericSmelt) {
            RecipeMatch rm = findRecipeMatch(level, bot, RecipeType.SMELTING);
            if (rm != null) {
                matchedInput = rm.input();
                matchedOutput = rm.output();
                soundPitch = 1.05f;
            }
        }

        // Nothing fits this station, yet smeltables remain, for example ore at a smoker. The
        // station is released and true keeps the task running so the next tick finds another.
        if (matchedInput == null || matchedOutput.isEmpty()) {
            if (hasAnySmeltableItem(bot, level)) {
                extinguishTemporaryFurnaceVisual(level);
                stationPos = null;
                workTicks = 0;
                return true;
            }
            return false;
        }

        // Validate and consume fuel for the actual item being smelted
        if (survival && fuelHalfUnitsRemaining < 2 && !consumeFuelCharge(bot)) {
            return false;
        }

        // The per-item charge of 2 is subtracted only after the input is actually consumed. A
        // failed consume returns false with the charge untouched.
        if (bot.consumeOneItem(matchedInput)) {
            if (survival) {
                fuelHalfUnitsRemaining -= 2;
            }
            bot.addToInventory(matchedOutput);
            bot.equipMainHandVisual(matchedOutput);
            bot.swingMainHand();
            level.playSound(null, stationPos, SoundEvents.FURNACE_FIRE_CRACKLE, SoundSource.BLOCKS, 0.9f, soundPitch);
            processedCount++;
            return true;
        }
        return false;
    }

    /**
     * Generic one-item conversion through findRecipeMatch. Fuel is drawn only when both
     * requireFuel and survival hold, and the sound depends on requireFuel. The campfire path
     * passes requireFuel false, so campfire cooking never costs fuel.
     */
    private <T extends AbstractCookingRecipe> boolean tryProcessRecipeType(ServerLevel level, LanrerexEntity bot,
                                                                            RecipeType<T> recipeType,
                                                                            float pitch,
                                                                            boolean requireFuel, boolean survival) {
        RecipeMatch rm = findRecipeMatch(level, bot, recipeType);
        if (rm == null) return false;
        if (requireFuel && survival && fuelHalfUnitsRemaining < 2 && !consumeFuelCharge(bot)) {
            return false;
        }
        if (bot.consumeOneItem(rm.input())) {
            if (requireFuel && survival) {
                fuelHalfUnitsRemaining -= 2;
            }
            bot.addToInventory(rm.output());
            bot.equipMainHandVisual(rm.output());
            bot.swingMainHand();
            level.playSound(null, stationPos, requireFuel ? SoundEvents.FURNACE_FIRE_CRACKLE : SoundEvents.CAMPFIRE_CRACKLE,
                    SoundSource.BLOCKS, 0.9f, pitch);
            processedCount++;
            return true;
        }
        return false;
    }

    /**
     * Input item and cooked result of a matched AbstractCookingRecipe of any type.
     */
    private record RecipeMatch(Item input, ItemStack output) {}

    /**
     * Probes each distinct inventory item once, using a one-count copy, and returns the first in
     * inventory order whose assembled result is non-empty. It returns null when there is no server
     * or no item matches.
     */
    private static <T extends AbstractCookingRecipe> RecipeMatch findRecipeMatch(ServerLevel level,
                                                                                  LanrerexEntity bot,
                                                                                  RecipeType<T> recipeType) {
        if (level.getServer() == null) return null;
        RecipeManager recipeManager = level.getServer().getRecipeManager();
        Set<Item> seen = new HashSet<>();
        for (ItemStack invStack : bot.getBotInventory()) {
            if (invStack.isEmpty()) continue;
            if (seen.add(invStack.getItem())) {
                SingleRecipeInput probe = new SingleRecipeInput(invStack.copyWithCount(1));
                Optional<RecipeHolder<T>> recipe = recipeManager.getRecipeFor(recipeType, probe, level);
                if (recipe.isPresent()) {
                    ItemStack result = recipe.get().value().assemble(probe);
                    if (!result.isEmpty()) {
                        return new RecipeMatch(invStack.getItem(), result);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Burns one fuel item, tried in this order: coal block, coal or charcoal, blaze rod, any
     * plank, then stick, adding its half-unit value. A stick adds only 1, so the method recurses
     * until the charge reaches 2. Example from 0: one stick gives 1, a second stick gives 2 and
     * returns true. If nothing else burns, it returns false while keeping the 1.
     */
    private boolean consumeFuelCharge(LanrerexEntity bot) {
        if (bot.consumeOneItem(Items.COAL_BLOCK)) {
            fuelHalfUnitsRemaining += 160;
            return true;
        }
        if (bot.consumeOneItem(Items.COAL) || bot.consumeOneItem(Items.CHARCOAL)) {
            fuelHalfUnitsRemaining += 16;
            return true;
        }
        if (bot.consumeOneItem(Items.BLAZE_ROD)) {
            fuelHalfUnitsRemaining += 24;
            return true;
        }
        if (BotUtils.consumeMatching(bot, s -> s.is(ItemTags.PLANKS), 1) == 1) {
            fuelHalfUnitsRemaining += 3;
            return true;
        }
        if (BotUtils.consumeMatching(bot, stack -> stack.is(Items.STICK), 1) == 1) {
            fuelHalfUnitsRemaining += 1;
            return fuelHalfUnitsRemaining >= 2 || consumeFuelCharge(bot);
        }
        return false;
    }

    /**
     * Picks a station by what the inventory holds. In survival without fuel, a lit campfire is
     * tried first. Mixed or generic-only loads prefer a regular furnace, and mixed loads then fall
     * back to a blast furnace, smoker and campfire. Ore-only loads prefer a blast furnace; food
     * loads prefer a smoker, then a furnace, then a campfire. Outside survival, any furnace-type
     * block is accepted next, and placing a new furnace is the last resort.
     */
    private BlockPos locateOrPlaceStation(ServerLevel level, LanrerexEntity bot, boolean survival, SmeltInventorySummary summary) {
        // Outside survival fuel never matters, so hasFuel is always true there.
        boolean hasFuel = !survival || fuelHalfUnitsRemaining >= 2 || hasAnyFuel(bot);
        boolean hasLitCampfireTarget = summary.hasCampfireFood;
        Predicate<BlockState> litCampfire =
                s -> s.getBlock() instanceof CampfireBlock && s.hasProperty(CampfireBlock.LIT) && s.getValue(CampfireBlock.LIT);
        Predicate<BlockState> regularFurnace =
                s -> s.getBlock() instanceof AbstractFurnaceBlock
                        && !(s.getBlock() instanceof BlastFurnaceBlock)
                        && !(s.getBlock() instanceof SmokerBlock);
        Predicate<BlockState> blastFurnace =
                s -> s.getBlock() instanceof BlastFurnaceBlock;
        Predicate<BlockState> smoker =
                s -> s.getBlock() instanceof SmokerBlock;

        if (survival && !hasFuel && hasLitCampfireTarget) {
            BlockPos campfire = BotUtils.findBlockSpiral(level, bot, 18, 4, litCampfire);
            if (campfire != null) return campfire;
        }

        // Mixed means both food and ore are held; a regular furnace is the one station type both
        // categories share.
        boolean mixedOrGeneric = summary.hasGenericSmeltingOnly
                || (summary.hasFoodOrSmoking && summary.hasOreOrBlasting);
        if (mixedOrGeneric) {
            BlockPos furnace = BotUtils.findBlockSpiral(level, bot, 20, 4, regularFurnace);
            if (furnace != null) return furnace;
            if (summary.hasFoodOrSmoking && summary.hasOreOrBlasting) {
                BlockPos blast = BotUtils.findBlockSpiral(level, bot, 20, 4, blastFurnace);
                if (blast != null) return blast;
                BlockPos smokerPos = BotUtils.findBlockSpiral(level, bot, 20, 4, smoker);
                if (smokerPos != null) return smokerPos;
                if (hasLitCampfireTarget) {
                    BlockPos campfire = BotUtils.findBlockSpiral(level, bot, 18, 4, litCampfire);
                    if (campfire != null) return campfire;
                }
            }
        } else {
            if (summary.hasOreOrBlasting) {
                BlockPos blast = BotUtils.findBlockSpiral(level, bot, 20, 4, blastFurnace);
                if (blast != null) return blast;
                BlockPos furnace = BotUtils.findBlockSpiral(level, bot, 20, 4, regularFurnace);
                if (furnace != null) return furnace;
            } else if (summary.hasFoodOrSmoking) {
                BlockPos smokerPos = BotUtils.findBlockSpiral(level, bot, 20, 4, smoker);
                if (smokerPos != null) return smokerPos;
                BlockPos furnace = BotUtils.findBlockSpiral(level, bot, 20, 4, regularFurnace);
                if (furnace != null) return furnace;
                if (hasLitCampfireTarget) {
                    BlockPos campfire = BotUtils.findBlockSpiral(level, bot, 18, 4, litCampfire);
                    if (campfire != null) return campfire;
                }
            } else if (hasLitCampfireTarget) {
                BlockPos campfire = BotUtils.findBlockSpiral(level, bot, 18, 4, litCampfire);
                if (campfire != null) return campfire;
                BlockPos furnace = BotUtils.findBlockSpiral(level, bot, 20, 4, regularFurnace);
                if (furnace != null) return furnace;
            }
        }

        if (!survival) {
            BlockPos anyFurnace = BotUtils.findBlockSpiral(level, bot, 20, 4, s -> s.getBlock() instanceof AbstractFurnaceBlock);
            if (anyFurnace != null) return anyFurnace;
        }

        // A furnace item is made only when none is carried. Survival requires 8 cobblestone; other
        // modes grant one for free. A furnace that cannot be placed stays in the inventory for a
        // later attempt.
        if (!BotUtils.hasItem(bot, Items.FURNACE)) {
            Predicate<ItemStack> cobblePred = BotUtils::isCobblestoneItem;
            if (BotUtils.countMatching(bot, cobblePred) >= 8) {
                BotUtils.consumeMatching(bot, cobblePred, 8);
                bot.addToInventory(new ItemStack(Items.FURNACE, 1));
            } else if (!survival) {
                bot.addToInventory(new ItemStack(Items.FURNACE, 1));
            }
        }

        if (BotUtils.hasItem(bot, Items.FURNACE)) {
            BlockPos center = bot.blockPosition();
            // Candidate spots are tried in order: the four adjacent blocks, then two blocks along
            // +X and along +Z. Each spot must be empty and supported from below.
            int[][] offsets = {{1,0},{-1,0},{0,1},{0,-1},{2,0},{0,2}};
            for (int[] off : offsets) {
                BlockPos cand = center.offset(off[0], 0, off[1]);
                if (level.isEmptyBlock(cand) && BotUtils.hasGroundSupport(level, cand)) {
                    if (BotUtils.placeBlock(level, bot, cand, Blocks.FURNACE.defaultBlockState()) == BotUtils.PlaceResult.PLACED) {
                        // An immutable copy is stored, so the kept station does not depend on a
                        // reusable position object.
                        return cand.immutable();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null or unloaded positions fail. A campfire is valid only while lit and while campfire food
     * is held. In survival, a furnace-type block is judged by SurvivalParityLogic against the full
     * summary; outside survival any such block passes. Any other block fails, for instance after
     * the station was broken.
     */
    private static boolean isValidStation(ServerLevel level, BlockPos pos, boolean survival, SmeltInventorySummary summary) {
        if (pos == null || !level.isLoaded(pos)) return false;
        BlockState st = level.getBlockState(pos);
        if (st.getBlock() instanceof CampfireBlock) {
            return summary.hasCampfireFood && st.hasProperty(CampfireBlock.LIT) && st.getValue(CampfireBlock.LIT);
        }
        boolean isBlast = st.getBlock() instanceof BlastFurnaceBlock;
        boolean isSmoker = st.getBlock() instanceof SmokerBlock;
        if (st.getBlock() instanceof AbstractFurnaceBlock) {
            if (!survival) return true;
            return SurvivalParityLogic.canStationProcessItemInSurvival(
                    isBlast, isSmoker, false, summary.hasOreOrBlasting, summary.hasFoodOrSmoking, summary.hasCampfireFood, summary.hasGenericSmeltingOnly);
        }
        return false;
    }

    /**
     * Clears the lit state only when the furnace block entity holds nothing, so a furnace actually
     * in use keeps burning. Campfires are never touched.
     */
    private void extinguishTemporaryFurnaceVisual(ServerLevel level) {
        if (stationPos == null || !level.isLoaded(stationPos)) return;
        BlockState st = level.getBlockState(stationPos);
        if (st.getBlock() instanceof AbstractFurnaceBlock && st.hasProperty(AbstractFurnaceBlock.LIT) && st.getValue(AbstractFurnaceBlock.LIT)) {
            if (level.getBlockEntity(stationPos) instanceof AbstractFurnaceBlockEntity fbe) {
                if (fbe.isEmpty()) {
                    level.setBlock(stationPos, st.setValue(AbstractFurnaceBlock.LIT, false), Block.UPDATE_ALL);
                }
            }
        }
    }

    /**
     * Suspension stops movement and drops the lit visual but keeps stationPos, counters and fuel
     * charge for resumption.
     */
    @Override
    public void onSuspend(ServerLevel level, LanrerexEntity bot) {
        extinguishTemporaryFurnaceVisual(level);
        bot.getApexMover().stop();
    }

    @Override
    public void cancel(LanrerexEntity bot) {
        // Cancel has no level parameter, so it uses the bot's level and skips the visual cleanup
        // when that is not a server level.
        if (bot.level() instanceof ServerLevel sl) extinguishTemporaryFurnaceVisual(sl);
        bot.getApexMover().stop();
    }

    /**
     * hasCampfireFood starts equal to hasFoodOrSmoking, so every table food counts.
     * hasGenericSmeltingOnly is set only by items with a smelting recipe and no smoking, blasting
     * or campfire recipe.
     */
    private record SmeltInventorySummary(boolean hasFoodOrSmoking, boolean hasOreOrBlasting, boolean hasCampfireFood, boolean hasGenericSmeltingOnly) {
        boolean hasAnySmeltable() { return hasFoodOrSmoking || hasOreOrBlasting || hasCampfireFood || hasGenericSmeltingOnly; }
    }

    /**
     * Table foods and ores are detected directly. Every other distinct item is probed against
     * smoking, blasting and campfire recipes, and against smelting only when those three miss.
     * Without a server, only the tables are consulted.
     */
    private static SmeltInventorySummary summarizeInventory(LanrerexEntity bot, ServerLevel level) {
        boolean hasFoodOrSmoking = hasAnyCookableFood(bot);
        boolean hasOreOrBlasting = hasAnyRawOre(bot);
        boolean hasCampfireFood = hasFoodOrSmoking;
        boolean hasGenericSmeltingOnly = false;
        if (level != null && level.getServer() != null) {
            RecipeManager rm = level.getServer().getRecipeManager();
            Set<Item> seen = new HashSet<>();
            for (ItemStack invStack : bot.getBotInventory()) {
                if (invStack.isEmpty() || !seen.add(invStack.getItem()) || isKnownFood(invStack) || isKnownOre(invStack)) continue;
                SingleRecipeInput probe = new SingleRecipeInput(invStack.copyWithCount(1));
                boolean isSmoke = rm.getRecipeFor(RecipeType.SMOKING, probe, level).isPresent();
                boolean isBlast = rm.getRecipeFor(RecipeType.BLASTING, probe, level).isPresent();
                boolean isCampfire = rm.getRecipeFor(RecipeType.CAMPFIRE_COOKING, probe, level).isPresent();
                if (isSmoke) hasFoodOrSmoking = true;
                if (isBlast) hasOreOrBlasting = true;
                if (isCampfire) hasCampfireFood = true;
                if (!isSmoke && !isBlast && !isCampfire && rm.getRecipeFor(RecipeType.SMELTING, probe, level).isPresent()) {
                    hasGenericSmeltingOnly = true;
                }
            }
        }
        return new SmeltInventorySummary(hasFoodOrSmoking, hasOreOrBlasting, hasCampfireFood, hasGenericSmeltingOnly);
    }

    /**
     * Rebuilds the full summary, including recipe probes, on every call.
     */
    private static boolean hasAnySmeltableItem(LanrerexEntity bot, ServerLevel level) {
        return summarizeInventory(bot, level).hasAnySmeltable();
    }

    private static boolean isKnownFood(ItemStack stack) {
        for (Item[] p : FOOD_RECIPES) if (stack.is(p[0])) return true;
        return false;
    }

    private static boolean isKnownOre(ItemStack stack) {
        for (Item[] p : ORE_RECIPES) if (stack.is(p[0])) return true;
        return false;
    }

    /**
     * Filter used for withdrawing from the shared base. Table items are accepted even without a
     * server; other items need a recipe of any of the four cooking types.
     */
    private static boolean isCookableOrSmeltable(ItemStack stack, ServerLevel level) {
        if (isKnownFood(stack) || isKnownOre(stack)) return true;
        if (level == null || level.getServer() == null || stack.isEmpty()) return false;
        RecipeManager rm = level.getServer().getRecipeManager();
        SingleRecipeInput probe = new SingleRecipeInput(stack.copyWithCount(1));
        return rm.getRecipeFor(RecipeType.SMELTING, probe, level).isPresent()
                || rm.getRecipeFor(RecipeType.BLASTING, probe, level).isPresent()
                || rm.getRecipeFor(RecipeType.SMOKING, probe, level).isPresent()
                || rm.getRecipeFor(RecipeType.CAMPFIRE_COOKING, probe, level).isPresent();
    }

    private static boolean hasAnyCookableFood(LanrerexEntity bot) {
        for (Item[] p : FOOD_RECIPES) if (BotUtils.hasItem(bot, p[0])) return true;
        return false;
    }

    private static boolean hasAnyRawOre(LanrerexEntity bot) {
        for (Item[] p : ORE_RECIPES) if (BotUtils.hasItem(bot, p[0])) return true;
        return false;
    }

    /**
     * Looks only at carried items, never at the stored charge. Sticks count only from 2 upward,
     * because one stick gives 1 half unit, below the 2 an item costs.
     */
    private static boolean hasAnyFuel(LanrerexEntity bot) {
        return BotUtils.hasItem(bot, Items.COAL_BLOCK) || BotUtils.hasItem(bot, Items.COAL)
                || BotUtils.hasItem(bot, Items.CHARCOAL) || BotUtils.hasItem(bot, Items.BLAZE_ROD)
                || BotUtils.countTagItems(bot, ItemTags.PLANKS) > 0 || BotUtils.countItem(bot, Items.STICK) >= 2;
    }
}
