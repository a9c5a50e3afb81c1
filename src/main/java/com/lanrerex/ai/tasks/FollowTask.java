/*
 * Keeps the bot near its owner each tick: it picks up items within 3 blocks, follows the owner
 * into other dimensions, teleports when the gap is very large, walks toward the owner beyond the
 * follow distance, and otherwise stops and faces them. The task finishes only when no owner player
 * is found, or when the owner is in another dimension without being a ServerPlayer.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.entity.LanrerexEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class FollowTask extends RoamerTask {

    @Override public String getName() { return "Following"; }

    @Override
    public void start(ServerLevel level, LanrerexEntity bot) {
        bot.msgOwner("§aFollowing you! Use §e/lanrerex stop§a to stay.");
    }

    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        BotUtils.collectNearby(level, bot, 3.0);
        Player player = bot.getOwnerPlayer();
        // The owner is looked up again every tick, so the task ends on the first tick that lookup
        // returns null.
        if (player == null) { finish(); return; }
        if (player.level() != level) {
            if (player instanceof ServerPlayer sp) bot.teleportToOwnerCrossDim(sp);
            else finish();
            return;
        }

        // While special mobility is active, crouch mirroring and all movement are skipped, leaving
        // control to that mode.
        if (bot.isInSpecialMobility()) return;

        bot.setCrouching(player.isShiftKeyDown());
        double distSqr = bot.distanceToSqr(player);

        float followDist = bot.getFollowDistance();
        // Squared stop radius, floored at 2.25 (1.5 blocks): a follow distance of 4 gives 16,
        // while a follow distance of 1 gives 2.25.
        double desiredSq = Math.max(2.25, followDist * followDist);
        // Pet bots teleport beyond 40m; survival-player bots only beyond 128m.
        boolean allowWolfTeleport = bot.isSurvivalPlayerMode() ? distSqr > 128.0 * 128.0 : distSqr > 40.0 * 40.0;
        if (allowWolfTeleport) {
            Vec3 safe = BotUtils.findSafeTeleportPos(level, bot, player);
            bot.teleportTo(safe.x, safe.y, safe.z);
            // Both movers are stopped after the jump so a path planned from the old position does
            // not keep running.
            bot.getNavigation().stop();
            bot.getApexMover().stop();
        } else if (distSqr > desiredSq) {
            // Beyond 10 blocks (100 squared) the base speed is 1.34, otherwise 1.14; the learned
            // follow speed then adjusts that base.
            double baseSpeed = distSqr > 100.0 ? 1.34 : 1.14;
            double pace = bot.getLearning().getLearnedFollowSpeed(baseSpeed);
            bot.getApexMover().moveToEntity(level, player, Math.max(2.0, followDist), pace, false);
        } else {
            // When evadeOwnerWorkRay returns true, it has handled the bot this tick, so stopping
            // and facing the owner are skipped.
            if (BotUtils.evadeOwnerWorkRay(level, bot, player)) {
                return;
            }
            bot.getNavigation().stop();
            bot.getApexMover().stop();
            BotUtils.faceEntity(bot, player);
        }
    }
}
