/*
 * Walks the bot to its owner and hands over its inventory once within 3 blocks, then finishes
 * after that single handover. It also finishes with a message if the owner is missing, dead or in
 * another dimension, or after 400 ticks without reaching them.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.entity.LanrerexEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public class GiveTask extends RoamerTask {
    /**
     * Counted across every tick of the task and never reset, so the 400-tick limit covers the
     * whole delivery attempt.
     */
    private int ticks = 0;
    @Override public String getName() { return "Delivering Items"; }
    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        Player player = bot.getOwnerPlayer();
        if (player == null || !player.isAlive() || player.level() != level) {
            bot.msgOwner("§eCannot deliver items right now (Owner is unavailable or in another dimension).");
            finish(); return;
        }
        /* Give up after 400 ticks (20s) of trying to reach the owner. */
        if (++ticks > 400) {
            bot.msgOwner("§eCould not reach you in time — press [H] to open Wireless Bag directly!");
            finish(); return;
        }
        if (bot.distanceToSqr(player) > 3.0 * 3.0) {
            // Uses the same moveToEntity call as following: stop within 1.25 blocks, at pace 2.5.
            bot.getApexMover().moveToEntity(level, player, 1.25, 2.5, false);
        } else {
            bot.getNavigation().stop();
            BotUtils.faceEntity(bot, player);
            bot.giveInventoryToPlayer(player);
            finish();
        }
    }
}
