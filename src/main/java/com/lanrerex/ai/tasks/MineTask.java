/*
 * Mines a requested number of one ore type through a per-tick state machine: it descends a
 * staircase to a depth set by the ore, digs a two-high main tunnel with paired side branches,
 * turns aside to any matching ore it sees, follows the whole vein, then optionally smelts and
 * finally hands over or deposits the haul. Each tick first does shared upkeep: item pickup,
 * walking back to a resume anchor, lava plugging, torches, the pickaxe check, the ore scan and
 * stuck detection. It then dispatches to one method per phase. The phase methods share
 * dig-progress fields, the ore target and a vein queue. Ore blocks are claimed through
 * SquadCoordinator when targeted, and the claim is released when the block is mined, abandoned,
 * suspended or cancelled.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.SquadCoordinator;
import com.lanrerex.ai.SurvivalParityLogic;
import com.lanrerex.ai.path.ModdedWorldAdapter;
import com.lanrerex.entity.LanrerexEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * State-machine ore miner.
 *
 * <p>Algorithm:
 * <ol>
 *   <li>PREPARE: descend a staircase to target depth.</li>
 *   <li>BRANCH_MAIN: dig a 1×2 tunnel in 64-block legs, turning 90° after each
 *       leg; every 4 steps start a pair of side branches (right, then left).</li>
 *   <li>BRANCH_SIDE: inside each side branch dig up to 8 blocks.</li>
 *   <li>RETURN_SIDE: walk back to the branch point.</li>
 *   <li>MOVE_TO_ORE: navigate to target ore.</li>
 *   <li>MINE_ORE: break ore using correct per-tier tool.</li>
 *   <li>SMELT: smelt raw ores in an active furnace.</li>
 *   <li>RETURN: come back to the owner (or the home base) and deposit.</li>
 * </ol>
 */
public class MineTask extends RoamerTask {

  /**
   * Besides choosing which blocks count as ore, the value fixes the target depth, the block used
   * for the starting pickaxe-tier check, the XP reward and whether a SMELT phase follows.
   */
  public enum TargetOre {
    DIAMOND, IRON, GOLD, COAL, EMERALD, COPPER, LAPIS, REDSTONE, ANCIENT_DEBRIS, ANY
  }

  /**
   * Exactly one phase is active at a time, and tick routes to its method; phaseTick is reset to 0
   * on each transition.
   */
  private enum Phase {
    PREPARE,
    BRANCH_MAIN,
    BRANCH_SIDE,
    RETURN_SIDE,
    MOVE_TO_ORE,
    MINE_ORE,
    SMELT,
    RETURN
  }

  // ---- fields ----
  private final TargetOre ore;
  /**
   * Clamped to at least 1 in the constructor, so a count of 0 or below still mines one block.
   */
  private final int targetCount;
  /**
   * When true, RETURN walks to the owner player and gives them the inventory; when false, RETURN
   * deposits surplus at the shared base near home.
   */
  private final boolean deliverToOwner;
  /**
   * Counts ore blocks whose harvest produced at least one item, not the number of items gained.
   */
  private int collected = 0;
  private Phase phase = Phase.PREPARE;

  // ---- staircase ----
  private int stairDir = 0;
  /**
   * Feet-level tile of the stair step currently being walked to; cleared when the bot stands on it
   * or when the staircase turns.
   */
  private BlockPos stairStepGoal = null;

  // ---- main tunnel ----
  private BlockPos branchOrigin = null;
  /**
   * Tiles walked in the current main leg; at 64 the leg turns, and each multiple of 4 launches a
   * right/left side-branch pair.
   */
  private int mainSteps = 0;
  /**
   * Index into HORIZ_DIRS; adding 1 (masked with & 3) is one clockwise quarter turn, e.g. 3
   * (NORTH) + 1 wraps to 0 (EAST).
   */
  private int mainDir = 0;
  /**
   * mainSteps stays at a multiple of 4 after the bot returns from its side branches until the next
   * tile is reached, so this marker stops the same pair from being launched again.
   */
  private int lastBranchedMainStep = -1;

  /** Rotating side-branch sequencer */
  private boolean completedFirstSide = false;

  // ---- per-side branch ----
  private int sideLen = 0;
  /**
   * Only the first branch of each pair is right; tickReturnSide flips this to false for the
   * second.
   */
  private boolean sideRight = true; // right=clockwise, left=counterclockwise
  /**
   * A side branch ends after 8 tiles, or earlier at an unbreakable block.
   */
  private final int sideMaxLen = 8;
  /**
   * Non-null only while a side-branch pair is in progress; backToBranching uses this to resume
   * RETURN_SIDE rather than BRANCH_MAIN after an ore detour.
   */
  private BlockPos sideOrigin = null; // launch tile for current side

  // ---- tunnel digging state ----
  private enum DigState { DIG_HEAD, DIG_FEET, MOVE }
  /**
   * Two-row tunnel cycle per tile: break the head block, break the feet block, then walk in; reset
   * to DIG_HEAD after each tile, turn or phase change.
   */
  private DigState digState = DigState.DIG_HEAD;
  /**
   * digTarget, digProgress and digNeeded belong to digAndWait, which the staircase uses; they are
   * separate from the digPos fields used by the tunnel.
   */
  private BlockPos digTarget = null;
  private int digProgress = 0;
  private int digNeeded = 1;

  // ---- ore mining ----
  private BlockPos digPos = null;
  /**
   * Break-progress counters for doProgressBreak; digNeed is recomputed whenever the target tile
   * changes.
   */
  private int digProg = 0;
  private int digNeed = 1;
  /**
   * Ore block being walked to or mined; oreDig counts swing ticks against oreNeeded.
   */
  private BlockPos oreTarget = null;
  private int oreDig = 0;
  private int oreNeeded = 1;
  /**
   * Ore positions found by scanVein around a mined block, consumed front to back; cleared whenever
   * the bot gives up and goes back to branching.
   */
  private final Deque<BlockPos> veinQueue = new ArrayDeque<>();
  /**
   * Ore positions the bot got stuck trying to reach; skipped by the scan, the vein search and the
   * queue for the rest of the task.
   */
  private final Set<BlockPos> blacklist = new HashSet<>();

