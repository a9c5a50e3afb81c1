/*
 * Describes one step of a path: the block to stand in, the move action that reaches it, the blocks
 * to break on the way, an optional block to place, and the cumulative cost. A null or empty break
 * list becomes the shared empty list. A null place target stays null, which means nothing is
 * placed. Positions are stored as immutable copies, so a null pos throws.
 */
package com.lanrerex.ai.path;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;

public final class ApexPathNode {
    public enum MoveAction {
        START,
        WALK,
        STEP_UP,
        JUMP_UP,
        CROUCH_UNDER,
        DROP_DOWN,
        PARKOUR_JUMP,
        CLIMB,
        SWIM,
        OPEN_DOOR,
        DIG_MOVE,
        BRIDGE,
        PILLAR_UP
    }

    private final BlockPos pos;
    private final MoveAction action;
    private final List<BlockPos> breakTargets;
    private final BlockPos placeTarget;
    private final double totalCost;

    public ApexPathNode(
            BlockPos pos,
            MoveAction action,
            List<BlockPos> breakTargets,
            BlockPos placeTarget,
            double totalCost) {
        this.pos = pos.immutable();
        this.action = action;
        this.breakTargets = breakTargets == null || breakTargets.isEmpty()
                ? Collections.emptyList()
                : List.copyOf(breakTargets);
        this.placeTarget = placeTarget != null ? placeTarget.immutable() : null;
        this.totalCost = totalCost;
    }

    public BlockPos pos() { return pos; }
    public MoveAction action() { return action; }
    public List<BlockPos> breakTargets() { return breakTargets; }
    public BlockPos placeTarget() { return placeTarget; }
    public double totalCost() { return totalCost; }
}
