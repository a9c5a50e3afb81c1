// Stand-in for Fabric API: finds the players that see an entity.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PlayerLookup {
    private PlayerLookup() {
    }

    // Here every other player in the entity's level tracks it.
    public static Collection<ServerPlayer> tracking(Entity entity) {
        List<ServerPlayer> result = new ArrayList<>();
        MinecraftServer server = entity.level().getServer();
        // With no server, as on a client level, this returns an empty list; Fabric API throws
        // there instead.
        if (server == null) {
            return result;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player != entity && player.level() == entity.level()) {
                result.add(player);
            }
        }
        return result;
    }
}
