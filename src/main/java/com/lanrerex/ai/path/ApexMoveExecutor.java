package com.lanrerex.ai.path;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.SkillTier;
import com.lanrerex.core.NumericGuard;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.network.LanrerexNetwork;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Turns the nodes of an {@link ApexPath} into per-tick movement of the bot:
 * steering, jumps, climbing, swimming, digging, bridging and pillaring.
 *
 * <p>Long trips are split into a continental macro route whose waypoints are fed
 * one at a time to the local pathfinder. The executor also handles stuck detection,
 * crouching under low ceilings, fall clutches and closing doors it opened.
 */
public final class ApexMoveExecutor {
    /** Ticket type used for the rolling navigation chunk tickets. */
    private static final TicketType CONTINENTAL_NAV_TICKET = TicketType.PORTAL;
    /** Beyond this horizontal gap (blocks²) from goal we lean on the macro-navigation tier. */
    private static final double CONTINENTAL_THRESHOLD_SQ = 90.0 * 90.0;

    private final LanrerexEntity bot;
    /**
     * Penalties are keyed by BlockPos.asLong(), capped at 120 each, and shared with the
     * pathfinder.
     */
    private final Long2DoubleOpenHashMap penaltyMap = new Long2DoubleOpenHashMap();

    // ── Macro+Micro pathing state ──
    private ApexPath currentPath    = null;
    private int      nodeIndex      = 0;
    private BlockPos requestedGoal  = null;   // true ultimate destination
    private BlockPos activeMicroGoal = null;  // waypoint actually fed to the local A* solver
    private double   speedModifier  = 1.15D;
    private ApexPathfinder.PathOptions activeOptions = ApexPathfinder.PathOptions.standard();

    // Continental planning state.
    private ContinentalPathPlanner.ContinentalRoute macroRoute = null;
    private int   macroIndex      = 0;
    /**
     * 0 means no route is bound. A differing createdAtMs marks a new route.
     */
    private long  boundMacroCreatedAt = 0L;

    // Execution control.
    private int  lastTickProcessed = -1;
    private int  replanCooldown    = 0;
    private int  directSteerTicks  = 0; // ticks of raw steering toward an entity without a path
    private int  rescueTerraformTicks = 0; // while > 0, replans may break/place blocks to escape
    private int  nodeTicks         = 0;
    private int  digCascadeTicks   = 0;
    private int  consecutiveFailures       = 0;   // plan death spiral guard
    private int  cleanAdvancesSinceFail = 0;      // cleared after 3 successful nodes
    private Vec3 lastProgressPos   = Vec3.ZERO;
    private int  noMotionTicks     = 0;   // stuck detection (escalating unstuck ladder)
    /**
     * The ring holds the last six distinct blocks. recentRingCursor is the next slot to write.
     */
    private final long[] recentBlockRing = new long[6];
    private int  recentRingCursor  = 0;
    /**
     * Long.MIN_VALUE means no block has been recorded yet.
     */
    private long lastRecordedBlock = Long.MIN_VALUE;
    private int  oscillationStrikes = 0;           // A↔B ping-pong counter

    // Progressive dig state.
    private BlockPos activeDigPos  = null;
    private int      digProgress   = 0;
    private int      digNeeded     = 1;

    // Scaffold placement state.
    private boolean pillarJumped     = false;   // one-shot jump gate per PILLAR_UP node

    // Clearance-guard state.
    private boolean forceCrouch      = false;

    // Sprint request for the movement controller.
    private boolean wantsSprint      = false;

    // Reflexive MLG state.
    private BlockPos mlgWaterPos     = null;
    private int      mlgScoopTicks   = 0;

    // Door navigation state.
    private BlockPos lastOpenedDoorPos = null;
    private int      doorCloseTimer  = 0;

    // Diagnostics.
    private int  totalReplans      = 0;
    private long lastComputeMicros = 0L;
    private int  lastNodesEvaluated = 0;

    public ApexMoveExecutor(LanrerexEntity bot) {
        this.bot = bot;
    }

    // ── Public Navigation API ─────────────────────────────────────────────────────

    public boolean moveTo(ServerLevel level, BlockPos target, double arrivalRange,
                          double speed, ApexPathfinder.PathOptions options) {
        if (target == null) return false;

        // The arrival range never drops below 1 block². Example: 0.5 squares to 0.25, which is
        // raised to 1.0.
        double rangeSq = Math.max(1.0D, arrivalRange * arrivalRange);
        if (this.bot.distanceToSqr(Vec3.atCenterOf(target)) <= rangeSq) {
            stop();
            return true;
        }

        // This writes into the caller's options object.
        options.goalRangeSq = rangeSq;
        this.speedModifier = NumericGuard.clampFinite(speed, 0.60D, 1.65D, 1.15D);

        // Goal deduplication: if the path is healthy or waiting out replanCooldown, do not discard it.
        boolean exactSameGoal = requestedGoal != null && requestedGoal.equals(target);
        // Tolerance for "same goal" depends on how far the bot is from the target. Beyond 20
        // blocks (400 = 20²), a shift of up to 6 blocks counts. Otherwise only a shift of up to
        // 1.5 blocks (2.25) counts.
        boolean nearGoal = requestedGoal != null && requestedGoal.distSqr(target)
                <= (bot.blockPosition().distSqr(target) > 400.0D ? 36.0D : 2.25D);
        boolean modeUpgraded = options.allowBreak && !activeOptions.allowBreak;
        // A healthy path is kept when the goal is identical, when it is near and the cooldown is
        // still running, or whenever a block is being dug, whatever the new target. This stops a
        // half-mined block from being abandoned. Newly allowing breaking always forces a fresh
        // plan.
        if (currentPath != null && !currentPath.isEmpty() && nodeIndex < currentPath.size()
                && !modeUpgraded
                && (exactSameGoal || (nearGoal && replanCooldown > 0) || activeDigPos != null)) {
            // Goals that moved by 1.5 to 2 blocks are adopted in place; goals within the wider
            // tolerance but more than 2 blocks away leave requestedGoal at its old value.
            if (!exactSameGoal && nearGoal && requestedGoal.distSqr(target) <= 4.0D) {
                requestedGoal = target.immutable();
            }
            return true;
        }
        // Goal drifted far enough that the continental route is stale;
        // nearby goals keep the cached route
        if (!exactSameGoal && !nearGoal) {
            macroRoute = null;
            macroIndex = 0;
            boundMacroCreatedAt = 0L;
        }

        directSteerTicks = 0;
        requestedGoal = target.immutable();
        activeOptions = options;

        // Pin chunk tickets around the bot (and ahead of it) so the terrain stays loaded while planning
        maintainRollingChunkTicket(level, true);
        return recomputePath(level);
    }

    public boolean moveToEntity(ServerLevel level, Entity entity, double arrivalRange, double speed, boolean combatMode) {
        if (entity == null || !entity.isAlive()) return false;
        // The arrival range for entities never drops below 1.5 blocks².
        double rangeSq = Math.max(1.5D, arrivalRange * arrivalRange);
        double distSq = this.bot.distanceToSqr(entity);
        if (distSq <= rangeSq) {
            stop();
            return true;
        }

        BlockPos targetBlockPos = entity.blockPosition();
        double clampedSpeed = NumericGuard.clampFinite(speed, 0.60D, 1.65D, 1.15D);

        // Fast path: at close range on level ground, steer straight at the entity without A*.
        if (distSq <= 4.5D * 4.5D
                && Math.abs(entity.getY() - this.bot.getY()) <= 1.25D
                && activeDigPos == null
                && !this.bot.horizontalCollision
                && !this.bot.isInWater()) {
            double dx = entity.getX() - this.bot.getX();
            double dz = entity.getZ() - this.bot.getZ();
            double hLen = Math.hypot(dx, dz);
            if (hLen > 0.25D) {
                BlockPos stepAhead = BlockPos.containing(
                        this.bot.getX() + (dx / hLen) * 0.95D,
                        this.bot.getY(),
                        this.bot.getZ() + (dz / hLen) * 0.95D);
                if (ModdedWorldAdapter.canStandOn(level, stepAhead.below(), this.bot)
                        && ModdedWorldAdapter.canStandAt(level, stepAhead, this.bot)) {
                    // Drops the path and arms directSteerTicks, so tick() skips its empty-path
                    // replan while the count runs down. It runs down by one each tick, so the
                    // caller must re-issue this every few ticks to keep steering.
                    this.currentPath = null;
                    this.directSteerTicks = 4;
                    this.requestedGoal = targetBlockPos.immutable();
                    this.speedModifier = clampedSpeed;
                    // Sprinting starts only beyond 3 blocks (9 blocks²) and never while
                    // force-crouching.
                    this.wantsSprint = distSq > 9.0D && !this.forceCrouch;
                    this.bot.getMoveControl().setWantedPosition(entity.getX(), entity.getY(), entity.getZ(), clampedSpeed);
                    return true;
                }
            }
        }

        // Keep the current path while the entity has only drifted a little and
        // the replan cooldown is running, instead of replanning every tick.
        if (currentPath != null && !currentPath.isEmpty() && nodeIndex < currentPath.size()
                && replanCooldown > 0 && requestedGoal != null) {
            // The allowed drift grows with distance: 3 blocks under 16 away, 5 under 36, and
            // otherwise 8.
            double maxDriftSq = distSq < 16.0D * 16.0D ? 9.0D : (distSq < 36.0D * 36.0D ? 25.0D : 64.0D);
            double driftSq = requestedGoal.distSqr(targetBlockPos);
            if (driftSq <= maxDriftSq) {
                if (driftSq <= 2.5D * 2.5D) requestedGoal = targetBlockPos.immutable();
                speedModifier = clampedSpeed;
                return true;
            }
        }

        ApexPathfinder.PathOptions opts = combatMode
                ? ApexPathfinder.PathOptions.combat()
                : ApexPathfinder.PathOptions.fromBot(this.bot, arrivalRange, false, false, false);
        opts.allowParkour = this.bot.isAiFlagEnabled(1);
        opts.allowOpenDoors = this.bot.isAiFlagEnabled(8);
        opts.goalRangeSq = rangeSq;
        boolean ok = moveTo(level, targetBlockPos, arrivalRange, clampedSpeed, opts);
        if (ok) {
            // Overrides the cooldown set inside recomputePath with a distance-based one. Under 12
            // blocks it is 8 ticks, under 32 blocks 14, and beyond that 22.
            replanCooldown = distSq < 144.0D ? 8 : (distSq < 32.0D * 32.0D ? 14 : 22);
        }
        return ok;
    }

