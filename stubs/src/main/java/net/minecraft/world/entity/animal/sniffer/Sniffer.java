// Stand-in for Minecraft in this project: the sniffer.
package net.minecraft.world.entity.animal.sniffer;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Sniffer extends Animal {
    public final AnimationState scentingAnimationState = new AnimationState();

    public Sniffer(EntityType<? extends Sniffer> type, Level level) {
        super(type, level);
    }
}
