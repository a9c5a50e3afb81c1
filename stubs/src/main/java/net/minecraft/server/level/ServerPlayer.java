// Stand-in for Minecraft in this project: a connected player on the server; keeps the messages sent to it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.BiConsumer;

public class ServerPlayer extends Player {
    /** Stand-in only: told of every message sent to any player, as (player, "kind: text"). */
    public static BiConsumer<ServerPlayer, String> MESSAGE_LISTENER;
    /** Stand-in only: told of each menu opened for a player (its screen opens on that player's client). */
    public static BiConsumer<ServerPlayer, MenuProvider> MENU_SINK;

    /** A message as delivered: its kind ("system", "chat" or "actionbar") and text. */
    public record SentMessage(String kind, Component message) {
    }

    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final List<SentMessage> messages = new ArrayList<>();
    private int containerCounter;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** A player is not copied into another level: this same player leaves its level and joins the new one. */
    @Override
    public Entity teleport(TeleportTransition transition) {
        ServerLevel target = transition.newLevel();
        if (target != level()) {
            level().removePlayerImmediately(this);
            target.addFreshEntity(this);
        }
        return super.teleport(transition);
    }

    /** Besides what every player keeps: the dimension (the player list puts a loaded player there) and the game mode. */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("Dimension", level().dimension().identifier().toString());
        output.putString("playerGameType", gameMode.getGameModeForPlayer().name());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.getString("playerGameType").ifPresent(name -> setGameMode(GameType.valueOf(name)));
    }

    public boolean setGameMode(GameType type) {
        return gameMode.changeGameModeForPlayer(type);
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public PermissionSet permissions() {
        MinecraftServer s = server != null ? server : level().getServer();
        return s == null ? PermissionSet.NO_PERMISSIONS : s.getPlayerList().getPermissions(getUUID());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, level(), position(), this, permissions());
    }

    // ---- messages ----
    private void deliver(String kind, Component message) {
        // Unlike Minecraft, where messages go to the client as packets on the player's connection,
        // nothing is sent here: the message is only recorded and passed to MESSAGE_LISTENER.
        messages.add(new SentMessage(kind, message));
        BiConsumer<ServerPlayer, String> listener = MESSAGE_LISTENER;
        if (listener != null) {
            listener.accept(this, kind + ": " + message.getString());
        }
    }

    @Override
    public void sendSystemMessage(Component message) {
        deliver("system", message);
    }

    @Override
    public void sendOverlayMessage(Component message) {
        deliver("actionbar", message);
    }

    /** Stand-in only: every message this player received, oldest first. */
    public List<SentMessage> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    // ---- menus and connection ----
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != null) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        // No open-screen packet is sent, unlike Minecraft; MENU_SINK takes its place, and only the
        // menu's slot data goes out on the connection.
        BiConsumer<ServerPlayer, MenuProvider> sink = MENU_SINK;
        if (sink != null) {
            sink.accept(this, provider);
        }
        if (connection != null) {
            // the client's copy of the menu is filled from this one, and kept in step with its changes
            menu.setSynchronizer(connection::send);
            menu.sendAllDataToRemote();
        }
        return OptionalInt.of(containerCounter);
    }

    /** Each tick the open menu sends what changed in it to the client. */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null) {
            containerMenu.broadcastChanges();
        }
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** Stand-in only: marks the connection closed. */
    public void disconnect() {
        disconnected = true;
    }
}
