/*
 * Plans a block-by-block route for a bot using a weighted A* search over world positions.
 * computePath first resolves a start and goal the bot can occupy. It then keeps popping the
 * lowest-f node from SearchHeap and passing it to expandNeighbors, which tries walking, climbing,
 * swimming, dropping, parkour, digging, bridging and pillaring moves and submits each candidate
 * through offerNeighbor. During one search, every block query goes through a per-search
 * SearchCache, and all nodes sit in one map keyed by packed position, so a cheaper route to a
 * known position updates that node in place. The search ends when it reaches goal range, runs out
 * of open nodes, or exceeds the PathOptions node or time budget; in the last two cases it returns
 * the route to the node that got closest.
 */
package com.lanrerex.ai.path;

import com.lanrerex.ai.AdaptiveLearningEngine;
import com.lanrerex.entity.LanrerexEntity;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class ApexPathfinder {

   /**
    * Offsets as {dx, dz}. Cardinal moves are tried in this order, and isSealedPitTrap reuses the
    * same four.
    */
   private static final int[][] CARDINALS = new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
   /**
    * Diagonal {dx, dz} offsets. Each diagonal move also checks the two cardinal flank columns it
    * passes between.
    */
   private static final int[][] DIAGONALS = new int[][]{{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
   /**
    * Held once so SearchCache can turn a stored ordinal byte back into a Clearance; Enum.values()
    * returns a fresh array on every call.
    */
   private static final ModdedWorldAdapter.Clearance[] CLEARANCE_VALUES = ModdedWorldAdapter.Clearance.values();

   private ApexPathfinder() {
   }

   /**
    * Returns an ApexPath carrying the node list, the resolved goal, a partial flag, the expansion
    * count and the elapsed microseconds. resolveStartPos reads the bot's position directly, so bot
    * must be non-null here. dynamicPenalties may be null, in which case it adds nothing per
    * position.
    */
   public static ApexPath computePath(ServerLevel level, LanrerexEntity bot, BlockPos rawGoal,
         ApexPathfinder.PathOptions options, Long2DoubleMap dynamicPenalties) {
      long t0 = System.nanoTime();
      ApexPathfinder.SearchCache cache = new ApexPathfinder.SearchCache(level, bot);
      // learning may be null; offerNeighbor then applies a multiplier of 1.0 and no spatial delta.
      AdaptiveLearningEngine learning = bot != null ? bot.getLearning() : null;
      BlockPos start = resolveStartPos(level, bot);
      BlockPos goal = resolveGoalPos(level, rawGoal, bot, options);
      // safeFall and canScaffold are fixed for the whole search, so a change to the bot's fall
      // limit or scaffold supply only takes effect on the next computePath call.
      int safeFall = ModdedWorldAdapter.getSafeFallDistance(bot);
      boolean canScaffold = options.allowPlace && ModdedWorldAdapter.peekScaffoldState(bot, options.allowScaffoldFallback) != null;
      // The map's starting capacity is capped at 4096 so a large maxNodes budget does not allocate
      // a huge table up front; the map still grows past this when needed.
      int initCap = Math.min(options.maxNodes + 64, 4096);
      Long2ObjectOpenHashMap<ApexPathfinder.SearchNode> allNodes = new Long2ObjectOpenHashMap<>(initCap);
      ApexPathfinder.SearchHeap openHeap = new ApexPathfinder.SearchHeap(Math.min(options.maxNodes, 1024));
      // A non-positive weight falls back to 1.018. A weight above 1 inflates the heuristic, which
      // is the usual weighted-A* trade of route optimality for fewer expansions.
      double hWeight = options.heuristicWeight > 0.0 ? options.heuristicWeight : 1.018;
      double startH = heuristic(start.getX(), start.getY(), start.getZ(), goal.getX(), goal.getY(), goal.getZ(), hWeight);
      // The start node has g = 0 and no parent. reconstruct stops at the null parent, so this node
      // is always the first entry of a returned path.
      ApexPathfinder.SearchNode startNode = new ApexPathfinder.SearchNode(start.getX(), start.getY(), start.getZ(), 0.0, startH, null, ApexPathNode.MoveAction.START, null, null);
      allNodes.put(start.asLong(), startNode);
      openHeap.insert(startNode);
      ApexPathfinder.SearchNode bestPartial = startNode;
      double bestPartialH = startH;
      int evaluated = 0;
      BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

      while (!openHeap.isEmpty() && evaluated < options.maxNodes) {
         // check the time budget only every 64 expansions
         if ((evaluated & 63) == 63 && options.maxTimeMicros > 0L) {
            long elapsedMicros = (System.nanoTime() - t0) / 1000L;
            if (elapsedMicros >= options.maxTimeMicros) {
               break;
            }
         }

         // A node is marked closed as soon as it is popped. offerNeighbor never reopens a closed
         // node and keeps one node per position, so each position is expanded at most once.
         ApexPathfinder.SearchNode current = openHeap.popMin();
         current.closed = true;
         evaluated++;
         // Measures from the node's feet to the goal block's center. With the standard goalRangeSq
         // of 2.25, the goal cell itself gives 0.25, a level cardinal neighbor gives 1.25, a level
         // diagonal neighbor gives 2.25 (accepted, because the test is <=), and a cell two blocks
         // away gives 4.25 (rejected).
         double distGoalSq = entityFeetToCenterDistSq(current.x, current.y, current.z, goal.getX(), goal.getY(), goal.getZ());
         if (distGoalSq <= options.goalRangeSq) {
            long micros = (System.nanoTime() - t0) / 1000L;
            return new ApexPath(reconstruct(current), goal, false, evaluated, micros);
         }

         // remember the node closest to the goal for a partial path
         if (current.h < bestPartialH - 0.35) {
            // A node replaces the best only if its h is more than 0.35 lower, so tiny gains do not
            // churn the choice. h is the weighted heuristic, not the true distance.
            bestPartialH = current.h;
            bestPartial = current;
         }

         expandNeighbors(level, bot, cache, learning, current, goal, options, hWeight, safeFall, canScaffold, dynamicPenalties, allNodes, openHeap, cursor);
      }

      // If no expanded node beat the start by that margin, the returned list is empty. Either way
      // the partial flag is true, because the goal range was never reached.
      long micros = (System.nanoTime() - t0) / 1000L;
      return bestPartial != null && bestPartial != startNode
            ? new ApexPath(reconstruct(bestPartial), goal, true, evaluated, micros)
            : new ApexPath(Collections.emptyList(), goal, true, evaluated, micros);
   }

   /**
    * Generates every successor of cur and submits each one through offerNeighbor, which alone
    * decides whether a candidate enters or updates the open set. Moves are probed in a fixed
    * order: vertical climbing, vertical swimming, the four cardinals, the four diagonals, then
    * digging down and pillaring up in place. cursor is a mutable position shared across calls.
    */
   private static void expandNeighbors(ServerLevel level, LanrerexEntity bot, ApexPathfinder.SearchCache cache,
         AdaptiveLearningEngine learning, ApexPathfinder.SearchNode cur, BlockPos goal, ApexPathfinder.PathOptions opts,
         double hWeight, int safeFall, boolean canScaffold, Long2DoubleMap penalties,
         Long2ObjectOpenHashMap<ApexPathfinder.SearchNode> allNodes, ApexPathfinder.SearchHeap openHeap,
         BlockPos.MutableBlockPos cursor) {
      int cx = cur.x;
      int cy = cur.y;
      int cz = cur.z;
      // A node in an unloaded chunk gets no successors, so the search never expands past the edge
      // of loaded terrain.
      if (!cache.isChunkLoaded(cx, cz)) {
         return;
      }

      cursor.set(cx, cy, cz);
      ModdedWorldAdapter.Clearance curSpace = cache.evaluateSpace(cx, cy, cz);
      boolean curInWater = curSpace == ModdedWorldAdapter.Clearance.SWIMMABLE;
      boolean curOnLadder = curSpace == ModdedWorldAdapter.Clearance.CLIMBABLE;
      // Headroom is read from the level rather than the cache. It gates the jump-up, parkour and
      // pillar moves below.
      boolean curHasJumpHeadroom = ModdedWorldAdapter.hasHeadJumpClearance(level, cursor, bot);
      // In water, an exit jump counts as possible when the cell above is neither BLOCKED nor
      // HAZARD. This takes the place of the jump headroom test.
      boolean waterExitHeadroom = curInWater
            && cache.evaluateSpace(cx, cy + 1, cz) != ModdedWorldAdapter.Clearance.BLOCKED
            && cache.evaluateSpace(cx, cy + 1, cz) != ModdedWorldAdapter.Clearance.HAZARD;
      BlockPos aboveCur = cursor.above();
      // Climbing up is offered while in a climbable cell, or when the cell above is climbable so
      // the bot can mount a ladder from its base. The target may be climbable, full standing room,
      // or crouch room when crouching is allowed.
      if (curOnLadder || ModdedWorldAdapter.isClimbable(level, aboveCur, level.getBlockState(aboveCur), bot)) {
         ModdedWorldAdapter.Clearance upSpace = cache.evaluateSpace(cx, cy + 1, cz);
         if (upSpace == ModdedWorldAdapter.Clearance.CLIMBABLE || upSpace == ModdedWorldAdapter.Clearance.STANDING_1_8 || opts.allowCrouch && upSpace == ModdedWorldAdapter.Clearance.CROUCH_1_5) {
            offerNeighbor(cur, cx, cy + 1, cz, 1.22, ApexPathNode.MoveAction.CLIMB, null, null, goal, hWeight, penalties, learning, allNodes, openHeap);
         }
      }

      // Keeps the lowered position above the world floor margin used throughout the search. The
      // ladder-exit case also reads the floor at cy - 2.
      if (cy > level.getMinY() + 1) {
         ModdedWorldAdapter.Clearance downSpace = cache.evaluateSpace(cx, cy - 1, cz);
         // Descends into a climbable cell, or off the bottom of a ladder into open standing space
         // that has a floor at cy - 2.
         if (downSpace == ModdedWorldAdapter.Clearance.CLIMBABLE
               || curOnLadder && downSpace == ModdedWorldAdapter.Clearance.STANDING_1_8 && cache.canStandOn(cx, cy - 2, cz)) {
            offerNeighbor(cur, cx, cy - 1, cz, 1.18, ApexPathNode.MoveAction.CLIMB, null, null, goal, hWeight, penalties, learning, allNodes, openHeap);
         }
      }

      // Vertical swimming costs more going down (1.65) than up (1.35).
      if (curInWater) {
         ModdedWorldAdapter.Clearance upSpace = cache.evaluateSpace(cx, cy + 1, cz);
         if (upSpace == ModdedWorldAdapter.Clearance.SWIMMABLE || upSpace == ModdedWorldAdapter.Clearance.STANDING_1_8) {
            offerNeighbor(cur, cx, cy + 1, cz, 1.35, ApexPathNode.MoveAction.SWIM, null, null, goal, hWeight, penalties, learning, allNodes, openHeap);
         }

         if (cy > level.getMinY() + 1 && cache.evaluateSpace(cx, cy - 1, cz) == ModdedWorldAdapter.Clearance.SWIMMABLE) {
            offerNeighbor(cur, cx, cy - 1, cz, 1.65, ApexPathNode.MoveAction.SWIM, null, null, goal, hWeight, penalties, learning, allNodes, openHeap);
         }
      }

      for (int[] dir : CARDINALS) {
         int dx = dir[0];
         int dz = dir[1];
         int nx = cx + dx;
         int nz = cz + dz;
         // A neighbor column in an unloaded chunk is skipped entirely.
         if (cache.isChunkLoaded(nx, nz)) {
            ModdedWorldAdapter.Clearance flatSpace = cache.evaluateSpace(nx, cy, nz);
            boolean solidBelowFlat = cache.canStandOn(nx, cy - 1, nz);
            // Swimmable and climbable neighbors are entered level with no floor check. Every other
            // clearance falls through to the branches below.
            if (flatSpace == ModdedWorldAdapter.Clearance.SWIMMABLE) {
               offerNeighbor(cur, nx, cy, nz, 1.55, ApexPathNode.MoveAction.SWIM, null, null, goal, hWeight, penalties, learning, allNodes, openHeap);
            } else if (flatSpace == ModdedWorldAdapter.Clearance.CLIMBABLE) {
               offerNeighbor(cur, nx, cy, nz, 1.25, ApexPathNode.MoveAction.CLIMB, null, null, goal, hWeight, penalties, learning, allNodes, openHeap);
            } else {
               if (solidBelowFlat) {
                  // A staircase dig downward is offered in addition to the plain walk, not instead
                  // of it, and only when the goal is below the current feet.
                  if (opts.allowBreak && goal.getY() < cy) {
                     tryStaircaseDownFromOpen(level, bot, cache, learning, cur, nx, cy, nz, goal, hWeight, penalties, allNodes, openHeap);
                  }

                  // A walk, crouch or door move ends this direction through continue. So no
                  // step-up, drop, bridge or dig is considered toward a neighbor the bot can
                  // simply walk into.
                  if (flatSpace == ModdedWorldAdapter.Clearance.STANDING_1_8) {
                     offerNeighbor(cur, nx, cy, nz, 1.0, ApexPathNode.MoveAction.WALK, null, null, goal, hWeight, penalties, learning, allNodes, openHeap);
                     continue;
                  }

                  if (flatSpace == ModdedWorldAdapter.Clearance.CROUCH_1_5 && opts.allowCrouch) {
                     offerNeighbor(cur, nx, cy, nz, 1.38, ApexPathNode.MoveAction.CROUCH_UNDER, null, null, goal, hWeight, penalties, learning, allNodes, openHeap);
                     continue;
                  }

                  if (flatSpace == ModdedWorldAdapter.Clearance.DOOR_CLOSED && opts.allowOpenDoors) {
                     offerNeighbor(cur, nx, cy, nz, 1.25, ApexPathNode.MoveAction.OPEN_DOOR, null, null, goal, hWeight, penalties, learning, allNodes, openHeap);
                     continue;
                  }
               }

               // Step up onto the neighbor. Its feet block must be a bottom stair or standable and
               // not a tall barrier, and there must be room above it. The cy + 2 bound keeps the
               // raised head cell inside the world.
               if (cy + 2 < level.getMaxY()) {
                  BlockPos flatPos = new BlockPos(nx, cy, nz);
                  BlockState obstacleFeet = level.getBlockState(flatPos);
                  boolean isBottomStair = ModdedWorldAdapter.isBottomStair(obstacleFeet);
                  boolean tallFenceOrWall = !isBottomStair && ModdedWorldAdapter.isTallBarrier(level, flatPos, obstacleFeet, bot);
                  if (!tallFenceOrWall && (isBottomStair || cache.canStandOn(nx, cy, nz))) {
                     ModdedWorldAdapter.Clearance upClearance = cache.evaluateSpace(nx, cy + 1, nz);
                     if (upClearance == ModdedWorldAdapter.Clearance.STANDING_1_8
                           || upClearance == ModdedWorldAdapter.Clearance.SWIMMABLE
                           || opts.allowCrouch && upClearance == ModdedWorldAdapter.Clearance.CROUCH_1_5
                           || opts.allowOpenDoors && upClearance == ModdedWorldAdapter.Clearance.DOOR_CLOSED) {
                        double topY = ModdedWorldAdapter.getTopCollisionY(level, flatPos, obstacleFeet, bot);
                        BlockPos curFloorPos = new BlockPos(cx, cy - 1, cz);
                        double curTopY = ModdedWorldAdapter.getTopCollisionY(level, curFloorPos, level.getBlockState(curFloorPos), bot);
                        // stepDiff is the rise from the current floor's top to the neighbor's top;
                        // a current top of zero or less is treated as a full block. Example: on a
                        // full block (curTopY 1.0) facing a slab topping at 0.5, stepDiff = 1.0 +
                        // 0.5 - 1.0 = 0.5, which is a smooth step. Facing a full block it is 1.0,
                        // and from a slab onto a full block it is 1.5; both need headroom.
                        double stepDiff = 1.0 + topY - (curTopY > 0.0 ? curTopY : 1.0);
                        // Smooth steps are never taken from water; there the move depends on jump
                        // or exit headroom.
                        boolean smoothStep = !curInWater && (isBottomStair || stepDiff <= 0.62);
                        if (smoothStep || curHasJumpHeadroom || waterExitHeadroom) {
                           // A non-smooth rise into water is labelled SWIM and one into crouch
                           // room CROUCH_UNDER. Any other, including a rise into a closed door, is
                           // JUMP_UP.
                           ApexPathNode.MoveAction act = smoothStep
                                 ? ApexPathNode.MoveAction.STEP_UP
                                 : (upClearance == ModdedWorldAdapter.Clearance.SWIMMABLE
                                       ? ApexPathNode.MoveAction.SWIM
                                       : (upClearance == ModdedWorldAdapter.Clearance.CROUCH_1_5
                                             ? ApexPathNode.MoveAction.CROUCH_UNDER
                                             : ApexPathNode.MoveAction.JUMP_UP));
                           // Costs are 1.08 for a smooth step, 1.48 for a jump, and 1.58 for a
                           // jump out of water.
                           double cost = smoothStep ? 1.08 : (curInWater ? 1.58 : 1.48);
                           offerNeighbor(cur, nx, cy + 1, nz, cost, act, null, null, goal, hWeight, penalties, learning,
                                 allNodes, openHeap);
                        }
                     }
                  }
               }

               // The neighbor has room to stand or crouch but no floor under it, so the bot can
               // try falling, jumping across, or bridging.
               if (!solidBelowFlat && (flatSpace == ModdedWorldAdapter.Clearance.STANDING_1_8
                     || opts.allowCrouch && flatSpace == ModdedWorldAdapter.Clearance.CROUCH_1_5)) {
                  // Falling is offered even when parkour or bridging is also possible, so the
                  // search compares all of them by cost.
                  tryDropDown(level, cache, learning, cur, nx, cy, nz, safeFall, canScaffold, opts, goal, hWeight, penalties, allNodes, openHeap);
                  // Parkour needs a floor under the bot, never starts from water, and never
                  // directly follows another PARKOUR_JUMP, so two parkour jumps are never
                  // consecutive.
                  if (opts.allowParkour && !curInWater && cur.action != ApexPathNode.MoveAction.PARKOUR_JUMP
                        && cache.canStandOn(cx, cy - 1, cz)) {
                     tryParkourJumps(level, bot, cache, learning, cur, dx, dz, curHasJumpHeadroom, goal, hWeight, penalties, allNodes, openHeap);
                  }

                  // Bridging places a block at the neighbor's floor cell and moves level onto it.
                  // placeTarget carries that position into the path node.
                  if (canScaffold) {
                     BlockPos belowFlat = new BlockPos(nx, cy - 1, nz);
                     if (canPlaceAt(level, belowFlat)) {
                        offerNeighbor(cur, nx, cy, nz, 3.65, ApexPathNode.MoveAction.BRIDGE, null, belowFlat, goal, hWeight, penalties, learning,
                              allNodes, openHeap);
                     }
                  }
               } else if (!solidBelowFlat && flatSpace == ModdedWorldAdapter.Clearance.HAZARD && canScaffold) {
                  // A hazard cell with no floor is bridged only when both its feet and head cells
                  // are air. This costs 0.2 more than bridging open air.
                  BlockPos flatPos = new BlockPos(nx, cy, nz);
                  BlockPos belowFlat = flatPos.below();
                  BlockState feetSt = level.getBlockState(flatPos);
                  BlockState headSt = level.getBlockState(flatPos.above());
                  if (feetSt.isAir() && headSt.isAir() && canPlaceAt(level, belowFlat)) {
                     offerNeighbor(cur, nx, cy, nz, 3.85, ApexPathNode.MoveAction.BRIDGE, null, belowFlat, goal, hWeight, penalties, learning,
                           allNodes, openHeap);
                  }
               }

               // For a solid neighbor, full dig moves are tried when breaking is allowed.
               // Otherwise, with bot flag 2 enabled, only soft obstructions may be cleared.
               if (flatSpace == ModdedWorldAdapter.Clearance.BLOCKED) {
                  if (opts.allowBreak) {
                     tryDigMoves(level, bot, cache, learning, cur, nx, cy, nz, canScaffold, goal, hWeight, penalties, allNodes, openHeap);
                  } else if (bot != null && bot.isAiFlagEnabled(2)) {
                     trySoftFoliageClearMove(level, bot, cache, learning, cur, nx, cy, nz, goal, hWeight, penalties, allNodes, openHeap);
                  }
               }
            }
         }
      }

      for (int[] diag : DIAGONALS) {
         int dx = diag[0];
         int dz = diag[1];
         int nx = cx + dx;
         int nz = cz + dz;
         // All three columns must be loaded, because the move reads both flank columns as well as
         // the target.
         if (cache.isChunkLoaded(nx, nz) && cache.isChunkLoaded(cx + dx, cz) && cache.isChunkLoaded(cx, cz + dz)) {
            ModdedWorldAdapter.Clearance spaceA = cache.evaluateSpace(cx + dx, cy, cz);
            ModdedWorldAdapter.Clearance spaceB = cache.evaluateSpace(cx, cy, cz + dz);
            BlockPos flankABelow = new BlockPos(cx + dx, cy - 1, cz);
            BlockPos flankBBelow = new BlockPos(cx, cy - 1, cz + dz);
            // A tall barrier in either flank's floor cell rules out every diagonal move in this
            // direction, including the diagonal step-up below.
            if (!ModdedWorldAdapter.isTallBarrier(level, flankABelow, level.getBlockState(flankABelow), bot)
                  && !ModdedWorldAdapter.isTallBarrier(level, flankBBelow, level.getBlockState(flankBBelow), bot)) {
               // Both flanks must be standing, swimmable or climbable space. Any other clearance,
               // such as crouch-only room or a closed door, rules out the level diagonal moves.
               boolean flatFlanksOpen = isCornerPassable(spaceA) && isCornerPassable(spaceB);
               ModdedWorldAdapter.Clearance diagSpace = cache.evaluateSpace(nx, cy, nz);
               if (flatFlanksOpen) {
                  // Diagonal swimming is only offered when the bot is already in water.
                  if (diagSpace == ModdedWorldAdapter.Clearance.SWIMMABLE && curInWater) {
                     offerNeighbor(cur, nx, cy, nz, 2.05, ApexPathNode.MoveAction.SWIM, null, null, goal, hWeight, penalties, learning,
                           allNodes, openHeap);
                     continue;
                  }

                  if (cache.canStandOn(nx, cy - 1, nz)) {
                     if (diagSpace == ModdedWorldAdapter.Clearance.STANDING_1_8) {
                        // 1.4142 is the geometric diagonal length. Without floor under both flanks
                        // the cost rises to 1.75, which makes routes beside drop-offs less
                        // attractive.
                        boolean safeFlanks = cache.canStandOn(cx + dx, cy - 1, cz) && cache.canStandOn(cx, cy - 1, cz + dz);
                        double cost = safeFlanks ? 1.4142 : 1.75;
                        offerNeighbor(cur, nx, cy, nz, cost, ApexPathNode.MoveAction.WALK, null, null, goal, hWeight, penalties, learning,
                              allNodes, openHeap);
                        continue;
                     }

                     if (diagSpace == ModdedWorldAdapter.Clearance.CROUCH_1_5 && opts.allowCrouch) {
                        if (spaceA != ModdedWorldAdapter.Clearance.BLOCKED && spaceB != ModdedWorldAdapter.Clearance.BLOCKED) {
                           offerNeighbor(cur, nx, cy, nz, 1.95, ApexPathNode.MoveAction.CROUCH_UNDER, null, null, goal, hWeight, penalties,
                                 learning, allNodes, openHeap);
                           continue;
                        }
                     }
                  } else if (!curInWater && diagSpace == ModdedWorldAdapter.Clearance.STANDING_1_8) {
                     // With no floor under the diagonal target, the bot may fall at most min(2,
                     // safeFall) blocks. The cost is 1.62 + 0.28 per block: 1.90 for one block,
                     // 2.18 for two.
                     for (int drop = 1; drop <= Math.min(2, safeFall); drop++) {
                        int ty = cy - drop;
                        if (ty <= level.getMinY() + 1) {
                           break;
                        }

                        ModdedWorldAdapter.Clearance dropSp = cache.evaluateSpace(nx, ty, nz);
                        // The scan stops at the first cell without full standing room, so a
                        // landing is used only if the whole fall column is open.
                        if (dropSp != ModdedWorldAdapter.Clearance.STANDING_1_8) {
                           break;
                        }

                        if (cache.canStandOn(nx, ty - 1, nz)) {
                           offerNeighbor(cur, nx, ty, nz, 1.62 + drop * 0.28, ApexPathNode.MoveAction.DROP_DOWN, null, null, goal, hWeight,
                                 penalties, learning, allNodes, openHeap);
                           break;
                        }
                     }
                  }
               }

               // Unlike the cardinal step-up, a diagonal step-up needs jump or water-exit headroom
               // even for stair-like obstacles.
               if ((curHasJumpHeadroom || waterExitHeadroom) && cy + 2 < level.getMaxY()) {
                  BlockPos diagFeetPos = new BlockPos(nx, cy, nz);
                  BlockState diagObstacle = level.getBlockState(diagFeetPos);
                  boolean isStair = ModdedWorldAdapter.isBottomStair(diagObstacle);
                  if (!ModdedWorldAdapter.isTallBarrier(level, diagFeetPos, diagObstacle, bot)
                        && (isStair || cache.canStandOn(nx, cy, nz))) {
                     ModdedWorldAdapter.Clearance upDiag = cache.evaluateSpace(nx, cy + 1, nz);
                     ModdedWorldAdapter.Clearance upFlankA = cache.evaluateSpace(cx + dx, cy + 1, cz);
                     ModdedWorldAdapter.Clearance upFlankB = cache.evaluateSpace(cx, cy + 1, cz + dz);
                     if (upDiag == ModdedWorldAdapter.Clearance.STANDING_1_8
                           && isCornerPassable(upFlankA)
                           && isCornerPassable(upFlankB)) {
                        double topY = ModdedWorldAdapter.getTopCollisionY(level, diagFeetPos, diagObstacle, bot);
                        // Here smoothness compares the obstacle's top height alone with 0.62, not
                        // the rise from the current floor.
                        boolean smoothDiag = !curInWater && (isStair || topY <= 0.62);
                        ApexPathNode.MoveAction act = smoothDiag ? ApexPathNode.MoveAction.STEP_UP : ApexPathNode.MoveAction.JUMP_UP;
                        double cost = smoothDiag ? 1.54 : 1.98;
                        offerNeighbor(cur, nx, cy + 1, nz, cost, act, null, null, goal, hWeight, penalties, learning, allNodes, openHeap);
                     }
                  }
               }
            }
         }
      }

      // Digs straight down only toward a lower goal, and only with a floor two blocks below to
      // land on one block lower. The block under the feet must have a collision shape and pass
      // canSafelyBreakForPath. Cost is 2.9 plus 0.17 per break tick; for example, 20 ticks give
      // 6.3.
      if (opts.allowBreak && goal.getY() < cy && cy - 2 > level.getMinY() && cache.canStandOn(cx, cy - 2, cz)) {
         BlockPos belowCur = new BlockPos(cx, cy - 1, cz);
         if (!ModdedWorldAdapter.safeCollisionShape(level, belowCur, level.getBlockState(belowCur), bot).isEmpty()
               && ModdedWorldAdapter.canSafelyBreakForPath(level, belowCur, bot)) {
            int bt = ModdedWorldAdapter.computeBreakTicks(level, belowCur, level.getBlockState(belowCur), bot);
            offerNeighbor(cur, cx, cy - 1, cz, 2.9 + bt * 0.17, ApexPathNode.MoveAction.DIG_MOVE, List.of(belowCur), null, goal, hWeight,
                  penalties, learning, allNodes, openHeap);
         }
      }

      // Pillaring places a block at the current feet cell and moves up one. It needs a floor now
      // and is never offered from water or a ladder.
      if (canScaffold && !curInWater && !curOnLadder && cy + 2 < level.getMaxY() && cache.canStandOn(cx, cy - 1, cz)) {
         BlockPos curPos = new BlockPos(cx, cy, cz);
         if (canPlaceAt(level, curPos)) {
            BlockPos above2 = curPos.above(2);
            // With headroom already clear the cost is a flat 3.75. Otherwise, when breaking is
            // allowed, the block two above the feet must be breakable and its break time is added;
            // for example, 10 ticks give 4.2 + 1.8 = 6.0.
            if (curHasJumpHeadroom) {
               offerNeighbor(cur, cx, cy + 1, cz, 3.75, ApexPathNode.MoveAction.PILLAR_UP, null, curPos, goal, hWeight, penalties, learning,
                     allNodes, openHeap);
            } else if (opts.allowBreak && ModdedWorldAdapter.canSafelyBreakForPath(level, above2, bot)) {
               int bt = ModdedWorldAdapter.computeBreakTicks(level, above2, level.getBlockState(above2), bot);
               double cost = 4.2 + bt * 0.18;
               offerNeighbor(cur, cx, cy + 1, cz, cost, ApexPathNode.MoveAction.PILLAR_UP, List.of(above2), curPos, goal, hWeight, penalties,
                     learning, allNodes, openHeap);
            }
         }
      }
   }

   /**
    * Moves one block lower into the neighboring column by breaking its head, feet and floor cells,
    * landing on the block at cy - 2. All three cells must pass canSafelyBreakForPath. Only cells
    * with a collision shape are listed for breaking, and nothing is offered when that list is
    * empty.
    */
   private static void tryStaircaseDownFromOpen(ServerLevel level, LanrerexEntity bot, ApexPathfinder.SearchCache cache,
         AdaptiveLearningEngine learning, ApexPathfinder.SearchNode cur, int nx, int cy, int nz, BlockPos goal,
         double hWeight, Long2DoubleMap penalties, Long2ObjectOpenHashMap<ApexPathfinder.SearchNode> allNodes,
         ApexPathfinder.SearchHeap openHeap) {
      if (cy - 2 <= level.getMinY()) {
         return;
      }

      if (!cache.canStandOn(nx, cy - 2, nz)) {
         return;
      }

      BlockPos flatFeet = new BlockPos(nx, cy, nz);
      BlockPos flatHead = flatFeet.above();
      BlockPos downFeet = flatFeet.below();
      if (!ModdedWorldAdapter.canSafelyBreakForPath(level, flatHead, bot)
            || !ModdedWorldAdapter.canSafelyBreakForPath(level, flatFeet, bot)
            || !ModdedWorldAdapter.canSafelyBreakForPath(level, downFeet, bot)) {
         return;
      }

      List<BlockPos> breaks = collectNonAir(level, flatHead, flatFeet, downFeet);
      if (!breaks.isEmpty()) {
         // Cost is 2.4 plus 0.16 per break tick of each listed block.
         double digCost = 2.4 + sumBreakCost(level, bot, breaks);
         offerNeighbor(cur, nx, cy - 1, nz, digCost, ApexPathNode.MoveAction.DIG_MOVE, breaks, null, goal, hWeight, penalties,
               learning, allNodes, openHeap);
      }
   }

   /**
    * Walks level into a blocked neighbor by clearing only cells that either have no collision
    * shape or are accepted by isSoftClearableObstruction. The neighbor needs a floor. The 4.6 base
    * is more than double the 2.2 base of a regular level dig.
    */
   private static void trySoftFoliageClearMove(ServerLevel level, LanrerexEntity bot,
         ApexPathfinder.SearchCache cache, AdaptiveLearningEngine learning, ApexPathfinder.SearchNode cur, int nx, int cy,
         int nz, BlockPos goal, double hWeight, Long2DoubleMap penalties,
         Long2ObjectOpenHashMap<ApexPathfinder.SearchNode> allNodes, ApexPathfinder.SearchHeap openHeap) {
      if (!cache.canStandOn(nx, cy - 1, nz)) {
         return;
      }

      BlockPos flatFeet = new BlockPos(nx, cy, nz);
      BlockPos flatHead = flatFeet.above();
      BlockState feetSt = level.getBlockState(flatFeet);
      BlockState headSt = level.getBlockState(flatHead);
      boolean feetOk = ModdedWorldAdapter.safeCollisionShape(level, flatFeet, feetSt, bot).isEmpty()
            || ModdedWorldAdapter.isSoftClearableObstruction(level, flatFeet, feetSt);
      boolean headOk = ModdedWorldAdapter.safeCollisionShape(level, flatHead, headSt, bot).isEmpty()
            || ModdedWorldAdapter.isSoftClearableObstruction(level, flatHead, headSt);
      if (feetOk && headOk) {
         List<BlockPos> breaks = collectNonAir(level, flatHead, flatFeet);
         if (!breaks.isEmpty()) {
            double cost = 4.6 + sumBreakCost(level, bot, breaks);
            offerNeighbor(cur, nx, cy, nz, cost, ApexPathNode.MoveAction.DIG_MOVE, breaks, null, goal, hWeight, penalties, learning,
                  allNodes, openHeap);
         }
      }
   }

   /**
    * Scans down the neighbor column until one cell decides the outcome. A hazard, blocked cell or
    * closed door gives no move. Water or a climbable cell gives a landing in it. A standable floor
    * gives a landing on it if the fall is within safeFall.
    */
   private static void tryDropDown(ServerLevel level, ApexPathfinder.SearchCache cache, AdaptiveLearningEngine learning,
         ApexPathfinder.SearchNode cur, int nx, int cy, int nz, int safeFall, boolean canScaffold,
         ApexPathfinder.PathOptions opts, BlockPos goal, double hWeight, Long2DoubleMap penalties,
         Long2ObjectOpenHashMap<ApexPathfinder.SearchNode> allNodes, ApexPathfinder.SearchHeap openHeap) {
      // The scan covers at least 24 blocks even when safeFall is smaller, so a deep fall into
      // water can still be found. Solid landings deeper than safeFall are rejected at the floor
      // test.
      int maxScan = Math.max(safeFall, 24);
      int minBuild = level.getMinY() + 1;

      for (int drop = 1; drop <= maxScan; drop++) {
         int ty = cy - drop;
         if (ty <= minBuild) {
            return;
         }

         ModdedWorldAdapter.Clearance space = cache.evaluateSpace(nx, ty, nz);
         if (space == ModdedWorldAdapter.Clearance.HAZARD
               || space == ModdedWorldAdapter.Clearance.BLOCKED
               || space == ModdedWorldAdapter.Clearance.DOOR_CLOSED) {
            return;
         }

         if (space == ModdedWorldAdapter.Clearance.SWIMMABLE) {
            // Water accepts a fall of any depth within the scan, at 1.45 + 0.16 per block; a
            // 10-block fall costs 3.05.
            double cost = 1.45 + drop * 0.16;
            offerNeighbor(cur, nx, ty, nz, cost, ApexPathNode.MoveAction.DROP_DOWN, null, null, goal, hWeight, penalties, learning,
                  allNodes, openHeap);
            return;
         }

         if (space == ModdedWorldAdapter.Clearance.CLIMBABLE) {
            // A climbable landing is used only within safeFall, but the scan stops here either
            // way.
            if (drop <= safeFall) {
               offerNeighbor(cur, nx, ty, nz, 1.35 + drop * 0.2, ApexPathNode.MoveAction.CLIMB, null, null, goal, hWeight, penalties,
                     learning, allNodes, openHeap);
            }
            return;
         }

         if (cache.canStandOn(nx, ty - 1, nz)) {
            if (drop <= safeFall
                  && (space == ModdedWorldAdapter.Clearance.STANDING_1_8
                        || opts.allowCrouch && space == ModdedWorldAdapter.Clearance.CROUCH_1_5)) {
               double trapPenalty = 0.0;
               // a pit with no way out is only acceptable when it is the goal itself
               if (drop >= 2 && !opts.allowBreak && !canScaffold && isSealedPitTrap(cache, nx, ty, nz)) {
                  // The pit test runs only for drops of two or more when the bot can neither dig
                  // nor build out. A trapped landing within goal range is kept, but with a 35.0
                  // surcharge so almost any other route wins.
                  if (entityFeetToCenterDistSq(nx, ty, nz, goal.getX(), goal.getY(), goal.getZ()) > opts.goalRangeSq) {
                     return;
                  }
                  trapPenalty = 35.0;
               }

               // Three tiers make long falls steeply more expensive. A 2-block drop costs 1.55 and
               // a 3-block drop 1.75; a 4-block drop jumps to 5.6, an 8-block drop costs 8.6, and
               // a 9-block drop 17.65.
               double cost = drop <= 3
                     ? 1.15 + drop * 0.2
                     : (drop <= 8 ? 2.6 + drop * 0.75 : 5.5 + drop * 1.35);
               offerNeighbor(cur, nx, ty, nz, cost + trapPenalty, ApexPathNode.MoveAction.DROP_DOWN, null, null, goal, hWeight,
                     penalties, learning, allNodes, openHeap);
            }
            return;
         }
      }
   }

   /**
    * Returns true only when all four cardinal neighbors are loaded and none offers a way out. A
    * way out is either a level exit (standing, crouch, climbable, swimmable or door space) or a
    * one-block step onto a standable block with full room above. A single unloaded neighbor makes
    * the pit count as escapable.
    */
   private static boolean isSealedPitTrap(ApexPathfinder.SearchCache cache, int x, int y, int z) {
      for (int[] dir : CARDINALS) {
         int ax = x + dir[0];
         int az = z + dir[1];
         if (!cache.isChunkLoaded(ax, az)) {
            return false;
         }

         ModdedWorldAdapter.Clearance flat = cache.evaluateSpace(ax, y, az);
         if (flat == ModdedWorldAdapter.Clearance.STANDING_1_8
               || flat == ModdedWorldAdapter.Clearance.CROUCH_1_5
               || flat == ModdedWorldAdapter.Clearance.CLIMBABLE
               || flat == ModdedWorldAdapter.Clearance.SWIMMABLE
               || flat == ModdedWorldAdapter.Clearance.DOOR_CLOSED) {
            return false;
         }

         if (cache.canStandOn(ax, y, az) && cache.evaluateSpace(ax, y + 1, az) == ModdedWorldAdapter.Clearance.STANDING_1_8) {
            return false;
         }
      }

      return true;
   }

   /**
    * Tries running jumps straight along (dx, dz) over 2, 3 and 4 blocks. For each distance, the
    * column just before the landing must be clear for three cells from feet height, so the first
    * blocked column ends all longer jumps. Every landing height with a floor and full standing
    * room is offered, so one distance can yield more than one landing.
    */
   private static void tryParkourJumps(ServerLevel level, LanrerexEntity bot, ApexPathfinder.SearchCache cache,
         AdaptiveLearningEngine learning, ApexPathfinder.SearchNode cur, int dx, int dz, boolean curHasJumpHeadroom,
         BlockPos goal, double hWeight, Long2DoubleMap penalties, Long2ObjectOpenHashMap<ApexPathfinder.SearchNode> allNodes,
         ApexPathfinder.SearchHeap openHeap) {
      if (!curHasJumpHeadroom) {
         return;
      }

      int cx = cur.x;
      int cy = cur.y;
      int cz = cur.z;

      for (int dist = 2; dist <= 4; dist++) {
         int midX = cx + dx * (dist - 1);
         int midZ = cz + dz * (dist - 1);
         if (!cache.isChunkLoaded(midX, midZ)) {
            return;
         }

         BlockPos midFeet = new BlockPos(midX, cy, midZ);
         if (!isAirArcClear(level, midFeet, bot)) {
            return;
         }

         int lx = cx + dx * dist;
         int lz = cz + dz * dist;
         if (cache.isChunkLoaded(lx, lz)) {
            // The landing may be one block higher for 2- and 3-block jumps but not for 4-block
            // jumps. Every distance allows a landing one block lower.
            int maxUp = dist <= 3 ? 1 : 0;
            int minDown = -1;

            for (int dy = maxUp; dy >= minDown; dy--) {
               int ly = cy + dy;
               if (ly > level.getMinY() + 1
                     && ly + 2 < level.getMaxY()
                     && cache.canStandOn(lx, ly - 1, lz)
                     && cache.evaluateSpace(lx, ly, lz) == ModdedWorldAdapter.Clearance.STANDING_1_8) {
                  double d;
                  // A 2-block jump up costs 2.15 + 0.45 = 2.60, a 3-block jump up costs 3.70, and
                  // any 4-block jump costs 4.55.
                  switch (dist) {
                     case 2 -> d = 2.15 + (dy > 0 ? 0.45 : 0.0);
                     case 3 -> d = 3.05 + (dy > 0 ? 0.65 : 0.0);
                     default -> d = 4.55;
                  }

                  double cost = d;
                  offerNeighbor(cur, lx, ly, lz, cost, ApexPathNode.MoveAction.PARKOUR_JUMP, null, null, goal, hWeight, penalties,
                        learning, allNodes, openHeap);
               }
            }
         }
      }
   }

   /**
    * Checks the three cells from arcBase upward. Any collision shape rejects the arc. At feet and
    * head height, a hazard block also rejects it unless isScorchingFluid holds for its fluid
    * state.
    */
   private static boolean isAirArcClear(ServerLevel level, BlockPos arcBase, LanrerexEntity bot) {
      for (int yOff = 0; yOff <= 2; yOff++) {
         BlockPos p = arcBase.above(yOff);
         BlockState st = level.getBlockState(p);
         if (yOff < 2 && ModdedWorldAdapter.isHazardBlock(level, p, st, bot)
               && !ModdedWorldAdapter.isScorchingFluid(st.getFluidState())) {
            return false;
         }

         if (!ModdedWorldAdapter.safeCollisionShape(level, p, st, bot).isEmpty()) {
            return false;
         }
      }

      return true;
   }

   /**
    * Offers up to three tunnel moves into a blocked neighbor: level, one block up, and one block
    * down. Each requires every involved cell to pass canSafelyBreakForPath, lists only cells that
    * have a collision shape, and is skipped when nothing needs breaking.
    */
   private static void tryDigMoves(ServerLevel level, LanrerexEntity bot, ApexPathfinder.SearchCache cache,
         AdaptiveLearningEngine learning, ApexPathfinder.SearchNode cur, int nx, int cy, int nz, boolean canScaffold,
         BlockPos goal, double hWeight, Long2DoubleMap penalties, Long2ObjectOpenHashMap<ApexPathfinder.SearchNode> allNodes,
         ApexPathfinder.SearchHeap openHeap) {
      BlockPos flatFeet = new BlockPos(nx, cy, nz);
      BlockPos flatHead = flatFeet.above();
      BlockPos belowFlat = flatFeet.below();
      if (ModdedWorldAdapter.canSafelyBreakForPath(level, flatFeet, bot) && ModdedWorldAdapter.canSafelyBreakForPath(level, flatHead, bot)) {
         boolean hasFloor = cache.canStandOn(nx, cy - 1, nz);
         // A level tunnel without a floor is still allowed when scaffolding can place one at
         // belowFlat. That adds 2.0 to the cost and records the floor as the place target.
         if (hasFloor || canScaffold && canPlaceAt(level, belowFlat)) {
            List<BlockPos> breaks = collectNonAir(level, flatHead, flatFeet);
            if (!breaks.isEmpty()) {
               double digCost = 2.2 + sumBreakCost(level, bot, breaks) + (hasFloor ? 0.0 : 2.0);
               BlockPos placeFloor = hasFloor ? null : belowFlat;
               offerNeighbor(cur, nx, cy, nz, digCost, ApexPathNode.MoveAction.DIG_MOVE, breaks, placeFloor, goal, hWeight, penalties,
                     learning, allNodes, openHeap);
            }
         }
      }

      // In the upward tunnel, the neighbor's feet block becomes the new floor. So the cell two
      // above the bot's own feet and the two cells above that block must be cleared.
      if (cy + 3 < level.getMaxY() && cache.canStandOn(nx, cy, nz)) {
         BlockPos curAbove2 = new BlockPos(cur.x, cy + 2, cur.z);
         BlockPos upFeet = flatFeet.above();
         BlockPos upHead = flatFeet.above(2);
         if (ModdedWorldAdapter.canSafelyBreakForPath(level, curAbove2, bot)
               && ModdedWorldAdapter.canSafelyBreakForPath(level, upFeet, bot)
               && ModdedWorldAdapter.canSafelyBreakForPath(level, upHead, bot)) {
            List<BlockPos> breaks = collectNonAir(level, curAbove2, upHead, upFeet);
            if (!breaks.isEmpty()) {
               double digCost = 2.8 + sumBreakCost(level, bot, breaks);
               offerNeighbor(cur, nx, cy + 1, nz, digCost, ApexPathNode.MoveAction.DIG_MOVE, breaks, null, goal, hWeight, penalties,
                     learning, allNodes, openHeap);
            }
         }
      }

      // The downward tunnel breaks the neighbor's head, feet and floor cells and lands on the
      // block at cy - 2. Unlike tryStaircaseDownFromOpen, it costs 2.6 rather than 2.4 and does
      // not need a lower goal.
      if (cy - 2 > level.getMinY() && cache.canStandOn(nx, cy - 2, nz)) {
         BlockPos downFeet = flatFeet.below();
         if (ModdedWorldAdapter.canSafelyBreakForPath(level, flatHead, bot)
               && ModdedWorldAdapter.canSafelyBreakForPath(level, flatFeet, bot)
               && ModdedWorldAdapter.canSafelyBreakForPath(level, downFeet, bot)) {
            List<BlockPos> breaks = collectNonAir(level, flatHead, flatFeet, downFeet);
            if (!breaks.isEmpty()) {
               double digCost = 2.6 + sumBreakCost(level, bot, breaks);
               offerNeighbor(cur, nx, cy - 1, nz, digCost, ApexPathNode.MoveAction.DIG_MOVE, breaks, null, goal, hWeight, penalties,
                     learning, allNodes, openHeap);
            }
         }
      }
   }

   /**
    * Keeps, in argument order, the positions whose state is not air and has a non-empty collision
    * shape, evaluated with a null bot. immutable() keeps each stored position independent of any
    * mutable position passed in.
    */
   private static List<BlockPos> collectNonAir(ServerLevel level, BlockPos... positions) {
      List<BlockPos> out = new ArrayList<>(positions.length);

      for (BlockPos p : positions) {
         BlockState st = level.getBlockState(p);
         if (!st.isAir() && !ModdedWorldAdapter.safeCollisionShape(level, p, st, null).isEmpty()) {
            out.add(p.immutable());
         }
      }

      return out;
   }

   /**
    * Converts break time to path cost at 0.16 per tick, summed over the positions; blocks of 15
    * and 25 ticks add 6.4.
    */
   private static double sumBreakCost(ServerLevel level, LanrerexEntity bot, List<BlockPos> positions) {
      double sum = 0.0;

      for (BlockPos p : positions) {
         int ticks = ModdedWorldAdapter.computeBreakTicks(level, p, level.getBlockState(p), bot);
         sum += ticks * 0.16;
      }

      return sum;
   }

   /**
    * A cell accepts a placed block when it is air or replaceable.
    */
   private static boolean canPlaceAt(ServerLevel level, BlockPos pos) {
      BlockState st = level.getBlockState(pos);
      return st.isAir() || st.canBeReplaced();
   }

   /**
    * Any other clearance, such as crouch-only room or a closed door, makes a corner impassable.
    */
   private static boolean isCornerPassable(ModdedWorldAdapter.Clearance c) {
      return c == ModdedWorldAdapter.Clearance.STANDING_1_8
            || c == ModdedWorldAdapter.Clearance.SWIMMABLE
            || c == ModdedWorldAdapter.Clearance.CLIMBABLE;
   }

   /**
    * Turns a base step cost into the edge weight. It multiplies by the learning engine's
    * per-action multiplier, adds the caller's penalty for the target position and the learned
    * spatial delta, then floors the result at 0.35 so no move becomes free or negative. Example:
    * stepCost 1.0 with multiplier 0.8, penalty 0 and delta -0.6 gives 0.2, which is raised to
    * 0.35.
    */
   private static void offerNeighbor(ApexPathfinder.SearchNode cur, int nx, int ny, int nz, double stepCost,
         ApexPathNode.MoveAction action, List<BlockPos> breaks, BlockPos placeTarget, BlockPos goal, double hWeight,
         Long2DoubleMap penalties, AdaptiveLearningEngine learning, Long2ObjectOpenHashMap<ApexPathfinder.SearchNode> allNodes,
         ApexPathfinder.SearchHeap openHeap) {
      long key = BlockPos.asLong(nx, ny, nz);
      double extraPenalty = penalties != null ? penalties.getOrDefault(key, 0.0) : 0.0;
      double actionMult = learning != null ? learning.getActionCostMultiplier(action) : 1.0;
      double learnedDelta = learning != null ? learning.getSpatialCostDelta(nx, ny, nz) : 0.0;
      double effectiveStep = Math.max(0.35, stepCost * actionMult + extraPenalty + learnedDelta);
      double newG = cur.g + effectiveStep;
      ApexPathfinder.SearchNode existing = allNodes.get(key);
      if (existing != null) {
         // Closed nodes are never improved. An open node is updated only when the new g is lower
         // by more than 1.0E-4, which keeps rounding noise from reshuffling equal-cost routes.
         if (existing.closed || newG >= existing.g - 1.0E-4) {
            return;
         }

         // In-place update: f is rebuilt from the fixed h, and the move data is replaced so
         // reconstruct reports the action behind the cheaper g.
         existing.g = newG;
         existing.f = newG + existing.h;
         existing.parent = cur;
         existing.action = action;
         existing.breaks = breaks;
         existing.placeTarget = placeTarget;
         // Sifting only upward fits here because f can only have dropped.
         openHeap.decreaseKey(existing);
      } else {
         double h = heuristic(nx, ny, nz, goal.getX(), goal.getY(), goal.getZ(), hWeight);
         ApexPathfinder.SearchNode created = new ApexPathfinder.SearchNode(nx, ny, nz, newG, h, cur, action, breaks, placeTarget);
         allNodes.put(key, created);
         openHeap.insert(created);
      }
   }

   /**
    * Follows parent links from end back to the start node, then reverses the list so it runs from
    * start to end. Each ApexPathNode keeps the cumulative cost g of reaching it.
    */
   private static List<ApexPathNode> reconstruct(ApexPathfinder.SearchNode end) {
      List<ApexPathNode> rev = new ArrayList<>();

      for (ApexPathfinder.SearchNode cur = end; cur != null; cur = cur.parent) {
         rev.add(
               new ApexPathNode(
                     new BlockPos(cur.x, cur.y, cur.z),
                     cur.action,
                     cur.breaks,
                     cur.placeTarget,
                     cur.g));
      }

      Collections.reverse(rev);
      return rev;
   }

   /**
    * Picks the block cell that counts as the bot's feet. The 0.15 lift makes a bot slightly below
    * a block boundary, e.g. at y = 63.9, resolve to cell 64. If that cell has no floor and is
    * neither swimmable nor climbable, the columns under the bounding box are tried before a short
    * downward scan.
    */
   public static BlockPos resolveStartPos(ServerLevel level, LanrerexEntity bot) {
      int bx = Mth.floor(bot.getX());
      int by = Mth.floor(bot.getY() + 0.15);
      int bz = Mth.floor(bot.getZ());
      BlockPos base = new BlockPos(bx, by, bz);
      ModdedWorldAdapter.Clearance baseSpace = ModdedWorldAdapter.evaluateSpace(level, base, bot);
      if (ModdedWorldAdapter.canStandOn(level, base.below(), bot)
            || baseSpace == ModdedWorldAdapter.Clearance.SWIMMABLE
            || baseSpace == ModdedWorldAdapter.Clearance.CLIMBABLE) {
         return base;
      }

      // standing on an edge: look for a supported block under the bounding box
      AABB bb = bot.getBoundingBox();
      // Insetting by 0.02 stops a box edge lying exactly on a block boundary from pulling in the
      // next column.
      int minX = Mth.floor(bb.minX + 0.02);
      int maxX = Mth.floor(bb.maxX - 0.02);
      int minZ = Mth.floor(bb.minZ + 0.02);
      int maxZ = Mth.floor(bb.maxZ - 0.02);
      BlockPos bestCorner = null;
      double bestDistSq = Double.MAX_VALUE;

      for (int x = minX; x <= maxX; x++) {
         for (int z = minZ; z <= maxZ; z++) {
            BlockPos cand = new BlockPos(x, by, z);
            if (ModdedWorldAdapter.canStandOn(level, cand.below(), bot)
                  && ModdedWorldAdapter.evaluateSpace(level, cand, bot) != ModdedWorldAdapter.Clearance.BLOCKED) {
               // Among supported columns under the box, the one nearest the floored center column
               // wins. Ties keep the first found in x-then-z order.
               double dSq = entityFeetToCenterDistSq(x, by, z, bx, by, bz);
               if (dSq < bestDistSq) {
                  bestDistSq = dSq;
                  bestCorner = cand;
               }
            }
         }
      }

      if (bestCorner != null) {
         return bestCorner;
      }

      // As a fallback, the base cell and up to three cells below are checked, and the first with a
      // floor or water is used. If none qualifies, the unsupported base is returned.
      for (int dy = 0; dy >= -3; dy--) {
         BlockPos check = base.above(dy);
         if (ModdedWorldAdapter.canStandOn(level, check.below(), bot)
               || ModdedWorldAdapter.evaluateSpace(level, check, bot) == ModdedWorldAdapter.Clearance.SWIMMABLE) {
            return check;
         }
      }

      return base;
   }

   /**
    * Adjusts the requested goal to a cell the bot can occupy. An unloaded goal, or one that is
    * already standable, swimmable or climbable, is returned unchanged. An airborne goal is moved
    * to ground up to six blocks below. With breaking allowed, a non-hazard goal is kept so the
    * search can dig to it. Otherwise the nearest valid cell in rings around it is chosen, falling
    * back to the raw goal.
    */
   public static BlockPos resolveGoalPos(ServerLevel level, BlockPos rawGoal, LanrerexEntity bot, ApexPathfinder.PathOptions options) {
      if (!level.isLoaded(rawGoal)) {
         return rawGoal;
      }

      ModdedWorldAdapter.Clearance sp = ModdedWorldAdapter.evaluateSpace(level, rawGoal, bot);
      if (sp != ModdedWorldAdapter.Clearance.BLOCKED && sp != ModdedWorldAdapter.Clearance.HAZARD
            && (ModdedWorldAdapter.canStandOn(level, rawGoal.below(), bot)
                  || sp == ModdedWorldAdapter.Clearance.SWIMMABLE
                  || sp == ModdedWorldAdapter.Clearance.CLIMBABLE)) {
         return rawGoal;
      }

      // goal floats in the air: look for ground below it
      if (level.getBlockState(rawGoal).isAir() || sp == ModdedWorldAdapter.Clearance.STANDING_1_8) {
         for (int d = 1; d <= 6; d++) {
            BlockPos down = rawGoal.below(d);
            ModdedWorldAdapter.Clearance dsp = ModdedWorldAdapter.evaluateSpace(level, down, bot);
            if ((dsp == ModdedWorldAdapter.Clearance.STANDING_1_8
                        || dsp == ModdedWorldAdapter.Clearance.CROUCH_1_5
                        || dsp == ModdedWorldAdapter.Clearance.SWIMMABLE)
                  && (ModdedWorldAdapter.canStandOn(level, down.below(), bot)
                        || dsp == ModdedWorldAdapter.Clearance.SWIMMABLE)) {
               return down;
            }
         }
      }

      // options may be null here, in which case it behaves as if breaking were off.
      if (options != null && options.allowBreak && sp != ModdedWorldAdapter.Clearance.HAZARD) {
         return rawGoal;
      }

      // search rings of radius 1 and 2 around the goal for a standable spot
      BlockPos best = null;
      double bestScore = Double.MAX_VALUE;

      for (int r = 1; r <= 2; r++) {
         for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
               // Only the perimeter of each square ring is visited: 8 cells for r = 1 and 16 for r
               // = 2, each at six heights.
               if (Math.abs(dx) != r && Math.abs(dz) != r) {
                  continue;
               }

               // The choice is by squared distance with strict <, so this height order only breaks
               // ties.
               for (int dy : new int[]{0, 1, -1, -2, 2, -3}) {
                  BlockPos adj = rawGoal.offset(dx, dy, dz);
                  if (level.isLoaded(adj)) {
                     ModdedWorldAdapter.Clearance adjSp = ModdedWorldAdapter.evaluateSpace(level, adj, bot);
                     if ((adjSp == ModdedWorldAdapter.Clearance.STANDING_1_8
                                 || adjSp == ModdedWorldAdapter.Clearance.CROUCH_1_5
                                 || adjSp == ModdedWorldAdapter.Clearance.SWIMMABLE)
                           && (ModdedWorldAdapter.canStandOn(level, adj.below(), bot)
                                 || adjSp == ModdedWorldAdapter.Clearance.SWIMMABLE)) {
                        double dSq = adj.distSqr(rawGoal);
                        if (dSq < bestScore) {
                           bestScore = dSq;
                           best = adj;
                        }
                     }
                  }
               }
            }
         }

         // A hit in ring 1 is returned before ring 2 is searched. So a ring 1 cell three blocks
         // lower (distance squared 10) beats a level ring 2 cell (distance squared 4).
         if (best != null) {
            return best;
         }
      }

      return rawGoal;
   }

   /**
    * Compares the node's integer feet height with the goal block's vertical center, so even a node
    * in the goal cell is 0.25 away. Horizontally it compares block centers.
    */
   private static double entityFeetToCenterDistSq(int nx, int ny, int nz, int gx, int gy, int gz) {
      double dx = nx + 0.5 - (gx + 0.5);
      double dy = ny - (gy + 0.5);
      double dz = nz + 0.5 - (gz + 0.5);
      return dx * dx + dy * dy + dz * dz;
   }

   /**
    * Octile distance on the horizontal plane, plus 1.15 per block of height, times the weight. For
    * dx 3, dz 1, dy 2 and weight 1.018: (1.41421356 + 2 + 2.3) × 1.018 ≈ 5.817.
    */
   private static double heuristic(int x1, int y1, int z1, int x2, int y2, int z2, double weight) {
      int dx = Math.abs(x1 - x2);
      int dy = Math.abs(y1 - y2);
      int dz = Math.abs(z1 - z2);
      int minXZ = Math.min(dx, dz);
      int maxXZ = Math.max(dx, dz);
      double octileXZ = minXZ * 1.41421356 + (maxXZ - minXZ);
      return (octileXZ + dy * 1.15) * weight;
   }

   /**
    * Memoizes clearance, standability and chunk-loaded lookups so repeated probes of one cell
    * reach ModdedWorldAdapter once. Entries are never invalidated, which holds because each
    * computePath call builds its own cache. queryPos is shared, so one cache must not be used from
    * two threads at once.
    */
   private static final class SearchCache {

      private final ServerLevel level;
      private final ServerChunkCache chunkSource;
      private final LanrerexEntity bot;
      /**
       * Values are stored as bytes: a Clearance ordinal in spaceCache, 1 or 0 in the other two
       * maps, and -1 for not yet computed. The ordinal lookup therefore relies on Clearance having
       * fewer than 128 constants.
       */
      private final Long2ByteOpenHashMap spaceCache = new Long2ByteOpenHashMap(2048);
      private final Long2ByteOpenHashMap standCache = new Long2ByteOpenHashMap(2048);
      private final Long2ByteOpenHashMap chunkLoadedCache = new Long2ByteOpenHashMap(128);
      private final BlockPos.MutableBlockPos queryPos = new BlockPos.MutableBlockPos();

      SearchCache(ServerLevel level, LanrerexEntity bot) {
         this.level = level;
         this.chunkSource = level.getChunkSource();
         this.bot = bot;
         // -1 marks an entry that has not been computed yet
         this.spaceCache.defaultReturnValue((byte) -1);
         this.standCache.defaultReturnValue((byte) -1);
         this.chunkLoadedCache.defaultReturnValue((byte) -1);
      }

      boolean isChunkLoaded(int wx, int wz) {
         // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives
         // correctly: x = -1 gives chunk -1.
         int cx = wx >> 4;
         int cz = wz >> 4;
         long ck = ChunkPos.pack(cx, cz);
         byte cached = this.chunkLoadedCache.get(ck);
         if (cached != -1) {
            return cached == 1;
         }
         // A chunk counts as loaded only when getChunkNow returns it; the result is remembered for
         // the rest of the search.
         boolean loaded = this.chunkSource.getChunkNow(cx, cz) != null;
         this.chunkLoadedCache.put(ck, (byte) (loaded ? 1 : 0));
         return loaded;
      }

      ModdedWorldAdapter.Clearance evaluateSpace(int x, int y, int z) {
         long k = BlockPos.asLong(x, y, z);
         byte cached = this.spaceCache.get(k);
         if (cached != -1) {
            return ApexPathfinder.CLEARANCE_VALUES[cached];
         }
         this.queryPos.set(x, y, z);
         ModdedWorldAdapter.Clearance c = ModdedWorldAdapter.evaluateSpace(this.level, this.queryPos, this.bot);
         this.spaceCache.put(k, (byte) c.ordinal());
         return c;
      }

      boolean canStandOn(int x, int y, int z) {
         long k = BlockPos.asLong(x, y, z);
         byte cached = this.standCache.get(k);
         if (cached != -1) {
            return cached == 1;
         }
         this.queryPos.set(x, y, z);
         boolean ok = ModdedWorldAdapter.canStandOn(this.level, this.queryPos, this.bot);
         this.standCache.put(k, (byte) (ok ? 1 : 0));
         return ok;
      }
   }

   /**
    * Represents one search state per block position, shared by allNodes and the heap. x, y, z and
    * h are fixed at creation. g, f, parent and the move data change when offerNeighbor finds a
    * cheaper route. heapIdx is the node's slot in SearchHeap, or -1 once popped, and closed is set
    * when the node is expanded.
    */
   private static final class SearchNode {

      final int x;
      final int y;
      final int z;
      double g;
      final double h;
      double f;
      ApexPathfinder.SearchNode parent;
      ApexPathNode.MoveAction action;
      List<BlockPos> breaks;
      BlockPos placeTarget;
      int heapIdx = -1;
      boolean closed = false;

      SearchNode(int x, int y, int z, double g, double h, ApexPathfinder.SearchNode parent,
            ApexPathNode.MoveAction action, List<BlockPos> breaks, BlockPos placeTarget) {
         this.x = x;
         this.y = y;
         this.z = z;
         this.g = g;
         this.h = h;
         this.f = g + h;
         this.parent = parent;
         this.action = action;
         this.breaks = breaks;
         this.placeTarget = placeTarget;
      }
   }

   /**
    * Binary min-heap ordered by f that records each node's slot in heapIdx, so offerNeighbor can
    * re-sift a node in place instead of inserting a duplicate. The array doubles when full. popMin
    * expects a non-empty heap, which computePath checks first.
    */
   private static final class SearchHeap {

      private ApexPathfinder.SearchNode[] heap;
      private int size = 0;

      SearchHeap(int initialCapacity) {
         this.heap = new ApexPathfinder.SearchNode[initialCapacity];
      }

      boolean isEmpty() {
         return this.size == 0;
      }

      void insert(ApexPathfinder.SearchNode node) {
         if (this.size >= this.heap.length) {
            ApexPathfinder.SearchNode[] grown = new ApexPathfinder.SearchNode[this.heap.length * 2];
            System.arraycopy(this.heap, 0, grown, 0, this.size);
            this.heap = grown;
         }

         node.heapIdx = this.size;
         this.heap[this.size++] = node;
         this.siftUp(node.heapIdx);
      }

      /**
       * Moves the last element to the root and sifts it down, nulling the vacated slot.
       */
      ApexPathfinder.SearchNode popMin() {
         ApexPathfinder.SearchNode min = this.heap[0];
         min.heapIdx = -1;
         this.size--;
         if (this.size > 0) {
            ApexPathfinder.SearchNode last = this.heap[this.size];
            this.heap[this.size] = null;
            this.heap[0] = last;
            last.heapIdx = 0;
            this.siftDown(0);
         } else {
            this.heap[0] = null;
         }

         return min;
      }

      void decreaseKey(ApexPathfinder.SearchNode node) {
         if (node.heapIdx >= 0) {
            this.siftUp(node.heapIdx);
         }
      }

      private void siftUp(int idx) {
         ApexPathfinder.SearchNode target = this.heap[idx];

         while (idx > 0) {
            // The parent of slot i is (i - 1) / 2; slots 5 and 6 both map to 2.
            int parentIdx = idx - 1 >>> 1;
            ApexPathfinder.SearchNode parent = this.heap[parentIdx];
            // Stops on equal f, so a node never passes an ancestor with the same f.
            if (target.f >= parent.f) {
               break;
            }

            this.heap[idx] = parent;
            parent.heapIdx = idx;
            idx = parentIdx;
         }

         this.heap[idx] = target;
         target.heapIdx = idx;
      }

      private void siftDown(int idx) {
         ApexPathfinder.SearchNode target = this.heap[idx];
         // Slots below size/2 have at least a left child; with size 7, only slots 0 to 2 are
         // checked.
         int half = this.size >>> 1;

         while (idx < half) {
            int left = (idx << 1) + 1;
            int right = left + 1;
            ApexPathfinder.SearchNode bestChild = this.heap[left];
            int bestIdx = left;
            // On equal f the left child is kept.
            if (right < this.size && this.heap[right].f < bestChild.f) {
               bestChild = this.heap[right];
               bestIdx = right;
            }

            if (target.f <= bestChild.f) {
               break;
            }

            this.heap[idx] = bestChild;
            bestChild.heapIdx = idx;
            idx = bestIdx;
         }

         this.heap[idx] = target;
         target.heapIdx = idx;
      }
   }

   /**
    * Mutable search settings with public fields. The static factories fill in preset budgets and
    * permissions. A maxTimeMicros of 0 or less disables the time check, leaving maxNodes as the
    * only budget.
    */
   public static final class PathOptions {

      public int maxNodes = 6500;
      public long maxTimeMicros = 12000L;
      public double heuristicWeight = 1.018;
      /**
       * Squared distance, compared with entityFeetToCenterDistSq; 2.25 is 1.5 blocks.
       */
      public double goalRangeSq = 2.25;
      public boolean allowParkour = true;
      public boolean allowCrouch = true;
      public boolean allowOpenDoors = true;
      public boolean allowBreak = false;
      public boolean allowPlace = false;
      public boolean allowScaffoldFallback = false;

      /**
       * Leaves heuristicWeight and allowScaffoldFallback at their field defaults.
       */
      public static ApexPathfinder.PathOptions standard() {
         ApexPathfinder.PathOptions o = new ApexPathfinder.PathOptions();
         o.maxNodes = 6500;
         o.maxTimeMicros = 12000L;
         o.goalRangeSq = 2.25;
         o.allowParkour = true;
         o.allowCrouch = true;
         o.allowOpenDoors = true;
         o.allowBreak = false;
         o.allowPlace = false;
         return o;
      }

      /**
       * Uses smaller node and time budgets than standard, with a wider goal range of 4.0 squared,
       * i.e. 2 blocks.
       */
      public static ApexPathfinder.PathOptions combat() {
         ApexPathfinder.PathOptions o = new ApexPathfinder.PathOptions();
         o.maxNodes = 2200;
         o.maxTimeMicros = 6000L;
         o.goalRangeSq = 4.0;
         o.allowParkour = true;
         o.allowCrouch = true;
         o.allowOpenDoors = true;
         o.allowBreak = false;
         o.allowPlace = false;
         return o;
      }

      /**
       * Enables every move. goalRange is squared and floored at 1.0, so 0.5 gives 1.0 and 3 gives
       * 9.
       */
      public static ApexPathfinder.PathOptions fullAutonomous(double goalRange) {
         ApexPathfinder.PathOptions o = new ApexPathfinder.PathOptions();
         o.maxNodes = 12000;
         o.maxTimeMicros = 15000L;
         o.goalRangeSq = Math.max(1.0, goalRange * goalRange);
         o.allowParkour = true;
         o.allowCrouch = true;
         o.allowOpenDoors = true;
         o.allowBreak = true;
         o.allowPlace = true;
         o.allowScaffoldFallback = true;
         return o;
      }

      /**
       * Starts from fromBot, then raises the budgets and the heuristic weight, which pushes the
       * search harder toward the goal.
       */
      public static ApexPathfinder.PathOptions longRange(LanrerexEntity bot, double goalRange,
            boolean allowBreak, boolean allowPlace, boolean allowFallback) {
         ApexPathfinder.PathOptions o = fromBot(bot, goalRange, allowBreak, allowPlace, allowFallback);
         o.maxNodes = 24000;
         o.maxTimeMicros = 18000L;
         o.heuristicWeight = 1.045;
         return o;
      }

      /**
       * Each capability is gated by a bot AI flag, and breaking and placing also by the caller's
       * arguments. Scaffold fallback is on only when placing ended up allowed. When breaking is
       * allowed, the budgets rise to 9000 nodes and 15000 microseconds.
       */
      public static ApexPathfinder.PathOptions fromBot(LanrerexEntity bot, double goalRange,
            boolean allowBreak, boolean allowPlace, boolean allowFallback) {
         ApexPathfinder.PathOptions o = new ApexPathfinder.PathOptions();
         o.maxNodes = allowBreak ? 9000 : 6500;
         o.maxTimeMicros = allowBreak ? 15000L : 12000L;
         o.goalRangeSq = Math.max(1.0, goalRange * goalRange);
         o.allowParkour = bot.isAiFlagEnabled(1);
         o.allowCrouch = true;
         o.allowOpenDoors = bot.isAiFlagEnabled(8);
         o.allowBreak = allowBreak && bot.isAiFlagEnabled(2);
         o.allowPlace = allowPlace && bot.isAiFlagEnabled(4);
         o.allowScaffoldFallback = allowFallback && o.allowPlace;
         return o;
      }
   }
}
