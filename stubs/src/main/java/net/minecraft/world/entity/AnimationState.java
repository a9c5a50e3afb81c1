// Stand-in for Minecraft in this project: a keyframe animation that is running since a tick, or stopped.
package net.minecraft.world.entity;

public class AnimationState {
    private static final int STOPPED = Integer.MIN_VALUE;
    private int startTick = STOPPED;

    public void start(int tickCount) {
        startTick = tickCount;
    }

    public void startIfStopped(int tickCount) {
        if (!isStarted()) {
            start(tickCount);
        }
    }

    public void stop() {
        startTick = STOPPED;
    }

    /** Runs while the condition holds, stops when it does not. */
    public void animateWhen(boolean condition, int tickCount) {
        if (condition) {
            startIfStopped(tickCount);
        } else {
            stop();
        }
    }

    public boolean isStarted() {
        return startTick != STOPPED;
    }
}
