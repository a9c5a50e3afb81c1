// Stand-in for Minecraft in this project: the client's own player; each tick it takes the server player's position, look and held items.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class LocalPlayer extends AbstractClientPlayer {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
        // Position, look and equipment come from the server player right away, where Minecraft
        // waits for packets; the tick count is then reset to zero.
        tick();
        tickCount = 0;
    }

    /** Follows the server player, as position and equipment updates would. */
    @Override
    public void tick() {
        setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        setYRot(serverPlayer.getYRot());
        setXRot(serverPlayer.getXRot());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            setItemSlot(slot, serverPlayer.getItemBySlot(slot).copy());
        }
        tickCount++;
    }

    /** Closing the menu here closes the server's menu too, when it is still the same one. */
    @Override
    public void closeContainer() {
        AbstractContainerMenu open = containerMenu;
        super.closeContainer();
        if (open != null && serverPlayer.containerMenu != null && serverPlayer.containerMenu.containerId == open.containerId) {
            serverPlayer.closeContainer();
        }
    }

    /** Shown above the hotbar. */
    @Override
    public void sendOverlayMessage(Component message) {
        Minecraft.getInstance().gui.setOverlayMessage(message, false);
    }
}