    /**
     * Recomputes the local path toward the goal, or toward the current macro waypoint on long trips.
     */
    private boolean recomputePath(ServerLevel level) {
        if (requestedGoal == null) return false;

        // Clamp toggles to AI flags and skill every recompute.
        ApexPathfinder.PathOptions effective = copyOptions(activeOptions);
        effective.allowParkour &= this.bot.isAiFlagEnabled(1);
        effective.allowOpenDoors &= this.bot.isAiFlagEnabled(8);
        SkillTier skill = this.bot.getSkill();
        effective.allowParkour &= skill.allowParkour();
        // The pathfinding budget scales with skill, with floors of 800 nodes and 2 ms. Example:
        // 1000 nodes × 0.5 gives 500, which is raised to 800.
        effective.maxNodes = Math.max(800, (int) Math.round(effective.maxNodes * skill.pathBudget()));
        effective.maxTimeMicros = Math.max(2_000L, Math.round(effective.maxTimeMicros * skill.pathBudget()));

        boolean pitRescueActive = rescueTerraformTicks > 0;
        // && binds tighter than ||, so this reads: rescue active, or (two or more failures with an
        // original budget of at least 2000 nodes). The budget test uses activeOptions, i.e. before
        // skill scaling. Breaking still needs AI flag 2.
        if ((pitRescueActive || consecutiveFailures >= 2 && activeOptions.maxNodes >= 2000)
                && !effective.allowBreak && this.bot.isAiFlagEnabled(2)) {
            effective.allowBreak = true;
            if (pitRescueActive || this.consecutiveFailures >= 3) {
                effective.allowPlace = this.bot.isAiFlagEnabled(4);
            }
            // Escalated plans never use the scaffold fallback.
            effective.allowScaffoldFallback = false;
        }

        // Macro-routing dispatch
        double totalHorizSq = horizDistSq(this.bot.getX(), this.bot.getZ(),
                requestedGoal.getX() + 0.5D, requestedGoal.getZ() + 0.5D);
        BlockPos targetForMicro = requestedGoal;

        if (totalHorizSq > CONTINENTAL_THRESHOLD_SQ) {
            // For trips beyond 90 blocks, the budget rises to at least 20000 nodes and 18 ms, with
            // a greedier heuristic.
            effective.maxNodes = Math.max(effective.maxNodes, 20_000);
            effective.maxTimeMicros = Math.max(effective.maxTimeMicros, 18_000L);
            effective.heuristicWeight = Math.max(effective.heuristicWeight, 1.045D);
            targetForMicro = resolveMacroTarget(level, effective.allowBreak || effective.allowPlace);
            if (!targetForMicro.equals(requestedGoal)) {
                // An intermediate waypoint only needs approaching to within 3 blocks.
                effective.goalRangeSq = Math.max(effective.goalRangeSq, 3.0D * 3.0D);
            }
        } else {
            macroRoute = null;
            macroIndex = 0;
        }
        activeMicroGoal = targetForMicro;

        BlockPos prevDigPos = activeDigPos;
        int prevDigProg = digProgress;
        int prevDigNeed = digNeeded;

        ApexPath plan = ApexPathfinder.computePath(level, this.bot, targetForMicro, effective, penaltyMap);
        lastComputeMicros = plan.computeMicros();
        lastNodesEvaluated = plan.nodesEvaluated();
        totalReplans++;

        if (plan.isEmpty()) {
            consecutiveFailures++;
            // Macro route keeps leading into dead ends -> invalidate the highway, not the goal
            if (totalHorizSq > CONTINENTAL_THRESHOLD_SQ && consecutiveFailures >= 3) {
                ContinentalPathPlanner.markMacroObstacle(level, targetForMicro, 55.0D, consecutiveFailures >= 5);
                ContinentalPathPlanner.invalidateAndReplan(level, this.bot.getId(), this.bot.blockPosition(),
                        requestedGoal, effective.allowBreak || effective.allowPlace);
                macroRoute = null;
            }
            replanCooldown = 14;
            currentPath = null;
            return false;
        }

        currentPath = plan;
        // When the plan has more than one node, execution starts at its second node. nodeIndex is
        // 0 only for a single-node plan.
        nodeIndex = plan.size() > 1 ? 1 : 0;
        nodeTicks = 0;
        digCascadeTicks = 0;
        noMotionTicks = 0;
        pillarJumped = false;

        // If the fresh plan still digs the block we were breaking,
        // keep the accumulated progress instead of resetting it
        ApexPathNode firstNode = plan.get(nodeIndex);
        // computePath does not touch dig fields. The snapshot lets a plan that still targets the
        // same block keep its crack progress; any other plan clears it.
        if (prevDigPos != null && firstNode.breakTargets().contains(prevDigPos)) {
            activeDigPos = prevDigPos;
            digProgress = prevDigProg;
            digNeeded = prevDigNeed;
        } else {
            clearDigState(level);
        }
        // Partial plans replan sooner (14 ticks against 22).
        replanCooldown = plan.isPartial() ? 14 : 22;

        if (this.bot.isAiFlagEnabled(512)) {
            LanrerexNetwork.syncPathToTracking(this.bot, currentPath, nodeIndex);
        }
        return true;
    }

