// Stand-in for Minecraft in this project: the client's connection to the (integrated) server, as one server player.
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** Stand-in: the server-side player this connection plays as. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** The tab-list entry of a connected player, or null. */
    @Nullable
    public PlayerInfo getPlayerInfo(UUID id) {
        ServerPlayer player = serverPlayer.getServer().getPlayerList().getPlayer(id);
        return player == null ? null : new PlayerInfo(player.getGameProfile(), player.gameMode.getGameModeForPlayer());
    }

    @Nullable
    public PlayerInfo getPlayerInfo(String name) {
        ServerPlayer player = serverPlayer.getServer().getPlayerList().getPlayerByName(name);
        return player == null ? null : new PlayerInfo(player.getGameProfile(), player.gameMode.getGameModeForPlayer());
    }
}
