/*
 * Runs a fishing trip as a state machine advanced on each tick. FIND_SPOT scans for surface water
 * that has a standable dry shore, MOVE_SHORE paths to that shore, and CAST_WAIT counts down a bite
 * timer and then rolls loot from the vanilla fishing sub-tables. RETURN_OWNER walks back and ends
 * the task. No bobber entity is spawned; the bite is shown only with particles and sounds at
 * waterPos. phaseTicks is reset on every phase change and acts as the timeout for each phase,
 * while rod supply and rod wear are handled here directly.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.SquadCoordinator;
import com.lanrerex.ai.path.ApexPathfinder;
import com.lanrerex.ai.path.ModdedWorldAdapter;
import com.lanrerex.entity.LanrerexEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * Autonomous fishing routine — finds nearby water (ponds/rivers), sits at shoreline,
 * casts, waits for a bite based on rod enchants and rain, rolls loot from
 * vanilla fishing tables (fish / junk / treasure), damages the rod, and repeats.
 */
public class FishTask extends RoamerTask {

    private enum Phase { FIND_SPOT, MOVE_SHORE, CAST_WAIT, RETURN_OWNER }

    private final int targetCatches;
    private Phase phase = Phase.FIND_SPOT;
    /**
     * shorePos and waterPos are always chosen together. tickMoveShore falls back to FIND_SPOT if
     * either is null.
     */
    private BlockPos shorePos = null;
    private BlockPos waterPos = null;
    /**
     * Cached for the chosen spot; only open water allows treasure rolls.
     */
    private boolean openWaterSpot = false;
    private int waitTicks = 0;
    /**
     * Recomputed at every cast by beginCast.
     */
    private int neededBiteTicks = 120;
    /**
     * Incremented before the phase handler runs, so the first tick of a phase sees 1. The movement
     * calls rely on this through their % 15 == 1 checks, which fire on that first tick.
     */
    private int phaseTicks = 0;
    private int caughtCount = 0;

    public FishTask(int targetCatches) {
        this.targetCatches = Math.max(1, targetCatches);
    }

    @Override public String getName() {
        return "fishing (" + caughtCount + "/" + targetCatches + ")";
    }

    public int getRemainingCount() {
        return Math.max(1, targetCatches - caughtCount);
    }

