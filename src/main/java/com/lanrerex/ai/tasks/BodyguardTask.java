/*
 * Keeps the bot beside its owner as a guard that fights whatever the TacticalCombatEngine picks as
 * the best nearby target. Each tick first handles upkeep: item pickup, torch placement and
 * following the owner across dimensions or over long distances. Those moves return early, so
 * combat only runs once the bot is close to the owner. When a live threat exists the engine fights
 * it, and kills raise the counters, XP and relationship. With no threat the bot escorts the owner,
 * copying their crouch and keeping a distance scaled from its follow distance.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.TacticalCombatEngine;
import com.lanrerex.entity.LanrerexEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class BodyguardTask extends RoamerTask {
    /**
     * Enemy currently being fought. It is replaced on each rescan and cleared on a kill, under
     * PASSIVE style, or during an emergency catch-up.
     */
    private LivingEntity activeThreat = null;
    private final TacticalCombatEngine combatEngine = new TacticalCombatEngine();
    private int scanTimer = 0;
    /**
     * Ticks left before another Creeper warning may be sent, counted down at the top of every
     * tick.
     */
    private int creeperWarnCooldown = 0;
    private int kills = 0;

    @Override
    public String getName() {
        if (activeThreat != null && activeThreat.isAlive()) {
            return "Guarding vs " + activeThreat.getName().getString() + " (" + kills + " kills)";
        }
        return "130IQ Bodyguard (" + kills + " kills)";
    }

    @Override
    public void start(ServerLevel level, LanrerexEntity bot) {
        BotUtils.ensureOrCraftTool(level, bot, BotUtils.ToolKind.SWORD, bot.getBotBrain().isManualOverrideActive());
        bot.syncArmorAndOffhand();
        bot.equipBestWeapon();
        bot.msgOwner("§b⚔ 130 IQ Bodyguard Engaged! Circle-strafe, shield parry, Creeper kiting & lifesaver active!");
    }

    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        if (creeperWarnCooldown > 0) creeperWarnCooldown--;
        BotUtils.collectNearby(level, bot, 3.5);
        if (bot.tickCount % 25 == 0) {
            BotUtils.placeTorchIfDark(level, bot);
        }

        // Enforce loyalty & cross-dimensional safety
        Player owner = bot.getOwnerPlayer();
        if (owner != null) {
            // While the owner is in another dimension the bot only follows them across and skips
            // combat this tick, even when the owner is not a ServerPlayer and no teleport happens.
            if (owner.level() != level) {
                if (owner instanceof ServerPlayer sp) {
                    bot.teleportToOwnerCrossDim(sp);
                }
                return;
            }

            if (bot.isInSpecialMobility()) {
                return;
            }

            double ownerDistSqr = bot.distanceToSqr(owner);
            // Emergency catch-up if lost too far
            if (ownerDistSqr > 1296.0) { // 36 blocks
                // Clearing the threat ends the current fight so that catching up takes priority.
                activeThreat = null;
                // In Survival mode, use smooth nav for catch-up under 128 blocks (16384 sqr)
                if (bot.isSurvivalPlayerMode() && ownerDistSqr <= 16384.0) {
                    bot.getApexMover().moveToEntity(level, owner, Math.max(2.2, bot.getFollowDistance()), 1.36, false);
                } else {
                    Vec3 safe = BotUtils.findSafeTeleportPos(level, bot, owner);
                    bot.teleportTo(safe.x, safe.y, safe.z);
                    bot.getNavigation().stop();
                    bot.getApexMover().stop();
                }
                return;
            }
        }

        // Scan surroundings for optimal combat targets every 6 ticks
        if (bot.getCombatStyle() != LanrerexEntity.CombatStyle.PASSIVE
                && (++scanTimer >= 6 || activeThreat == null || !activeThreat.isAlive())) {
            // scanTimer only advances when the style is not PASSIVE. A rescan happens on every
            // sixth tick, or at once whenever there is no live threat, so a new search starts
            // right after a kill.
            scanTimer = 0;
            activeThreat = combatEngine.selectOptimalTarget(level, bot, owner, 22);
        } else if (bot.getCombatStyle() == LanrerexEntity.CombatStyle.PASSIVE) {
            activeThreat = null;
        }

        if (activeThreat != null && activeThreat.isAlive()) {
            // Check for stealthy approach of Creepers
            if (activeThreat instanceof Creeper creeper) {
                // The warning only fires when the Creeper is within 10 blocks of the owner (100
                // squared).
                if (creeperWarnCooldown == 0 && owner != null && creeper.distanceToSqr(owner) < 100) {
                    creeperWarnCooldown = 120; // 6 second cooldown between warnings
                    bot.msgOwner("§c⚠ Creeper detected — kiting & eliminating without explosion!");
                }
            }

            String threatName = activeThreat.getName().getString();
            boolean slain = combatEngine.engageTarget(level, bot, activeThreat, owner);
            // Each kill is counted once and adds 14 XP and 2 relationship. The threat is then
            // cleared so the next tick rescans.
            if (slain || !activeThreat.isAlive()) {
                kills++;
                bot.addXp(14);
                bot.changeRelationship(2);
                bot.msgOwner("§a✔ Eliminated " + threatName + "! §7(+14 XP | Kills: " + kills + ")");
                activeThreat = null;
            }
        } else {
            // Maintain protective posture: stay near and look at owner
            if (owner != null && owner.level() == level) {
                bot.setCrouching(owner.isShiftKeyDown());
                double distSqr = bot.distanceToSqr(owner);
                float fd = bot.getFollowDistance();
                // The escort radius is one block beyond the follow distance but never under 3
                // blocks. A follow distance of 4 gives 25 (5 blocks), while a follow distance of 1
                // gives 4, which is raised to 9.
                double maxEscortSq = Math.max(9.0D, (fd + 1.0F) * (fd + 1.0F));
                if (distSqr > maxEscortSq) {
                    // Base speed is 1.32 beyond 10 blocks and 1.16 closer, then adjusted through
                    // the learned follow speed.
                    double spd = bot.getLearning().getLearnedFollowSpeed(distSqr > 100 ? 1.32 : 1.16);
                    bot.getApexMover().moveToEntity(level, owner, Math.max(2.2, fd), spd, false);
                } else if (BotUtils.evadeOwnerWorkRay(level, bot, owner)) {
                    // Stepping out of the owner's work ray this tick
                } else if (distSqr < 4.5) {
                    // Within about 2.1 blocks (4.5 squared) the bot stops rather than crowd the
                    // owner. Between that and the escort radius it only turns to face them.
                    bot.getNavigation().stop();
                } else {
                    BotUtils.faceEntity(bot, owner);
                }
            }
        }
    }
}
