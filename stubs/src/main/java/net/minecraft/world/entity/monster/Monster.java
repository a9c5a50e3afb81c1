// Stand-in for Minecraft in this project: a hostile mob.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob implements Enemy {
    private int attackCooldown;

    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 5;
    }

    public static AttributeSupplier.Builder createMonsterAttributes() {
        return Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE).add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    /**
     * Plain hostile behaviour: goes for whoever last hit it, else the nearest survival player in follow range;
     * strikes within 2 blocks once a second.
     */
    @Override
    protected void serverAiStep() {
        // Minecraft's monsters act through per-type goals, so skeletons shoot and creepers
        // explode; here every subclass chases and melees in the same way.
        super.serverAiStep();
        if (isNoAi() || !(level() instanceof ServerLevel sl)) {
            return;
        }
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        LivingEntity target = getTarget();
        if (hurtTime > 0 && getLastHurtByMob() != target && canChase(getLastHurtByMob())) {
            // A fresh hit turns it on the attacker.
            target = getLastHurtByMob();
            setTarget(target);
        } else if (!canChase(target)) {
            target = canChase(getLastHurtByMob()) ? getLastHurtByMob() : huntsPlayers() ? nearestPlayer(sl) : null;
            setTarget(target);
        }
        setAggressive(target != null);
        if (target == null) {
            return;
        }
        lookControl.setLookAt(target);
        getNavigation().moveTo(target, 1.0);
        if (attackCooldown == 0 && distanceToSqr(target) <= 4.0 && hasLineOfSight(target)) {
            attackCooldown = 20;
            swing(InteractionHand.MAIN_HAND, true);
            doHurtTarget(sl, target);
        }
    }

    /** Neutral mobs answer this with false: they only fight back. */
    protected boolean huntsPlayers() {
        return true;
    }

    private Player nearestPlayer(ServerLevel sl) {
        Player nearest = null;
        double best = getAttributeValue(Attributes.FOLLOW_RANGE) * getAttributeValue(Attributes.FOLLOW_RANGE);
        for (Player p : sl.players()) {
            if (canChase(p) && distanceToSqr(p) <= best) {
                best = distanceToSqr(p);
                nearest = p;
            }
        }
        return nearest;
    }

    private boolean canChase(LivingEntity e) {
        return e != null && e.isAlive() && e.level() == level() && e != this
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()));
    }
}
