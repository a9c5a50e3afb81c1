/*
 * Runs one combat job for the bot, either against a single entity fixed at construction or against
 * a stream of targets found by scanning. start equips a sword, armour and best weapon and tells
 * the owner. Each tick then picks up nearby items, finds a target if it has none, or hands the
 * live target to the shared TacticalCombatEngine for one round of fighting. Kills award XP. Scan
 * mode keeps going until it has found nothing for a long run of ticks.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.TacticalCombatEngine;
import com.lanrerex.entity.LanrerexEntity;

import java.util.Comparator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class AttackTask extends RoamerTask {
    /**
     * Current victim. In scan mode it is cleared after each kill so the next tick rescans. In
     * single-target mode it is fixed at construction.
     */
    private LivingEntity target;
    /**
     * Label used in messages and, in scan mode, also the filter. "mobs" defers to the engine's own
     * target choice, "all" accepts any valid hostile candidate, and any other text must appear,
     * case-insensitively, in the entity's name.
     */
    private final String type;
    private final boolean singleTargetMode;
    private final TacticalCombatEngine combatEngine = new TacticalCombatEngine();
    /**
     * Counts consecutive scan-mode ticks without a target. It resets whenever a target is held or
     * found.
     */
    private int timeout = 0;

    /** Attack all / hostile mobs scan. */
    public AttackTask(String type) {
        this.type = type;
        this.singleTargetMode = false;
    }

    /** Lock onto one specific mob. */
    public AttackTask(LivingEntity specificTarget) {
        this.target = specificTarget;
        this.type = specificTarget.getName().getString();
        this.singleTargetMode = true;
    }

    @Override
    public String getName() {
        return "Attacking " + type;
    }

    @Override
    public void start(ServerLevel level, LanrerexEntity bot) {
        BotUtils.ensureOrCraftTool(level, bot, BotUtils.ToolKind.SWORD, bot.getBotBrain().isManualOverrideActive());
        bot.syncArmorAndOffhand();
        bot.equipBestWeapon();
        if (singleTargetMode && target != null) {
            bot.msgOwner("§c⚔ Engaging target (130 IQ PvP): " + target.getName().getString() + "!");
        } else {
            bot.msgOwner("§c⚔ Hunting " + type + " (130 IQ Tactical Combat)...");
        }
    }

    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        // Passive vacuum collection
        BotUtils.collectNearby(level, bot, 3.5);

        Player owner = bot.getOwnerPlayer();

        // A target that died or left this level counts as lost. Single-target mode finishes, scan
        // mode searches again, and in both cases no attack happens this tick.
        if (target == null || !target.isAlive() || target.level() != level) {
            if (singleTargetMode) {
                finish();
            } else {
                // The task gives up after 601 consecutive empty scans.
                if (++timeout > 600) {
                    bot.msgOwner("Sector clear — no more hostile targets in range!");
                    finish();
                    return;
                }

                // Scan for the next valid target
                if (type.equalsIgnoreCase("mobs")) {
                    target = combatEngine.selectOptimalTarget(level, bot, owner, 26);
                } else {
                    // Picks the nearest match by squared distance inside the bot's bounding box
                    // inflated by 26 blocks, or null when nothing qualifies.
                    target = level.getEntitiesOfClass(
                                    LivingEntity.class,
                                    bot.getBoundingBox().inflate(26),
                                    e -> TacticalCombatEngine.isValidHostileCandidate(bot, owner, e)
                                            && (type.equalsIgnoreCase("all")
                                            || e.getName().getString().toLowerCase().contains(type.toLowerCase())))
                            .stream()
                            .min(Comparator.comparingDouble(e -> e.distanceToSqr(bot)))
                            .orElse(null);
                }

                if (target != null) {
                    timeout = 0;
                    bot.msgOwner("§eLocked onto: " + target.getName().getString());
                }
            }
            return;
        }

        timeout = 0;
        String targetName = target.getName().getString();

        // High-intelligence 130 IQ combat execution
        boolean slain = combatEngine.engageTarget(level, bot, target, owner);
        // The isAlive check also counts a target that is dead after this round even when the
        // engine did not report the kill.
        if (slain || !target.isAlive()) {
            bot.addXp(12);
            bot.msgOwner("§a✔ Slain " + targetName + "! §7(+12 XP)");
            target = null;
            timeout = 0;
            if (singleTargetMode) finish();
        }
    }
}
