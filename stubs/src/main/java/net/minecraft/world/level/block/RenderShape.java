// Stand-in for Minecraft in this project: whether a block is drawn from its model or not at all.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, MODEL
}
