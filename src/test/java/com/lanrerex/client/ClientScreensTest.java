/*
 * Drives the client screens end to end through a HostSession: each test types commands, keys,
 * clicks and ticks as text into session.run and reads back the printed screens, chat, action bar
 * and last HUD frame. The assertions then look at the server side directly: the bot's inventory,
 * task name, equipment and flags, the player's open container menu, and blocks in the overworld. A
 * passing click therefore shows that it reached the server and changed it. Small helpers parse the
 * printed output, taking slot numbers from a bag screen and line vertex counts from the last
 * frame.
 */
package com.lanrerex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrerex.HostSession;
import com.lanrerex.inventory.BotInventoryMenu;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 15-17: the bag screen, the radial menu, the hologram, the HUD and the companion renderer, driven from the host's start. */
class ClientScreensTest {
    /**
     * A new session is built before every test, so no bot, screen or hologram carries over from
     * one test to the next.
     */
    private HostSession session;

    @BeforeEach
    void start() {
        session = new HostSession();
    }

    private boolean botHas(net.minecraft.world.item.Item item) {
        // Looks only at the bot's own bag list, not at its equipment slots, so an item held in
        // hand counts only while it also sits in the bag.
        return session.bot().getBotInventory().stream().anyMatch(stack -> stack.is(item));
    }

    /** The number of the slot a printed bag screen shows the stack in ({@code slot 70: 3 Bread}). */
    private static int slotOf(String screen, String stack) {
        // Quotes the stack text so that characters in item names are matched literally; the
        // assertion message is the whole screen, which shows what was printed when the slot is
        // missing.
        Matcher slot = Pattern.compile("slot (\\d+): " + Pattern.quote(stack)).matcher(screen);
        assertTrue(slot.find(), screen);
        return Integer.parseInt(slot.group(1));
    }

    /** The slot of the open bag (the server's menu) holding the item, or -1. */
    private int slotWith(net.minecraft.world.item.Item item, int from, int to) {
        // Reads the server's open menu, not the client screen, and scans the half-open range
        // [from, to); it finds only the first match.
        var menu = session.host.player.containerMenu;
        for (int i = from; i < to; i++) {
            if (menu.slots.get(i).getItem().is(item)) return i;
        }
        return -1;
    }

    private String hud() {
        return session.run("hud");
    }

    @Test
    void bagScreenSlotsAndButtonsActOnTheServer() {
        // Creative mode is set first because the bag opens only in creative; the bread and sword
        // land in the player's own slots, which the printed bag screen lists next to the bag.
        String opened = session.run("/gamemode creative", "/lanrerex spawn Alex", "/give @s minecraft:bread 3",
                "/give @s minecraft:iron_sword", "tick 5", "/lanrerex bag", "tick 1");
        assertTrue(opened.contains("=== Alex (BotInventoryScreen) ==="), opened);
        assertTrue(opened.contains("[Sort]") && opened.contains("[Equip]") && opened.contains("[✦ Share]"), opened);

        // Shift-click moves the bread from the player's slots into the bag.
        session.run("slot " + slotOf(opened, "3 Bread") + " shift");
        assertTrue(botHas(Items.BREAD));
        // A result of -1 means no bread is left anywhere in the player's inventory, so all 3
        // moved.
        assertEquals(-1, session.host.player.getInventory().findSlotMatchingItem(new ItemStack(Items.BREAD)));
        assertTrue(session.run("bots").contains("bag=[3 bread]"), session.run("bots"));

        // Pick up the sword and put it into the bag's last slot; Sort brings it to the front, Equip puts it in hand.
        session.run("slot " + slotOf(opened, "1 Iron Sword"), "slot " + (BotInventoryMenu.BACKPACK_END - 1));
        assertTrue(botHas(Items.IRON_SWORD));
        session.run("click Sort", "tick 1");
        // After Sort the sword must sit in one of the first two bag slots; the bread takes one of
        // them, and the range end is exclusive.
        assertTrue(slotWith(Items.IRON_SWORD, BotInventoryMenu.BACKPACK_START, BotInventoryMenu.BACKPACK_START + 2) >= 0);
        session.run("click Equip", "tick 1");
        assertTrue(session.bot().getItemBySlot(EquipmentSlot.MAINHAND).is(Items.IRON_SWORD));

        String heal = session.run("click Heal", "tick 1");
        assertTrue(heal.contains("Companion ate food & healed!"), heal);
        assertTrue(session.run("click To Chest", "tick 1").contains("No nearby Base Chest found"));
        assertTrue(session.run("click Share", "tick 1").contains("No surplus loot to share"));
        // Shift-clicking Share switches co-op access on instead of sharing loot; the flag is
        // checked on the bot itself as well as in the chat text.
        String coop = session.run("click Share shift", "tick 1");
        assertTrue(coop.contains("Co-Op Friend Access: ON") && session.bot().isSharedCoop(), coop);
        // Teleporting 30 blocks away gives Recall a distance to close; a squared distance under 16
        // means the bot ends within 4 blocks.
        session.run("/tp 30 64 30", "tick 1");
        assertTrue(session.run("click Recall", "tick 1").contains("Teleported Alex to your side!"));
        assertTrue(session.bot().distanceToSqr(session.host.player) < 16.0);

        // Opening the Studio closes the bag, so the server-side container menu is null afterwards.
        String studio = session.run("click Studio", "tick 1");
        assertInstanceOf(LanrerexCustomizationScreen.class, session.host.client.screen, studio);
        assertNull(session.host.player.containerMenu);

        // The creative wheel's Wireless Bag slice opens the bag again (inventory action through the quick command).
        String wheel = session.run("esc", "key v", "tick 5", "click Wireless Bag", "tick 1");
        assertInstanceOf(BotInventoryScreen.class, session.host.client.screen, wheel);
        assertInstanceOf(BotInventoryMenu.class, session.host.player.containerMenu);
        session.run("esc");
        assertNull(session.host.player.containerMenu);
    }

