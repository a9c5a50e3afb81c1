/*
 * Exercises BotInventoryMenu, the container showing a companion's equipment and bag above the
 * viewer's own inventory. It is opened through "/lanrerex inv" and "bag" and worked with simulated
 * clicks. The tests cover who may open it (game mode, the companion's survival mode, owner or
 * trusted player, one viewer at a time), how quick-move and pickup clicks move stacks, and what
 * happens to overflow. Menu indexes come from BotInventoryMenu constants: companion slots first,
 * then the player's slots from PLAYER_INV_START up to PLAYER_HOTBAR_END.
 */
package com.lanrerex.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrerex.HostSession;
import com.lanrerex.entity.LanrerexEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class BagMenuTest {
    private final HostSession session = new HostSession();
    private final ServerPlayer steve = session.host.player;

    /** Menu index of the viewer's own slot holding the item. */
    private static int playerSlotOf(BotInventoryMenu menu, Item item) {
        // Returns the first match in the player's part of the menu. A missing item throws, so a
        // failed give breaks the test at once instead of clicking slot -1.
        for (Slot slot : menu.slots) {
            if (slot.index >= BotInventoryMenu.PLAYER_INV_START && slot.getItem().is(item)) return slot.index;
        }
        throw new AssertionError("no " + item + " in the player's slots");
    }

    @Test
    void invOpensTheBagForACreativePlayerOnANonSurvivalCompanion() {
        // A companion spawned while the host is in creative reports isSurvivalPlayerMode false;
        // the survival test below gets true.
        session.run("/gamemode creative");
        LanrerexEntity alex = session.spawn("Alex", "tick");

        String told = session.run("/lanrerex inv");

        assertFalse(alex.isSurvivalPlayerMode());
        assertTrue(steve.containerMenu instanceof BotInventoryMenu, told);
        BotInventoryMenu menu = (BotInventoryMenu) steve.containerMenu;
        assertSame(alex, menu.getBot());
        assertFalse(menu.isSurvivalLayout());
        // The slot count equals PLAYER_HOTBAR_END, so in this layout the hotbar is the last group
        // of slots.
        assertEquals(BotInventoryMenu.PLAYER_HOTBAR_END, menu.slots.size());
    }

    @Test
    void bagIsRefusedInSurvivalWithTheTranslatedMessage() {
        LanrerexEntity alex = session.spawn("Alex", "tick");

        String told = session.run("/lanrerex bag");

        assertTrue(alex.isSurvivalPlayerMode());
        assertTrue(told.contains("The companion's bag can only be opened in creative mode on a non-survival companion."), told);
        // No menu was opened, only the refusal message was printed.
        assertNull(steve.containerMenu);
    }

    @Test
    void movingStacksInTheMenuChangesTheCompanionsEquipmentAndBag() {
        session.run("/gamemode creative");
        LanrerexEntity alex = session.spawn("Alex", "tick");
        session.run("/give @s minecraft:iron_helmet", "/give @s minecraft:diamond_sword", "/give @s minecraft:cobblestone 16",
                "/lanrerex inv");
        BotInventoryMenu menu = (BotInventoryMenu) steve.containerMenu;

        // Shift-clicks send each item where it fits: the helmet to the head slot, the sword to the
        // main hand, and the cobblestone into the bag.
        menu.clicked(playerSlotOf(menu, Items.IRON_HELMET), 0, ClickType.QUICK_MOVE, steve);
        menu.clicked(playerSlotOf(menu, Items.DIAMOND_SWORD), 0, ClickType.QUICK_MOVE, steve);
        menu.clicked(playerSlotOf(menu, Items.COBBLESTONE), 0, ClickType.QUICK_MOVE, steve);

        assertTrue(alex.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET));
        assertTrue(alex.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.DIAMOND_SWORD));
        assertEquals(16, session.bagCount(alex, Items.COBBLESTONE));

        // Pick the helmet up off the bot and put half the cobblestone back into the player's hotbar.
        menu.clicked(BotInventoryMenu.SLOT_HEAD, 0, ClickType.PICKUP, steve);
        menu.clicked(BotInventoryMenu.PLAYER_HOTBAR_END - 1, 0, ClickType.PICKUP, steve);
        // This keeps the last bag slot holding cobblestone, or -1 when there is none.
        int cobble = -1;
        for (int i = BotInventoryMenu.BACKPACK_START; i < BotInventoryMenu.BACKPACK_END; i++) {
            if (menu.slots.get(i).getItem().is(Items.COBBLESTONE)) cobble = i;
        }
        // Button 1 picks up half of the stack, 16 to 8. The 8 go to the second-to-last hotbar
        // slot, player inventory index 7.
        menu.clicked(cobble, 1, ClickType.PICKUP, steve);
        menu.clicked(BotInventoryMenu.PLAYER_HOTBAR_END - 2, 0, ClickType.PICKUP, steve);
        steve.closeContainer();

        assertTrue(alex.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        assertTrue(steve.getInventory().getItem(8).is(Items.IRON_HELMET));
        assertEquals(8, session.bagCount(alex, Items.COBBLESTONE));
        assertEquals(8, steve.getInventory().getItem(7).getCount());
    }

    @Test
    void stacksBeyondTheBagAreDroppedOnceAndLeaveTheCompanion() {
        session.run("/gamemode creative");
        LanrerexEntity alex = session.spawn("Alex", "tick");
        // 40 full stacks go straight to the companion, 4 more than the 36 bag slots hold.
        for (int i = 0; i < 40; i++) alex.addToInventory(new ItemStack(Items.COBBLESTONE, 64));
        session.run("/lanrerex inv");
        BotInventoryMenu menu = (BotInventoryMenu) steve.containerMenu;
        // The 36 bag slots hold 36 stacks; the other 4 fall at the companion, also when the menu is read again.
        menu.refreshFromBot();
        int dropped = 0;
        // Sums every item entity within 4 blocks of the companion.
        for (ItemEntity item : session.overworld().getEntitiesOfClass(ItemEntity.class, alex.getBoundingBox().inflate(4.0), e -> true)) {
            dropped += item.getItem().getCount();
        }
        assertEquals(4 * 64, dropped);
        assertEquals(36 * 64, session.bagCount(alex, Items.COBBLESTONE));
    }

    @Test
    void onlyTheOwnerOrATrustedFriendMayOpenTheBagAndOnlyOneAtATime() {
        session.run("/gamemode creative");
        LanrerexEntity alex = session.spawn("Alex", "tick");
        ServerPlayer kim = session.join("Kim", 2.5, 0.5);
        // Both players are in creative, so only ownership and trust decide the outcome.
        session.run("/gamemode creative Kim");

        // A stranger finds no companion of theirs, and the bot itself refuses them.
        kim.connection.handleChat("/lanrerex inv");
        assertNull(kim.containerMenu);
        assertFalse(alex.openRealInventory(kim));
        assertTrue(last(kim).contains("This companion belongs to another player."), last(kim));

        // Trusted by the owner, the friend may open it, and the owner must wait.
        session.run("/lanrerex share player Kim");
        kim.connection.handleChat("/lanrerex inv");
        assertTrue(kim.containerMenu instanceof BotInventoryMenu);
        // While Kim has the menu open, even the owner is refused.
        assertFalse(alex.openRealInventory(steve));
        assertTrue(last(steve).contains("Kim is currently organizing Alex's inventory!"), last(steve));

        // Taking the trust back closes the friend's menu; then the owner opens it.
        session.run("/lanrerex share player Kim");
        assertNull(kim.containerMenu);
        session.run("/lanrerex inv");
        assertTrue(steve.containerMenu instanceof BotInventoryMenu);
    }

    /**
     * Returns the text of the newest chat message, or "" when none has arrived.
     */
    private static String last(ServerPlayer player) {
        var messages = player.getMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).message().getString();
    }
}
