// Stand-in for Minecraft in this project: marker for hostile entities.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