  // ---- misc ----
  private BlockPos startPos = null;
  /**
   * Position at the last observed movement; stuckTick counts consecutive ticks spent at this
   * position while not digging.
   */
  private BlockPos lastPos = null;
  /**
   * Recorded on suspend; on resume, if the bot is more than 3 blocks from it,
   * returningToResumeAnchor makes tick walk back before continuing.
   */
  private BlockPos resumeAnchorPos = null;
  private boolean returningToResumeAnchor = false;
  private int stuckTick = 0;
  /**
   * Ticks since the current phase began, used for periodic messages and for timeouts of 100, 160,
   * 240 and 360 ticks.
   */
  private int phaseTick = 0;
  /**
   * placedOwnFurnace marks a furnace the bot put down itself, which finishSmeltPhase may pick back
   * up.
   */
  private BlockPos furnacePos = null;
  private boolean placedOwnFurnace = false;
  private int smeltTick = 0;
  private boolean smeltInitialized = false;
  /**
   * Fuel carried over between smelted items in survival mode, in half-item units; each smelted
   * item costs 2.
   */
  private int smeltFuelHalfUnits = 0;

  /**
   * Ordered clockwise so that index + 1 turns right.
   */
  private static final Direction[] HORIZ_DIRS =
      {Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.NORTH};

  /**
   * Defaults to handing the mined items to the owner.
   */
  public MineTask(TargetOre ore, int count) { this(ore, count, true); }

  public MineTask(TargetOre ore, int count, boolean deliverToOwner) {
    this.ore = ore;
    this.targetCount = Math.max(1, count);
    this.deliverToOwner = deliverToOwner;
  }

  @Override public String getName() {
    // Shows progress and phase, e.g. "Mining Iron 3/10 [BRANCH_MAIN]".
    return "Mining " + oreName() + " " + collected + "/" + targetCount + " [" + phase + "]";
  }
  public TargetOre getTargetOre()    { return ore; }
  /**
   * Never returns less than 1, even once collected has reached the target.
   */
  public int       getRemainingCount(){ return Math.max(1, targetCount - collected); }
  public boolean   isDeliverToOwner() { return deliverToOwner; }

  // ----------------------------------------------------------------------- lifecycle

  @Override
  public void start(ServerLevel level, LanrerexEntity bot) {
    // Outside the Nether, debris can never be found, so the task fails at once instead of digging.
    if (ore == TargetOre.ANCIENT_DEBRIS && level.dimension() != Level.NETHER) {
      bot.msgOwner("§cAncient Debris only generates in The Nether (Y=15)!");
      fail(); return;
    }
    startPos = bot.blockPosition();
    // The facing's 2D data value is used directly as an index into HORIZ_DIRS, so the staircase
    // and the first main leg start on the same heading.
    stairDir = bot.getDirection().get2DDataValue() & 3;
    mainDir = stairDir;
    phase = Phase.PREPARE;
    phaseTick = 0;

    // Obtains or crafts some pickaxe first, then checks its tier against a representative block of
    // the target ore.
    BotUtils.ensureOrCraftTool(level, bot, BotUtils.ToolKind.PICKAXE,
        bot.getBotBrain().isManualOverrideActive());
    BotUtils.ensurePickaxeForBlock(level, bot, representativeOreBlock(ore));
    bot.msgOwner("Mining " + targetCount + "x " + oreName() + " | Target Y=" + targetDepth(level));
  }

  @Override
  public void tick(ServerLevel level, LanrerexEntity bot) {
    // Incremented before anything else, so the modulo checks below see values from 1 upward.
    phaseTick++;
    BotUtils.collectNearby(level, bot, 3.5);

    // After a resume, for up to 160 ticks and until within 3 blocks (distSqr 9), the tick only
    // walks back to the anchor; SMELT and RETURN skip this.
    if (returningToResumeAnchor && resumeAnchorPos != null && phase != Phase.SMELT && phase != Phase.RETURN) {
      boolean nearAnchor = bot.blockPosition().distSqr(resumeAnchorPos) <= 9;
      if (!nearAnchor && phaseTick <= 160) {
        BotUtils.moveToWithBreaking(level, bot, resumeAnchorPos, 2.5);
        return;
      }
      returningToResumeAnchor = false;
      resumeAnchorPos = null;
    }

    // Upkeep runs once every 20 ticks rather than every tick.
    if (phaseTick % 20 == 0) {
      BotUtils.plugNearbyLava(level, bot, bot.blockPosition());
      BotUtils.placeTorchIfDark(level, bot);
      // With no pickaxe and no way to craft one, mining stops: the bot smelts if the ore needs it
      // and something was collected, otherwise it returns.
      if (!BotUtils.hasAnyPickaxeTool(bot)
          && !BotUtils.ensureOrCraftTool(level, bot, BotUtils.ToolKind.PICKAXE, false)
          && phase != Phase.SMELT && phase != Phase.RETURN) {
        bot.msgOwner("§ePickaxe worn out and out of materials — returning!");
        phase = needsSmeltOre() && collected > 0 ? Phase.SMELT : Phase.RETURN;
        smeltTick = 0;
        smeltInitialized = false;
        phaseTick = 0;
        return;
      }
    }

    // Opportunistic ore scan (unless already busy with ore)
    if (phase != Phase.MINE_ORE && phase != Phase.MOVE_TO_ORE
        && phase != Phase.SMELT && phase != Phase.RETURN) {
      // The scan runs during PREPARE and the branch phases, so a visible ore interrupts digging
      // mid-block and switches the phase to MOVE_TO_ORE.
      BlockPos foundOre = BotUtils.findBlockSpiral(level, bot, 10, 4, this::isOre);
      if (foundOre != null
          && !blacklist.contains(foundOre)
          && !SquadCoordinator.isClaimedByOther(level, bot, foundOre)) {
        // Claiming the block keeps other squad members from targeting the same ore.
        SquadCoordinator.tryClaimBlock(level, bot, foundOre, 240);
        oreTarget = foundOre;
        oreDig = 0;
        oreNeeded = BotUtils.breakTicks(level, foundOre, bot);
        // Dropping the staircase dig target makes digAndWait restart its count if PREPARE resumes
        // on a different block.
        digTarget = null;
        phase = Phase.MOVE_TO_ORE;
        phaseTick = 0;
      }
    }

    BlockPos curPos = bot.blockPosition();
    // Standing still is expected while breaking a block or mining ore, and in SMELT, so those
    // cases do not advance the stuck counter.
    boolean digging = digPos != null || digTarget != null || phase == Phase.MINE_ORE;
    if (curPos.equals(lastPos) && !digging && phase != Phase.SMELT) {
      // After 81 consecutive idle ticks at one position, handleStuck runs and this tick's phase
      // work is skipped.
      if (++stuckTick > 80) { stuckTick = 0; handleStuck(level, bot); return; }
    } else {
      stuckTick = 0;
      lastPos = curPos;
    }

    switch (phase) {
      case PREPARE      -> tickPrepare(level, bot);
      case BRANCH_MAIN  -> tickBranchMain(level, bot);
      case BRANCH_SIDE  -> tickBranchSide(level, bot);
      case RETURN_SIDE  -> tickReturnSide(level, bot);
      case MOVE_TO_ORE  -> tickMoveToOre(level, bot);
      case MINE_ORE     -> tickMineOre(level, bot);
      case SMELT        -> tickSmelt(level, bot);
      case RETURN       -> tickReturn(level, bot);
    }
  }

