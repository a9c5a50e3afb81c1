/*
 * Sends the bot to the owner's death position, sweeps loose item entities there, then clears the
 * stored death coordinates and queues a follow task. Each tick picks one of three phases by
 * distance and what remains: approach while farther than 10 blocks, chase dropped items within 12
 * blocks, or finish. Only pickups made in the sweep phase are added to recoveredStacks, which
 * appears in the final message. onComplete runs after finish and hands the bot back to following
 * its owner.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.path.ApexPathfinder;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.event.RoamerEvents;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Recovery AI Task - recovers owner's dropped death loot items.
 */
public class RecoverLootTask extends RoamerTask {

    private final BlockPos deathPos;
    private int sweepTicks = 0;
    private int recoveredStacks = 0;

    public RecoverLootTask(BlockPos deathPos) {
        this.deathPos = deathPos.immutable();
    }

    public BlockPos getDeathPos() {
        return deathPos;
    }

    @Override
    public String getName() {
        return "Recovering Loot";
    }

    @Override
    public void start(ServerLevel level, LanrerexEntity bot) {
        bot.msgOwner("§e⚰ Sprinting to death site §f(" + deathPos.toShortString() + ")§e to recover all dropped gear!");
    }

    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        double dSq = bot.distanceToSqr(deathPos.getX() + 0.5, deathPos.getY() + 0.5, deathPos.getZ() + 0.5);
        // 100 is 10 squared, measured to the block centre.
        if (dSq > 100.0) { // more than 10m away
            // Still moving towards
            BotUtils.collectNearby(level, bot, 3.5);
            ApexPathfinder.PathOptions opts = ApexPathfinder.PathOptions.fromBot(bot, 2.5, true, true, true);
            bot.getApexMover().moveTo(level, deathPos, 2.5, 1.35, opts);
            return;
        }

        // We are near the death site! Collect EVERYTHING in a large 12-block radius
        recoveredStacks += BotUtils.collectNearby(level, bot, 12.0);

        // Systematically search area
        List<ItemEntity> remaining = level.getEntitiesOfClass(ItemEntity.class,
                bot.getBoundingBox().inflate(12.0), e -> e.isAlive() && !e.hasPickUpDelay());
        // Items still under pickup delay are ignored. sweepTicks grows only while items remain, so
        // the sweep ends when the area is empty or after 99 chasing ticks. The bot heads for the
        // first entity in the list, not the nearest one.
        if (!remaining.isEmpty() && ++sweepTicks < 100) {
            ItemEntity next = remaining.get(0);
            bot.getApexMover().moveTo(level, next.blockPosition(), 1.6, 1.32, ApexPathfinder.PathOptions.fromBot(bot, 1.6, false, true, false));
            return;
        }

        // Completed!
        bot.syncArmorAndOffhand();
        bot.equipBestWeapon();
        bot.triggerEmote(2, 70);

        // Clear the death coordinates from player's persisted tags
        Player owner = bot.getOwnerPlayer();
        if (owner != null) {
            // Removes all five death keys and then saves. If the owner is offline, the keys stay
            // in place.
            CompoundTag pData = RoamerEvents.getPlayerPersistedData(owner);
            pData.remove("LanrerexDeathX");
            pData.remove("LanrerexDeathY");
            pData.remove("LanrerexDeathZ");
            pData.remove("LanrerexDeathDim");
            pData.remove("LanrerexDeathName");
            RoamerEvents.savePlayerPersistedData(owner, pData);
        }

        bot.msgOwner("§a✔ Recovered §e" + recoveredStacks + "§a item stack(s) from death site & re-equipped gear!");
        bot.triggerSituationalVoice("You successfully recovered all dropped loot from the death site!");
        // After finish, onComplete queues a follow task only while an owner player is present.
        finish();
    }

    @Override
    public void onComplete(ServerLevel level, LanrerexEntity bot) {
        if (bot.getOwnerPlayer() != null) {
            bot.enqueueTask(Tasks.follow());
        }
    }

    @Override
    public void cancel(LanrerexEntity bot) {
        bot.getApexMover().stop();
    }
}
