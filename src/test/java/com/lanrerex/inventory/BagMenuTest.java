package com.lanrerex.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrerex.HostSession;
import com.lanrerex.entity.LanrerexEntity;
import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class BagMenuTest {
    private final HostSession session = new HostSession();
    private final ServerPlayer steve = session.host.player;

    private LanrerexEntity spawnAlex() {
        session.run("/lanrerex spawn Alex", "tick");
        for (Entity e : session.host.server.overworld().getAllEntities()) {
            if (e instanceof LanrerexEntity bot) return bot;
        }
        throw new AssertionError("no companion spawned");
    }

    private ServerPlayer join(String name) {
        ServerPlayer p = new ServerPlayer(session.host.server, session.host.server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        p.snapTo(2.5, 64.0, 0.5, 0.0f, 0.0f);
        session.host.server.getPlayerList().addPlayer(p);
        return p;
    }

    /** Menu index of the viewer's own slot holding the item. */
    private static int playerSlotOf(BotInventoryMenu menu, Item item) {
        for (Slot slot : menu.slots) {
            if (slot.index >= BotInventoryMenu.PLAYER_INV_START && slot.getItem().is(item)) return slot.index;
        }
        throw new AssertionError("no " + item + " in the player's slots");
    }

    private static int count(LanrerexEntity bot, Item item) {
        return bot.getBotInventory().stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void invOpensTheBagForACreativePlayerOnANonSurvivalCompanion() {
        session.run("/gamemode creative");
        LanrerexEntity alex = spawnAlex();

        String told = session.run("/lanrerex inv");

        assertFalse(alex.isSurvivalPlayerMode());
        assertTrue(steve.containerMenu instanceof BotInventoryMenu, told);
        BotInventoryMenu menu = (BotInventoryMenu) steve.containerMenu;
        assertSame(alex, menu.getBot());
        assertFalse(menu.isSurvivalLayout());
        assertEquals(BotInventoryMenu.PLAYER_HOTBAR_END, menu.slots.size());
    }

    @Test
    void bagIsRefusedInSurvivalWithTheTranslatedMessage() {
        LanrerexEntity alex = spawnAlex();

        String told = session.run("/lanrerex bag");

        assertTrue(alex.isSurvivalPlayerMode());
        assertTrue(told.contains("The companion's bag can only be opened in creative mode on a non-survival companion."), told);
        assertNull(steve.containerMenu);
    }

    @Test
    void movingStacksInTheMenuChangesTheCompanionsEquipmentAndBag() {
        session.run("/gamemode creative");
        LanrerexEntity alex = spawnAlex();
        session.run("/give @s minecraft:iron_helmet", "/give @s minecraft:diamond_sword", "/give @s minecraft:cobblestone 16",
                "/lanrerex inv");
        BotInventoryMenu menu = (BotInventoryMenu) steve.containerMenu;

        menu.clicked(playerSlotOf(menu, Items.IRON_HELMET), 0, ClickType.QUICK_MOVE, steve);
        menu.clicked(playerSlotOf(menu, Items.DIAMOND_SWORD), 0, ClickType.QUICK_MOVE, steve);
        menu.clicked(playerSlotOf(menu, Items.COBBLESTONE), 0, ClickType.QUICK_MOVE, steve);

        assertTrue(alex.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET));
        assertTrue(alex.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.DIAMOND_SWORD));
        assertEquals(16, count(alex, Items.COBBLESTONE));

        // Pick the helmet up off the bot and put half the cobblestone back into the player's hotbar.
        menu.clicked(BotInventoryMenu.SLOT_HEAD, 0, ClickType.PICKUP, steve);
        menu.clicked(BotInventoryMenu.PLAYER_HOTBAR_END - 1, 0, ClickType.PICKUP, steve);
        int cobble = -1;
        for (int i = BotInventoryMenu.BACKPACK_START; i < BotInventoryMenu.BACKPACK_END; i++) {
            if (menu.slots.get(i).getItem().is(Items.COBBLESTONE)) cobble = i;
        }
        menu.clicked(cobble, 1, ClickType.PICKUP, steve);
        menu.clicked(BotInventoryMenu.PLAYER_HOTBAR_END - 2, 0, ClickType.PICKUP, steve);
        steve.closeContainer();

        assertTrue(alex.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        assertTrue(steve.getInventory().getItem(8).is(Items.IRON_HELMET));
        assertEquals(8, count(alex, Items.COBBLESTONE));
        assertEquals(8, steve.getInventory().getItem(7).getCount());
    }

    @Test
    void onlyTheOwnerOrATrustedFriendMayOpenTheBagAndOnlyOneAtATime() {
        session.run("/gamemode creative");
        LanrerexEntity alex = spawnAlex();
        ServerPlayer kim = join("Kim");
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
        assertFalse(alex.openRealInventory(steve));
        assertTrue(last(steve).contains("Kim is currently organizing Alex's inventory!"), last(steve));

        // Taking the trust back closes the friend's menu; then the owner opens it.
        session.run("/lanrerex share player Kim");
        assertNull(kim.containerMenu);
        session.run("/lanrerex inv");
        assertTrue(steve.containerMenu instanceof BotInventoryMenu);
    }

    private static String last(ServerPlayer player) {
        var messages = player.getMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).message().getString();
    }
}
