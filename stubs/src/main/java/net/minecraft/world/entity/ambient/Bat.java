// Stand-in for Minecraft in this project: the bat, hanging to rest or flying.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Bat extends Mob {
    /**
     * A plain field here; vanilla keeps it in synced data.
     */
    private boolean resting;

    public boolean isResting() {
        return resting;
    }

    public void setResting(boolean resting) {
        this.resting = resting;
    }

    public Bat(EntityType<? extends Bat> type, Level level) {
        super(type, level);
    }
}
