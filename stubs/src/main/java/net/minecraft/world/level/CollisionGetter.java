// Stand-in for Minecraft in this project: a block reader that collision queries run on.
package net.minecraft.world.level;

public interface CollisionGetter extends BlockGetter {
}
