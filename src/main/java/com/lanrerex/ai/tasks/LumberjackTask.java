/*
 * Chops logs until targetLogs are harvested. Each tick takes the next log from treeQueue, which
 * scanConnectedTree fills with one tree's logs from the bottom up. When the queue is empty, the
 * task searches outward rings for an unclaimed natural trunk and claims it through
 * SquadCoordinator. The bot walks within reach, builds up break ticks with a crack animation, and
 * harvests the log into its inventory. A sapling is replanted at the lowest log of each scanned
 * tree once it is exhausted or the target is met. Suspension clears the crack and the claim, and
 * completion may deposit surplus at a shared base.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.SquadCoordinator;
import com.lanrerex.ai.path.ModdedWorldAdapter;
import com.lanrerex.entity.LanrerexEntity;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class LumberjackTask extends RoamerTask {
    /**
     * At least 1, because of the clamp in the constructor.
     */
    private final int targetLogs;
    private int chopped = 0;
    private final Deque<BlockPos> treeQueue = new ArrayDeque<>();
    private BlockPos currentLog = null;
    /**
     * Lowest log of the last scanned tree; tryReplantStump uses it once and then clears it.
     */
    private BlockPos lastStumpBase = null;
    /**
     * Block state of the most recently harvested log, used to choose a matching sapling.
     */
    private BlockState lastLogState = null;
    /**
     * breakNeeded starts at 1 and is clamped again when used as a divisor, so the crack stage
     * never divides by zero.
     */
    private int breakProgress = 0, breakNeeded = 1;
    /**
     * Shared by two timeouts: ticks without finding any tree (limit 260) and ticks a log stays out
     * of reach (limit 120). It is reset whenever a tree is found or a log is in reach.
     */
    private int idleTicks = 0;

    public LumberjackTask(int targetLogs) {
        this.targetLogs = Math.max(1, targetLogs);
    }

    @Override
    public String getName() {
        return "Chopping Wood (" + chopped + "/" + targetLogs + ")";
    }

    public int getRemainingCount() {
        // Never below 1, even after the target has been reached.
        return Math.max(1, targetLogs - chopped);
    }

    @Override
    public void start(ServerLevel level, LanrerexEntity bot) {
        BotUtils.ensureOrCraftTool(level, bot, BotUtils.ToolKind.AXE, bot.getBotBrain().isManualOverrideActive());
        bot.msgOwner("§a⛏ Lumberjack Mode! Target: " + targetLogs + " logs (auto-replanting saplings).");
    }

    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        BotUtils.collectNearby(level, bot, 4.5);

        // Checked before anything else, so the final replant happens on the tick after the last
        // log is chopped.
        if (chopped >= targetLogs) {
            tryReplantStump(level, bot);
            finish();
            return;
        }

        // Claim or re-queue a tree
        if (currentLog == null || !level.getBlockState(currentLog).is(BlockTags.LOGS)) {
            currentLog = null;
            // Queued logs that are no longer logs, for example broken by something else, are
            // dropped.
            while (!treeQueue.isEmpty()) {
                BlockPos next = treeQueue.pollFirst();
                if (level.getBlockState(next).is(BlockTags.LOGS)) {
                    currentLog = next;
                    breakProgress = 0;
                    // The break time is computed once per log, when the log is taken from the
                    // queue.
                    breakNeeded = BotUtils.breakTicks(level, next, bot);
                    break;
                }
            }
            if (currentLog == null) {
                // An empty queue means the current tree is done, so its stump is replanted before
                // searching again.
                tryReplantStump(level, bot);
                // Scan outward rings around the bot for the next natural trunk
                BlockPos found = findUnclaimedLog(level, bot, 36, 16);
                if (found == null) {
                    if (++idleTicks > 260) {
                        bot.msgOwner("§eNo more trees nearby! Chopped " + chopped + " logs.");
                        finish();
                        return;
                    }
                    if (idleTicks % 40 == 0) {
                        // Every 40 idle ticks the bot wanders 14 blocks in a direction of
                        // (tickCount × 37) mod 360 degrees; tickCount 10 gives 370 mod 360 = 10°.
                        double angle = Math.toRadians(bot.tickCount * 37 % 360);
                        bot.getNavigation().moveTo(
                            bot.getX() + Math.cos(angle) * 14.0, bot.getY(),
                            bot.getZ() + Math.sin(angle) * 14.0, 1.1);
                    }
                    return;
                }
                idleTicks = 0;
                // The trunk is claimed and scanned, and this tick returns; chopping starts on the
                // next tick from the refilled queue.
                SquadCoordinator.tryClaimBlock(level, bot, found, 300);
                scanConnectedTree(level, found);
                return;
            }
        }

        // Walk into reach and chop
        double distSqr = bot.getEyePosition().distanceToSqr(Vec3.atCenterOf(currentLog));
        double horizDx = currentLog.getX() + 0.5 - bot.getX();
        double horizDz = currentLog.getZ() + 0.5 - bot.getZ();
        // In reach when the eye is within about 5.83 blocks (34 squared) of the log centre, or
        // within 4 blocks horizontally and 6.2 vertically.
        boolean withinTreeReach = distSqr <= 34.0 || (horizDx * horizDx + horizDz * horizDz <= 16.0
            && Math.abs(currentLog.getY() + 0.5 - bot.getEyeY()) <= 6.2);
        if (!withinTreeReach) {
            // Stay near the log base (at most 2 blocks above the bot) rather than climbing the trunk.
            BlockPos groundTarget = new BlockPos(currentLog.getX(),
                    Math.min(bot.blockPosition().getY() + 2, currentLog.getY()),
                    currentLog.getZ());
            BotUtils.smartMoveTo(level, bot, groundTarget, 3.5, false, true);
            // Give up on this log if it stays out of reach too long.
            if (++idleTicks > 120) {
                idleTicks = 0;
                currentLog = null;
            }
        } else {
            idleTicks = 0;
            bot.getNavigation().stop();
            bot.equipToolForBlock(level.getBlockState(currentLog));
            BotUtils.facePos(bot, currentLog);
            bot.swingMainHand();
            breakProgress++;
            // Crack stage scales 0–9 with progress: with breakNeeded 20, progress 10 gives 4.5,
            // which truncates to stage 4.
            level.destroyBlockProgress(bot.getId(), currentLog, (int)(Math.min(9f,
                (float)breakProgress / Math.max(1, breakNeeded) * 9f)));
            if (breakProgress >= breakNeeded) {
                BlockState logState = level.getBlockState(currentLog);
                // The log is checked again because the block may have changed while it was being
                // chopped.
                if (logState.is(BlockTags.LOGS)) {
                    lastLogState = logState;
                    BotUtils.harvestBlockToInventory(level, bot, currentLog);
                    chopped++;
                    bot.addXp(3);
                    BotUtils.collectNearby(level, bot, 5.0);
                    if (chopped % 16 == 0) bot.msgOwner("§aChopped " + chopped + "/" + targetLogs + " logs...");
                }
                // Cleared whether or not a log was harvested, so the next tick moves on to the
                // next queued log.
                currentLog = null;
                breakProgress = 0;
            }
        }
    }

    /**
     * Breadth-first search over all 26 neighbours for logs within 10 blocks (distSqr 100) of the
     * seed, visiting at most 64. It records the lowest log as the stump and replaces the queue
     * with the visited logs sorted by ascending Y, so chopping starts at the base. The seed is
     * taken as a log without checking; callers pass a position already found to be one.
     */
    private void scanConnectedTree(ServerLevel level, BlockPos seed) {
        Set<BlockPos> visited = new HashSet<>();
        Deque<BlockPos> bfs = new ArrayDeque<>();
        bfs.add(seed);
        BlockPos lowest = seed;
        while (!bfs.isEmpty() && visited.size() < 64) {
            BlockPos cur = bfs.poll();
            if (!visited.add(cur)) continue;
            if (cur.getY() < lowest.getY()) lowest = cur;
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        BlockPos nb = cur.offset(dx, dy, dz);
                        if (!visited.contains(nb) && nb.distSqr(seed) <= 100.0
                            && level.getBlockState(nb).is(BlockTags.LOGS)) bfs.add(nb);
                    }
        }
        lastStumpBase = lowest;
        treeQueue.clear();
        visited.stream().sorted(Comparator.comparingInt(p -> p.getY())).forEach(treeQueue::addLast);
    }

    /**
     * Runs at most once per scanned tree, because lastStumpBase is cleared before any check that
     * can bail out. The base must be empty or replaceable and sit on dirt, nylium or mud.
     */
    private void tryReplantStump(ServerLevel level, LanrerexEntity bot) {
        if (lastStumpBase == null || lastLogState == null) return;
        BlockPos base = lastStumpBase;
        lastStumpBase = null;
        BotUtils.collectNearby(level, bot, 6.0);
        if (!level.isEmptyBlock(base) && !level.getBlockState(base).canBeReplaced()) return;
        BlockState soil = level.getBlockState(base.below());
        if (!soil.is(BlockTags.DIRT) && !soil.is(Blocks.CRIMSON_NYLIUM)
            && !soil.is(Blocks.WARPED_NYLIUM) && !soil.is(Blocks.MUD)) return;

        // Prefers the sapling that matches the last log; otherwise plants the first sapling-tagged
        // block item in the inventory. Either way, one item is used up only when it is actually
        // planted.
        Block sapling = ModdedWorldAdapter.findSaplingForLog(lastLogState, bot);
        Block toPlant = null;
        if (sapling != null && sapling.asItem() != Items.AIR
                && bot.consumeOneItem(sapling.asItem())) {
            toPlant = sapling;
        } else {
            for (var s : bot.getBotInventory()) {
                if (s.isEmpty() || !s.is(ItemTags.SAPLINGS)) continue;
                if (s.getItem() instanceof BlockItem bi && bot.consumeOneItem(s.getItem())) {
                    toPlant = bi.getBlock();
                    break;
                }
            }
        }
        if (toPlant == null) return;
        // UPDATE_ALL notifies neighbours and sends the change to clients.
        level.setBlock(base, toPlant.defaultBlockState(), Block.UPDATE_ALL);
        level.playSound(null, base, SoundEvents.GRASS_PLACE, SoundSource.BLOCKS, 0.8f, 1.0f);
    }

    /**
     * Flood-fill a small neighborhood of logs; counts as a natural trunk once at least
     * three adjacent canopy blocks (non-persistent leaves, wart blocks, etc.) are found.
     */
    public static boolean isNaturalTreeTrunk(ServerLevel level, BlockPos seed) {
        // Stops after 48 logs and skips neighbours in unloaded chunks. Canopy counting goes by
        // adjacency, so one leaf block touching two logs counts twice toward the threshold of 3.
        Set<BlockPos> visitedLogs = new HashSet<>();
        Deque<BlockPos> bfs = new ArrayDeque<>();
        bfs.add(seed);
        int naturalCanopyCount = 0;
        while (!bfs.isEmpty() && visitedLogs.size() < 48) {
            BlockPos cur = bfs.poll();
            if (!visitedLogs.add(cur)) continue;
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        BlockPos nb = cur.offset(dx, dy, dz);
                        if (!level.isLoaded(nb)) continue;
                        BlockState st = level.getBlockState(nb);
                        // A neighbouring log is never tested as canopy; only non-log neighbours
                        // can add to the count.
                        if (st.is(BlockTags.LOGS) && !visitedLogs.contains(nb) && nb.distSqr(seed) <= 100.0) {
                            bfs.add(nb);
                        } else if (isNaturalCanopyBlock(st)) {
                            naturalCanopyCount++;
                            if (naturalCanopyCount >= 3) {
                                return true;
                            }
                        }
                    }
        }
        return false;
    }

    private static boolean isNaturalCanopyBlock(BlockState st) {
        if (st.is(BlockTags.LEAVES)) {
            // Leaves count only without a PERSISTENT property or with it false; player-placed
            // leaves are persistent.
            return !st.hasProperty(LeavesBlock.PERSISTENT) || !st.getValue(LeavesBlock.PERSISTENT);
        }
        return st.is(BlockTags.WART_BLOCKS)
            || st.is(Blocks.SHROOMLIGHT)
            || st.is(Blocks.MANGROVE_ROOTS);
    }

    @Nullable
    public static BlockPos findUnclaimedLog(ServerLevel level, LanrerexEntity bot, int radius, int yRange) {
        // Scans square rings from radius 0 outward and returns the first match, so nearer rings
        // win. Each column is scanned from -yRange to +yRange. With radius 36 and yRange 16, the
        // worst case checks 73 × 73 × 33 = 175,857 positions.
        BlockPos origin = bot.blockPosition();
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only the ring's perimeter; r = 0 leaves just the bot's own column.
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    for (int dy = -yRange; dy <= yRange; dy++) {
                        BlockPos check = origin.offset(dx, dy, dz);
                        if (level.isLoaded(check)
                            && level.getBlockState(check).is(BlockTags.LOGS)
                            && !SquadCoordinator.isClaimedByOther(level, bot, check)
                            && isNaturalTreeTrunk(level, check)) {
                            return check;
                        }
                    }
                }
        }
        return null;
    }

    @Override
    public void onSuspend(ServerLevel level, LanrerexEntity bot) {
        if (currentLog != null) {
            // Progress -1 removes this bot's crack overlay from the block.
            level.destroyBlockProgress(bot.getId(), currentLog, -1);
            SquadCoordinator.releaseClaim(level, currentLog);
        }
        bot.getNavigation().stop();
    }

    @Override
    public void onComplete(ServerLevel level, LanrerexEntity bot) {
        // Failed runs skip both the deposit and the completion message.
        if (isFailed()) return;
        // Surplus is deposited only by a LUMBER_FARMER with a home position within 20 blocks.
        if (bot.getSquadRole() == LanrerexEntity.SquadRole.LUMBER_FARMER
                && bot.getHomePos() != null
                && bot.blockPosition().distSqr(bot.getHomePos()) <= 20.0 * 20.0) {
            SquadCoordinator.depositSurplusToSharedBase(level, bot);
        }
        bot.msgOwner("§a✔ Lumberjack complete! Harvested " + chopped + " logs & replanted saplings.");
    }
}