    @Test
    void theBagScreenListsWhatTheCompanionHolds() {
        // The stack is handed to the bot directly, and the bag screen shows it at slot 6.
        session.hand(session.spawn("Alex", "tick"), Items.COBBLESTONE, 16);
        String bag = session.run("/gamemode creative", "tick", "/lanrerex bag");
        assertTrue(bag.contains("=== Alex (BotInventoryScreen) ===") && bag.contains("slot 6: 16 Cobblestone"), bag);
    }

    @Test
    void radialSlicesSendTheirQuickCommands() {
        session.run("/lanrerex spawn Alex", "tick 5");
        List<String> tasks = new ArrayList<>();
        // Each slice closes the wheel, and the bot's task name is recorded after every order so
        // that the five orders can be compared afterwards.
        for (String slice : List.of("Follow Me", "Bodyguard", "Patrol / Light", "Cook / Fish", "Mine Diamonds")) {
            session.run("key v", "tick 5", "click " + slice, "tick 1");
            assertNull(session.host.client.screen, slice);
            tasks.add(session.bot().getTaskName());
        }
        assertEquals("Following", tasks.get(0));
        assertTrue(tasks.get(1).startsWith("130IQ Bodyguard"), tasks.toString());
        assertTrue(tasks.get(2).startsWith("Patrolling"), tasks.toString());
        // Cook / Fish is checked only for giving a task other than the patrol.
        assertTrue(!tasks.get(3).equals(tasks.get(2)) && tasks.get(4).startsWith("Mining Diamond"), tasks.toString());

        // Right-click picks the second order of a slice: Patrol / Light lights the area.
        String light = session.run("key v", "tick 5", "click Patrol / Light right", "tick 1");
        assertTrue(light.contains("Need Torches"), light);

        // The player is moved 20 blocks away first, so Come has a distance to sprint.
        String come = session.run("/tp 20 64 0", "key v", "tick 5", "click Come / Scan", "tick 1");
        assertTrue(come.contains("is sprinting to your side!"), come);
        session.run("key v", "tick 5", "click 3D Blueprint", "tick 1");
        assertTrue(hud().contains("3D Hologram: WOOD CABIN"), hud());
        assertTrue(session.run("key v", "tick 5", "click Rally Team", "tick 1").contains("Rallied 1 companion(s)"));
        // Backspace leaves the blueprint hologram opened two steps earlier, and the wheel then
        // opens the Studio through AI Voice.
        session.run("key backspace", "tick 1", "key v", "tick 5", "click AI Voice");
        assertInstanceOf(LanrerexCustomizationScreen.class, session.host.client.screen);
        String studio = session.run("esc", "key v", "tick 5", "click Profile & AI", "tick 1");
        assertTrue(studio.contains("=== Companion Studio (LanrerexCustomizationScreen) ==="), studio);
    }

