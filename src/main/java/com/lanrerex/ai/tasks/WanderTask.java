/*
 * Walks the bot to a series of random nearby spots that are dry and safe to stand on, then stops
 * movement and finishes after 400 ticks. A new goal is picked when there is none, when the bot is
 * within 2 blocks of it, or every 70 ticks. Goals are random offsets of up to 12 blocks around
 * home, when home is within 48 blocks, or else around the bot. Under open sky the goal height
 * comes from the surface heightmap; otherwise the bot's own height ±3 is scanned.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.path.ModdedWorldAdapter;
import com.lanrerex.entity.LanrerexEntity;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Safe explorer using surface height and terrain safety checks.
 */
public class WanderTask extends RoamerTask {

    private final Random rng = new Random();
    private BlockPos currentGoal = null;
    private int timer = 0;

    @Override
    public String getName() {
        return "Wandering";
    }

    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        timer++;
        // Ends the task after 400 ticks, stopping both movement systems first so the bot doesn't
        // keep walking.
        if (timer > 400) {
            bot.getNavigation().stop();
            bot.getApexMover().stop();
            finish();
            return;
        }

        // timer % 70 == 1 re-picks on ticks 1, 71, 141, and so on. A distSqr of 4 or less means
        // within 2 blocks of the goal.
        if (currentGoal == null || bot.blockPosition().distSqr(currentGoal) <= 4.0 || timer % 70 == 1) {
            currentGoal = pickSafeWanderGoal(level, bot);
        }

        // If all eight attempts failed, the goal stays null, the bot idles this tick, and a new
        // pick is tried on the next tick.
        if (currentGoal != null) {
            BotUtils.smartMoveTo(level, bot, currentGoal, 1.8, false, false);
        }
    }

    private BlockPos pickSafeWanderGoal(ServerLevel level, LanrerexEntity bot) {
        // 48 * 48 = 2304 is the squared distance limit for anchoring on home.
        BlockPos anchor = (bot.getHomePos() != null && bot.blockPosition().distSqr(bot.getHomePos()) <= 48 * 48)
                ? bot.getHomePos() : bot.blockPosition();

        for (int attempt = 0; attempt < 8; attempt++) {
            // dx and dz range over -12..12. Offsets closer than 3 blocks (squared < 9) are skipped
            // and still use up an attempt; for example (2, 2) gives 8 and is skipped.
            int dx = rng.nextInt(25) - 12;
            int dz = rng.nextInt(25) - 12;
            if (dx * dx + dz * dz < 9) continue;

            int tx = anchor.getX() + dx;
            int tz = anchor.getZ() + dz;

            // Load rule: never wander into unloaded chunks
            BlockPos colProbe = new BlockPos(tx, bot.getBlockY(), tz);
            // Only the candidate column at the bot's current Y is checked for being loaded.
            if (!level.isLoaded(colProbe)) continue;

            // The heightmap is used only when the dimension has no ceiling and the bot itself can
            // see the sky. MOTION_BLOCKING_NO_LEAVES gives the Y just above the highest
            // motion-blocking block, ignoring leaves.
            if (!level.dimensionType().hasCeiling() && level.canSeeSky(bot.blockPosition())) {
                int surfY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx, tz);
                BlockPos cand = new BlockPos(tx, surfY, tz);
                if (isSafeDryStand(level, cand, bot)) return cand;
            } else {
                // No open sky: scan nearby heights for a dry, solid footing
                for (int dy = -3; dy <= 3; dy++) {
                    BlockPos cand = new BlockPos(tx, bot.getBlockY() + dy, tz);
                    if (isSafeDryStand(level, cand, bot)) return cand;
                }
            }
        }
        return null;
    }

    private static boolean isSafeDryStand(ServerLevel level, BlockPos feet, LanrerexEntity bot) {
        if (!level.isInWorldBounds(feet)) return false;
        // Fluid at the feet or directly below rejects the spot before the standability and hazard
        // checks run.
        if (!level.getFluidState(feet).isEmpty() || !level.getFluidState(feet.below()).isEmpty()) return false;
        return ModdedWorldAdapter.canStandOn(level, feet.below(), bot)
                && ModdedWorldAdapter.canStandAt(level, feet, bot)
                && !ModdedWorldAdapter.isHazardBlock(level, feet, level.getBlockState(feet), bot);
    }

    @Override
    public void cancel(LanrerexEntity bot) {
        // Stops both the vanilla navigation and the custom mover, since tick may have started
        // either through smartMoveTo.
        super.cancel(bot);
        bot.getNavigation().stop();
        bot.getApexMover().stop();
    }
}
