// Stand-in for Minecraft in this project: where and how an entity is moved by a teleport.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
        PostTeleportTransition postTeleportTransition) {
    public static final PostTeleportTransition DO_NOTHING = entity -> {
    };

    /** Runs on the entity after it arrived. */
    public interface PostTeleportTransition {
        void onTransition(Entity entity);
    }
}
