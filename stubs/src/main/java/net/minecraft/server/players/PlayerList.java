// Stand-in for Minecraft in this project: the players online on a server and their operator levels.
package net.minecraft.server.players;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Kept only in memory, unlike Minecraft's operator list, which is read from and saved to the
     * server's ops file.
     */
    private final Map<UUID, Integer> opLevels = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getName().getString().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    // Stand-in join: reads what the world kept of the player (playerdata/<uuid>.dat), gives the player its
    // connection, lists it, puts it into its level and tells the join listeners.
    public ServerGamePacketListenerImpl addPlayer(ServerPlayer player) {
        load(player);
        player.connection = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        player.level().addFreshEntity(player);
        // Unlike Minecraft, no login packets are sent and no join message goes to the other
        // players.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, ServerPlayNetworking.getSender(player), server);
        return player.connection;
    }

    /** Stand-in: a player the world kept comes back in its dimension with its position, inventory and game mode. */
    private void load(ServerPlayer player) {
        Path file = playerFile(player);
        if (!Files.exists(file)) {
            return;
        }
        CompoundTag tag = MinecraftServer.readWorldFile(file);
        Identifier dimension = Identifier.tryParse(tag.getStringOr("Dimension", ""));
        ServerLevel level = dimension == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        if (level != null) {
            player.setLevel(level);
        }
        player.load(TagValueInput.create(ProblemReporter.DISCARDING, player.registryAccess(), tag));
    }

    /** Stand-in: writes each online player into the world's playerdata folder. */
    public void saveAll() {
        for (ServerPlayer player : players) {
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.registryAccess());
            player.saveWithoutId(out);
            MinecraftServer.writeWorldFile(playerFile(player), out.buildResult());
        }
    }

    private Path playerFile(ServerPlayer player) {
        return server.getWorldPath().resolve("playerdata").resolve(player.getUUID() + ".dat");
    }

    public void remove(ServerPlayer player) {
        // Unlike Minecraft, the player's data is not written on removal; only saveAll writes it,
        // so a player removed before that keeps whatever was last saved.
        if (!players.remove(player)) {
            return;
        }
        if (player.connection != null) {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        }
        player.disconnect();
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    public void op(UUID id, int level) {
        opLevels.put(id, level);
    }

    public void deop(UUID id) {
        opLevels.remove(id);
    }

    public PermissionSet getPermissions(UUID id) {
        return PermissionSet.forLevel(opLevels.getOrDefault(id, 0));
    }
}
