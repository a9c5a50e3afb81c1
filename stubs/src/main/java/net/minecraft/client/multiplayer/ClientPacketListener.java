// Stand-in for Minecraft in this project: the client's connection to the (integrated) server, as one server player.
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public class ClientPacketListener {
    static {
        // A menu the server opens for a player opens its screen on that player's client.
        ServerPlayer.MENU_SINK = (target, provider) -> {
            // The menu reaches the client by a direct call rather than an open-screen packet; a
            // connection for any other player ignores it.
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection != null && connection.serverPlayer == target) {
                connection.handleOpenScreen(provider);
            }
        };
        // A container slot the server sends to a player reaches the menu open on that player's client.
        ServerGamePacketListenerImpl.CLIENT_SINK = (target, packet) -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection != null && connection.serverPlayer == target && packet instanceof ClientboundContainerSetSlotPacket slot) {
                connection.handleContainerSetSlot(slot);
            }
        };
    }

    private final ServerPlayer serverPlayer;

    public ClientPacketListener(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** Stand-in: the server-side player this connection plays as. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** Stand-in: the server opened a menu: the client builds its own (from the opening data, sent through the type's codec) and shows the screen registered for the type. */
    private void handleOpenScreen(MenuProvider provider) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        AbstractContainerMenu serverMenu = serverPlayer.containerMenu;
        if (player == null || serverMenu == null) {
            return;
        }
        // The client menu takes the server menu's type and id, and extended data is encoded and
        // decoded through the type's codec in one buffer; Minecraft reads these from the packet.
        AbstractContainerMenu menu = serverMenu.getType() instanceof ExtendedMenuType<?, ?> type && provider instanceof ExtendedMenuProvider<?> extended
                ? createWithData(type, serverMenu.containerId, player, extended.getScreenOpeningData(serverPlayer))
                : serverMenu.getType().create(serverMenu.containerId, player.getInventory());
        Screen screen = MenuScreens.create(menu, player.getInventory(), provider.getDisplayName());
        if (screen != null) {
            mc.setScreen(screen);
            player.containerMenu = menu;
        }
    }

    /** The server changed a slot of the open menu (slot -1: the stack on the pointer): the client's copy takes it. */
    private void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        AbstractContainerMenu menu = player == null ? null : player.containerMenu;
        if (menu == null || menu.containerId != packet.containerId()) {
            return;
        }
        // the stack crosses the connection: the client holds its own copy
        ItemStack stack = packet.itemStack().copy();
        if (packet.slot() == -1) {
            menu.setCarried(stack);
        } else {
            menu.setItem(packet.slot(), packet.stateId(), stack);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends AbstractContainerMenu, D> T createWithData(ExtendedMenuType<T, D> type, int containerId, LocalPlayer player, Object data) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(player.registryAccess());
        type.getPacketCodec().encode(buf, (D) data);
        return type.create(containerId, player.getInventory(), type.getPacketCodec().decode(buf));
    }

    /** The tab-list entry of a connected player, or null. */
    @Nullable
    public PlayerInfo getPlayerInfo(UUID id) {
        // The player list is read on every call and a fresh entry is built each time, so a game
        // mode set on a returned entry is lost; Minecraft keeps one entry per player, updated by
        // packets.
        ServerPlayer player = serverPlayer.getServer().getPlayerList().getPlayer(id);
        return player == null ? null : new PlayerInfo(player.getGameProfile(), player.gameMode.getGameModeForPlayer());
    }

    @Nullable
    public PlayerInfo getPlayerInfo(String name) {
        ServerPlayer player = serverPlayer.getServer().getPlayerList().getPlayerByName(name);
        return player == null ? null : new PlayerInfo(player.getGameProfile(), player.gameMode.getGameModeForPlayer());
    }
}