  // ---------------------------------------------------------------------------
  // PREPARE
  // ---------------------------------------------------------------------------

  private void tickPrepare(ServerLevel level, LanrerexEntity bot) {
    // The descent target is never lower than 5 blocks above the world's minimum Y.
    int minSafeY = level.getMinY() + 5;
    int desiredY = Math.max(minSafeY, targetDepth(level));
    int curY = bot.blockPosition().getY();

    // Depth reached: the current tile becomes the branch origin and all tunnel counters restart
    // before BRANCH_MAIN.
    if (curY <= desiredY) {
      branchOrigin = bot.blockPosition();
      mainSteps = 0; lastBranchedMainStep = -1;
      sideLen = 0; sideOrigin = null;
      stairStepGoal = null;
      bot.msgOwner("Reached Y=" + curY + " — starting bilateral branch mining!");
      phase = Phase.BRANCH_MAIN;
      phaseTick = 0;
      return;
    }

    if (phaseTick % 80 == 0) bot.msgOwner("Descending staircase: Y=" + curY + " → Y=" + desiredY);
    // Clearing the goal once it is reached lets the next call plan the following step.
    if (stairStepGoal != null && bot.blockPosition().equals(stairStepGoal)) stairStepGoal = null;

    // Size-aware descent: bot is 2 blocks tall, needs 3-block vertical clearance
    BlockPos base = bot.blockPosition();
    // Each stair step goes one tile forward and one tile down: aheadFeet becomes the new feet
    // tile, ahead the new head tile, and aheadHead gives clearance above the head while moving
    // down.
    Direction dir = HORIZ_DIRS[stairDir & 3];
    BlockPos ahead      = base.relative(dir);
    BlockPos aheadHead  = ahead.above();     // shoulder/head row
    BlockPos aheadFeet  = ahead.below();     // feet level
    BlockPos aheadFloor = ahead.below(2);    // floor to tread on

    // Bounds + ensure floor isn't void
    if (!level.isInWorldBounds(aheadFloor) || !level.isLoaded(ahead)) {
      stairDir = (stairDir + 1) & 3;
      stairStepGoal = null;
      return;
    }

    // Lava is plugged around all three rows before any of them is checked or opened.
    BotUtils.plugNearbyLava(level, bot, aheadHead);
    BotUtils.plugNearbyLava(level, bot, ahead);
    BotUtils.plugNearbyLava(level, bot, aheadFeet);

    // Safety: never dig into unbreakable obstacles
    if (isUnbreakableObstacle(level, aheadHead) || isUnbreakableObstacle(level, ahead)
        || isUnbreakableObstacle(level, aheadFeet)
        || ModdedWorldAdapter.isScorchingFluid(level.getFluidState(aheadFloor))) {
      // A quarter turn is tried next tick; this repeats until a breakable heading is found.
      stairDir = (stairDir + 1) & 3;
      stairStepGoal = null;
      return;
    }

    // Clear all three rows before stepping: head, feet, then floor-adjacent
    if (!level.isEmptyBlock(aheadHead) && BotUtils.isBreakable(level, aheadHead)) {
      // Only one block is worked on per call, and the method returns until it breaks, so the rows
      // open top-down across several ticks.
      digAndWait(level, bot, aheadHead);
      return;
    }
    if (!level.isEmptyBlock(ahead) && BotUtils.isBreakable(level, ahead)) {
      digAndWait(level, bot, ahead);
      return;
    }
    if (!level.isEmptyBlock(aheadFeet) && BotUtils.isBreakable(level, aheadFeet)) {
      digAndWait(level, bot, aheadFeet);
      return;
    }

    // Path clear — ensure solid floor to tread on, then step
    BlockState floorState = level.getBlockState(aheadFloor);
    // An air or replaceable floor gets a filler block, so the bot has something to step onto.
    if (floorState.isAir() || floorState.canBeReplaced()) {
      placeTunnelSupportBlock(level, bot, aheadFloor);
    }
    stairStepGoal = aheadFeet;
    BotUtils.facePos(bot, aheadFeet);
    // Walks to the centre of the lower tile; the next call sees the goal reached by comparing
    // block positions.
    bot.getMoveControl().setWantedPosition(aheadFeet.getX() + 0.5, aheadFeet.getY(), aheadFeet.getZ() + 0.5, 1.15);
  }

  /**
   * The fluid check comes first because lava is replaceable and would otherwise pass the air test.
   */
  private static boolean isUnbreakableObstacle(ServerLevel level, BlockPos pos) {
    BlockState st = level.getBlockState(pos);
    if (ModdedWorldAdapter.isScorchingFluid(level.getFluidState(pos))) return true;
    if (st.isAir() || st.canBeReplaced()) return false;
    return !BotUtils.isBreakable(level, pos);
  }

  /**
   * Place a floor tile from the first available filler block in inventory; does nothing if none.
   */
  private static void placeTunnelSupportBlock(ServerLevel level, LanrerexEntity bot, BlockPos floorPos) {
    // Tried in this order; the first item the bot can actually consume is placed.
    Item[] candidates = {Items.COBBLESTONE, Items.COBBLED_DEEPSLATE, Items.DIRT, Items.NETHERRACK,
        Items.STONE};
    for (Item item : candidates) {
      if (bot.consumeOneItem(item)) {
        Block block = Block.byItem(item);
        // Guards against an item with no block form, which would otherwise place air.
        if (block != Blocks.AIR) {
          // UPDATE_ALL both sends a block update and syncs the change to clients.
          level.setBlock(floorPos, block.defaultBlockState(), Block.UPDATE_ALL);
          return;
        }
      }
    }
  }

  /**
   * Called once per tick. The crack overlay is progress scaled to stages 0–9, e.g. digNeed 20 and
   * digProg 10 give 10/20*9 = 4.5, shown as stage 4. A finished block advances digState from head
   * to feet, or from feet to move.
   */
  private void doProgressBreak(ServerLevel level, LanrerexEntity bot, BlockPos pos) {
    if (!pos.equals(digPos)) {
      digPos = pos; digProg = 0;
      digNeed = BotUtils.breakTicks(level, pos, bot);
    }
    BotUtils.facePos(bot, pos);
    bot.swingMainHand();
    digProg++;
    level.destroyBlockProgress(bot.getId(), pos,
        (int) Math.min(9, (float) digProg / Math.max(1, digNeed) * 9));
    if (digProg >= digNeed) {
      BotUtils.harvestBlockToInventory(level, bot, pos);
      if (digState == DigState.DIG_HEAD) {
        digState = DigState.DIG_FEET;
      } else if (digState == DigState.DIG_FEET) {
        digState = DigState.MOVE;
      }
      digPos = null; digProg = 0;
    }
  }

