// Stand-in for Minecraft in this project: a point in space.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
