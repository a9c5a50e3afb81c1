// Stand-in for Minecraft in this project: the iron golem; angry at whatever hurt it or it targets.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class IronGolem extends AbstractGolem {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    public boolean isAngryAt(LivingEntity entity, ServerLevel level) {
        return entity == getTarget() || entity == getLastHurtByMob();
    }
}
