/*
 * Routes the bot's movement to its apex mover on the server and falls back to vanilla
 * GroundPathNavigation on the client. On a ServerLevel, the position and entity moveTo calls, tick
 * and stop all go to the mover. isDone and stop check isClientSide rather than the level type.
 */
package com.lanrerex.ai.path;

import com.lanrerex.entity.LanrerexEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;

/**
 * Server-side navigation bridge: hands bot movement to the bot's apex mover while keeping
 * vanilla {@link GroundPathNavigation} behaviour on the client.
 */
public final class ApexBotNavigation extends GroundPathNavigation {
    private final LanrerexEntity bot;

    public ApexBotNavigation(LanrerexEntity bot, Level level) {
        super(bot, level);
        this.bot = bot;
        // Allows floating and door opening on the navigation itself, and lets the node evaluator
        // pass doors when one exists, so the client-side vanilla fallback can also route through
        // water and doors.
        setCanFloat(true);
        setCanOpenDoors(true);
        if (getNodeEvaluator() != null) {
            getNodeEvaluator().setCanPassDoors(true);
        }
    }

    @Override
    public boolean moveTo(double x, double y, double z, double speed) {
        if (level instanceof ServerLevel server) {
            // Coordinates are floored, so 3.9 and -0.2 become block 3 and block -1, and the mover
            // receives a block target rather than an exact point.
            BlockPos target = new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
            // The same 1.5 value is passed to PathOptions.fromBot and to the mover call, so the
            // two stay consistent.
            ApexPathfinder.PathOptions opts = ApexPathfinder.PathOptions.fromBot(bot, 1.5, false, false, false);
            return bot.getApexMover().moveTo(server, target, 1.5, speed, opts);
        }
        return super.moveTo(x, y, z, speed);
    }

    @Override
    public boolean moveTo(Entity entity, double speed) {
        if (entity == null) return false;
        if (level instanceof ServerLevel server) {
            // The move counts as combat when the entity is the bot's current target or the
            // requested speed is at least 1.26.
            boolean combat = bot.getTarget() == entity || speed >= 1.26;
            return bot.getApexMover().moveToEntity(server, entity, 1.85, speed, combat);
        }
        return super.moveTo(entity, speed);
    }

    @Override
    public void tick() {
        if (level instanceof ServerLevel server) {
            // The inherited tick counter still advances before the mover is ticked, even though
            // vanilla path following is skipped.
            tick++;
            bot.getApexMover().tick(server);
            return;
        }
        super.tick();
    }

    @Override
    public boolean isDone() {
        if (!level.isClientSide()) {
            return !bot.getApexMover().isActive();
        }
        return super.isDone();
    }

    @Override
    public void stop() {
        // Vanilla stop runs first. The mover is then stopped on the server only if one exists.
        super.stop();
        if (!level.isClientSide() && bot.getApexMover() != null) {
            bot.getApexMover().stop();
        }
    }
}
