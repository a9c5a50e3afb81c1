// Stand-in for Minecraft in this project: the camel.
package net.minecraft.world.entity.animal.camel;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Camel extends Animal {
    public final AnimationState idleAnimationState = new AnimationState();

    public Camel(EntityType<? extends Camel> type, Level level) {
        super(type, level);
    }
}
