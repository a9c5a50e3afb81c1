// Stand-in for Minecraft in this project: a screen showing a container menu's slots around a panel.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth;
    protected int imageHeight;
    protected int leftPos;
    protected int topPos;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.inventoryLabelY = imageHeight - 94;
    }

    public T getMenu() {
        return menu;
    }

    /** The panel's left edge on the screen; slots are drawn relative to it. */
    public int getGuiLeft() {
        return leftPos;
    }

    /** The panel's top edge on the screen. */
    public int getGuiTop() {
        return topPos;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** Widgets, then the labels and slot items relative to the panel. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(gfx, mouseX, mouseY, partialTick);
        gfx.pose().pushMatrix();
        gfx.pose().translate(leftPos, topPos);
        extractLabels(gfx, mouseX, mouseY);
        for (Slot slot : menu.slots) {
            if (slot.isActive() && slot.hasItem()) {
                gfx.item(slot.getItem(), slot.x, slot.y);
            }
        }
        gfx.pose().popMatrix();
    }

    protected void extractLabels(GuiGraphicsExtractor gfx, int mouseX, int mouseY) {
        gfx.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        gfx.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    /** Widgets first; otherwise a click on a slot goes to the menu (shift: move the stack across). */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        for (Slot slot : menu.slots) {
            if (slot.isActive() && event.x() >= leftPos + slot.x - 1 && event.x() < leftPos + slot.x + 17
                    && event.y() >= topPos + slot.y - 1 && event.y() < topPos + slot.y + 17) {
                slotClicked(slot, slot.index, event.button(), minecraft.hasShiftDown() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
                return true;
            }
        }
        return false;
    }

    /** The click is sent to the server, which acts on its menu (the bag, the player's inventory). */
    protected void slotClicked(Slot slot, int slotId, int button, ClickType clickType) {
        ClientPacketListener connection = minecraft.getConnection();
        if (connection != null) {
            // The server player's handler is called in-process; Minecraft goes through the game
            // mode, which applies the click locally and sends a packet.
            connection.serverPlayer().connection.handleContainerClick(menu.containerId, slotId, button, clickType);
        }
    }

    /** Closing the screen closes the menu on the player's side too. */
    @Override
    public void removed() {
        // Minecraft's removed() calls the menu's removed(player) and leaves closeContainer() to
        // onClose(); here the container closes from removed().
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.closeContainer();
        }
    }
}
