// Stand-in for Minecraft in this project: the ghast's large fireball.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class LargeFireball extends Fireball {
    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    @Override
    protected void onHitEntity(ServerLevel level, LivingEntity target) {
        // This only deals 6 damage; Minecraft's large fireball also explodes.
        target.hurtServer(level, damageSources().fireball(this, getOwner()), 6.0F);
    }
}
