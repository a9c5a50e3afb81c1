// Stand-in for Minecraft in this project: a player's connection on the server; keeps the packets sent to it.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Stand-in only: each packet sent to a player reaches that player's client, as (player, packet). */
    public static BiConsumer<ServerPlayer, Packet<?>> CLIENT_SINK;

    public final ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sentPackets = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void send(Packet<?> packet) {
        // Unlike Minecraft, nothing goes out on a network connection: the packet is only recorded
        // and passed to CLIENT_SINK.
        sentPackets.add(packet);
        BiConsumer<ServerPlayer, Packet<?>> sink = CLIENT_SINK;
        if (sink != null) {
            sink.accept(player, packet);
        }
    }

    /** Stand-in for the client's container click packet: the click acts on the open menu. */
    public void handleContainerClick(int containerId, int slotId, int button, net.minecraft.world.inventory.ClickType clickType) {
        if (player.containerMenu == null || player.containerMenu.containerId != containerId || !player.containerMenu.stillValid(player)) {
            return;
        }
        player.containerMenu.clicked(slotId, button, clickType, player);
        player.containerMenu.broadcastChanges();
    }

    public List<Packet<?>> getSentPackets() {
        return sentPackets;
    }

    // Stand-in for a chat line typed by this player: a '/' line runs as a command; other text goes
    // through the chat listeners and, if they all allow it, to every player.
    public void handleChat(String text) {
        if (text.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), text);
            return;
        }
        PlayerChatMessage message = new PlayerChatMessage(text);
        ChatType.Bound params = new ChatType.Bound(player.getName());
        if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(message, player, params)) {
            // Minecraft sends this out as a signed chat message; here every online player, the
            // sender included, gets a plain system line.
            Component line = Component.literal("<" + player.getName().getString() + "> " + text);
            for (ServerPlayer receiver : server.getPlayerList().getPlayers()) {
                receiver.sendSystemMessage(line);
            }
        }
    }
}
