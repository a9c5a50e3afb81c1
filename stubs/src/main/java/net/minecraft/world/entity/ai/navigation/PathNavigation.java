// Stand-in for Minecraft in this project: steers a mob toward a position or entity.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import org.jetbrains.annotations.Nullable;

/** Plain navigation: walks straight at the goal through the mob's move control (no path search). */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected NodeEvaluator nodeEvaluator;
    protected int tick;
    protected double speedModifier;
    @Nullable private Entity targetEntity;
    private double targetX;
    private double targetY;
    private double targetZ;
    private boolean active;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.nodeEvaluator = createNodeEvaluator();
    }

    protected abstract NodeEvaluator createNodeEvaluator();

    public NodeEvaluator getNodeEvaluator() {
        return nodeEvaluator;
    }

    public void setCanFloat(boolean canFloat) {
        // This stub only stores the flag; vanilla also passes it to the node evaluator.
        this.canFloat = canFloat;
    }

    public boolean canFloat() {
        return canFloat;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.targetEntity = null;
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.speedModifier = speed;
        this.active = true;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        if (entity == null) {
            return false;
        }
        moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
        this.targetEntity = entity;
        return true;
    }

    public void tick() {
        tick++;
        if (!active) {
            return;
        }
        if (targetEntity != null) {
            if (targetEntity.isRemoved()) {
                stop();
                return;
            }
            targetX = targetEntity.getX();
            targetY = targetEntity.getY();
            targetZ = targetEntity.getZ();
        }
        double dx = targetX - mob.getX();
        double dz = targetZ - mob.getZ();
        double reach = Math.max(0.5, mob.getBbWidth() / 2.0 + (targetEntity != null ? targetEntity.getBbWidth() / 2.0 : 0.0));
        if (dx * dx + dz * dz <= reach * reach && Math.abs(targetY - mob.getY()) < 1.0) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(targetX, targetY, targetZ, speedModifier);
    }

    public boolean isDone() {
        return !active;
    }

    public void stop() {
        this.active = false;
        this.targetEntity = null;
    }
}