  // ---------------------------------------------------------------------------
  // BRANCH_MAIN
  // ---------------------------------------------------------------------------

  private void tickBranchMain(ServerLevel level, LanrerexEntity bot) {
    // After 64 tiles the leg ends where the bot stands, turns clockwise and starts counting again.
    if (mainSteps >= 64) {
      branchOrigin = bot.blockPosition();
      mainDir = (mainDir + 1) & 3;
      mainSteps = 0;
      lastBranchedMainStep = -1;
      digState = DigState.DIG_HEAD;
      digPos = null; digProg = 0;
      bot.msgOwner("Main tunnel leg complete — rotating 90° to fresh rock!");
    }

    // Fires at steps 4, 8, 12 and so on, never at 0, and only once per value thanks to
    // lastBranchedMainStep.
    if (mainSteps > 0 && mainSteps % 4 == 0
        && lastBranchedMainStep != mainSteps) {
      lastBranchedMainStep = mainSteps;
      completedFirstSide = false;
      sideRight = true;
      sideLen = 0;
      // Both branches of the pair start and end on this main-tunnel tile.
      sideOrigin = bot.blockPosition();
      phase = Phase.BRANCH_SIDE;
      digState = DigState.DIG_HEAD;
      digPos = null; digProg = 0;
      phaseTick = 0;
      return;
    }

    Direction dir = HORIZ_DIRS[mainDir & 3];
    BlockPos cur = bot.blockPosition();
    BlockPos nextFeet = cur.relative(dir);
    BlockPos nextHead = nextFeet.above();
    // A blocked heading turns the main tunnel clockwise without resetting mainSteps.
    if (isUnbreakableObstacle(level, nextHead) || isUnbreakableObstacle(level, nextFeet)) {
      mainDir = (mainDir + 1) & 3;
      digState = DigState.DIG_HEAD; digPos = null; digProg = 0;
      return;
    }
    stepTunnel(level, bot, nextFeet, nextHead, true);
  }

  // ---------------------------------------------------------------------------
  // BRANCH_SIDE / RETURN_SIDE
  // ---------------------------------------------------------------------------

  private void tickBranchSide(ServerLevel level, LanrerexEntity bot) {
    // A full-length branch returns to its origin.
    if (sideLen >= sideMaxLen) {
      enterReturnSide();
      return;
    }

    Direction mainDirection = HORIZ_DIRS[mainDir & 3];
    // Right is clockwise of the main heading and left is counter-clockwise, so the pair runs
    // perpendicular to the tunnel on both sides.
    Direction sideDirection = sideRight ? mainDirection.getClockWise() : mainDirection.getCounterClockWise();

    BlockPos cur = bot.blockPosition();
    BlockPos nextFeet = cur.relative(sideDirection);
    BlockPos nextHead = nextFeet.above();
    // An unbreakable block ends the branch early, and the bot walks back.
    if (isUnbreakableObstacle(level, nextHead) || isUnbreakableObstacle(level, nextFeet)) {
      enterReturnSide();
      return;
    }
    stepTunnel(level, bot, nextFeet, nextHead, false);
  }

  private void enterReturnSide() {
    phase = Phase.RETURN_SIDE;
    digState = DigState.DIG_HEAD;
    digPos = null; digProg = 0;
    phaseTick = 0;
  }

  private void tickReturnSide(ServerLevel level, LanrerexEntity bot) {
    if (sideOrigin == null) { phase = Phase.BRANCH_MAIN; phaseTick = 0; return; }
    // Counts as arrived when within 1.5 blocks (distSqr 2.25), when the move helper returns true,
    // or after 100 ticks, so an unreachable origin cannot hold the bot forever.
    boolean arrived = bot.blockPosition().distSqr(sideOrigin) <= 2.25
        || BotUtils.moveToWithBreaking(level, bot, sideOrigin, 1.5)
        || phaseTick > 100;
    if (arrived) {
      // The first arrival follows the right branch and starts the left one; the second arrival
      // ends the pair and resumes the main tunnel.
      if (!completedFirstSide) {
        completedFirstSide = true;
        sideRight = false;
        sideLen = 0;
        digState = DigState.DIG_HEAD;
        digPos = null; digProg = 0;
        phase = Phase.BRANCH_SIDE;
        phaseTick = 0;
      } else {
        sideOrigin = null;
        digState = DigState.DIG_HEAD;
        digPos = null; digProg = 0;
        phase = Phase.BRANCH_MAIN;
        phaseTick = 0;
      }
    }
  }

  private void stepTunnel(ServerLevel level, LanrerexEntity bot, BlockPos nextFeet, BlockPos nextHead, boolean isMain) {
    BotUtils.plugNearbyLava(level, bot, nextHead);
    BotUtils.plugNearbyLava(level, bot, nextFeet);

    // Arrow cases do not fall through, so each call performs one stage; finding a row already
    // empty still costs one tick to advance.
    switch (digState) {
      case DIG_HEAD -> {
        if (!level.isEmptyBlock(nextHead) && BotUtils.isBreakable(level, nextHead)) {
          doProgressBreak(level, bot, nextHead);
        } else {
          digState = DigState.DIG_FEET;
          digPos = null; digProg = 0;
        }
      }
      case DIG_FEET -> {
        if (!level.isEmptyBlock(nextFeet) && BotUtils.isBreakable(level, nextFeet)) {
          doProgressBreak(level, bot, nextFeet);
        } else {
          digState = DigState.MOVE;
          digPos = null; digProg = 0;
        }
      }
      case MOVE -> {
        // A missing floor under the next tile is filled before stepping, so the tunnel never drops
        // into a gap.
        BlockState belowNext = level.getBlockState(nextFeet.below());
        if (belowNext.isAir() || belowNext.canBeReplaced()) {
          placeTunnelSupportBlock(level, bot, nextFeet.below());
        }
        BotUtils.facePos(bot, nextFeet);
        bot.getMoveControl().setWantedPosition(nextFeet.getX() + 0.5, nextFeet.getY(), nextFeet.getZ() + 0.5, 1.2);
        // Jumps only when the target tile is above the bot's current block Y.
        if (nextFeet.getY() > bot.getBlockY()) BotUtils.tryJump(bot);
        // Step counters only advance once the bot's block position is the target tile, so movement
        // may take several ticks.
        if (bot.blockPosition().equals(nextFeet)) {
          if (isMain) {
            mainSteps++;
            // Reports progress every 8 main steps.
            if (mainSteps % 8 == 0)
              bot.msgOwner("Tunnel " + mainSteps + "/64 | " + collected + "/" + targetCount);
          } else {
            sideLen++;
          }
          digState = DigState.DIG_HEAD;
          digPos = null; digProg = 0;
        }
      }
    }
  }

