// Stand-in for Minecraft in this project: a level's stored settings (only the respawn point is modelled).
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface LevelData {
    /** Where players respawn, facing yaw and pitch. */
    record RespawnData(BlockPos pos, float yaw, float pitch) {
    }
}
