/*
 * Drives a bot through a harvest loop that is advanced one tick at a time. Each tick it picks up
 * nearby items and keeps or replaces a claimed mature-crop target, found by a square-ring search
 * outward from the bot. It then walks to that crop, moves the drops into inventory and replants
 * with one seed taken from the drops or the inventory. When no mature crop is found but bone meal
 * is carried, it grows an immature crop instead. Claims go through SquadCoordinator so other bots
 * skip the same block, and the idleTicks counter ends the task or drops a target the bot cannot
 * reach.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.SquadCoordinator;
import com.lanrerex.ai.path.ModdedWorldAdapter;
import com.lanrerex.entity.LanrerexEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Farming routine — harvests mature crops within radius, replants seeds from inventory,
 * and repeats until the target number of harvests is reached
 * (or until no mature crops remain within search range).
 */
public class FarmerTask extends RoamerTask {

    /**
     * Clamped to at least 1 by the constructor, so the task always needs at least one harvest
     * before it finishes.
     */
    private final int targetHarvests;
    private int harvested  = 0;
    private BlockPos cropTarget;
    /**
     * Shared by two timeouts: more than 240 idle search ticks ends the task, and more than 100
     * ticks walking to one target drops that target. It is reset when a new target is claimed or
     * when the bot is in reach.
     */
    private int idleTicks  = 0;

    public FarmerTask(int targetHarvests) {
        this.targetHarvests = Math.max(1, targetHarvests);
        this.cropTarget = null;
    }

    @Override public String getName() { return "Farming (" + harvested + "/" + targetHarvests + ")"; }

    /**
     * Never returns below 1, even after the target is met; for example, target 3 with 3 harvested
     * still reports 1.
     */
    public int getRemainingCount() {
        return Math.max(1, targetHarvests - harvested);
    }

    @Override
    public void start(ServerLevel level, LanrerexEntity bot) {
        // Get or craft a hoe and equip it if available.
        BotUtils.ensureOrCraftTool(level, bot, BotUtils.ToolKind.HOE, bot.getBotBrain().isManualOverrideActive());
        // Takes the first hoe in inventory order, not the best one.
        ItemStack bestHoe = bot.getBotInventory().stream()
                .filter(s -> BotUtils.matchesToolKind(s, BotUtils.ToolKind.HOE)).findFirst().orElse(ItemStack.EMPTY);
        if (!bestHoe.isEmpty()) bot.equipMainHandVisual(bestHoe);
        bot.msgOwner("§a☘ Farmer Mode! Harvesting & replanting up to " + targetHarvests + " crops.");
    }

    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        BotUtils.collectNearby(level, bot, 4.0);
        // Checked after collecting, so drops from the last harvest are picked up before the task
        // finishes.
        if (harvested >= targetHarvests) { finish(); return; }

        // Retargets when there is no target, when the block is no longer a mature crop (already
        // harvested or broken), or when another bot now holds the claim.
        if (cropTarget == null
                || !isMatureCrop(level.getBlockState(cropTarget))
                || SquadCoordinator.isClaimedByOther(level, bot, cropTarget)) {
            cropTarget = findUnclaimedCrop(level, bot, 24, 4, true);
            if (cropTarget == null) {
                // Immature crops are searched only when bone meal is carried, and in a smaller box
                // (radius 18, ±3 high) than the mature search.
                BlockPos immature = BotUtils.countItem(bot, Items.BONE_MEAL) > 0
                        ? findUnclaimedCrop(level, bot, 18, 3, false)
                        : null;
                if (immature != null) {
                    // 9.0 is 3 blocks squared.
                    if (!(bot.distanceToSqr(Vec3.atCenterOf(immature)) <= 9.0)) {
                        BotUtils.smartMoveTo(level, bot, immature, 2.2, false, false);
                        if (++idleTicks > 240) {
                            bot.msgOwner("§eNo mature crops nearby! Harvested " + harvested + " crops.");
                            finish();
                        }
                        return;
                    }
                    BlockState st = level.getBlockState(immature);
                    // Because of short-circuit evaluation, bone meal is consumed only when the
                    // block really is a CropBlock.
                    if (st.getBlock() instanceof CropBlock crop && bot.consumeOneItem(Items.BONE_MEAL)) {
                        crop.growCrops(level, immature, st);
                        level.levelEvent(1505, immature, 0); // bonemeal particles
                        bot.swingMainHand();
                        // Next tick the target is checked again by isMatureCrop; if one dose did
                        // not fully ripen it, the search runs again.
                        cropTarget = immature;
                        SquadCoordinator.tryClaimBlock(level, bot, immature, 120);
                        return;
                    }
                }
                // Counts only ticks where nothing useful happened.
                if (++idleTicks > 240) {
                    bot.msgOwner("§eNo mature crops nearby! Harvested " + harvested + " crops.");
                    finish();
                }
                return;
            }
            SquadCoordinator.tryClaimBlock(level, bot, cropTarget, 120);
            idleTicks = 0;
        }

