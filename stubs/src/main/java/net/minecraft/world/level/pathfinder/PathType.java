// Stand-in for Minecraft in this project: what a mob's path finder thinks of a block.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED, OPEN, WATER, LAVA, FIRE, FIRE_IN_NEIGHBOR, DAMAGING, DAMAGING_IN_NEIGHBOR, DAMAGE_CAUTIOUS, POWDER_SNOW
}