  // ---------------------------------------------------------------------------
  // MOVE_TO_ORE
  // ---------------------------------------------------------------------------

  private void tickMoveToOre(ServerLevel level, LanrerexEntity bot) {
    // A lost or blacklisted target sends the bot back to the branching phases.
    if (oreTarget == null || blacklist.contains(oreTarget)) { backToBranching(); return; }
    // The target stopped being ore, e.g. it was mined by someone else, so the next queued vein
    // block is taken instead.
    if (!isOre(level.getBlockState(oreTarget)) && !veinQueue.contains(oreTarget)) {
      if (!veinQueue.isEmpty()) {
        oreTarget = veinQueue.poll(); oreDig = 0;
        oreNeeded = BotUtils.breakTicks(level, oreTarget, bot);
      } else { backToBranching(); }
      return;
    }
    // Mining starts only once the move helper reports arrival within 3.5, and break time is
    // recomputed at that point.
    if (BotUtils.moveToWithBreaking(level, bot, oreTarget, 3.5)) {
      oreDig = 0; oreNeeded = BotUtils.breakTicks(level, oreTarget, bot);
      phase = Phase.MINE_ORE; phaseTick = 0;
    }
  }

  // ---------------------------------------------------------------------------
  // MINE_ORE
  // ---------------------------------------------------------------------------

  private void tickMineOre(ServerLevel level, LanrerexEntity bot) {
    // When the block is gone, the bot moves on to the vein queue or goes back to branching.
    if (oreTarget == null || !isOre(level.getBlockState(oreTarget))) {
      nextOreOrBack(level, bot); return;
    }

    BlockState targetOreState = level.getBlockState(oreTarget);
    // If the current tools cannot harvest this ore, the whole vein is left intact: the claim and
    // overlay are cleared, the queue is dropped, and the task moves to SMELT or RETURN early.
    if (!BotUtils.ensurePickaxeForBlock(level, bot, targetOreState)) {
      SquadCoordinator.releaseClaim(oreTarget);
      level.destroyBlockProgress(bot.getId(), oreTarget, -1);
      oreTarget = null;
      veinQueue.clear();
      bot.msgOwner("§eCannot harvest " + oreName() + " without a higher-tier Pickaxe — preserving ore vein!");
      phase = needsSmeltOre() && collected > 0 ? Phase.SMELT : Phase.RETURN;
      smeltTick = 0;
      smeltInitialized = false;
      phaseTick = 0;
      return;
    }

    // Out of reach? Go back
    if (bot.getEyePosition().distanceToSqr(Vec3.atCenterOf(oreTarget)) > 32) {
      // A squared eye-to-centre distance over 32 (about 5.7 blocks) means the ore is out of reach;
      // the bot walks closer and restarts the break.
      phase = Phase.MOVE_TO_ORE; oreDig = 0; return;
    }

    BotUtils.facePos(bot, oreTarget);
    bot.swingMainHand();
    oreDig++;
    // Same 0–9 scaling as the tunnel, e.g. oreNeeded 30 and oreDig 15 give stage 4.
    int prog = (int) Math.min(9, (float) oreDig / Math.max(1, oreNeeded) * 9);
    level.destroyBlockProgress(bot.getId(), oreTarget, prog);

    if (oreDig >= oreNeeded) {
      // Stage -1 removes the crack overlay before the block is harvested.
      level.destroyBlockProgress(bot.getId(), oreTarget, -1);
      int harvested = BotUtils.harvestBlockToInventory(level, bot, oreTarget);
      SquadCoordinator.releaseClaim(oreTarget);
      bot.getBotBrain().getMemory().forget(oreTarget);
      // Only a harvest that yielded items counts toward the target.
      if (harvested > 0) {
        collected++;
        // Diamond, emerald and debris targets earn 12 XP per block; all other targets earn 5.
        int xpReward = (ore == TargetOre.DIAMOND || ore == TargetOre.EMERALD || ore == TargetOre.ANCIENT_DEBRIS)
            ? 12 : 5;
        bot.addXp(xpReward);
        bot.msgOwner("§b" + collected + "/" + targetCount + " " + oreName() + "§r (Y=" + oreTarget.getY() + ") §7+" + xpReward + " XP");
        // Also fires when an ANY search happens to break a diamond or debris block.
        if (ore == TargetOre.DIAMOND || ore == TargetOre.ANCIENT_DEBRIS ||
            targetOreState.is(net.minecraft.world.level.block.Blocks.DIAMOND_ORE) ||
            targetOreState.is(net.minecraft.world.level.block.Blocks.DEEPSLATE_DIAMOND_ORE) ||
            targetOreState.is(net.minecraft.world.level.block.Blocks.ANCIENT_DEBRIS)) {
          bot.triggerSituationalVoice("You just discovered and mined " + oreName() + " at Y=" + oreTarget.getY() + "!");
        }
      }
      // The vein is searched from the mined position before oreTarget is cleared, filling
      // veinQueue for nextOreOrBack.
      scanVein(level, oreTarget);
      oreTarget = null; oreDig = 0;
      // Reaching the target goes straight to SMELT or RETURN and leaves any rest of the vein
      // unmined.
      if (collected >= targetCount) {
        phase = needsSmeltOre() ? Phase.SMELT : Phase.RETURN;
        smeltTick = 0; smeltInitialized = false; phaseTick = 0;
        bot.msgOwner("Done collecting! " + (needsSmeltOre() ? "Smelting raw ores..." : "Returning..."));
        return;
      }
      nextOreOrBack(level, bot);
    }
  }

  /**
   * Drains the queue, skipping blacklisted or no-longer-ore positions, and stops at the first
   * valid block.
   */
  private void nextOreOrBack(ServerLevel level, LanrerexEntity bot) {
    while (!veinQueue.isEmpty()) {
      BlockPos next = veinQueue.poll();
      if (!blacklist.contains(next) && isOre(level.getBlockState(next))) {
        oreTarget = next; oreNeeded = BotUtils.breakTicks(level, next, bot);
        oreDig = 0; phase = Phase.MOVE_TO_ORE; return;
      }
    }
    backToBranching();
  }

  // ---------------------------------------------------------------------------
  // SMELT
  // ---------------------------------------------------------------------------