    @Override
    public void start(ServerLevel level, LanrerexEntity bot) {
        // Without a rod the task ends here and never enters a phase.
        if (!ensureFishingRod(level, bot)) {
            bot.msgOwner("§eNeed a Fishing Rod (or 3 Sticks + 2 String) to go fishing!");
            done = true;
            return;
        }
        phase = Phase.FIND_SPOT;
        phaseTicks = 0;
        bot.msgOwner("§b🎣 Heading to the water to catch " + targetCatches + " fish & treasures!");
    }

    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        if (done) return;
        phaseTicks++;
        switch (phase) {
            case FIND_SPOT   -> tickFindSpot(level, bot);
            case MOVE_SHORE  -> tickMoveShore(level, bot);
            case CAST_WAIT   -> tickCastAndWait(level, bot);
            case RETURN_OWNER -> tickReturnOwner(level, bot);
        }
    }

    // ── Water detection ───────────────────────────────────────────────────────

    private void tickFindSpot(ServerLevel level, LanrerexEntity bot) {
        BlockPos origin = bot.blockPosition();
        BlockPos bestShore = null;
        BlockPos bestWater = null;
        // All candidates are collected in one tick. 45 × 45 sampled columns times 19 heights gives
        // 38,475 positions checked per call.
        double bestScore = -1e9;
        // Scan up to 44 blocks around (every 2nd column) for water blocks with air above (surface fishing).
        for (int dx = -44; dx <= 44; dx += 2) {
            for (int dz = -44; dz <= 44; dz += 2) {
                for (int dy = -10; dy <= 8; dy++) {
                    BlockPos wp = origin.offset(dx, dy, dz);
                    if (!level.isLoaded(wp)) continue;
                    if (!level.getFluidState(wp).is(FluidTags.WATER)) continue;
                    if (!level.getBlockState(wp.above()).isAir()) continue;
                    BlockPos shore = findAdjacentDryShore(level, bot, wp);
                    if (shore == null) continue;
                    boolean open = isOpenWaterPool(level, wp);
                    double dist = Math.sqrt(origin.distSqr(shore));
                    // Open water gets a 50-point bonus over enclosed water. For example, an open
                    // pool 20 blocks away scores 40 and beats enclosed water 5 blocks away, which
                    // scores 5. On a tie the first spot found is kept, because the comparison is
                    // strict.
                    double score = (open ? 60.0 : 10.0) - dist;
                    if (score > bestScore) {
                        bestScore = score;
                        bestShore = shore;
                        bestWater = wp.immutable();
                    }
                }
            }
        }
        if (bestShore == null || bestWater == null) {
            bot.msgOwner("§eNo reachable water pond/river found within 44m for fishing!");
            done = true;
            return;
        }
        shorePos = bestShore;
        waterPos = bestWater;
        openWaterSpot = isOpenWaterPool(level, bestWater);
        phase = Phase.MOVE_SHORE;
        phaseTicks = 0;
    }

    private void tickMoveShore(ServerLevel level, LanrerexEntity bot) {
        if (shorePos == null || waterPos == null) {
            phase = Phase.FIND_SPOT;
            return;
        }
        // Positions are whole blocks, so the squared distance is a whole number and 4.5 admits
        // values up to 4. An offset of (2,0,0) gives 4 and passes, while (2,1,0) gives 5 and
        // fails.
        if (bot.blockPosition().distSqr(shorePos) <= 4.5) {
            bot.getNavigation().stop();
            bot.haltMovement();
            beginCast(level, bot);
            return;
        }
        // After 400 ticks without reaching the shore, the trip ends.
        if (phaseTicks > 400) {
            done = true;
            bot.msgOwner("§eCould not reach shoreline safely.");
            return;
        }
        // Re-issues the path every 15 ticks, starting on the first tick of the phase.
        if (phaseTicks % 15 == 1) {
            bot.getApexMover().moveTo(level, shorePos, 2.0, 1.05,
                    ApexPathfinder.PathOptions.fromBot(bot, 2.0, true, true, true));
        }
    }

    /**
     * Runs on arrival and after every catch. If the rod has broken it tries to get another one,
     * and otherwise it starts a new bite timer.
     */
    private void beginCast(ServerLevel level, LanrerexEntity bot) {
        ItemStack rod = findFishingRod(bot);
        if (rod.isEmpty()) {
            if (!ensureFishingRod(level, bot)) {
                bot.msgOwner("§eFishing rod wore out! Returning with " + caughtCount + " catches.");
                phase = Phase.RETURN_OWNER;
                phaseTicks = 0;
                return;
            }
            rod = findFishingRod(bot);
        }
        bot.equipMainHandVisual(rod);
        BotUtils.facePos(bot, waterPos);
        bot.swingMainHand();
        level.playSound(null, bot.blockPosition(), SoundEvents.FISHING_BOBBER_THROW,
                SoundSource.NEUTRAL, 0.7f, 0.9f + level.getRandom().nextFloat() * 0.2f);
        int lure = BotUtils.getEnchantLevel(rod, Enchantments.LURE);
        // Base wait 100..219 ticks; Lure and rain shorten it.
        int baseWait = 100 + level.getRandom().nextInt(120);
        int reduction = lure * 22;
        if (level.isRainingAt(waterPos.above())) reduction += 25;
        neededBiteTicks = Math.max(35, baseWait - reduction);
        waitTicks = 0;
        phase = Phase.CAST_WAIT;
        phaseTicks = 0;
    }

    private void tickCastAndWait(ServerLevel level, LanrerexEntity bot) {
        // If the water block has gone, the spot search starts over.
        if (waterPos == null || !level.getFluidState(waterPos).is(FluidTags.WATER)) {
            phase = Phase.FIND_SPOT;
            return;
        }
        ItemStack rod = findFishingRod(bot);
        if (rod.isEmpty()) {
            phase = Phase.RETURN_OWNER;
            phaseTicks = 0;
            return;
        }
        bot.equipMainHandVisual(rod);
        BotUtils.facePos(bot, waterPos);

        waitTicks++;
        double bx = waterPos.getX() + 0.5;
        double by = waterPos.getY() + 0.92;
        double bz = waterPos.getZ() + 0.5;
        if (waitTicks % 8 == 0) {
            level.sendParticles(ParticleTypes.BUBBLE, bx, by - 0.12, bz,
                    2, 0.18, 0.04, 0.18, 0.01);
        }
        // During the last 24 ticks, fishing particles circle in toward the bobber spot, and prog
        // shrinks the radius. For example, 12 ticks before the bite the radius is 0.7.
        if (waitTicks >= neededBiteTicks - 24 && waitTicks % 3 == 0) {
            float prog = (neededBiteTicks - waitTicks) / 24f;
            double angle = waitTicks * 0.28;
            double wx = bx + Math.cos(angle) * prog * 1.4;
            double wz = bz + Math.sin(angle) * prog * 1.4;
            level.sendParticles(ParticleTypes.FISHING, wx, by, wz, 2, 0.04, 0.02, 0.04, 0.01);
        }
        if (waitTicks < neededBiteTicks) return;

        // ── Bite! Reel in ───────────────────────────────────────────────────
        bot.swingMainHand();
        level.playSound(null, waterPos, SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.NEUTRAL,
                0.85f, 1.0f + level.getRandom().nextFloat() * 0.2f);
        level.playSound(null, bot.blockPosition(), SoundEvents.FISHING_BOBBER_RETRIEVE,
                SoundSource.NEUTRAL, 0.85f, 1.0f);
        level.sendParticles(ParticleTypes.SPLASH, bx, by, bz, 14, 0.25, 0.12, 0.25, 0.08);

        int luck = BotUtils.getEnchantLevel(rod, Enchantments.LUCK_OF_THE_SEA);
        // Example with Luck of the Sea III: treasure is 0.05 + 0.066 = 0.116 and junk is 0.10 −
        // 0.057 = 0.043. A roll below 0.116 gives treasure, a roll below 0.159 gives junk, and
        // anything higher gives fish. In enclosed water only junk and fish are possible.
        float treasureChance = openWaterSpot
                ? Mth.clamp(0.05f + luck * 0.022f, 0f, 0.25f) : 0f;
        float junkChance = Mth.clamp(0.10f - luck * 0.019f, 0.01f, 0.15f);
        float roll = level.getRandom().nextFloat();
        boolean rolledTreasure = roll < treasureChance;
        ResourceKey<LootTable> subTable = rolledTreasure ? BuiltInLootTables.FISHING_TREASURE
                : (roll < treasureChance + junkChance) ? BuiltInLootTables.FISHING_JUNK
                : BuiltInLootTables.FISHING_FISH;

        // The chosen sub-table is rolled with the rod as the tool and the enchantment level as
        // luck.
        LootTable lootTable = level.getServer().reloadableRegistries().getLootTable(subTable);
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, new Vec3(bx, by, bz))
                .withParameter(LootContextParams.TOOL, rod)
                .withParameter(LootContextParams.THIS_ENTITY, bot)
                .withLuck(luck)
                .create(LootContextParamSets.FISHING);
        List<ItemStack> catches = lootTable.getRandomItems(params);
        // An empty roll is replaced with one cod, so every bite yields an item.
        if (catches.isEmpty()) {
            catches = List.of(new ItemStack(Items.COD));
        }
        // Holds the name of the last non-empty stack, used in the owner message.
        String lastCatchName = "Fish";
        for (ItemStack caught : catches) {
            if (caught.isEmpty()) continue;
            lastCatchName = caught.getHoverName().getString();
            bot.addToInventory(caught.copy());
        }

        // Rod durability (+1 damage per catch; Unbreaking reduces).
        int unbreaking = BotUtils.getEnchantLevel(rod, Enchantments.UNBREAKING);
        // With Unbreaking n, damage applies with a chance of 1/(n+1); for example, level 3 gives
        // 25%.
        if (unbreaking <= 0 || level.getRandom().nextInt(unbreaking + 1) == 0) {
            rod.setDamageValue(rod.getDamageValue() + 1);
            // When damage reaches the maximum, the rod is destroyed and the main hand is cleared.
            // The next beginCast then looks for a replacement.
            if (rod.getDamageValue() >= rod.getMaxDamage()) {
                rod.shrink(1);
                if (rod.isEmpty()) bot.getBotInventory().remove(rod);
                bot.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                level.playSound(null, bot.blockPosition(), SoundEvents.ITEM_BREAK.value(),
                        SoundSource.PLAYERS, 0.8f, 1.0f);
            }
        }

        // Each bite counts as one catch, however many stacks it produced.
        caughtCount++;
        int xp = rolledTreasure ? 18 : 6;
        bot.addXp(xp);
        if (rolledTreasure) {
            bot.triggerEmote(2, 50);
            bot.msgOwner("§6★ Treasure Catch (" + caughtCount + "/" + targetCatches + "): §d"
                    + lastCatchName + "§r §7+" + xp + " XP!");
            bot.triggerSituationalVoice("You just reeled in a rare fishing treasure: " + lastCatchName + "!");
        } else {
            bot.msgOwner("§b🎣 Caught " + caughtCount + "/" + targetCatches + ": §f"
                    + lastCatchName + "§7 +" + xp + " XP");
        }

        if (caughtCount >= targetCatches) {
            phase = Phase.RETURN_OWNER;
            phaseTicks = 0;
            return;
        }
        // Re-cast at same shoreline.
        beginCast(level, bot);
    }

    private void tickReturnOwner(ServerLevel level, LanrerexEntity bot) {
        Player owner = bot.getOwnerPlayer();
        // The bot keeps walking only while the owner is in the same level, farther than √12 ≈ 3.5
        // blocks away, and no more than 240 ticks have passed. Otherwise the trip completes where
        // the bot stands.
        if (owner != null && owner.level() == level
                && !(bot.distanceToSqr(owner) <= 12.0) && phaseTicks <= 240) {
            if (phaseTicks % 15 == 1) {
                bot.getApexMover().moveTo(level, owner.blockPosition(), 2.5, 1.10,
                        ApexPathfinder.PathOptions.fromBot(bot, 2.5, false, true, true));
            }
            return;
        }
        bot.equipBestWeapon();
        bot.msgOwner("§a✔ Fishing trip complete (" + caughtCount + " catches in inventory)!");
        done = true;
    }

    /**
     * Also swaps the rod back for a weapon when the task is cancelled.
     */
    @Override
    public void cancel(LanrerexEntity bot) {
        super.cancel(bot);
        bot.equipBestWeapon();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private BlockPos findAdjacentDryShore(ServerLevel level, LanrerexEntity bot, BlockPos water) {
        // Checks straight lines out from the water in the four horizontal directions, 1 to 3
        // blocks away and 0 to 2 blocks up, so nearer distances win. A candidate must contain no
        // fluid, have standable ground below, have room to stand and not be a hazard.
        for (int r = 1; r <= 3; r++) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                for (int dy = 0; dy <= 2; dy++) {
                    BlockPos cand = water.relative(dir, r).above(dy);
                    if (!level.getFluidState(cand).isEmpty()) continue;
                    if (!ModdedWorldAdapter.canStandOn(level, cand.below(), bot)) continue;
                    if (!ModdedWorldAdapter.canStandAt(level, cand, bot)) continue;
                    if (ModdedWorldAdapter.isHazardBlock(level, cand, level.getBlockState(cand), bot)) continue;
                    return cand.immutable();
                }
            }
        }
        return null;
    }

    private boolean isOpenWaterPool(ServerLevel level, BlockPos centerWater) {
        int waterTiles = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos p = centerWater.offset(dx, 0, dz);
                if (level.getFluidState(p).is(FluidTags.WATER)
                        && level.getBlockState(p.above()).isAir()) {
                    waterTiles++;
                }
            }
        }
        // Counts as open only when at least 7 of the 9 tiles in the 3×3 area are surface water and
        // the centre has water below it, meaning it is at least two blocks deep.
        return waterTiles >= 7 && level.getFluidState(centerWater.below()).is(FluidTags.WATER);
    }

    /**
     * Returns the first rod in inventory order, not the least worn one.
     */
    private ItemStack findFishingRod(LanrerexEntity bot) {
        for (ItemStack s : bot.getBotInventory()) {
            if (!s.isEmpty() && s.getItem() instanceof FishingRodItem) return s;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Sources are tried in order: inventory, then the shared base, then crafting from string and
     * sticks, and finally a free rod when the bot is not in survival mode.
     */
    private boolean ensureFishingRod(ServerLevel level, LanrerexEntity bot) {
        if (!findFishingRod(bot).isEmpty()) return true;
        SquadCoordinator.withdrawFromSharedBase(level, bot,
                s -> !s.isEmpty() && s.getItem() instanceof FishingRodItem, 1);
        if (!findFishingRod(bot).isEmpty()) return true;
        // craftSticks is reached only when at least 2 string are held, and the rod is crafted only
        // if craftSticks reports success.
        if (BotUtils.countMatching(bot, s -> s.is(Items.STRING)) >= 2
                && BotUtils.craftSticks(bot, 3)) {
            BotUtils.consumeMatching(bot, s -> s.is(Items.STRING), 2);
            BotUtils.consumeMatching(bot, s -> s.is(Items.STICK), 3);
            bot.addToInventory(new ItemStack(Items.FISHING_ROD));
            return true;
        }
        if (!bot.isSurvivalPlayerMode()) {
            bot.addToInventory(new ItemStack(Items.FISHING_ROD));
            return true;
        }
        return false;
    }
}