    /**
     * Per-tick executor: advances along the current path and replans when needed.
     */
    public void tick(ServerLevel level) {
        // Prevent duplicate execution in the same game tick
        if (lastTickProcessed == this.bot.tickCount) return;
        lastTickProcessed = this.bot.tickCount;

        if (replanCooldown > 0) replanCooldown--;
        if (directSteerTicks > 0) directSteerTicks--;
        if (rescueTerraformTicks > 0) rescueTerraformTicks--;
        // Every 60 ticks all penalties shrink by 35%. Example: a capped 120 takes 12 decays (720
        // ticks) to fall below 1 and be removed.
        if (this.bot.tickCount % 60 == 0 && !penaltyMap.isEmpty()) {
            decayPenalties();
        }
        // Reflexive MLG clutch runs before navigation
        if (this.bot.isAiFlagEnabled(16)) {
            // Runs before the special-mobility and no-path early returns, so a fall is clutched
            // even when the bot is idle. The scoop-back countdown also only advances while flag 16
            // is on.
            tickReflexiveMlg(level);
        }
        // Close doors the bot opened once it has walked away
        tickPoliteDoorClose(level);

        // Dynamic clearance guard: auto-crouch under low ceilings, stand up when there is room
        updateCeilingCrouchGuard(level);

        // Chunk tickets are refreshed every 15 ticks while a goal is set
        if (requestedGoal != null) {
            if (this.bot.tickCount % 15 == 0) maintainRollingChunkTicket(level, false);
            if (this.bot.tickCount % 40 == 0) {
                ContinentalPathPlanner.harvestLoadedAround(level, this.bot.blockPosition(), 4);
            }
        }

        if (this.bot.isInSpecialMobility()) {
            wantsSprint = false;
            return;
        }

        // No path: wait out direct steering, otherwise replan when the cooldown allows
        if (currentPath == null || currentPath.isEmpty()) {
            if (directSteerTicks > 0) return; // raw-steer fallback running this tick — leave it alone
            wantsSprint = false;
            // Recover from empty path if target is still assigned.
            if (requestedGoal != null && replanCooldown <= 0) {
                recomputePath(level);
            }
            return;
        }

        // Already at the actual target
        if (requestedGoal != null
                && this.bot.distanceToSqr(Vec3.atCenterOf(requestedGoal)) <= activeOptions.goalRangeSq) {
            consecutiveFailures = 0;
            stop();
            return;
        }

        // Macro waypoint advancement on long trips
        if (requestedGoal != null) {
            double remHorizSq = horizDistSq(this.bot.getX(), this.bot.getZ(),
                    requestedGoal.getX() + 0.5D, requestedGoal.getZ() + 0.5D);
            if (remHorizSq > CONTINENTAL_THRESHOLD_SQ) {
                // Swap in a newer route when the planner has produced one.
                ContinentalPathPlanner.ContinentalRoute latest =
                        ContinentalPathPlanner.getOrRequestRoute(level, this.bot.getId(),
                                this.bot.blockPosition(), requestedGoal,
                                activeOptions.allowBreak || activeOptions.allowPlace);
                // A route with a different creation time replaces the current one, but never
                // during a dig.
                if (latest != null && latest.createdAtMs() != boundMacroCreatedAt
                        && activeDigPos == null) {
                    // Fresh route: replan from the current position
                    replanCooldown = 0;
                    recomputePath(level);
                    if (currentPath == null || currentPath.isEmpty()) return;
                } else if (macroRoute != null && macroIndex < macroRoute.waypoints().size() - 1
                        && activeDigPos == null) {
                    BlockPos curWp = macroRoute.waypoints().get(macroIndex);
                    double wpHorizSq = horizDistSq(this.bot.getX(), this.bot.getZ(),
                            curWp.getX() + 0.5D, curWp.getZ() + 0.5D);
                    // Passing within 16 blocks of a waypoint moves on to the next one, never past
                    // the final waypoint.
                    if (wpHorizSq <= 16.0D * 16.0D) {   // within 16 blocks -> advance waypoint
                        macroIndex++;
                        consecutiveFailures = 0;
                        replanCooldown = 0;
                        recomputePath(level);
                        if (currentPath == null || currentPath.isEmpty()) return;
                    }
                }
            }
        }

        // Final node reached
        if (nodeIndex >= currentPath.size()) {
            // The path ran out short of the goal, so the next segment is planned.
            if (requestedGoal != null
                    && this.bot.distanceToSqr(Vec3.atCenterOf(requestedGoal)) > activeOptions.goalRangeSq) {
                consecutiveFailures = 0;
                recomputePath(level); // long-haul next chunk
                return;
            }
            consecutiveFailures = 0;
            stop();
            return;
        }
        ApexPathNode node = currentPath.get(nodeIndex);
        nodeTicks++;

        // Node reached -> advance. The START node of a single-node plan is walked to (its centre is
        // what the planner found within the goal range) rather than counted as reached at once.
        if (node.action() != ApexPathNode.MoveAction.START && hasReachedNode(node)) {
            advanceNode(level);
            if (nodeIndex >= currentPath.size()) {
                if (requestedGoal != null
                        && this.bot.distanceToSqr(Vec3.atCenterOf(requestedGoal)) > activeOptions.goalRangeSq) {
                    recomputePath(level);
                } else {
                    stop();
                }
                return;
            }
            node = currentPath.get(nodeIndex);
        }

        // Knocked off course or path ahead invalidated -> immediate repath
        if (activeDigPos == null && (isKnockedOffCourse(node)
                || (this.bot.tickCount % 4 == 0 && !isLookaheadStillValid(level)))) {
            replanCooldown = 0;
            recomputePath(level);
            return;
        }

        // Oscillation detection before checking strikes/timeout
        observeBlockTransitionRing();

        // Timeout / stuck watchdog
        int timeout = expectedTimeoutFor(level, node);
        Vec3 nowPos = this.bot.position();

        // these actions legitimately hold position
        if (node.action() == ApexPathNode.MoveAction.DIG_MOVE
                || node.action() == ApexPathNode.MoveAction.PILLAR_UP
                || node.action() == ApexPathNode.MoveAction.BRIDGE) {
            noMotionTicks = 0;
            lastProgressPos = nowPos;
        } else if (nowPos.distanceToSqr(lastProgressPos) < 0.002D) {
            noMotionTicks++;
        } else {
            noMotionTicks = 0;
            lastProgressPos = nowPos;
        }

        // Escalating unstuck ladder before full repath: sidestep → hop → clear obstruction
        if (noMotionTicks == 8 || noMotionTicks == 16 || noMotionTicks == 24) {
            applyPhysicalUnstuckStage(level, node, noMotionTicks);
        }

        // Failure path. The next 100 ticks of replans may break and place (subject to AI flags 2
        // and 4). The node is penalised in three places, and the failure streak grows, which also
        // unlocks breaking after two failures.
        if (nodeTicks > timeout || noMotionTicks >= 34 || oscillationStrikes >= 2) {
            oscillationStrikes = 0;
            rescueTerraformTicks = 100;
            penalizeNode(node.pos(), 28.0);
            // Record the failure in the learning layer so later plans avoid this node.
            this.bot.getLearning().recordNodeFailure(node.pos(), node.action(), 36.0f);

            // Also mark the spot on the continental planner.
            ContinentalPathPlanner.markMacroObstacle(level, node.pos(), 18.0D, false);

            consecutiveFailures++;
            cleanAdvancesSinceFail = 0;
            replanCooldown = 0;
            recomputePath(level);
            return;
        }

        // Normal action-specific physical execution
        executeNodeAction(level, node);
    }

    // ── Action Execution Pipeline ────────────────────────────────────────────────

    private void executeNodeAction(ServerLevel level, ApexPathNode node) {
        BlockPos pos = node.pos();
        ApexPathNode.MoveAction action = node.action();
        wantsSprint = false;  // reset each tick; individual handlers opt-in

        // The forced crouch is released on any node except CROUCH_UNDER and BRIDGE, once the
        // current block has standing room.
        if (action != ApexPathNode.MoveAction.CROUCH_UNDER
                && action != ApexPathNode.MoveAction.BRIDGE
                && ModdedWorldAdapter.canStandAt(level, this.bot.blockPosition(), this.bot)) {
            forceCrouch = false;
        }

        // Open a closed door or gate at the node (feet or head level)
        if (activeOptions.allowOpenDoors && this.bot.isAiFlagEnabled(8)) {
            if (ModdedWorldAdapter.isClosedHandDoorOrGate(level.getBlockState(pos))) {
                ModdedWorldAdapter.openDoorOrGate(level, pos, this.bot);
                lastOpenedDoorPos = pos.immutable();
                doorCloseTimer = 50;
            } else if (ModdedWorldAdapter.isClosedHandDoorOrGate(level.getBlockState(pos.above()))) {
                ModdedWorldAdapter.openDoorOrGate(level, pos.above(), this.bot);
                lastOpenedDoorPos = pos.above().immutable();
                doorCloseTimer = 50;
            }
        }

        switch (action) {
            case START, WALK, STEP_UP, OPEN_DOOR -> execWalkOrStep(level, node);
            case CROUCH_UNDER   -> execCrouchUnder(node);
            case JUMP_UP        -> execJumpUp(node);
            case DROP_DOWN      -> execDropDown(node);
            case PARKOUR_JUMP   -> execParkourJump(node);
            case CLIMB          -> execClimb(node);
            case SWIM           -> execSwim(node);
            case DIG_MOVE       -> execDigMove(level, node);
            case BRIDGE         -> execBridge(level, node);
            case PILLAR_UP      -> execPillarUp(level, node);
            default -> { }
        }
    }

    /** Walk / step-up toward the node center, with corner cutting and water ascent. */
    private void execWalkOrStep(ServerLevel level, ApexPathNode node) {
        BlockPos targetPos = node.pos();

        // Corner cutting: if the next node is a WALK on the same Y level and the
        // corner is clear, steer straight toward it
        if (nodeIndex + 1 < currentPath.size()) {
            ApexPathNode next = currentPath.get(nodeIndex + 1);
            // make sure the next node is a WALK on the exact same Y level
            if (next.action() == ApexPathNode.MoveAction.WALK && next.pos().getY() == targetPos.getY()) {
                // Bot's horizontal position relative to the current node center
                double distCurSq = horizDistSq(this.bot.getX(), this.bot.getZ(),
                        targetPos.getX() + 0.5D, targetPos.getZ() + 0.5D);

                // Close enough to the current node center to cut the corner
                if (distCurSq < 0.30D) {
                    // Verify corner-cutting is physically clear for a bot of this height
                    if (canCutCornerCleanly(level, this.bot.blockPosition(), next.pos())) {
                        // This records success for the current node and moves the index on within
                        // this tick. The steering target switches to the following node.
                        advanceNode(level); // instantly commit the corner clip
                        targetPos = next.pos();
                    }
                }
            }
        }

        double tx = targetPos.getX() + 0.5D;
        double ty = targetPos.getY();
        double tz = targetPos.getZ() + 0.5D;

        // Sprint when the speed modifier is high and the bot is not crouching
        wantsSprint = speedModifier >= 1.12D && !forceCrouch;
        steerHorizontal(tx, ty, tz, speedModifier);

        // Stepping up out of water: plain steering is not enough, so push up and forward
        if (this.bot.isInWater() && ty > this.bot.getY() + 0.2D) {
            double hDist = Math.sqrt(horizDistSq(this.bot.getX(), this.bot.getZ(), tx, tz));
            if (hDist <= 1.55D) {
                double dx = (tx - this.bot.getX()) / Math.max(0.1D, hDist);
                double dz = (tz - this.bot.getZ()) / Math.max(0.1D, hDist);
                Vec3 cur = this.bot.getDeltaMovement();
                this.bot.setDeltaMovement(dx * 0.23D, Math.max(cur.y, 0.38D), dz * 0.23D);
                this.bot.needsSync = true;
            }
        }
    }