    private int blocksBuiltAround(net.minecraft.core.BlockPos origin) {
        int count = 0;
        // Counts every non-air block in a 25 × 9 × 25 box that starts at the origin's height, so
        // anything already standing in that box counts too.
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(origin.offset(-12, 0, -12), origin.offset(12, 8, 12))) {
            if (!session.host.server.overworld().getBlockState(pos).isAir()) count++;
        }
        return count;
    }

    @Test
    void hologramMovesRotatesAndEnterBuildsThere() throws Exception {
        // The preview is placed five blocks south of the player, as the HUD's position line shows.
        session.run("/lanrerex spawn Alex", "tick 5", "/lanrerex preview WOOD_CABIN", "tick 1");
        // the bar on the HUD, the ghost blocks in the world
        assertTrue(hud().contains("3D Hologram: WOOD CABIN") && hud().contains("world translucent_block_sheet: "), hud());
        assertTrue(hud().contains("Rot: 0°") && hud().contains("Pos: 0, 64, 5"), hud());
        // Starting from 0, 64, 5 with rotation 0°, up adds 1 to z, right subtracts 1 from x, page
        // up adds 1 to y and R turns 90°, which gives -1, 65, 6.
        session.run("key up", "key right", "key pageup", "key r");
        String bar = hud();
        // The player faces south: up is one block south, right one block west; page up one block higher.
        assertTrue(bar.contains("Rot: 90°") && bar.contains("Pos: -1, 65, 6"), bar);

        // Page down brings y back to 64 before Enter, which is why the build is counted around -1,
        // 64, 6.
        session.run("key pagedown", "key enter", "tick 1");
        assertTrue(!hud().contains("3D Hologram") && !hud().contains("translucent_block_sheet"), hud());
        assertTrue(session.bot().getTaskName().startsWith("Building WOOD CABIN"), session.bot().getTaskName());
        session.run("tick 200");
        // After 200 ticks more than 5 blocks must stand near that spot, which shows that building
        // has begun rather than that the cabin is finished.
        assertTrue(blocksBuiltAround(new net.minecraft.core.BlockPos(-1, 64, 6)) > 5);

        // A schematic file previews under its own name; Backspace leaves the hologram without building.
        java.nio.file.Path folder = com.lanrerex.schematic.SchemWatcher.getInstance().getFolder().toPath();
        java.nio.file.Path file = folder.resolve("screens_test_hut.schem");
        net.minecraft.nbt.CompoundTag palette = new net.minecraft.nbt.CompoundTag();
        // Palette index 0 is air and 1 is stone.
        palette.putInt("minecraft:air", 0);
        palette.putInt("minecraft:stone", 1);
        net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
        root.put("Palette", palette);
        // The schematic is 2 × 1 × 2, giving 4 cells; three are stone and one is air, so the HUD
        // reports 3 blocks and the build places exactly 3.
        root.putByteArray("BlockData", new byte[]{1, 1, 0, 1});
        root.putShort("Width", (short) 2);
        root.putShort("Height", (short) 1);
        root.putShort("Length", (short) 2);
        java.nio.file.Files.createDirectories(folder);
        net.minecraft.nbt.NbtIo.writeCompressed(root, file);
        try {
            session.run("/tp 40 64 0", "tick 1", "/lanrerex previewschem screens_test_hut", "tick 1");
            // The HUD shows the file name with underscores turned into spaces, together with the
            // size and the block count.
            assertTrue(hud().contains("3D Hologram: screens test hut (2×1×2 | 3 blocks"), hud());
            session.run("key backspace", "tick 1");
            assertTrue(!hud().contains("3D Hologram"), hud());
            // After the preview is opened again, Enter builds it; 300 ticks give the bot time to
            // place every block.
            session.run("/lanrerex previewschem screens_test_hut", "tick 1", "key enter", "tick 300");
            // Exactly 3 shows that the air cell placed nothing and that the box holds no other
            // blocks; the bot list is the failure message.
            assertEquals(3, blocksBuiltAround(new net.minecraft.core.BlockPos(40, 64, 5)), session.run("bots"));
        } finally {
            // The file is deleted whether or not the assertions pass, so no schematic stays in the
            // shared folder.
            java.nio.file.Files.deleteIfExists(file);
        }
    }

    @Test
    void hudCardToastsAndPathTrace() {
        // The follow order prints a toast with the bot's name and level.
        String out = session.run("/gamemode creative", "/lanrerex spawn Alex", "tick 2", "/lanrerex follow", "tick 1");
        assertTrue(out.contains("[toast] ✦ Alex Lv.1: Following you!"), out);
        // The toast is printed once, not again on the following ticks.
        assertTrue(!session.run("tick 3").contains("[toast]"));
        String card = hud();
        assertTrue(card.contains("✦ Alex Lv.1 ⛨0") && card.contains("20❤ ✦20") && card.contains("Following | [V/G/H/X/Z]")
                && card.contains("Wand R-Click: GUARD"), card);

        // With the path laser on (the default), the route the bot walks is drawn in the world as lines.
        session.run("/lanrerex goto 12 0", "tick 3");
        assertTrue(pathLineVertices() > 0);
        // Switched off in the Studio, the laser is no longer drawn.
        session.run("key g", "click AI", "click 3D Path Laser", "click Save & Close", "tick 3");
        assertTrue(!session.bot().isAiFlagEnabled(512) && session.bot().getTaskName().startsWith("Goto"), session.bot().getTaskName());
        assertEquals(0, pathLineVertices());
    }

    /** The line vertices the last frame drew in the world. */
    private int pathLineVertices() {
        java.util.regex.Matcher lines = java.util.regex.Pattern.compile("world lines: (\\d+) vertices").matcher(hud());
        // No "world lines" entry in the frame counts as 0 vertices.
        return lines.find() ? Integer.parseInt(lines.group(1)) : 0;
    }

    @Test
    void companionRendererShowsSkinMorphAndSpeechBubble() {
        session.run("/gamemode creative");
        var alex = session.spawn("Alex", "tick 2");
        var dispatcher = session.host.client.getEntityRenderDispatcher();
        // The state is extracted at partial tick 0; before any morph it carries a player skin and
        // no morphed state.
        var state = (ClientSetup.CompanionRenderState) dispatcher.extractEntity(alex, 0f);
        assertTrue(state.skin.body().texturePath().getPath().startsWith("textures/entity/player/"), state.skin.toString());
        assertNull(state.morphedState);

        // After the zombie morph the state holds a second, inner render state, which is not a
        // companion state.
        session.run("/lanrerex morph minecraft:zombie", "tick 1");
        state = (ClientSetup.CompanionRenderState) dispatcher.extractEntity(alex, 0f);
        assertTrue(state.morphedState != null && !(state.morphedState instanceof ClientSetup.CompanionRenderState));
        // A plain right-click greets: the renderer draws the status bubble above the morphed companion's name.
        String frame = session.run("/gamemode survival", "key 2", "use entity " + alex.getId(), "tick 1", "hud");
        assertTrue(frame.contains("world text: Alex\nworld text: ✦ HP 20/20 | Bag 0/36"), frame);
    }

    @Test
    void bagWheelAndHologramRefuseWhatTheyShould() {
        // A survival player gets no bag screen, only the reason.
        String locked = session.run("/lanrerex spawn Alex", "tick 2", "/lanrerex bag");
        assertNull(session.host.client.screen);
        assertTrue(locked.contains("The companion's bag can only be opened in creative mode on a non-survival companion."), locked);

        // A click in the wheel's centre closes it without an order.
        String task = session.bot().getTaskName();
        session.run("key v", "tick 5");
        var wheel = session.host.client.screen;
        // One frame is extracted with the mouse at the centre, and then a left click lands on that
        // same centre point.
        wheel.extractRenderState(new GuiGraphicsExtractor(wheel.width, wheel.height), wheel.width / 2, wheel.height / 2, 0f);
        wheel.mouseClicked(new MouseButtonEvent(wheel.width / 2, wheel.height / 2, 0), false);
        session.run("tick 1");
        assertNull(session.host.client.screen);
        // The task name is unchanged, so the centre click sent no order.
        assertEquals(task, session.bot().getTaskName());

        // Enter is refused while the hologram is more than 256 blocks away; the preview stays.
        String far = session.run("/lanrerex preview", "tick 1", "/tp 300 64 0", "tick 1", "key enter", "tick 1");
        assertTrue(far.contains("Move hologram within 256 blocks"), far);
        assertTrue(hud().contains("[>256m!]"), hud());
    }
}
