// Stand-in for Minecraft in this project: the blaze's small fireball; sets what it hits on fire.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SmallFireball extends Fireball {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    public SmallFireball(Level level, LivingEntity owner, Vec3 direction) {
        super(EntityType.SMALL_FIREBALL, owner, direction, level);
    }

    @Override
    protected void onHitEntity(ServerLevel level, LivingEntity target) {
        if (!target.fireImmune()) {
            // The fire stays even if the hurt fails; Minecraft's fireball restores the earlier
            // fire time then.
            target.igniteForSeconds(5.0F);
            target.hurtServer(level, damageSources().fireball(this, getOwner()), 5.0F);
        }
    }
}
