// Stand-in for Minecraft in this project: the zombified piglin; angry at whoever hurt it.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ZombifiedPiglin extends Zombie {
    public ZombifiedPiglin(EntityType<? extends ZombifiedPiglin> type, Level level) {
        super(type, level);
    }

    public boolean isAngry() {
        // Minecraft reads a remaining anger time instead.
        return getTarget() != null || getLastHurtByMob() != null;
    }

    @Override
    protected boolean huntsPlayers() {
        return false;
    }
}