  private void tickSmelt(ServerLevel level, LanrerexEntity bot) {
    smeltTick++;
    // Runs once per SMELT entry, because every path into SMELT resets smeltInitialized.
    if (!smeltInitialized) {
      smeltInitialized = true;
      placedOwnFurnace = false;
      // The search for an existing furnace or blast furnace near the bot comes before placing one.
      furnacePos = BotUtils.findBlockSpiral(level, bot, 8, 2,
          s -> s.is(Blocks.FURNACE) || s.is(Blocks.BLAST_FURNACE));

      if (furnacePos == null) {
        // A furnace item is used if present; otherwise 8 cobblestone-type items are consumed in
        // place of a furnace.
        boolean hasFurnaceItem = bot.consumeOneItem(Items.FURNACE);
        if (!hasFurnaceItem) {
          java.util.function.Predicate<ItemStack> cobble = BotUtils::isCobblestoneItem;
          if (BotUtils.countMatching(bot, cobble) >= 8) {
            BotUtils.consumeMatching(bot, cobble, 8);
            hasFurnaceItem = true;
          }
        }
        if (hasFurnaceItem) {
          BlockPos placeSpot = findAdjacentSupportedSpot(level, bot.blockPosition());
          if (placeSpot != null) {
            level.setBlock(placeSpot, Blocks.FURNACE.defaultBlockState(), Block.UPDATE_ALL);
            furnacePos = placeSpot;
            placedOwnFurnace = true;
          } else {
            // With no valid spot, the bot is given a furnace item, including when the cobblestone
            // was already consumed.
            bot.addToInventory(new ItemStack(Items.FURNACE));
          }
        }
      }
      bot.msgOwner("Smelting " + oreName() + "...");
    }

    if (furnacePos != null) {
      // Walking toward the furnace continues every tick while smelting.
      BotUtils.moveToWithBreaking(level, bot, furnacePos, 3.0);
    }
    if (smeltTick % 15 == 0) bot.swingMainHand();

    // Only iron, gold and copper have raw items; for any other ore this matches nothing, so the
    // phase ends at once.
    Predicate<ItemStack> rawPred = switch (ore) {
      case IRON -> (ItemStack s) -> s.is(Items.RAW_IRON) || s.is(Items.IRON_ORE)
          || s.is(Items.DEEPSLATE_IRON_ORE);
      case GOLD -> (ItemStack s) -> s.is(Items.RAW_GOLD) || s.is(Items.GOLD_ORE)
          || s.is(Items.DEEPSLATE_GOLD_ORE);
      case COPPER -> (ItemStack s) -> s.is(Items.RAW_COPPER) || s.is(Items.COPPER_ORE)
          || s.is(Items.DEEPSLATE_COPPER_ORE);
      default -> (ItemStack s) -> false;
    };
    Item ingot = switch (ore) {
      case GOLD -> Items.GOLD_INGOT;
      case COPPER -> Items.COPPER_INGOT;
      default -> Items.IRON_INGOT;
    };

    // The furnace must still be loaded and still be a furnace or blast furnace; otherwise no
    // smelting takes place.
    BlockState furnaceState = furnacePos != null && level.isLoaded(furnacePos)
        ? level.getBlockState(furnacePos) : Blocks.AIR.defaultBlockState();
    boolean hasActiveFurnace = furnaceState.is(Blocks.FURNACE) || furnaceState.is(Blocks.BLAST_FURNACE);

    // Survival mode smelts one item per per-item duration and pays fuel for each item; other modes
    // do one batch below.
    if (bot.isSurvivalPlayerMode()) {
      int rawAvailable = BotUtils.countMatching(bot, rawPred);
      if (!hasActiveFurnace || rawAvailable <= 0) {
        finishSmeltPhase(level, bot);
        return;
      }
      int perItemTicks = SurvivalParityLogic.computeSurvivalSmeltTicks(
          furnaceState.is(Blocks.BLAST_FURNACE), false, false, true, false);
      // smeltTick restarts after each item, so every item waits the full duration.
      if (smeltTick < perItemTicks) return;
      smeltTick = 0;
      if (!consumeOneItemFuelHalfUnits(bot)) {
        bot.msgOwner("§eOut of fuel for smelting raw " + oreName() + " — keeping remaining raw ore!");
        finishSmeltPhase(level, bot);
        return;
      }
      // Fuel has already been charged for this item even if consuming the raw item fails.
      if (BotUtils.consumeMatching(bot, rawPred, 1) == 1) {
        bot.addToInventory(new ItemStack(ingot, 1));
      }
      if (BotUtils.countMatching(bot, rawPred) <= 0) {
        finishSmeltPhase(level, bot);
      }
      return;
    }

    // Non-survival mode waits 80 ticks, then converts as many raw items as the available fuel
    // covers in one step.
    if (smeltTick >= 80) {
      int rawAvailable = BotUtils.countMatching(bot, rawPred);
      if (hasActiveFurnace && rawAvailable > 0) {
        int maxByFuel = consumeSmeltFuelUpTo(bot, rawAvailable);
        if (maxByFuel > 0) {
          int smelted = BotUtils.consumeMatching(bot, rawPred, maxByFuel);
          if (smelted > 0) {
            bot.addToInventory(new ItemStack(ingot, smelted));
            bot.msgOwner("Smelted " + smelted + "x " + ingot.getDescriptionId().replace("item.minecraft.", ""));
          }
        } else {
          bot.msgOwner("§eNo fuel available to smelt raw " + oreName() + " — keeping raw ore!");
        }
      }
      finishSmeltPhase(level, bot);
    }
  }

  private void finishSmeltPhase(ServerLevel level, LanrerexEntity bot) {
    // The bot's own furnace is broken and returned as an item only if its block entity is not a
    // container or is empty; the phase always moves on to RETURN.
    if (placedOwnFurnace && furnacePos != null && level.getBlockState(furnacePos).is(Blocks.FURNACE)) {
      if (!(level.getBlockEntity(furnacePos) instanceof Container c) || c.isEmpty()) {
        level.destroyBlock(furnacePos, false, bot);
        bot.addToInventory(new ItemStack(Items.FURNACE));
      }
      placedOwnFurnace = false;
    }
    furnacePos = null;
    smeltTick = 0;
    smeltInitialized = false;
    phase = Phase.RETURN; phaseTick = 0;
  }

