// Stand-in for Minecraft in this project: the ender dragon, with its part hit boxes and phase.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    public final EnderDragonPart head;
    public final EnderDragonPart body;
    private final EnderDragonPhaseManager phaseManager;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.head = new EnderDragonPart(this, "head");
        this.body = new EnderDragonPart(this, "body");
        this.phaseManager = new EnderDragonPhaseManager(this);
        this.xpReward = 500;
    }

    /** The dragon flies: it keeps its own motion, without gravity or ground friction. */
    @Override
    public void travel(net.minecraft.world.phys.Vec3 input) {
        setPos(getX() + getDeltaMovement().x, getY() + getDeltaMovement().y, getZ() + getDeltaMovement().z);
    }

    public EnderDragonPhaseManager getPhaseManager() {
        return phaseManager;
    }

    /** A hit on a part: full damage to the head, a quarter (+1) elsewhere. */
    public boolean hurt(ServerLevel level, EnderDragonPart part, DamageSource source, float amount) {
        if (part != head) {
            amount = amount / 4.0F + Math.min(amount, 1.0F);
        }
        if (amount < 0.01F) {
            return false;
        }
        return hurtServer(level, source, amount);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Vanilla sends a direct hit through the body part, so it is reduced like a part hit; here
        // the damage goes straight on.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && source.getEntity() == null) {
            return false;
        }
        return super.hurtServer(level, source, amount);
    }

    @Override
    public void tick() {
        super.tick();
        // This stub has only a head and a body, at fixed offsets; vanilla has more parts, placed
        // according to the dragon's yaw.
        head.setPos(getX(), getY() + 1.0, getZ() + 6.0);
        body.setPos(getX(), getY(), getZ());
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }
}