    /**
     * Checks whether the bot can move straight from one block to another without hitting a corner.
     */
    private boolean canCutCornerCleanly(ServerLevel level, BlockPos from, BlockPos to) {
        // Integer.compare gives the step direction on each axis as -1, 0 or 1.
        int dx = Integer.compare(to.getX(), from.getX());
        int dz = Integer.compare(to.getZ(), from.getZ());

        // Not a diagonal move: only the target needs standing room
        if (dx == 0 || dz == 0) {
            return ModdedWorldAdapter.evaluateSpace(level, to, this.bot) == ModdedWorldAdapter.Clearance.STANDING_1_8;
        }

        // Corner check: the two flanking blocks of the diagonal
        BlockPos flankA = new BlockPos(from.getX() + dx, to.getY(), from.getZ());
        BlockPos flankB = new BlockPos(from.getX(), to.getY(), from.getZ() + dz);

        boolean clearA = ModdedWorldAdapter.evaluateSpace(level, flankA, this.bot)
                == ModdedWorldAdapter.Clearance.STANDING_1_8;
        boolean clearB = ModdedWorldAdapter.evaluateSpace(level, flankB, this.bot)
                == ModdedWorldAdapter.Clearance.STANDING_1_8;

        return clearA && clearB
                && ModdedWorldAdapter.canStandOn(level, flankA.below(), this.bot)
                && ModdedWorldAdapter.canStandOn(level, flankB.below(), this.bot);
    }

    /** Low gap — force crouch and move slowly. */
    private void execCrouchUnder(ApexPathNode node) {
        forceCrouch = true;
        this.bot.setCrouching(true);
        wantsSprint = false;
        BlockPos p = node.pos();
        steerHorizontal(p.getX() + 0.5D, p.getY(), p.getZ() + 0.5D, Math.min(0.85D, speedModifier));
    }

    /** Jump up one block toward the node center. */
    private void execJumpUp(ApexPathNode node) {
        BlockPos p = node.pos();
        double tx = p.getX() + 0.5D;
        double ty = p.getY();
        double tz = p.getZ() + 0.5D;

        steerHorizontal(tx, ty, tz, speedModifier);

        double hDist = Math.sqrt(horizDistSq(this.bot.getX(), this.bot.getZ(), tx, tz));
        boolean inFluid = this.bot.isInWater();

        // Jump from the ground or from water, with a stronger push in water
        if ((this.bot.onGround() || inFluid)
                && this.bot.getY() < ty - 0.15D && hDist <= (inFluid ? 1.55D : 1.42D)) {
            // The 0.1 floor stops the direction from blowing up when the bot stands on the target
            // column.
            double dx = (tx - this.bot.getX()) / Math.max(0.1D, hDist);
            double dz = (tz - this.bot.getZ()) / Math.max(0.1D, hDist);
            double push = inFluid ? 0.240D : 0.210D;
            double lift = inFluid ? 0.440D : 0.425D;
            this.bot.setDeltaMovement(dx * push, lift, dz * push);
            this.bot.needsSync = true;
        }
    }

    /** Step off toward the center of the lower node. */
    private void execDropDown(ApexPathNode node) {
        BlockPos p = node.pos();
        double tx = p.getX() + 0.5D;
        double tz = p.getZ() + 0.5D;

        steerHorizontal(tx, p.getY(), tz, Math.min(1.05D, speedModifier));
    }

    /** Sprint jump across a gap to the landing node. */
    private void execParkourJump(ApexPathNode node) {
        BlockPos land = node.pos();
        BlockPos takeoff = nodeIndex > 0 ? currentPath.get(nodeIndex - 1).pos() : this.bot.blockPosition();
        double lx = land.getX() + 0.5D;
        double ly = land.getY();
        double lz = land.getZ() + 0.5D;
        double dx = lx - this.bot.getX();
        double dz = lz - this.bot.getZ();
        double hDist = Math.sqrt(dx * dx + dz * dz);
        double ux = dx / Math.max(0.05D, hDist);
        double uz = dz / Math.max(0.05D, hDist);

        wantsSprint = true;
        this.bot.setSprinting(true);
        BotUtils.facePos(this.bot, land);

        if (this.bot.onGround()) {
            // Once in the leap window, launch with a boost scaled to the gap span;
            // otherwise keep running toward the landing.
            double totalSpan = Math.sqrt(horizDistSq(takeoff.getX() + 0.5D, takeoff.getZ() + 0.5D, lx, lz));
            double distFromTakeoff = Math.sqrt(horizDistSq(
                    this.bot.getX(), this.bot.getZ(), takeoff.getX() + 0.5D, takeoff.getZ() + 0.5D));
            // The leap fires once the bot is 0.2 blocks past the takeoff centre, or already 0.15
            // blocks closer to the landing than the full span. Otherwise it keeps running up at
            // speed 1.35.
            boolean inLeapWindow = distFromTakeoff >= 0.20D || hDist <= totalSpan - 0.15D;
            if (inLeapWindow) {
                // The launch speed grows with the gap, within 0.30–0.50. Example: a span of 1
                // gives 0.308, a span of 3 gives 0.444, and a span of 4 would give 0.512, which is
                // clamped to 0.50.
                double horizBoost = NumericGuard.clampFinite(0.240D + (totalSpan * 0.068D), 0.300D, 0.500D, 0.360D);
                double vertBoost = ly > this.bot.getY() + 0.20D ? 0.445D : 0.425D;
                this.bot.setDeltaMovement(ux * horizBoost, vertBoost, uz * horizBoost);
                this.bot.needsSync = true;
            } else {
                steerHorizontal(lx, ly, lz, 1.35D);
            }
        } else {
            // Airborne: gently pull toward the landing center
            Vec3 v = this.bot.getDeltaMovement();
            // In the air, the current horizontal speed is damped by 0.92 and 0.02–0.065 is added
            // toward the landing centre. Example: 1 block out adds 0.05.
            double guide = Mth.clamp(hDist * 0.05D, 0.020D, 0.065D);
            this.bot.setDeltaMovement(v.x * 0.92D + ux * guide, v.y, v.z * 0.92D + uz * guide);
        }
    }

    /** Ladder / vine climbing with alignment to the node center. */
    private void execClimb(ApexPathNode node) {
        // Climbing sets velocity directly. The horizontal correction is 25% of the offset, capped
        // at ±0.15. Vertical speed is 0.2 up, -0.15 down, and a 0.05 hold near the node height.
        this.bot.haltMovement();
        BlockPos p = node.pos();
        double tx = p.getX() + 0.5D;
        double ty = p.getY();
        double tz = p.getZ() + 0.5D;

        double dx = Mth.clamp((tx - this.bot.getX()) * 0.25D, -0.15D, 0.15D);
        double dz = Mth.clamp((tz - this.bot.getZ()) * 0.25D, -0.15D, 0.15D);
        double dy;
        if (ty > this.bot.getY() + 0.1D) dy = 0.2D;
        else if (ty < this.bot.getY() - 0.1D) dy = -0.15D;
        else dy = 0.05D;

        BotUtils.facePos(this.bot, p);
        this.bot.yBodyRot = this.bot.getYRot();
        this.bot.setDeltaMovement(dx, dy, dz);
        // Fall distance is cleared every climb tick, so a long ladder descent does not count as a
        // fall.
        this.bot.resetFallDistance();
        this.bot.needsSync = true;
    }

    /** Swimming toward the node, rising when air runs low. */
    private void execSwim(ApexPathNode node) {
        BlockPos p = node.pos();
        double tx = p.getX() + 0.5D;
        double ty = p.getY() + 0.2D;
        double tz = p.getZ() + 0.5D;

        double dx = tx - this.bot.getX();
        double dy = ty - this.bot.getY();
        double dz = tz - this.bot.getZ();
        double len = Math.max(0.1D, Math.sqrt(dx * dx + dz * dz));
        double swimSpeed = 0.165D * speedModifier * this.bot.getMoveSpeedMultiplier();
        double vy = this.bot.getDeltaMovement().y;

        // Low air or target above: rise; target well below: sink; otherwise mild buoyancy in water.
        if (this.bot.getAirSupply() < 120 || dy > 0.25D) {
            vy = Math.min(0.240D, vy + 0.075D);
        } else if (dy < -0.35D) {
            vy = Math.max(-0.150D, vy - 0.04D);
        } else if (this.bot.isInWater()) {
            vy = Math.max(vy, 0.025D);   // gentle hover above zero
        }

        steerHorizontal(tx, ty, tz, speedModifier);
        // This overwrites velocity after the steering request, so swimming speed comes from
        // swimSpeed.
        this.bot.setDeltaMovement((dx / len) * swimSpeed, vy, (dz / len) * swimSpeed);
        this.bot.needsSync = true;
    }