        // 6.25 is 2.5 blocks squared, which is the reach used for harvesting.
        if (bot.distanceToSqr(Vec3.atCenterOf(cropTarget)) > 6.25) {
            BotUtils.smartMoveTo(level, bot, cropTarget, 2.0, false, false);
            if (++idleTicks > 100) {
                // Stuck for a while — drop the target and search again.
                idleTicks = 0; cropTarget = null;
            }
        } else {
            idleTicks = 0;
            bot.getNavigation().stop();
            BotUtils.facePos(bot, cropTarget);
            bot.swingMainHand();

            BlockState state = level.getBlockState(cropTarget);
            // Drops are computed with the bot's main-hand item as the tool, so the held hoe and
            // its enchantments take part in the loot roll.
            List<ItemStack> drops = Block.getDrops(state, level, cropTarget, null, bot, bot.getMainHandItem());
            Item cloneSeedItem = state.getBlock().asItem();
            boolean consumedSeed = false;
            for (ItemStack drop : drops) {
                // Exactly one unit of the first seed-like drop is held back; that unit becomes the
                // replant seed.
                if (!consumedSeed && isSeedItem(drop)) {
                    drop.shrink(1);
                    consumedSeed = true;
                }
                if (!drop.isEmpty()) bot.addToInventory(drop);
            }

            // Fallback for crops whose block item is itself what gets planted.
            if (!consumedSeed && cloneSeedItem != Items.AIR) {
                consumedSeed = bot.consumeOneItem(cloneSeedItem);
            }
            if (!consumedSeed) {
                // Last resort is any seed-like stack in inventory. The loop breaks right after
                // consuming, so the inventory is not iterated further once it has changed.
                for (ItemStack s : bot.getBotInventory()) {
                    if (!s.isEmpty() && isSeedItem(s) && bot.consumeOneItem(s.getItem())) {
                        consumedSeed = true;
                        break;
                    }
                }
            }

            // Without a seed the crop is cleared to air. UPDATE_ALL notifies neighbours and sends the
            // change to clients.
            BlockState nextState = consumedSeed ? replantState(state) : Blocks.AIR.defaultBlockState();
            level.setBlock(cropTarget, nextState, Block.UPDATE_ALL);
            level.playSound(null, cropTarget, SoundEvents.CROP_BREAK, SoundSource.BLOCKS, 0.9f, 1f);

            // Counted even when nothing could be replanted and the block became air.
            harvested++;
            bot.addXp(4);
            cropTarget = null; // pick next nearby mature crop
        }
    }

    /**
     * Scans square rings of growing Chebyshev radius, so the first hit is among the horizontally
     * nearest. Within one column, lower blocks are checked first. Unloaded and claimed positions
     * are skipped, and null means nothing matched.
     */
    private static BlockPos findUnclaimedCrop(ServerLevel level, LanrerexEntity bot, int radius, int yRange, boolean mature) {
        BlockPos origin = bot.blockPosition();
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only ring-edge cells; interior cells were already visited at smaller
                    // r. For example, r = 1 visits 8 columns and r = 2 visits 16.
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    for (int dy = -yRange; dy <= yRange; dy++) {
                        BlockPos p = origin.offset(dx, dy, dz);
                        if (!level.isLoaded(p)) continue;
                        if (SquadCoordinator.isClaimedByOther(level, bot, p)) continue;
                        BlockState st = level.getBlockState(p);
                        if (mature ? isMatureCrop(st) : isImmatureCrop(st)) {
                            return p;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean isMatureCrop(BlockState state) {
        return ModdedWorldAdapter.isMatureModdedCrop(state);
    }

    private static boolean isImmatureCrop(BlockState state) {
        return ModdedWorldAdapter.isImmatureModdedCrop(state);
    }

    private static BlockState replantState(BlockState harvested) {
        return ModdedWorldAdapter.replantModdedCrop(harvested);
    }

    private static boolean isSeedItem(ItemStack stack) {
        return ModdedWorldAdapter.isModdedSeedOrReplantItem(stack);
    }

    /**
     * No success message is sent when the task ended as failed.
     */
    @Override public void onComplete(ServerLevel level, LanrerexEntity bot) {
        if (!isFailed()) {
            bot.msgOwner("§a✔ Farming complete! Harvested & replanted " + harvested + " crops.");
        }
    }
}
