// Stand-in for Minecraft in this project: a mob that finds paths to walk along.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    /**
     * Unlike Minecraft, this adds no walk-target scoring or home restriction to Mob.
     */
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

}