  /** Consumes fuel for one smelted item; fuel is tracked in half-item units (2 per item). */
  private boolean consumeOneItemFuelHalfUnits(LanrerexEntity bot) {
    // Fuel is tried in a fixed order and worth, in half-item units: coal block 160 (80 items),
    // coal or charcoal 16 (8 items), blaze rod 24 (12), plank 3 (1.5), stick 1 (0.5). For example,
    // one coal gives 16; the first item leaves 14, so the next 7 items need no new fuel.
    while (smeltFuelHalfUnits < 2) {
      if (bot.consumeOneItem(Items.COAL_BLOCK)) {
        smeltFuelHalfUnits += 160;
        continue;
      }
      if (BotUtils.consumeMatching(bot, s -> s.is(Items.COAL) || s.is(Items.CHARCOAL), 1) == 1) {
        smeltFuelHalfUnits += 16;
        continue;
      }
      if (bot.consumeOneItem(Items.BLAZE_ROD)) {
        smeltFuelHalfUnits += 24;
        continue;
      }
      // With no planks, logs are turned into planks before planks are tried.
      if (BotUtils.countTagItems(bot, ItemTags.PLANKS) <= 0) {
        BotUtils.craftPlanksFromLogs(bot, 2);
      }
      if (BotUtils.consumeMatching(bot, s -> s.is(ItemTags.PLANKS), 1) == 1) {
        smeltFuelHalfUnits += 3;
        continue;
      }
      if (bot.consumeOneItem(Items.STICK)) {
        smeltFuelHalfUnits += 1; // half an item
        continue;
      }
      // Fails with fewer than 2 units left; those units stay stored for a later call.
      return false;
    }
    smeltFuelHalfUnits -= 2;
    return true;
  }

  private static BlockPos findAdjacentSupportedSpot(ServerLevel level, BlockPos origin) {
    // Returns the first horizontal neighbour that is empty or replaceable and stands on a non-air
    // block with no fluid, or null if none does.
    for (Direction dir : Direction.Plane.HORIZONTAL) {
      BlockPos cand = origin.relative(dir);
      if ((!level.isEmptyBlock(cand) && !level.getBlockState(cand).canBeReplaced())
          || level.getBlockState(cand.below()).isAir()
          || !level.getFluidState(cand.below()).isEmpty()) continue;
      return cand;
    }
    return null;
  }

  private static int consumeSmeltFuelUpTo(LanrerexEntity bot, int desiredItems) {
    // Batch fuel: each coal or charcoal covers 8 items, a blaze rod 12, a plank 2. Surplus
    // coverage is not kept, e.g. 10 raw items burn 2 coal (16) and the result is 10.
    int covered = 0;
    while (covered < desiredItems && (BotUtils.countItem(bot, Items.COAL) > 0
        || BotUtils.countItem(bot, Items.CHARCOAL) > 0)
        && BotUtils.consumeMatching(bot, s -> s.is(Items.COAL) || s.is(Items.CHARCOAL), 1) == 1) {
      covered += 8;
    }
    while (covered < desiredItems && BotUtils.countItem(bot, Items.BLAZE_ROD) > 0 && bot.consumeOneItem(Items.BLAZE_ROD)) {
      covered += 12;
    }
    // Planks are crafted from logs when none are left, so logs also count as fuel here.
    while (covered < desiredItems && (BotUtils.countTagItems(bot, ItemTags.PLANKS) > 0
        || BotUtils.craftPlanksFromLogs(bot, 2))
        && BotUtils.consumeMatching(bot, s -> s.is(ItemTags.PLANKS), 1) == 1) {
      covered += 2;
    }
    return Math.min(desiredItems, covered);
  }

  // ---------------------------------------------------------------------------
  // RETURN
  // ---------------------------------------------------------------------------

  private void tickReturn(ServerLevel level, LanrerexEntity bot) {
    // A wider pickup radius than tick's 3.5 gathers drops left near the tunnel.
    BotUtils.collectNearby(level, bot, 4.0);

    if (!deliverToOwner) {
      BlockPos home = bot.getHomePos();
      // A MINER-role bot within 64 blocks of home walks to within 5 blocks (distSqr 25) for up to
      // 240 ticks, then deposits; other bots deposit only if already within 16 blocks. Either way
      // the task then finishes.
      if (home != null && bot.getSquadRole() == LanrerexEntity.SquadRole.MINER
          && bot.blockPosition().distSqr(home) <= 64 * 64) {
        if (bot.blockPosition().distSqr(home) > 25 && phaseTick < 240) {
          BotUtils.moveToWithBreaking(level, bot, home, 3.5);
          return;
        }
        SquadCoordinator.depositSurplusToSharedBase(level, bot);
      } else if (home != null && bot.blockPosition().distSqr(home) <= 256) {
        SquadCoordinator.depositSurplusToSharedBase(level, bot);
      }
      finish();
      return;
    }

    Player player = bot.getOwnerPlayer();
    // With the owner absent or in another dimension, the bot walks back to where it started for up
    // to 240 ticks, then finishes.
    if (player == null || player.level() != level) {
      if (startPos != null && bot.blockPosition().distSqr(startPos) > 4 && phaseTick < 240) {
        BotUtils.moveToWithBreaking(level, bot, startPos, 2.0);
      } else {
        finish();
      }
      return;
    }

    // Hands over the inventory once within 3 blocks, or after 360 ticks even if still far away.
    if (bot.distanceToSqr(player) > 9.0 && phaseTick < 360) {
      BotUtils.moveToWithBreaking(level, bot, player.blockPosition(), 2.5);
      return;
    }
    bot.giveInventoryToPlayer(player);
    finish();
  }

  // ---------------------------------------------------------------------------
  // HELPERS
  // ---------------------------------------------------------------------------

  private void digAndWait(ServerLevel level, LanrerexEntity bot, BlockPos pos) {
    // Same counting scheme as doProgressBreak, but on its own fields, and it does not touch
    // digState.
    if (!pos.equals(digTarget)) {
      digTarget = pos; digProgress = 0;
      digNeeded = BotUtils.breakTicks(level, pos, bot);
    }
    BotUtils.facePos(bot, pos);
    bot.swingMainHand();
    digProgress++;
    level.destroyBlockProgress(bot.getId(), pos,
        (int) Math.min(9, (float) digProgress / Math.max(1, digNeeded) * 9));
    if (digProgress >= digNeeded) {
      BotUtils.harvestBlockToInventory(level, bot, pos);
      digTarget = null; digProgress = 0;
    }
  }

  private void backToBranching() {
    oreTarget = null; veinQueue.clear();
    // A side pair in progress is finished first; otherwise the main tunnel continues, and before
    // any tunnel exists the descent resumes.
    if (sideOrigin != null) phase = Phase.RETURN_SIDE;
    else if (branchOrigin != null) phase = Phase.BRANCH_MAIN;
    else phase = Phase.PREPARE;
    phaseTick = 0;
  }

