// Stand-in for Minecraft in this project: the arm width of a player model.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE
}
