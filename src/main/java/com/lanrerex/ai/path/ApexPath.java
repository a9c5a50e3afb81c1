/*
 * Holds the immutable result of one path search: the ordered step nodes, the goal block, whether
 * the goal was reached or the path is only partial, how many nodes the search evaluated, and how
 * long it took in microseconds. The node list is copied with List.copyOf, so a null element throws
 * and later changes to the caller's list are not seen.
 */
package com.lanrerex.ai.path;

import java.util.List;

import net.minecraft.core.BlockPos;

public final class ApexPath {
    private final List<ApexPathNode> nodes;
    private final BlockPos target;
    private final boolean partial;
    private final int nodesEvaluated;
    private final long computeMicros;

    public ApexPath(List<ApexPathNode> nodes, BlockPos target, boolean partial, int nodesEvaluated, long computeMicros) {
        this.nodes = List.copyOf(nodes);
        this.target = target.immutable();
        this.partial = partial;
        this.nodesEvaluated = nodesEvaluated;
        this.computeMicros = computeMicros;
    }

    public List<ApexPathNode> nodes() { return nodes; }
    public int size() { return nodes.size(); }
    public boolean isEmpty() { return nodes.isEmpty(); }
    public ApexPathNode get(int idx) { return nodes.get(idx); }
    public BlockPos target() { return target; }
    public boolean isPartial() { return partial; }
    public int nodesEvaluated() { return nodesEvaluated; }
    public long computeMicros() { return computeMicros; }
}