  private void handleStuck(ServerLevel level, LanrerexEntity bot) {
    // Breaks the head-level block ahead, or failing that the feet-level one, instantly; if neither
    // is breakable, both headings turn clockwise.
    BlockPos ahead = bot.blockPosition().relative(bot.getDirection());
    if (BotUtils.isBreakable(level, ahead.above())) {
      BotUtils.harvestBlockToInventory(level, bot, ahead.above());
    } else if (BotUtils.isBreakable(level, ahead)) {
      BotUtils.harvestBlockToInventory(level, bot, ahead);
    } else {
      stairDir = (stairDir + 1) & 3;
      mainDir = (mainDir + 1) & 3;
    }
    // An ore target the bot got stuck on is blacklisted and released, so it is never chosen again.
    if (oreTarget != null) {
      blacklist.add(oreTarget);
      SquadCoordinator.releaseClaim(oreTarget);
      oreTarget = null;
      backToBranching();
    }
  }

  private void scanVein(ServerLevel level, BlockPos center) {
    // A breadth-first search over all 26 neighbours that stops after 64 visited positions. The
    // mined centre itself is visited first. A position reached from two cells can be queued twice,
    // and nextOreOrBack skips it once it is no longer ore.
    Set<BlockPos> visited = new HashSet<>();
    Deque<BlockPos> bfs = new ArrayDeque<>();
    bfs.add(center);
    while (!bfs.isEmpty() && visited.size() < 64) {
      BlockPos cur = bfs.poll();
      if (!visited.add(cur)) continue;
      for (int dx = -1; dx <= 1; dx++)
        for (int dy = -1; dy <= 1; dy++)
          for (int dz = -1; dz <= 1; dz++) {
            if (dx == 0 && dy == 0 && dz == 0) continue;
            BlockPos nb = cur.offset(dx, dy, dz);
            if (!visited.contains(nb) && isOre(level.getBlockState(nb)) && !blacklist.contains(nb)) {
              veinQueue.add(nb);
              bfs.add(nb);
            }
          }
    }
  }

  private boolean isOre(BlockState s) {
    return ModdedWorldAdapter.matchesTargetOre(s, ore);
  }

  /**
   * Used for the tier check at start; ANY maps to stone, so any pickaxe passes.
   */
  private static BlockState representativeOreBlock(TargetOre t) {
    return switch (t) {
      case DIAMOND -> Blocks.DIAMOND_ORE.defaultBlockState();
      case IRON -> Blocks.IRON_ORE.defaultBlockState();
      case GOLD -> Blocks.GOLD_ORE.defaultBlockState();
      case COAL -> Blocks.COAL_ORE.defaultBlockState();
      case EMERALD -> Blocks.EMERALD_ORE.defaultBlockState();
      case COPPER -> Blocks.COPPER_ORE.defaultBlockState();
      case LAPIS -> Blocks.LAPIS_ORE.defaultBlockState();
      case REDSTONE -> Blocks.REDSTONE_ORE.defaultBlockState();
      case ANCIENT_DEBRIS -> Blocks.ANCIENT_DEBRIS.defaultBlockState();
      case ANY -> Blocks.STONE.defaultBlockState();
    };
  }

  /**
   * In the Nether, debris targets Y 15 and every other ore targets Y 32; tickPrepare raises any
   * value below the world floor plus 5.
   */
  private int targetDepth(ServerLevel level) {
    if (level.dimension() == Level.NETHER) return ore == TargetOre.ANCIENT_DEBRIS ? 15 : 32;
    return switch (ore) {
      case DIAMOND -> -58;
      case IRON -> 16;
      case GOLD -> -16;
      case COAL -> 48;
      case EMERALD -> -16;
      case COPPER -> 48;
      case LAPIS -> 0;
      case REDSTONE -> -58;
      case ANCIENT_DEBRIS -> 15;
      case ANY -> -32;
    };
  }

  // ---------------------------------------------------------------------------
  // Suspend / Resume / Cancel / Complete
  // ---------------------------------------------------------------------------

  @Override
  public void onSuspend(ServerLevel level, LanrerexEntity bot) {
    // Remembers where work stopped and clears every crack overlay this bot left, since progress is
    // reset on resume.
    resumeAnchorPos = bot.blockPosition().immutable();
    if (oreTarget != null) {
      SquadCoordinator.releaseClaim(level, oreTarget);
      level.destroyBlockProgress(bot.getId(), oreTarget, -1);
    }
    if (digPos != null) {
      level.destroyBlockProgress(bot.getId(), digPos, -1);
    }
    if (digTarget != null) {
      level.destroyBlockProgress(bot.getId(), digTarget, -1);
    }
    bot.getNavigation().stop();
  }

  @Override
  public void onResume(ServerLevel level, LanrerexEntity bot) {
    // Break counters restart from zero, and the ore is re-claimed unless it was blacklisted.
    digProgress = 0;
    digProg = 0;
    oreDig = 0;
    stuckTick = 0;
    if (oreTarget != null && !blacklist.contains(oreTarget)) {
      SquadCoordinator.tryClaimBlock(level, bot, oreTarget, 240);
    }
    if (resumeAnchorPos != null && bot.blockPosition().distSqr(resumeAnchorPos) > 9) {
      returningToResumeAnchor = true;
      phaseTick = 0;
    }
  }

  @Override
  public void cancel(LanrerexEntity bot) {
    // Releases the ore claim and clears overlays; the level is checked to be a ServerLevel first
    // because only that type is used for overlays here.
    super.cancel(bot);
    if (oreTarget != null) {
      SquadCoordinator.releaseClaim(oreTarget);
      if (bot.level() instanceof ServerLevel sl) {
        sl.destroyBlockProgress(bot.getId(), oreTarget, -1);
      }
      oreTarget = null;
    }
    if (digPos != null && bot.level() instanceof ServerLevel sl) {
      sl.destroyBlockProgress(bot.getId(), digPos, -1);
    }
    if (digTarget != null && bot.level() instanceof ServerLevel sl) {
      sl.destroyBlockProgress(bot.getId(), digTarget, -1);
    }
    bot.getNavigation().stop();
  }

  private boolean needsSmeltOre() {
    // These are the only targets whose drops are raw items that SMELT converts to ingots.
    return ore == TargetOre.IRON || ore == TargetOre.GOLD || ore == TargetOre.COPPER;
  }

  private String oreName() {
    // E.g. ANCIENT_DEBRIS becomes "Ancient debris".
    String s = ore.name().toLowerCase().replace('_', ' ');
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  @Override
  public void onComplete(ServerLevel level, LanrerexEntity bot) {
    // A failed task finishes silently here; only success reports the total.
    if (!isFailed()) bot.msgOwner("Mining complete! Got " + collected + "x " + oreName());
  }
}
