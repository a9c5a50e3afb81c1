/*
 * Walks the bot around a circle of eight waypoints centred on its home position, and gives each
 * tick first to combat, then to iron golem repair, then to movement. start fixes the centre and
 * sets a home if none exists. tick recomputes the current waypoint from waypointIdx on every call.
 * The index moves on when the bot arrives or when a per-waypoint tick budget runs out. Combat
 * state lives in this task's own TacticalCombatEngine, and repairCooldown spaces out golem
 * healing.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.SquadCoordinator;
import com.lanrerex.ai.TacticalCombatEngine;
import com.lanrerex.ai.path.ApexPathfinder;
import com.lanrerex.entity.LanrerexEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

/**
 * Patrol AI Task using the Tactical Combat Engine.
 * Walks an 8-point perimeter around home, engages threats and repairs wounded Iron Golems.
 */
public class PatrolTask extends RoamerTask {

    private final int radius;
    private final TacticalCombatEngine combat = new TacticalCombatEngine();
    private BlockPos centerPos = null;
    private int waypointIdx = 0;
    private int waypointStayTicks = 0;
    private int repairCooldown = 0;

    public PatrolTask(int radius) {
        // The radius is clamped to 8..64, so patrol(3) gives 8 and patrol(100) gives 64. The name,
        // the waypoint ring and the threat range all use the clamped value.
        this.radius = Mth.clamp(radius, 8, 64);
    }

    public int getRadius() {
        return radius;
    }

    @Override
    public String getName() {
        return "Patrolling (" + radius + "m)";
    }

    @Override
    public void start(ServerLevel level, LanrerexEntity bot) {
        centerPos = bot.getHomePos() != null ? bot.getHomePos().immutable() : bot.blockPosition().immutable();
        if (bot.getHomePos() == null) bot.setHomePos(centerPos);
        bot.syncArmorAndOffhand();
        bot.equipBestWeapon();
        bot.msgOwner("§b🛡 Patrolling §e" + radius + "m§b perimeter around §f" + centerPos.toShortString() + "§b!");
    }

    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        // Re-derives the centre here in case tick runs before start has set it.
        if (centerPos == null) centerPos = bot.getHomePos() != null ? bot.getHomePos().immutable() : bot.blockPosition().immutable();
        if (repairCooldown > 0) repairCooldown--;

        BotUtils.collectNearby(level, bot, 4.0);
        if (bot.tickCount % 15 == 0) {
            BotUtils.placeTorchIfDark(level, bot);
        }

        Player owner = bot.getOwnerPlayer();

        // 1. Tactical Combat priority
        LivingEntity threat = combat.selectOptimalTarget(level, bot, owner, Math.max(22, radius + 6));
        // The threat range is max(22, radius + 6): radius 8 gives 22 and radius 40 gives 46. Any
        // live threat returns early, so repair and roaming wait until no threat is left, and XP is
        // granted only when engageTarget reports true.
        if (threat != null && threat.isAlive()) {
            if (combat.engageTarget(level, bot, threat, owner)) {
                bot.addXp(8);
            }
            return;
        }
        // Clears any stale target once no threat is selected.
        bot.setTarget(null);

        // 2. Iron Golem repair
        if (repairCooldown <= 0 && bot.tickCount % 30 == 0 && BotUtils.countItem(bot, Items.IRON_INGOT) > 4) {
            // Repair needs a zero cooldown, a tick count divisible by 30 and at least five iron
            // ingots. A golem counts as wounded when it is more than 12 below max health, within
            // 7.5 blocks and not angry at the bot; only the first in the list is healed.
            List<IronGolem> woundedGolems = level.getEntitiesOfClass(IronGolem.class, bot.getBoundingBox().inflate(7.5),
                g -> g.isAlive() && g.getHealth() < g.getMaxHealth() - 12.0f && !g.isAngryAt(bot, level));
            if (!woundedGolems.isEmpty()) {
                IronGolem golem = woundedGolems.get(0);
                // Healing, the swing, the sound and the 80-tick cooldown happen only if an ingot
                // was actually consumed.
                if (bot.consumeOneItem(Items.IRON_INGOT)) {
                    golem.heal(25.0f);
                    BotUtils.faceEntity(bot, golem);
                    bot.swingMainHand();
                    level.playSound(null, golem.blockPosition(), net.minecraft.sounds.SoundEvents.IRON_GOLEM_REPAIR, net.minecraft.sounds.SoundSource.NEUTRAL, 1.0f, 1.0f);
                    repairCooldown = 80;
                }
            }
        }

        // 3. 8-point compass waypoint roaming
        double angle = (2 * Math.PI * (waypointIdx % 8)) / 8.0;
        // Example with radius 8: index 0 gives angle 0 and (cx+8, cz); index 1 gives 45°, and
        // 8·cos 45° ≈ 5.66 rounds to 6, giving (cx+6, cz+6); index 2 gives (cx, cz+8).
        int wx = centerPos.getX() + (int) Math.round(Math.cos(angle) * radius);
        int wz = centerPos.getZ() + (int) Math.round(Math.sin(angle) * radius);
        BlockPos rawTarget = new BlockPos(wx, centerPos.getY(), wz);
        // A safe standing spot is looked up only in loaded chunks; otherwise the raw point at the
        // centre's Y is used.
        BlockPos safeWp = level.isLoaded(rawTarget) ? BotUtils.findSafeSpawnPos(level, rawTarget) : rawTarget;

        double dSq = bot.distanceToSqr(safeWp.getX() + 0.5, safeWp.getY(), safeWp.getZ() + 0.5);
        // Arrival means within 2.5 blocks (6.25 = 2.5²). Short-circuiting means the stay counter
        // grows only while the bot is away, so after 180 such ticks the bot gives up on this
        // waypoint and moves to the next.
        if (dSq > 6.25 && ++waypointStayTicks <= 180) {
            ApexPathfinder.PathOptions opts = ApexPathfinder.PathOptions.fromBot(bot, 2.2, false, true, false);
            bot.getApexMover().moveTo(level, safeWp, 2.2, 1.12, opts);
        } else {
            waypointStayTicks = 0;
            waypointIdx = (waypointIdx + 1) % 8;

            // A surplus deposit is tried once per full lap, when the index wraps back to 0 and the
            // inventory has at least 18 entries.
            if (waypointIdx == 0 && bot.getBotInventory().size() >= 18) {
                SquadCoordinator.depositSurplusToSharedBase(level, bot);
            }
            bot.equipBestWeapon();
        }
    }

    @Override
    public void cancel(LanrerexEntity bot) {
        bot.setTarget(null);
        bot.getApexMover().stop();
    }
}
