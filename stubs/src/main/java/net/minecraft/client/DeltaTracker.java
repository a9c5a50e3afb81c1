// Stand-in for Minecraft in this project: how far the current frame is between two game ticks (always on a tick here).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = ignoreFrozen -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);
}
