// Stand-in for Minecraft in this project: the creeper; swells while its fuse burns.
package net.minecraft.world.entity.monster;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    private int oldSwell;
    private int swell;
    private int maxSwell = 30;
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    /** 0..1 fuse progress, interpolated between ticks. */
    public float getSwelling(float partialTicks) {
        return Mth.lerp(partialTicks, (float) oldSwell, (float) swell) / (float) (maxSwell - 2);
    }

    public void setSwellDir(int dir) {
        this.swellDir = dir;
    }

    @Override
    public void tick() {
        if (isAlive()) {
            oldSwell = swell;
            // A full fuse never explodes here, while Minecraft's creeper explodes when the swell
            // reaches maxSwell.
            swell = Mth.clamp(swell + swellDir, 0, maxSwell);
        }
        super.tick();
    }
}
