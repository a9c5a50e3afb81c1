// Stand-in for Minecraft in this project: the level and mob a path-type query is made for.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;

public class PathfindingContext {
    private final CollisionGetter level;
    private final Mob mob;

    public PathfindingContext(CollisionGetter level, Mob mob) {
        this.level = level;
        this.mob = mob;
    }

    public CollisionGetter level() {
        return level;
    }

    public Mob mob() {
        return mob;
    }
}
