// Stand-in for Minecraft in this project: the noise state of terrain generation (unused: nothing is generated).
package net.minecraft.world.level.levelgen;

public final class RandomState {
}
