package com.lanrerex.ai;

import com.lanrerex.entity.LanrerexEntity;

import net.minecraft.server.level.ServerLevel;

/**
 * A long-running autonomous task assigned to a roamer bot.
 */
public abstract class RoamerTask {

    /**
     * done is set by finish, fail and cancel, but failed only by fail. A failed task is therefore
     * always done, and a cancelled one reads as done but not failed.
     */
    protected boolean done = false;
    protected boolean failed = false;

    public abstract String getName();

    /** Called once when the task starts. */
    public void start(ServerLevel level, LanrerexEntity bot) {}

    /** Called every tick while this task is active. */
    public abstract void tick(ServerLevel level, LanrerexEntity bot);

    /** Called when the task is cancelled; stops navigation and marks the task done. */
    public void cancel(LanrerexEntity bot) { bot.getNavigation().stop(); done = true; }

    /** Called when the task is paused for a higher-priority task. */
    public void onSuspend(ServerLevel level, LanrerexEntity bot) {}

    /** Called when the task resumes after being suspended. */
    public void onResume(ServerLevel level, LanrerexEntity bot) {}

    /** Called when the task completes naturally. */
    public void onComplete(ServerLevel level, LanrerexEntity bot) {}

    public boolean isDone()   { return done; }
    public boolean isFailed() { return failed; }
    protected void finish() { done = true; }
    protected void fail()   { done = true; failed = true; }
}
