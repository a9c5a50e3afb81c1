// Stand-in for Minecraft in this project: a projectile flying straight without gravity (fireballs).
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.util.List;

public abstract class AbstractHurtingProjectile extends Projectile {
    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    /** Starts at the owner and flies along the direction. */
    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner, Vec3 direction,
                                        Level level) {
        this(type, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getY(), owner.getZ());
        setDeltaMovement(direction.lengthSqr() > 1.0E-7 ? direction.normalize() : Vec3.ZERO);
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel sl) {
            Entity owner = getOwner();
            List<LivingEntity> hits = sl.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().expandTowards(getDeltaMovement()), e -> e != owner && e.isAlive());
            if (!hits.isEmpty()) {
                onHitEntity(sl, hits.get(0));
                discard();
                return;
            }
        }
        // The speed stays constant here; Minecraft's hurting projectile instead adds its
        // acceleration each tick and is slowed by inertia.
        move(MoverType.SELF, getDeltaMovement());
        if (tickCount > 1200) {
            discard();
        }
    }

    protected void onHitEntity(ServerLevel level, LivingEntity target) {
    }

    /** A hit deflects it: the attacker becomes the owner. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (source.getEntity() != null) {
            setOwner(source.getEntity());
            return true;
        }
        return false;
    }
}