    /**
     * Breaks the node's blocking blocks one by one, then moves into the cleared space.
     */
    private void execDigMove(ServerLevel level, ApexPathNode node) {
        // Clear blocking obstructions sequentially first
        for (BlockPos target : node.breakTargets()) {
            BlockState st = level.getBlockState(target);
            if (!st.isAir() && !ModdedWorldAdapter.safeCollisionShape(level, target, st, this.bot).isEmpty()) {
                // Hold the node timer while digging, for at most 240 dig ticks
                if (++digCascadeTicks < 240 && nodeTicks > 25) {
                    nodeTicks = 25;
                }
                this.bot.haltMovement();
                mineBlockProgressively(level, target, st);
                return;
            }
        }
        digCascadeTicks = 0;
        clearDigState(level);

        // Place support if needed, then walk / step into the dug cavity
        if (node.placeTarget() != null && !ModdedWorldAdapter.canStandOn(level, node.placeTarget(), this.bot)) {
            if (!placeScaffoldAt(level, node.placeTarget())) {
                penalizeNode(node.pos(), 30.0D);
                replanCooldown = 0;
                recomputePath(level);
                return;
            }
        }
        BlockPos p = node.pos();
        // The 0.15 margin stops a bot standing on a slab-like top from jumping for a same-level
        // node.
        if (p.getY() > Mth.floor(this.bot.getY() + 0.15D)) {
            execJumpUp(node);
        } else {
            steerHorizontal(p.getX() + 0.5D, p.getY(), p.getZ() + 0.5D, speedModifier);
        }
    }

    /** Crouch-bridging: place a block ahead, then move onto it. */
    private void execBridge(ServerLevel level, ApexPathNode node) {
        forceCrouch = true;
        this.bot.setCrouching(true);
        BlockPos placeAt = node.placeTarget();

        if (placeAt != null && !ModdedWorldAdapter.canStandOn(level, placeAt, this.bot)) {
            double distEdge = Math.sqrt(horizDistSq(this.bot.getX(), this.bot.getZ(),
                    placeAt.getX() + 0.5D, placeAt.getZ() + 0.5D));
            // Blocks are placed only from within 1.45 blocks of the gap centre. Farther out, the
            // bot creeps closer at 0.72.
            if (distEdge <= 1.45D) {
                this.bot.haltMovement();
                if (!placeScaffoldAt(level, placeAt)) {
                    penalizeNode(node.pos(), 30.0D);
                    replanCooldown = 0;
                    recomputePath(level);
                }
            } else {
                steerHorizontal(placeAt.getX() + 0.5D, node.pos().getY(), placeAt.getZ() + 0.5D, 0.72D);
            }
            return;
        }
        BlockPos p = node.pos();
        steerHorizontal(p.getX() + 0.5D, p.getY(), p.getZ() + 0.5D, 0.9D);
    }

    /**
     * Pillar up: clear the blocks overhead, then jump and place a block underneath.
     */
    private void execPillarUp(ServerLevel level, ApexPathNode node) {
        // Clear overhead blocks first
        for (BlockPos overhead : node.breakTargets()) {
            BlockState st = level.getBlockState(overhead);
            if (!st.isAir() && !ModdedWorldAdapter.safeCollisionShape(level, overhead, st, this.bot).isEmpty()) {
                this.bot.haltMovement();
                mineBlockProgressively(level, overhead, st);
                return;
            }
        }
        clearDigState(level);

        BlockPos placeAt = node.placeTarget() != null ? node.placeTarget() : node.pos().below();
        double cx = placeAt.getX() + 0.5D;
        double cz = placeAt.getZ() + 0.5D;
        double hDist = Math.sqrt(horizDistSq(this.bot.getX(), this.bot.getZ(), cx, cz));
        // The bot first centres within 0.35 blocks of the pillar column.
        if (hDist > 0.35D && this.bot.onGround()) {
            steerHorizontal(cx, placeAt.getY(), cz, 0.85D);
            return;
        }

        this.bot.haltMovement();
        // One jump per placement. pillarJumped resets only after a successful place, so a failed
        // placement cannot trigger a second jump.
        if (this.bot.onGround() && !pillarJumped) {
            this.bot.setDeltaMovement(0.0D, 0.45D, 0.0D);
            this.bot.needsSync = true;
            pillarJumped = true;
            return;
        }
        // The block is placed only once the feet are at least 0.82 above the target block's base.
        if (this.bot.getY() >= placeAt.getY() + 0.82D) {
            if (placeScaffoldAt(level, placeAt)) {
                pillarJumped = false;
            } else {
                penalizeNode(node.pos(), 30.0D);
                replanCooldown = 0;
                recomputePath(level);
            }
        }
    }

    // ── Mining & Scaffolding ───────────────────────────────────

    private void mineBlockProgressively(ServerLevel level, BlockPos pos, BlockState state) {
        // An unsafe break both penalises and records a hazard, then replans at once.
        if (!ModdedWorldAdapter.canSafelyBreakForPath(level, pos, this.bot)) {
            penalizeNode(pos, 40.0D);
            this.bot.getLearning().addSpatialHazard(pos, 55.0f);
            replanCooldown = 0;
            recomputePath(level);
            return;
        }
        // Switching to a different block discards the previous block's progress and its crack
        // overlay.
        if (!pos.equals(activeDigPos)) {
            clearDigState(level);
            activeDigPos = pos.immutable();
            digProgress = 0;
            // At least one tick, so the stage division never divides by zero and a zero-time block
            // still takes one swing.
            digNeeded = Math.max(1, ModdedWorldAdapter.computeBreakTicks(level, pos, state, this.bot));
        }
        this.bot.equipToolForBlock(state);
        BotUtils.facePos(this.bot, pos);
        this.bot.yBodyRot = this.bot.getYRot();
        this.bot.swingMainHand();
        digProgress++;
        // The crack overlay stage runs 0–9, in proportion to progress. Example: digNeeded 20 and
        // digProgress 10 give 4.5, which is truncated to stage 4.
        int stage = (int) Math.min(9.0F, digProgress / (float) digNeeded * 9.0F);
        level.destroyBlockProgress(this.bot.getId(), pos, stage);

        if (digProgress >= digNeeded) {
            BotUtils.harvestBlockToInventory(level, this.bot, pos);
            clearDigState(level);
        }
    }

