// Stand-in for Minecraft in this project: a goal with its priority and running state.
package net.minecraft.world.entity.ai.goal;

/**
 * Unlike Minecraft's WrappedGoal, this class does not extend Goal and passes no other calls on to
 * the goal.
 */
public class WrappedGoal {
    private final Goal goal;
    private final int priority;
    private boolean isRunning;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public Goal getGoal() {
        return goal;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean canBeReplacedBy(WrappedGoal other) {
        return goal.isInterruptable() && other.priority < priority;
    }

    public void start() {
        if (!isRunning) {
            isRunning = true;
            goal.start();
        }
    }

    public void stop() {
        if (isRunning) {
            isRunning = false;
            goal.stop();
        }
    }
}
