// Stand-in for Minecraft in this project: the warden.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Warden extends Monster {
    /**
     * Nothing here starts these states; Minecraft's warden starts them on attacking and sniffing.
     */
    public final AnimationState attackAnimationState = new AnimationState();
    public final AnimationState sniffAnimationState = new AnimationState();

    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
    }
}
