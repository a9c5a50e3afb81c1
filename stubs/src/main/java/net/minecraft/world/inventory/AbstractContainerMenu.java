// Stand-in for Minecraft in this project: an open container screen's menu (the server's, or the client's copy): slots, carried stack, clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    // What the viewing client was last told each slot holds.
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    private int stateId;
    private ItemStack carried = ItemStack.EMPTY;
    // What the viewing client was last told is on its pointer.
    private ItemStack remoteCarried = ItemStack.EMPTY;
    // Where the server's menu sends its changed slots: the viewer's connection (none on the client).
    @Nullable
    private Consumer<ClientboundContainerSetSlotPacket> synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    @Nullable
    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    public void setRemoteSlot(int slot, ItemStack stack) {
        remoteSlots.set(slot, stack.copy());
    }

    /** Stand-in: the server's menu sends its slots through the viewer's connection (set when the player opens it). */
    public void setSynchronizer(Consumer<ClientboundContainerSetSlotPacket> synchronizer) {
        // This only stores the consumer; Minecraft's setSynchronizer also sends all the menu's
        // data at once, whereas here the first send needs its own sendAllDataToRemote call.
        this.synchronizer = synchronizer;
    }

    /** Sends every slot and the pointer's stack to the viewer, as when the menu has just opened. */
    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) {
            remoteSlots.set(i, slots.get(i).getItem().copy());
            // Each slot goes as its own set-slot packet; Minecraft sends all slots and the carried
            // stack together in one content packet.
            send(i, remoteSlots.get(i));
        }
        remoteCarried = carried.copy();
        send(-1, remoteCarried);
    }

    /** Sends every slot that changed since the last call (and the pointer's stack, slot -1) to the viewer. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack current = slots.get(i).getItem();
            if (!ItemStack.matches(remoteSlots.get(i), current)) {
                remoteSlots.set(i, current.copy());
                send(i, remoteSlots.get(i));
            }
        }
        if (!ItemStack.matches(remoteCarried, carried)) {
            remoteCarried = carried.copy();
            send(-1, remoteCarried);
        }
    }

    private void send(int slot, ItemStack stack) {
        if (synchronizer != null) {
            synchronizer.accept(new ClientboundContainerSetSlotPacket(containerId, stateId, slot, stack.copy()));
        }
    }

    /**
     * The client's copy takes one slot from the server. In this one process the client level shows the server's own
     * entities, so a container's change hook run here could act on the server's objects (the bag menu would push into
     * the server's companion, where in the game it acts on the client's entity and does nothing): the copy is written
     * without it.
     */
    public void setItem(int slotId, int stateId, ItemStack stack) {
        this.stateId = stateId;
        if (slotId >= 0 && slotId < slots.size()) {
            Slot slot = slots.get(slotId);
            slot.container.setItemFromServer(slot.getContainerSlot(), stack);
        }
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    /** Closing: the carried stack goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            giveBack(player, carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Returns every stack of the container to the player. */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty()) giveBack(player, stack);
        }
    }

    private static void giveBack(Player player, ItemStack stack) {
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /** Moves the stack into slots start..end (exclusive), first topping up equal stacks, then into an empty slot. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (target.isEmpty() || !ItemStack.isSameItemSameComponents(stack, target)) continue;
                int max = slot.getMaxStackSize(target);
                int total = target.getCount() + stack.getCount();
                if (total <= max) {
                    stack.setCount(0);
                    target.setCount(total);
                    slot.setChanged();
                    moved = true;
                } else if (target.getCount() < max) {
                    stack.shrink(max - target.getCount());
                    target.setCount(max);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        if (!stack.isEmpty()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    slot.setChanged();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }

    /** A click from the viewer: pick up / put down (button 0 all, 1 half or one), shift-move, or throw. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clickType == ClickType.PICKUP && slotId == -999) {
            if (!carried.isEmpty()) player.drop(button == 0 ? carried : carried.split(1), true);
            if (button == 0) carried = ItemStack.EMPTY;
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        switch (clickType) {
            case PICKUP -> {
                ItemStack inSlot = slot.getItem();
                if (inSlot.isEmpty()) {
                    if (!carried.isEmpty() && slot.mayPlace(carried)) {
                        int amount = button == 0 ? carried.getCount() : 1;
                        slot.setByPlayer(carried.split(Math.min(amount, slot.getMaxStackSize(carried))));
                    }
                } else if (slot.mayPickup(player)) {
                    if (carried.isEmpty()) {
                        int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                        carried = slot.remove(amount);
                        slot.onTake(player, carried);
                    } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                        if (slot.mayPlace(carried)) {
                            int amount = Math.min(button == 0 ? carried.getCount() : 1,
                                    slot.getMaxStackSize(inSlot) - inSlot.getCount());
                            if (amount > 0) {
                                inSlot.grow(amount);
                                carried.shrink(amount);
                                slot.setChanged();
                            }
                        }
                    } else if (slot.mayPlace(carried) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                        ItemStack old = inSlot;
                        slot.setByPlayer(carried);
                        carried = old;
                    }
                }
                if (carried.isEmpty()) carried = ItemStack.EMPTY;
            }
            case QUICK_MOVE -> {
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            }
            case THROW -> {
                if (carried.isEmpty() && slot.hasItem() && slot.mayPickup(player)) {
                    ItemStack thrown = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
                    slot.onTake(player, thrown);
                    player.drop(thrown, true);
                }
            }
            default -> {
                // Other click kinds (number-key swap, clone, drag) are not simulated.
            }
        }
    }
}
