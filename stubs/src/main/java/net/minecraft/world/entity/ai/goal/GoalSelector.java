// Stand-in for Minecraft in this project: runs a mob's goals by priority, one goal per control flag.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GoalSelector {
    private final List<WrappedGoal> availableGoals = new ArrayList<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
        availableGoals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }

    public void tick() {
        for (WrappedGoal w : availableGoals) {
            if (w.isRunning() && !w.getGoal().canContinueToUse()) {
                w.stop();
                lockedFlags.values().removeIf(l -> l == w);
            }
        }
        for (WrappedGoal w : availableGoals) {
            if (w.isRunning() || !canTakeFlags(w) || !w.getGoal().canUse()) {
                continue;
            }
            for (Goal.Flag flag : w.getGoal().getFlags()) {
                WrappedGoal holder = lockedFlags.get(flag);
                if (holder != null) {
                    holder.stop();
                    lockedFlags.values().removeIf(l -> l == holder);
                }
                lockedFlags.put(flag, w);
            }
            w.start();
        }
        // requiresUpdateEveryTick is never read here, unlike in vanilla's goal ticking.
        for (WrappedGoal w : availableGoals) {
            if (w.isRunning()) {
                w.getGoal().tick();
            }
        }
    }

    private boolean canTakeFlags(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getGoal().getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder != goal && !holder.canBeReplacedBy(goal)) {
                return false;
            }
        }
        return true;
    }
}
