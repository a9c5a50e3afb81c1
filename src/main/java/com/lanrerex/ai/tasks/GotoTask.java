/*
 * Drives the bot to a fixed block, optionally snapping its Y to the ground. start resolves the
 * target and announces the distance. Each tick then collects nearby items, places a torch every 25
 * ticks, re-resolves Y while surface resolution is on, and checks arrival. Until the bot arrives,
 * each tick reissues moveTo on the Apex mover with short-range or long-range path options. Arrival
 * grants 15 XP and finishes the task; cancel stops both movement systems.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.path.ApexPathfinder;
import com.lanrerex.ai.path.ContinentalPathPlanner;
import com.lanrerex.entity.LanrerexEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class GotoTask extends RoamerTask {
    /**
     * Not final because its Y is replaced by the resolved surface; resolveSurfaceOrCaveTarget
     * keeps X and Z, so only Y ever changes.
     */
    private BlockPos destination;
    /** True when Y should be resolved to the surface (or a cave floor) and refined while chunks load. */
    private final boolean surfaceResolveY;
    /** If false, path options disable dig/place/terrain strategies. */
    private final boolean allowTerraform;
    /**
     * Stays false while Y is only an estimate from unloaded chunks, which makes tick re-resolve on
     * every tick until the column loads.
     */
    private boolean refinedLoadedSurface = false;
    /**
     * Drives the 20-, 25- and 100-tick schedules in tick.
     */
    private int ticks = 0;

    public GotoTask(BlockPos destination, boolean surfaceResolveY, boolean allowTerraform) {
        // Stores an immutable copy so a mutable BlockPos passed by the caller cannot move the
        // target later.
        this.destination = destination.immutable();
        this.surfaceResolveY = surfaceResolveY;
        this.allowTerraform = allowTerraform;
    }

    @Override
    public String getName() { return "Goto " + destination.toShortString(); }

    public BlockPos getDestination() { return destination; }

    public boolean isSurfaceResolveY() { return surfaceResolveY; }

    public boolean isAllowTerraform() { return allowTerraform; }

    @Override
    public void start(ServerLevel level, LanrerexEntity bot) {
        if (surfaceResolveY) {
            destination = resolveSurfaceOrCaveTarget(
                    level, destination.getX(), destination.getZ(), bot.getBlockY());
            // If the column was not loaded, the estimated Y is kept and tick refines it as soon as
            // the column loads.
            refinedLoadedSurface = level.isLoaded(destination);
        }
        // Whole blocks, truncated. The 90 m tier only picks the message text; tick chooses path
        // options by an 80 m horizontal distance instead.
        int dist = (int) Math.sqrt(bot.blockPosition().distSqr(destination));
        String tier = dist > 90 ? "Continental 2000x2000+ Highway + Apex 3D" : "Apex 3D Pathfinder";
        bot.msgOwner("§b➤ Navigating to §e" + destination.toShortString() + "§b (" + dist + "m) via " + tier + "!");
    }

    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        // Incremented first, so the first tick is 1 and the schedules fire at ticks 20, 25, 100
        // and so on.
        ticks++;
        BotUtils.collectNearby(level, bot, 3.5);

        if (ticks % 25 == 0) {
            BotUtils.placeTorchIfDark(level, bot);
        }

        /*
         * Re-resolve the target Y once the destination column is loaded, then about once per
         * second to follow terrain changes.
         */
        if (surfaceResolveY && (!refinedLoadedSurface || ticks % 20 == 0) && level.isLoaded(destination)) {
            destination = resolveSurfaceOrCaveTarget(level, destination.getX(), destination.getZ(), bot.getBlockY());
            refinedLoadedSurface = true;
        }

        // 3D squared distance to the block centre; horizSq below ignores height.
        double distSq = bot.distanceToSqr(Vec3.atCenterOf(destination));
        double dx = destination.getX() + 0.5 - bot.getX();
        double dz = destination.getZ() + 0.5 - bot.getZ();
        double horizSq = dx * dx + dz * dz;
        // Arrived when close in 3D, or (for surface-resolved targets) within 2m horizontally and 3m vertically.
        boolean arrived = distSq <= 4.5
                || (surfaceResolveY && horizSq <= 4.0 && Math.abs(bot.getY() - destination.getY()) <= 3.0);
        // Example for a surface target: the bot is 1.5 blocks off horizontally and 2.5 blocks
        // below it, so horizSq is 2.25 and distSq is 8.5. The 3D test fails, but the surface test
        // passes.
        if (arrived) {
            bot.getNavigation().stop();
            bot.getApexMover().stop();
            bot.addXp(15);
            bot.msgOwner("§a✔ Arrived at destination §e" + destination.toShortString() + "§a!");
            finish();
            return;
        }

        // Use long-range path options beyond 80m horizontal distance.
        ApexPathfinder.PathOptions opts = horizSq > 80.0 * 80.0
                ? ApexPathfinder.PathOptions.longRange(bot, 2.0, allowTerraform, allowTerraform, allowTerraform)
                : ApexPathfinder.PathOptions.fromBot(bot, 2.0, allowTerraform, allowTerraform, allowTerraform);
        // Matches the 4.5 arrival threshold, so the mover's goal and the arrival check agree.
        opts.goalRangeSq = 4.5;
        // Reissued every tick with the destination, whose Y may just have been refined.
        bot.getApexMover().moveTo(level, destination, 2.1, 1.28, opts);

        // Periodic progress report to the owner
        if (ticks % 100 == 0) {
            // Uses distSq measured before this tick's move.
            int rem = (int) Math.sqrt(distSq);
            bot.msgOwner("§7[ApexPath] §f" + rem + "m remaining | " + bot.getApexMover().getDiagnosticsSummary());
        }
    }

    /**
     * Surface navigation using loaded heightmap when available; otherwise
     * {@link ContinentalPathPlanner#sampleOrEstimateSurfaceY} when chunks are not loaded yet.
     */
    private static BlockPos resolveSurfaceOrCaveTarget(ServerLevel level, int x, int z, int refY) {
        // hasCeiling dimensions skip the heightmap and search a column near the bot's own height.
        if (level.dimensionType().hasCeiling()) {
            // Ceiling dimensions: search for a standable floor near the reference Y instead of using the heightmap.
            int maxLogicalY = level.getMinY() + level.getLogicalHeight() - 6;
            // The search band runs from 8 above the minimum Y to 6 below the top of the logical
            // height.
            int minLogicalY = level.getMinY() + 8;
            // Math.max keeps the clamp range non-empty if the logical height is too small for both
            // margins.
            int clampedRef = Mth.clamp(refY, minLogicalY, Math.max(minLogicalY, maxLogicalY));
            BlockPos probe = new BlockPos(x, clampedRef, z);
            // In an unloaded column, the clamped reference position itself is returned.
            if (level.isLoaded(probe)) {
                // Scans outward by distance, checking below before above: for reference 70 the
                // order is 70, 69, 71, 68, 72 and so on. dy 0 is checked only once.
                for (int dy = 0; dy <= 48; dy++) {
                    for (int sign : new int[] { 0, -1, 1 }) {
                        if (dy == 0 && sign != 0) continue;
                        int cy = clampedRef + sign * dy;
                        if (cy < minLogicalY || cy > maxLogicalY) continue;
                        BlockPos cand = new BlockPos(x, cy, z);
                        // A candidate is standable when its block and the block above are empty
                        // and the block below is neither air nor fluid.
                        if (level.isEmptyBlock(cand)
                                && level.isEmptyBlock(cand.above())
                                && !level.getBlockState(cand.below()).isAir()
                                && level.getFluidState(cand.below()).isEmpty()) {
                            return cand;
                        }
                    }
                }
            }
            // With no standable spot within 48 blocks, the bot heads for the clamped reference Y.
            return probe;
        }

        // Y 64 only selects the chunk for the loaded check.
        if (level.isLoaded(new BlockPos(x, 64, z))) {
            // Returns the first Y above the highest motion-blocking non-leaf block, so the target
            // stands on top of the terrain rather than on tree canopies.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            return new BlockPos(x, y, z);
        }

        // Used when the chunk is not loaded, so the heightmap cannot be read yet.
        int estY = ContinentalPathPlanner.sampleOrEstimateSurfaceY(level, x, z, refY);
        return new BlockPos(x, estY, z);
    }

    @Override
    public void cancel(LanrerexEntity bot) {
        // Base cancel runs first; then both the vanilla navigation and the Apex mover are stopped.
        super.cancel(bot);
        bot.getNavigation().stop();
        bot.getApexMover().stop();
    }
}