    /** Places a scaffold block for bridging/pillaring; true if the spot is already solid or placement succeeded. */
    private boolean placeScaffoldAt(ServerLevel level, BlockPos pos) {
        BlockState existing = level.getBlockState(pos);
        // A solid, non-replaceable block already there counts as placed, and no item is consumed.
        if (!existing.isAir() && !existing.canBeReplaced()) return true;

        BlockState scaffold = ModdedWorldAdapter.consumeScaffoldState(this.bot,
                activeOptions.allowScaffoldFallback);
        if (scaffold == null) return false;

        BotUtils.facePos(this.bot, pos);
        this.bot.yBodyRot = this.bot.getYRot();
        // UPDATE_ALL sends the change to clients and notifies neighbours.
        level.setBlock(pos, scaffold, Block.UPDATE_ALL);

        // Placement sound
        SoundType sound = scaffold.getSoundType();
        level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS, 0.8F, 1.0F);
        this.bot.swingMainHand();
        return true;
    }

    // ── Reflexive MLG & Door Navigation ────────────────────────

    /**
     * Breaks a dangerous fall by placing water, powder snow, slime or hay just above the landing block.
     */
    private void tickReflexiveMlg(ServerLevel level) {
        // Scoop the placed water / powder snow back into a bucket a few ticks after placing it
        if (mlgWaterPos != null && --mlgScoopTicks <= 0) {
            BlockState placed = level.getBlockState(mlgWaterPos);
            if (placed.getBlock() instanceof BucketPickup pickup) {
                ItemStack filled = pickup.pickupBlock(null, level, mlgWaterPos, placed);
                // The empty bucket is consumed only when the pickup actually yielded an item.
                if (!filled.isEmpty() && this.bot.consumeOneItem(Items.BUCKET)) {
                    this.bot.addToInventory(filled);
                    level.playSound(null, mlgWaterPos, SoundEvents.BUCKET_FILL, SoundSource.PLAYERS, 0.8F, 1.0F);
                    this.bot.swing(InteractionHand.MAIN_HAND, true);
                }
            } else if (placed.is(Blocks.WATER)) {
                // Fallback for plain water
                level.setBlock(mlgWaterPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                if (this.bot.consumeOneItem(Items.BUCKET)) this.bot.addToInventory(new ItemStack(Items.WATER_BUCKET));
                level.playSound(null, mlgWaterPos, SoundEvents.BUCKET_FILL, SoundSource.PLAYERS, 0.8F, 1.0F);
                this.bot.swing(InteractionHand.MAIN_HAND, true);
            }
            mlgWaterPos = null;
        }

        // The clutch only triggers when the bot is airborne, out of water and has fallen at least
        // 3.6 blocks.
        if (!this.bot.isAiFlagEnabled(16)
                || this.bot.fallDistance < 3.6F || this.bot.onGround() || this.bot.isInWater()) return;

        // Look further down the faster the bot is falling
        BlockPos feet = this.bot.blockPosition();
        // The look-down depth grows with fall speed, from 3 to 7 blocks. Example: falling at 1.0
        // per tick gives 3 + ceil(2.2) = 6.
        int lookDepth = Mth.clamp(
                3 + (int) Math.ceil(Math.max(0.0D, -this.bot.getDeltaMovement().y) * 2.2D),
                3, 7);
        BlockPos impactAir = null;
        for (int d = 1; d <= lookDepth; d++) {
            BlockPos check = feet.below(d);
            if (ModdedWorldAdapter.canStandOn(level, check, this.bot)) {
                impactAir = check.above();
                break;
            }
        }
        // The clutch block goes on top of the first standable block found, and only into air or a
        // replaceable block.
        if (impactAir == null || (!level.isEmptyBlock(impactAir)
                && !level.getBlockState(impactAir).canBeReplaced())) return;

        // Water is not used in ultrawarm dimensions
        if (!BotUtils.isUltraWarm(level) && this.bot.consumeOneItem(Items.WATER_BUCKET)) {
            this.bot.addToInventory(new ItemStack(Items.BUCKET));
            this.bot.equipMainHandVisual(new ItemStack(Items.WATER_BUCKET));
            BotUtils.facePos(this.bot, impactAir);
            level.setBlock(impactAir, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            level.playSound(null, impactAir, SoundEvents.BUCKET_EMPTY, SoundSource.PLAYERS, 1.0F, 1.0F);
            this.bot.swingMainHand();
            this.bot.resetFallDistance();
            this.bot.getLearning().recordSituationResolved();
            // Scooped back into a bucket ~8 ticks later
            mlgWaterPos = impactAir.immutable();
            mlgScoopTicks = 8;
        } else if (this.bot.consumeOneItem(Items.POWDER_SNOW_BUCKET)) {
            this.bot.addToInventory(new ItemStack(Items.BUCKET));
            this.bot.equipMainHandVisual(new ItemStack(Items.POWDER_SNOW_BUCKET));
            BotUtils.facePos(this.bot, impactAir);
            level.setBlock(impactAir, Blocks.POWDER_SNOW.defaultBlockState(), Block.UPDATE_ALL);
            level.playSound(null, impactAir, SoundEvents.BUCKET_EMPTY_POWDER_SNOW, SoundSource.PLAYERS, 1.0F, 1.0F);
            this.bot.swingMainHand();
            this.bot.resetFallDistance();
            this.bot.getLearning().recordSituationResolved();
            // Same scoop-back as the water bucket
            mlgWaterPos = impactAir.immutable();
            mlgScoopTicks = 8;
        } else if (this.bot.consumeOneItem(Items.SLIME_BLOCK)) {
            level.setBlock(impactAir, Blocks.SLIME_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            this.bot.resetFallDistance();
            this.bot.getLearning().recordSituationResolved();
        } else if (this.bot.consumeOneItem(Items.HAY_BLOCK)) {
            level.setBlock(impactAir, Blocks.HAY_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            this.bot.getLearning().recordSituationResolved();
        }
    }

    /**
     * Closes the last opened door once the bot has walked away from it, unless the
     * owner is standing in the doorway. Gives up after 50 ticks.
     */
    private void tickPoliteDoorClose(ServerLevel level) {
        if (lastOpenedDoorPos == null) return;
        // The door is forgotten unclosed if the bot is still within range when 50 ticks run out.
        if (--doorCloseTimer <= 0) {
            lastOpenedDoorPos = null;
            return;
        }

        // Shut door only once the bot is about 1.5 blocks away
        double distSq = horizDistSq(this.bot.getX(), this.bot.getZ(), lastOpenedDoorPos.getX() + 0.5D, lastOpenedDoorPos.getZ() + 0.5D);
        // The door is closed once the bot is about 1.47 blocks away horizontally (2.15 blocks²).
        // If the owner is within about 2.6 blocks (6.75) of the door, it is left open. The door is
        // forgotten in both cases.
        if (distSq >= 2.15D) {
            Player owner = this.bot.getOwnerPlayer();
            boolean ownerInDoorway = owner != null && owner.level() == level
                    && owner.distanceToSqr(Vec3.atCenterOf(lastOpenedDoorPos)) < 6.75D;
            if (!ownerInDoorway) {
                ModdedWorldAdapter.closeDoorOrGate(level, lastOpenedDoorPos, this.bot);
            }
            lastOpenedDoorPos = null;
            doorCloseTimer = 0;
        }
    }

    // ── Ceiling Clearance Guard ────────────────────────────────────

    /**
     * Crouches under low ceilings and stands back up when there is full standing room.
     */
    private void updateCeilingCrouchGuard(ServerLevel level) {
        BlockPos pos = this.bot.blockPosition();
        ModdedWorldAdapter.Clearance space =
                ModdedWorldAdapter.evaluateSpace(level, pos, this.bot);

        // Crouching is forced whenever only 1.5-block clearance exists. It is released only with
        // full 1.8 clearance and while the current node is not CROUCH_UNDER.
        if (space == ModdedWorldAdapter.Clearance.CROUCH_1_5) {
            forceCrouch = true;
            this.bot.setCrouching(true);
        } else if (forceCrouch && space == ModdedWorldAdapter.Clearance.STANDING_1_8
                && (currentPath == null || nodeIndex >= currentPath.size()
                || currentPath.get(nodeIndex).action() != ApexPathNode.MoveAction.CROUCH_UNDER)) {
            forceCrouch = false;
            this.bot.setCrouching(false);
        }
    }

    private void steerHorizontal(double tx, double ty, double tz, double speed) {
        this.bot.getMoveControl().setWantedPosition(tx, ty, tz, speed);
    }

    // ── Guards ────────────────────────────────────

    private boolean isKnockedOffCourse(ApexPathNode node) {
        // Airborne and fluid/climb phases never count as off course
        ApexPathNode.MoveAction act = node.action();
        if (act == ApexPathNode.MoveAction.PARKOUR_JUMP
                || act == ApexPathNode.MoveAction.DROP_DOWN
                || act == ApexPathNode.MoveAction.SWIM
                || act == ApexPathNode.MoveAction.CLIMB) {
            return false;
        }
        // Dropping more than 1.85 below the node means the bot fell. Pillaring is exempt because
        // it starts below the node.
        if (act != ApexPathNode.MoveAction.PILLAR_UP && this.bot.getY() < node.pos().getY() - 1.85D) {
            return true;
        }
        // Still on course while near the current or the previous node
        BlockPos np = node.pos();
        double dNodeSq = horizDistSq(this.bot.getX(), this.bot.getZ(),
                np.getX() + 0.5D, np.getZ() + 0.5D);
        // 7.5 blocks² is about 2.7 blocks horizontally around the current or previous node.
        if (dNodeSq <= 7.5D) return false;
        if (nodeIndex > 0) {
            BlockPos prev = currentPath.get(nodeIndex - 1).pos();
            double dPrevSq = horizDistSq(this.bot.getX(), this.bot.getZ(),
                    prev.getX() + 0.5D, prev.getZ() + 0.5D);
            if (dPrevSq <= 7.5D) return false;
        }
        return true;
    }

    private boolean isLookaheadStillValid(ServerLevel level) {
        if (currentPath == null || currentPath.isEmpty()) {
            return false;
        }
        // Only the current node and the next two are rechecked.
        int end = Math.min(currentPath.size() - 1, nodeIndex + 2);
        for (int i = nodeIndex; i <= end; i++) {
            ApexPathNode check = currentPath.get(i);
            BlockPos cp = check.pos();
            ApexPathNode.MoveAction ca = check.action();
            ModdedWorldAdapter.Clearance sp = ModdedWorldAdapter.evaluateSpace(level, cp, this.bot);
            // Hazards are checked for every node type before the skip below, and each one is
            // recorded for learning.
            if (sp == ModdedWorldAdapter.Clearance.HAZARD
                    || ModdedWorldAdapter.isScorchingFluid(level, cp.below())) {
                // Record the danger as a spatial hazard in the learning layer
                this.bot.getLearning().addSpatialHazard(cp, 45.0f);
                return false;
            }
            // These actions are expected to pass through blocked or unsupported space, so the
            // blockage and floor checks are skipped.
            boolean mutatesTerrain = ca == ApexPathNode.MoveAction.DIG_MOVE
                    || ca == ApexPathNode.MoveAction.PILLAR_UP
                    || ca == ApexPathNode.MoveAction.SWIM
                    || ca == ApexPathNode.MoveAction.CLIMB;
            if (mutatesTerrain) {
                continue;
            }
            // A blocked node stays valid only if door opening is allowed and a closed
            // hand-operated door or gate sits at feet or head height.
            if (sp == ModdedWorldAdapter.Clearance.BLOCKED) {
                boolean handDoor = activeOptions.allowOpenDoors
                        && this.bot.isAiFlagEnabled(8)
                        && (ModdedWorldAdapter.isClosedHandDoorOrGate(level.getBlockState(cp))
                        || ModdedWorldAdapter.isClosedHandDoorOrGate(level.getBlockState(cp.above())));
                if (!handDoor) {
                    return false;
                }
            }
            // Walking-type nodes need a floor or a climbable block.
            if ((ca == ApexPathNode.MoveAction.WALK || ca == ApexPathNode.MoveAction.STEP_UP
                    || ca == ApexPathNode.MoveAction.CROUCH_UNDER) &&
                    !ModdedWorldAdapter.canStandOn(level, cp.below(), this.bot)
                    && !ModdedWorldAdapter.isClimbable(level, cp, this.bot)) {
                return false;
            }
        }
        return true;
    }

    private void observeBlockTransitionRing() {
        long cur = this.bot.blockPosition().asLong();
        if (cur == lastRecordedBlock) {
            return;
        }
        if (lastRecordedBlock != Long.MIN_VALUE) {
            // Slot (cursor+5)%6 holds the newest entry, which equals lastRecordedBlock, and
            // (cursor+4)%6 the one before it. Stepping back into that earlier block (A→B→A) adds a
            // strike; any other block change removes one. Example: A,B,A gives one strike, and a
            // further B gives the second, which triggers the failure path in tick().
            long twoAgo = recentBlockRing[(recentRingCursor + 4) % 6];
            long oneAgo = recentBlockRing[(recentRingCursor + 5) % 6];
            if (cur == twoAgo && lastRecordedBlock == oneAgo) {
                oscillationStrikes++;
            } else if (oscillationStrikes > 0) {
                oscillationStrikes--;
            }
        }
        recentBlockRing[recentRingCursor] = cur;
        recentRingCursor = (recentRingCursor + 1) % 6;
        lastRecordedBlock = cur;
    }

    private void applyPhysicalUnstuckStage(ServerLevel level, ApexPathNode node, int stuckTicks) {
        BlockPos np = node.pos();
        double tx = np.getX() + 0.5D;
        double tz = np.getZ() + 0.5D;
        double dx = tx - this.bot.getX();
        double dz = tz - this.bot.getZ();
        double hLen = Math.max(0.05D, Math.hypot(dx, dz));
        double ux = dx / hLen;
        double uz = dz / hLen;

        if (stuckTicks == 8) {
            // The sidestep side depends on id plus node index, so different bots and nodes push
            // different ways. (-uz, ux) is perpendicular to the heading, and the 0.16 pull
            // re-centres the bot on its block.
            double sideSign = ((this.bot.getId() + nodeIndex) % 2 == 0) ? 1.0D : -1.0D;
            double cx = (this.bot.getBlockX() + 0.5D - this.bot.getX()) * 0.16D;
            double cz = (this.bot.getBlockZ() + 0.5D - this.bot.getZ()) * 0.16D;
            Vec3 v = this.bot.getDeltaMovement();
            this.bot.setDeltaMovement(v.x + (-uz * sideSign * 0.16D) + cx,
                    v.y, v.z + (ux * sideSign * 0.16D) + cz);
            this.bot.needsSync = true;
        } else if (stuckTicks == 16) {
            // The hop at 16 ticks needs ground or water contact and headroom above.
            if ((this.bot.onGround() || this.bot.isInWater())
                    && ModdedWorldAdapter.evaluateSpace(level, this.bot.blockPosition().above(), this.bot)
                    != ModdedWorldAdapter.Clearance.BLOCKED) {
                this.bot.setDeltaMovement(ux * 0.20D, 0.410D, uz * 0.20D);
                this.bot.needsSync = true;
            }
        } else if (stuckTicks == 24) {
            boolean clearedAny = false;
            BlockPos feet = this.bot.blockPosition();
            BlockPos[] candidates = new BlockPos[]{feet, feet.above(), np, np.above()};
            for (BlockPos cand : candidates) {
                BlockState st = level.getBlockState(cand);
                if (activeOptions.allowOpenDoors
                        && this.bot.isAiFlagEnabled(8)
                        && ModdedWorldAdapter.isClosedHandDoorOrGate(st)) {
                    ModdedWorldAdapter.openDoorOrGate(level, cand, this.bot);
                    clearedAny = true;
                } else if (ModdedWorldAdapter.isSoftClearableObstruction(level, cand, st)) {
                    BotUtils.harvestBlockToInventory(level, this.bot, cand);
                    clearedAny = true;
                }
            }
            // When nothing could be cleared, a smaller penalty than a full timeout is recorded.
            if (!clearedAny) {
                penalizeNode(np, 14.0D);
                this.bot.getLearning().recordNodeFailure(np, node.action(), 18.0f);
            }
        }
    }

    /** Node reached when the bot stands inside the node footprint. */
    private boolean hasReachedNode(ApexPathNode node) {
        BlockPos p = node.pos();
        double hSq = horizDistSq(this.bot.getX(), this.bot.getZ(),
                p.getX() + 0.5D, p.getZ() + 0.5D);
        double dy = Math.abs(this.bot.getY() - p.getY());
        // A PILLAR_UP node starts a block below it: it is reached once the bot stands on the placed block.
        if (node.action() == ApexPathNode.MoveAction.PILLAR_UP && this.bot.getY() < p.getY() - 0.2D) return false;
        // A DIG_MOVE node is not reached until every break target is gone, even if the bot stands
        // inside it.
        if (node.action() == ApexPathNode.MoveAction.DIG_MOVE) {
            for (BlockPos bt : node.breakTargets()) {
                BlockState st = this.bot.level().getBlockState(bt);
                if (!st.isAir() && !ModdedWorldAdapter.safeCollisionShape(this.bot.level(), bt, st, this.bot).isEmpty()) {
                    return false;
                }
            }
        }

        // Direction changes at this node need a tighter tolerance
        boolean sharpTurn = false;
        if (nodeIndex > 0 && nodeIndex + 1 < currentPath.size()) {
            BlockPos prev = currentPath.get(nodeIndex - 1).pos();
            BlockPos next = currentPath.get(nodeIndex + 1).pos();
            int dx1 = Integer.compare(p.getX(), prev.getX());
            int dz1 = Integer.compare(p.getZ(), prev.getZ());
            int dx2 = Integer.compare(next.getX(), p.getX());
            int dz2 = Integer.compare(next.getZ(), p.getZ());
            // Any change in step sign counts as a turn, including diagonal to straight.
            sharpTurn = dx1 != dx2 || dz1 != dz2;
        }

        // The tolerances are 0.22 (about 0.47 blocks) for precise moves, 0.18 (about 0.42) at
        // turns, and 0.36 (0.6) otherwise, with 1.15 blocks vertically.
        double tolSq = (node.action() == ApexPathNode.MoveAction.PARKOUR_JUMP
                || node.action() == ApexPathNode.MoveAction.CROUCH_UNDER
                || node.action() == ApexPathNode.MoveAction.BRIDGE)
                ? 0.22D
                : (sharpTurn ? 0.18D : 0.36D);
        return hSq <= tolSq && dy <= 1.15D;
    }

    private void advanceNode(ServerLevel level) {
        if (currentPath != null && nodeIndex >= 0 && nodeIndex < currentPath.size()) {
            ApexPathNode completed = currentPath.get(nodeIndex);
            this.bot.getLearning().recordNodeSuccess(completed.pos(), completed.action());
        }
        // The failure streak resets after three clean advances since the last failure.
        if (consecutiveFailures > 0 && ++cleanAdvancesSinceFail >= 3) {
            consecutiveFailures = 0;
            cleanAdvancesSinceFail = 0;
        }
        clearDigState(level);
        digCascadeTicks = 0;
        pillarJumped = false;
        nodeTicks = 0;
        noMotionTicks = 0;
        nodeIndex++;

        // With flag 512, clients are resynced on every second node.
        if (this.bot.isAiFlagEnabled(512) && nodeIndex % 2 == 0) {
            LanrerexNetwork.syncPathToTracking(this.bot, currentPath, nodeIndex);
        }
    }

    private int expectedTimeoutFor(ServerLevel level, ApexPathNode node) {
        // Digging/pillaring nodes get extra time per block to break
        if (node.action() == ApexPathNode.MoveAction.DIG_MOVE
                || node.action() == ApexPathNode.MoveAction.PILLAR_UP) {
            // Example: two blocks of 30 break ticks give 55 + 50 + 50 = 155 ticks.
            int sum = 55;
            for (BlockPos bt : node.breakTargets()) {
                sum += ModdedWorldAdapter.computeBreakTicks(level, bt, level.getBlockState(bt), this.bot) + 20;
            }
            return sum;
        }
        if (node.action() == ApexPathNode.MoveAction.DROP_DOWN) return 65;
        return 45;
    }

    private void clearDigState(ServerLevel level) {
        if (activeDigPos != null) {
            // A stage of -1 removes this bot's crack overlay from the block.
            level.destroyBlockProgress(this.bot.getId(), activeDigPos, -1);
            activeDigPos = null;
        }
        digProgress = 0;
        digNeeded = 1;
    }

    /** Adds a penalty to a node (capped at 120). Called from execution-time blockers. */
    public void penalizeNode(BlockPos pos, double penalty) {
        // Penalties add up but never exceed 120. Example: 28 + 28 + 28 + 40 = 124, which is stored
        // as 120.
        long k = pos.asLong();
        double cur = penaltyMap.getOrDefault(k, 0.0D);
        penaltyMap.put(k, Math.min(120.0D, cur + penalty));
    }

    private void decayPenalties() {
        ObjectIterator<Long2DoubleMap.Entry> iter =
                penaltyMap.long2DoubleEntrySet().fastIterator();
        while (iter.hasNext()) {
            Long2DoubleMap.Entry entry = iter.next();
            double next = entry.getDoubleValue() * 0.65D;
            // Entries below 1 are removed so the map does not keep every spot ever penalised.
            if (next < 1.0D) {
                iter.remove();
            } else {
                entry.setValue(next);
            }
        }
    }

    public void stop() {
        // Penalties, the failure streak, the cooldown and door or clutch state survive stop().
        boolean hadPath = currentPath != null && !currentPath.isEmpty();
        if (this.bot.level() instanceof ServerLevel sl) {
            clearDigState(sl);
        }
        // release the continental route tied to this bot
        ContinentalPathPlanner.clearBotRoute(this.bot.getId());

        currentPath   = null;
        requestedGoal = null;
        activeMicroGoal = null;
        macroRoute    = null;
        macroIndex    = 0;
        boundMacroCreatedAt = 0L;
        directSteerTicks = 0;

        nodeIndex     = 0;
        nodeTicks     = 0;
        digCascadeTicks = 0;
        noMotionTicks = 0;
        oscillationStrikes = 0;
        pillarJumped  = false;
        wantsSprint   = false;

        if (hadPath && !this.bot.level().isClientSide() && this.bot.isAiFlagEnabled(512)) {
            LanrerexNetwork.syncPathToTracking(this.bot, null, 0);
        }
        this.bot.haltMovement();

        // The crouch is released only if there is room to stand here.
        if (forceCrouch && ModdedWorldAdapter.canStandAt(this.bot.level(), this.bot.blockPosition(), this.bot)) {
            forceCrouch = false;
            this.bot.setCrouching(false);
        }
    }

    public boolean isActive() {
        // This is true while a goal is set even without a path, for example during direct steering
        // or while waiting out the replan cooldown.
        return (currentPath != null && !currentPath.isEmpty() && nodeIndex < currentPath.size()) || requestedGoal != null;
    }

    public boolean isSwimmingPath() {
        return currentPath != null && !currentPath.isEmpty() && nodeIndex < currentPath.size()
                && currentPath.get(nodeIndex).action() == ApexPathNode.MoveAction.SWIM;
    }

    public boolean isForceCrouching() {
        return forceCrouch;
    }

    public boolean wantsSprint() {
        return wantsSprint;
    }

    public String getDiagnosticsSummary() {
        String act = "IDLE";
        int len = 0;
        boolean partial = false;
        if (currentPath != null && !currentPath.isEmpty()) {
            len = currentPath.size();
            partial = currentPath.isPartial();
            if (nodeIndex < len) act = currentPath.get(nodeIndex).action().name();
        }
        int atlasCells = ContinentalPathPlanner.getAtlasCellCount(this.bot.level().dimension());
        String macroInfo = "";
        if (macroRoute != null && !macroRoute.waypoints().isEmpty()) {
            macroInfo = String.format(" | Highway=%d/%d (%dm stride, %d macro-cells in %.1fms)",
                    Math.min(macroIndex + 1, macroRoute.waypoints().size()),
                    macroRoute.waypoints().size(), macroRoute.stride(),
                    macroRoute.cellsEvaluated(), macroRoute.computeMicros() / 1000.0);
        }
        return String.format("State=%s | Step=%d/%d%s%s | Micro=%d nodes in %.2fms | Atlas=%d cells | Replans=%d",
                act, nodeIndex, len, partial ? " (Horizon)" : "", macroInfo, lastNodesEvaluated,
                lastComputeMicros / 1000.0, atlasCells, totalReplans);
    }

    // ── Macro+Micro Routing ────────────────────────────────────────

    /**
     * Picks the next macro waypoint for the local solver. On a new route, skips past
     * waypoints the bot is already within 18 blocks of; then advances past waypoints
     * within 16 blocks. Without a route, aims 60 blocks toward the goal.
     */
    private BlockPos resolveMacroTarget(ServerLevel level, boolean allowTerraform) {
        ContinentalPathPlanner.ContinentalRoute route = ContinentalPathPlanner.getOrRequestRoute(
                level, this.bot.getId(), this.bot.blockPosition(), requestedGoal, allowTerraform);
        if (route == null || route.waypoints().isEmpty()) {
            // No route yet: head 60 blocks toward the goal at the estimated surface height
            double dx = requestedGoal.getX() + 0.5D - this.bot.getX();
            double dz = requestedGoal.getZ() + 0.5D - this.bot.getZ();
            double dist = Math.hypot(dx, dz);
            // Without a route, targets more than 64 blocks away get an interim target 60 blocks
            // along the straight line, at the sampled or estimated surface height. Nearer targets
            // are aimed at directly.
            if (dist > 64.0D) {
                int hx = Mth.floor(this.bot.getX() + (dx / dist) * 60.0D);
                int hz = Mth.floor(this.bot.getZ() + (dz / dist) * 60.0D);
                int hy = ContinentalPathPlanner.sampleOrEstimateSurfaceY(level, hx, hz, this.bot.getBlockY());
                return new BlockPos(hx, hy, hz);
            }
            return requestedGoal;
        }

        // A route let go (macroRoute null) is bound again, even when it is the same cached one.
        // A new createdAtMs means a new route. The starting waypoint becomes one past the last
        // waypoint (excluding the final one) within 18 blocks, even if nearer ones lie before it.
        if (macroRoute == null || route.createdAtMs() != boundMacroCreatedAt) {
            macroRoute = route;
            boundMacroCreatedAt = route.createdAtMs();
            // On a fresh route, skip waypoints the bot is already near
            int bestIdx = 0;
            List<BlockPos> wps = route.waypoints();
            // The last waypoint is excluded so macroIndex never skips past the final one.
            for (int i = 0; i < wps.size() - 1; i++) {
                BlockPos wp = wps.get(i);
                double dSq = horizDistSq(this.bot.getX(), this.bot.getZ(), wp.getX() + 0.5D, wp.getZ() + 0.5D);
                if (dSq <= 18.0D * 18.0D) bestIdx = i + 1;
            }
            macroIndex = Math.min(bestIdx, wps.size() - 1);
        }

        List<BlockPos> wps = macroRoute.waypoints();
        // Greedy advancement past waypoints already within 16 blocks
        while (macroIndex < wps.size() - 1) {
            BlockPos wp = wps.get(macroIndex);
            double dSq = horizDistSq(this.bot.getX(), this.bot.getZ(), wp.getX() + 0.5D, wp.getZ() + 0.5D);
            if (dSq <= 16.0D * 16.0D) macroIndex++;
            else break;
        }
        BlockPos chosen = wps.get(macroIndex);
        // Once the final waypoint is reached, the real goal is aimed at instead of the waypoint.
        if (macroIndex == wps.size() - 1) {
            return requestedGoal;   // route consumed - micro-A* handles the true target directly
        }

        // If the waypoint's chunk is loaded (and the dimension has no ceiling),
        // correct its Y to the actual surface height
        LevelChunk loaded = level.getChunkSource().getChunkNow(chosen.getX() >> 4, chosen.getZ() >> 4);
        if (loaded != null && !level.dimensionType().hasCeiling()) {
            int exactY = loaded.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    chosen.getX() & 15, chosen.getZ() & 15) + 1;
            return new BlockPos(chosen.getX(), exactY, chosen.getZ());
        }
        return chosen;
    }

    /** Adds chunk tickets around the bot and about 40 blocks ahead toward the current aim point,
     * when forced, when the goal is far, or when no player is near. */
    private void maintainRollingChunkTicket(ServerLevel level, boolean forceImmediate) {
        if (requestedGoal == null) return;
        double goalHorizSq = horizDistSq(this.bot.getX(), this.bot.getZ(),
                requestedGoal.getX() + 0.5D, requestedGoal.getZ() + 0.5D);
        // Tickets are added when forced, when the goal is beyond 48 blocks, or when no player is
        // within 56 blocks.
        boolean farGoal = goalHorizSq > 48.0D * 48.0D;
        boolean farFromPlayers = level.getNearestPlayer(this.bot, 56.0D) == null;
        if (!forceImmediate && !farGoal && !farFromPlayers) return;

        ChunkPos botChunk = this.bot.chunkPosition();
        level.getChunkSource().addTicketWithRadius(CONTINENTAL_NAV_TICKET, botChunk, 3);

        // Lead ticket toward the active aim point so terrain ahead loads early
        BlockPos aim = activeMicroGoal != null ? activeMicroGoal : requestedGoal;
        double dx = aim.getX() + 0.5D - this.bot.getX();
        double dz = aim.getZ() + 0.5D - this.bot.getZ();
        double len = Math.hypot(dx, dz);
        // A second ticket is placed 40 blocks ahead when the aim is over 12 blocks away, unless it
        // lands in the bot's own chunk.
        if (len > 12.0D) {
            int aheadWx = Mth.floor(this.bot.getX() + (dx / len) * 40.0D);
            int aheadWz = Mth.floor(this.bot.getZ() + (dz / len) * 40.0D);
            ChunkPos aheadChunk = new ChunkPos(aheadWx >> 4, aheadWz >> 4);
            if (!aheadChunk.equals(botChunk)) {
                level.getChunkSource().addTicketWithRadius(CONTINENTAL_NAV_TICKET, aheadChunk, 3);
            }
        }
    }

    private ApexPathfinder.PathOptions copyOptions(ApexPathfinder.PathOptions src) {
        // Fields not copied here keep the defaults of a new PathOptions.
        ApexPathfinder.PathOptions c = new ApexPathfinder.PathOptions();
        c.maxNodes         = src.maxNodes;
        c.maxTimeMicros    = src.maxTimeMicros;
        c.heuristicWeight  = src.heuristicWeight;
        c.goalRangeSq      = src.goalRangeSq;
        c.allowParkour     = src.allowParkour;
        c.allowCrouch      = src.allowCrouch;
        c.allowOpenDoors   = src.allowOpenDoors;
        c.allowBreak       = src.allowBreak;
        c.allowPlace       = src.allowPlace;
        c.allowScaffoldFallback = src.allowScaffoldFallback;
        return c;
    }

    private static double horizDistSq(double x1, double z1, double x2, double z2) {
        double dx = x1 - x2;
        double dz = z1 - z2;
        return dx * dx + dz * dz;
    }
}
