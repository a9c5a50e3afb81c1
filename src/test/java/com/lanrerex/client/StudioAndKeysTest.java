/*
 * Drives the client keys, the Companion Studio and the config screen from the mod list by typing
 * into a HostSession, then checks the printed screens and chat together with the companion's
 * server-side state. Each test starts with a new session. An after-each step leaves the Studio on
 * its first tab, because the Studio keeps its last tab even into the next world. Several tests
 * show the Studio's rule for edits: preview changes reach the entity at once, Save & Close or
 * Apply Live keeps them, and Esc or Cancel rolls them back to the last applied state. The config
 * test starts its own host at the mod list and puts the shared voice config back afterwards.
 */
package com.lanrerex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrerex.HostSession;
import com.lanrerex.ai.SkillTier;
import com.lanrerex.client.voice.ClientAiVoiceConfig;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.inventory.BotInventoryMenu;
import host.LanrerexHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client keys G, H, V, J, X, the Companion Studio and the config screen, typed as a player would. */
class StudioAndKeysTest {
    private HostSession session;
    /**
     * The session's player, kept here so tests can read its container menu without the long path.
     */
    private ServerPlayer steve;
    private Minecraft client;

    @BeforeEach
    void start() {
        // A new session for every test, so companions and open screens never carry over.
        session = new HostSession();
        steve = session.host.player;
        client = session.host.client;
    }

    /** The Studio remembers its last tab, also in the next world: it is left on the first tab, where it starts. */
    @AfterEach
    void leaveTheStudioOnItsFirstTab() {
        // Esc first closes whatever the test left open; a companion named Tabs gives the gui
        // command a target, and clicking Skin moves the Studio to its first tab.
        session.run("esc", "/lanrerex spawn Tabs", "/lanrerex gui", "click Skin", "esc");
    }

    /** What the last frame drew, as the host prints it. */
    private String hud() {
        return session.run("hud");
    }

    /** Line vertices the last frame drew in the world. */
    private int worldLinesDrawn() {
        Matcher lines = Pattern.compile("world lines: (\\d+) vertices").matcher(hud());
        // A frame with no "world lines" entry counts as 0.
        return lines.find() ? Integer.parseInt(lines.group(1)) : 0;
    }

    // ---- keys ----

    @Test
    void keyGOpensTheStudioForTheTargetedCompanionOrTheStandaloneAiScreen() {
        // With no companion, G opens the standalone AI settings screen instead of the Studio.
        String none = session.run("key g");
        assertTrue(none.contains("=== Lanrerex AI Settings (LanrerexCustomizationScreen) ==="), none);
        assertTrue(none.contains("No companion"), none);
        session.run("esc");

        // Far stands in the look direction (south), Near is closer but off to the side.
        session.run("/tp 0.5 64 10.5", "/lanrerex spawn Far", "/tp 4.5 64 0.5", "/lanrerex spawn Near", "/tp 0.5 64 0.5");
        String studio = session.run("key g");
        assertTrue(studio.contains("=== Companion Studio (LanrerexCustomizationScreen) ==="), studio);
        assertTrue(session.run("click Skin", "screen").contains("[edit Name: Far]"));
    }

    @Test
    void keyHOpensTheBagInCreativeAndIsRefusedInSurvival() {
        session.spawn("Alex");
        // The player starts in survival, so H only prints the reason on the action bar.
        String refused = session.run("key h", "tick");
        assertTrue(refused.contains("[Steve] actionbar: The companion's bag can only be opened in creative mode"), refused);
        assertNull(client.screen);

        session.run("/gamemode creative");
        String bag = session.run("key h", "tick");
        assertTrue(bag.contains("=== Alex (BotInventoryScreen) ==="), bag);
        assertTrue(bag.contains("[Sort]"), bag);
        assertInstanceOf(BotInventoryMenu.class, steve.containerMenu);

        // Esc closes both the client screen and the server menu, and the bag can then be opened
        // again.
        session.run("esc");
        assertNull(client.screen);
        assertNull(steve.containerMenu);
        String again = session.run("key h", "tick");
        assertTrue(again.contains("=== Alex (BotInventoryScreen) ==="), again);
    }

    @Test
    void keyVOpensTheWheelAndASliceOrdersTheCompanion() {
        LanrerexEntity alex = session.spawn("Alex");
        String wheel = session.run("key v", "tick 5");
        assertTrue(wheel.contains("=== Lanrerex Radial Command Wheel (LanrerexRadialMenuScreen) ==="), wheel);
        // The wheel's header lists the companion with its size mode and health.
        assertTrue(wheel.contains("Alex (Player 1:1) 20/20❤"), wheel);

        String out = session.run("click Follow Me", "tick");
        assertNull(client.screen);
        assertTrue(out.contains("<Alex> Following you!"), out);
        assertEquals("Following", alex.getTaskName());
    }

    @Test
    void keyJPinsTheHudCard() {
        session.spawn("Alex");
        // Key 2 selects an empty hotbar slot; without the wand in hand, the card stays hidden.
        session.run("key 2"); // an empty hand: the card shows with the wand only
        assertFalse(hud().contains("Alex Lv.1"), hud());

        // The first J pins the card so it shows without the wand, and the second J takes that
        // back.
        String pinned = session.run("key j");
        assertTrue(pinned.contains("[Steve] actionbar: ✦ Lanrerex Mini-HUD: Always Visible (When Active)"), pinned);
        assertTrue(hud().contains("✦ Alex Lv.1"), hud());

        String unpinned = session.run("key j");
        assertTrue(unpinned.contains("Mini-HUD: Commander Wand Only"), unpinned);
        assertFalse(hud().contains("Alex Lv.1"), hud());
    }

    @Test
    void keyXPingsWhatThePlayerLooksAtAndThePingComesBack() {
        LanrerexEntity alex = session.spawn("Alex");
        // The log is placed in front of the player, and no lines are drawn before the ping.
        session.run("/setblock 0 65 6 minecraft:oak_log");
        assertEquals(0, worldLinesDrawn());

        String out = session.run("key x", "tick");
        assertTrue(out.contains("[Steve] actionbar: 🪓 [Ping] Ordered companion to harvest timber!"), out);
        assertTrue(alex.getTaskName().startsWith("Chopping Wood"), alex.getTaskName());
        assertTrue(worldLinesDrawn() > 0, "the ping is drawn where it was sent back");
    }

    @Test
    void shiftXRalliesTheCompanionToThePlayer() {
        LanrerexEntity alex = session.spawn("Alex");
        // Moving 10 blocks away first gives the rally a distance to close; shift-X orders
        // Following instead of acting on the looked-at block.
        String out = session.run("/tp 10 64 0", "key x shift", "tick");
        assertTrue(out.contains("[Steve] actionbar: ✦ [Ping] Rallying Alex to your side!"), out);
        assertEquals("Following", alex.getTaskName());
    }

    @Test
    void theWheelsHoldReleaseAndCreativeSlices() {
        session.run("/gamemode creative");
        session.spawn("Alex");
        // held, then let go without pointing at a slice: the wheel closes and no order is sent
        String released = session.run("key v 10", "tick 2");
        assertTrue(released.contains("=== Lanrerex Radial Command Wheel"), released);
        assertNull(client.screen);
        String bots = session.run("bots");
        // The bot list has one line, only Alex, so no extra companions were deployed.
        assertEquals(1, bots.lines().count(), "no squad was deployed: " + bots);

        String bag = session.run("key v", "tick 5", "click Wireless Bag", "tick");
        assertTrue(bag.contains("=== Alex (BotInventoryScreen) ==="), bag);
        session.run("esc");
        String studio = session.run("key v", "tick 5", "click 3D Studio", "tick");
        assertTrue(studio.contains("=== Companion Studio (LanrerexCustomizationScreen) ==="), studio);
    }

    // ---- the Companion Studio ----

    @Test
    void theStudioInSurvivalLocksAndKeepsTheCreativeOnlySettings() {
        session.run("/gamemode creative");
        LanrerexEntity alex = session.spawn("Alex");
        // The morph is picked in creative and saved, which gives survival a creative-only setting
        // to keep.
        session.run("key g", "click Skins", "click Creeper", "click Save & Close", "tick");
        assertEquals("minecraft:creeper", alex.getRawMobMorphId());

        session.run("/gamemode survival");
        String studio = session.run("key g", "click Skin", "screen");
        assertTrue(studio.contains("✦ Companion Profile") && studio.contains("Player (1:1)"), studio);
        // In survival the creative-only controls are printed as inactive.
        assertTrue(studio.contains("[▣ Inv] (inactive)") && studio.contains("[Creeper] (inactive)"), studio);
        // Typing adds to the current name, so "Alex" becomes "AlexZ"; the locked morph stays at
        // creeper instead of being cleared.
        session.run("click Name", "type Z", "click Save & Close", "tick");
        assertEquals("AlexZ", alex.getName().getString());
        assertEquals("minecraft:creeper", alex.getRawMobMorphId());
    }

    @Test
    void eachStudioTabsControlsChangeThePreview() {
        session.run("/gamemode creative");
        LanrerexEntity alex = session.spawn("Alex");
        // One click on + leaves the scale at 1.1x, and the preview morph reaches the entity before
        // any save.
        session.run("key g", "click Skins", "click +", "click Creeper");
        String skins = session.run("screen");
        assertTrue(skins.contains("Mob Morph\n") && skins.contains("1.1x"), skins);
        assertEquals("minecraft:creeper", alex.getRawMobMorphId());
        assertEquals(1.1f, alex.getRawCustomScale(), 1e-4);

        // One Skill click gives Elite and one Role click gives Guard, as the AI tab's summary
        // shows.
        session.run("click AI", "click Skill", "click Role");
        String ai = session.run("screen");
        assertTrue(ai.contains("Lv.1 Guard") && ai.contains("❤20/20 Elite") && ai.contains("[Skill: Elite]"), ai);

        boolean aiWasOn = ClientAiVoiceConfig.get().isAiEnabled();
        // The toggle's label shows its current state, so the label to click is worked out from
        // aiWasOn, and one click flips the state.
        session.run("click Voice", "click AI: " + (aiWasOn ? "ON" : "OFF"));
        String voice = session.run("screen");
        assertTrue(voice.contains("[AI: " + (aiWasOn ? "OFF" : "ON") + "]"), voice);
        assertEquals(!aiWasOn, ClientAiVoiceConfig.get().isAiEnabled());

        session.run("click Orders");
        assertTrue(session.run("screen").contains("Food:20 ⛨0 | [Z] Mic [X] Ping [V] Wheel [H] Bag"));
        // Closing with Esc instead of saving puts the morph back to empty and the AI switch back
        // to its old value.
        session.run("esc"); // closing without saving rolls the preview and the voice settings back
        assertEquals("", alex.getRawMobMorphId());
        assertEquals(aiWasOn, ClientAiVoiceConfig.get().isAiEnabled());
    }

    @Test
    void saveAndCloseSendsTheSettingsAndTheServerAppliesThem() {
        LanrerexEntity alex = session.spawn("Alex");
        // Bit 1 of the AI flags is set on a new companion; clicking Parkour and saving clears it.
        assertTrue((alex.getAiFlags() & 1) != 0);
        session.run("key g", "click Skin", "click Name");
        // Four backspaces erase "Alex" before "Bob" is typed.
        session.run("key backspace", "key backspace", "key backspace", "key backspace", "type Bob");
        session.run("click AI", "click Skill", "click Parkour");

        String out = session.run("click Save & Close", "tick");
        assertNull(client.screen);
        // The chat line already comes from Bob, so the rename reached the entity.
        assertTrue(out.contains("<Bob> ✦ Skill Tier set to Elite"), out);
        assertTrue(out.contains("[Steve] actionbar: ✔ Companion appearance, AI & morph settings saved!"), out);
        assertEquals("Bob", alex.getName().getString());
        assertEquals(SkillTier.ELITE, alex.getSkillTierSetting());
        assertEquals(0, alex.getAiFlags() & 1);
    }

    @Test
    void applyLiveSavesWhileOpenAndCancelRestoresTheAppliedState() {
        session.run("/gamemode creative");
        LanrerexEntity alex = session.spawn("Alex");
        // Apply Live sends the settings while the Studio stays open.
        session.run("key g", "click Skins", "click Creeper", "click AI", "click Skill");
        String applied = session.run("click Apply Live", "tick");
        assertInstanceOf(LanrerexCustomizationScreen.class, client.screen);
        assertTrue(applied.contains("Skill Tier set to Elite"), applied);
        assertEquals(SkillTier.ELITE, alex.getSkillTierSetting());

        // These later edits reach the entity at once; Cancel then brings back the name and creeper
        // morph from the Apply Live step, not the spawn state, and prints no save message.
        session.run("click Skins", "click ↺ Player", "click Name", "type Z");
        assertEquals("AlexZ", alex.getName().getString());
        assertEquals("", alex.getRawMobMorphId());
        String cancelled = session.run("click Cancel", "tick");
        assertNull(client.screen);
        assertFalse(cancelled.contains("saved!"), cancelled);
        assertEquals("Alex", alex.getName().getString());
        assertEquals("minecraft:creeper", alex.getRawMobMorphId());
    }

    @Test
    void anOrdersButtonRunsOnTheCompanion() {
        LanrerexEntity alex = session.spawn("Alex");
        session.run("key g", "click Orders");
        // Set Home keeps the Studio open, while Follow Me closes it.
        String home = session.run("click Set Home", "tick");
        assertInstanceOf(LanrerexCustomizationScreen.class, client.screen);
        assertTrue(home.contains("[Steve] actionbar: ✔ Home Base set to 0, 64, 0!"), home);
        assertEquals(new BlockPos(0, 64, 0), alex.getHomePos());

        String follow = session.run("click Follow Me", "tick");
        assertNull(client.screen);
        assertTrue(follow.contains("<Alex> Following you!"), follow);
        assertEquals("Following", alex.getTaskName());
    }

    @Test
    void theGuiAndVoiceCommandsOpenTheStudioThroughTheServer() {
        // With no companion nearby, the server refuses and no screen opens.
        String none = session.run("/lanrerex gui");
        assertTrue(none.contains("No Lanrerex companion nearby!"), none);
        assertNull(client.screen);

        session.spawn("Alex");
        String studio = session.run("/lanrerex gui");
        assertTrue(studio.contains("=== Companion Studio (LanrerexCustomizationScreen) ==="), studio);
        assertTrue(session.run("click Skin", "screen").contains("[edit Name: Alex]"));

        session.run("esc");
        // The voice command opens the Studio on its voice settings, with the Test button and the
        // API key field.
        String voice = session.run("/lanrerex voice");
        assertTrue(voice.contains("=== Companion Studio (LanrerexCustomizationScreen) ==="), voice);
        assertTrue(voice.contains("[⚡ Test]") && voice.contains("[edit AI API Key: "), voice);
    }

    // ---- the config screen from the mod list ----

    @Test
    void theConfigScreenFromTheModListWorksAndClosingItJoinsTheWorld() throws Exception {
        // The voice config is shared across tests, so it is snapshotted here and restored and
        // saved in the finally block.
        ClientAiVoiceConfig.Snapshot before = ClientAiVoiceConfig.get().snapshot();
        boolean aiWasOn = ClientAiVoiceConfig.get().isAiEnabled();
        List<String> out = new ArrayList<>();
        try {
            // This host starts at the mod list, not in a world; out collects every printed line.
            LanrerexHost host = LanrerexHost.startAtModList(out::add);
            String shown = String.join("\n", out);
            assertTrue(shown.contains("Mods: Lanrerex 2.1.0 [Config]"), shown);
            assertTrue(shown.contains("=== Lanrerex AI Settings (LanrerexCustomizationScreen) ==="), shown);
            assertTrue(shown.contains("AI settings"), shown);
            host.run("hello");
            // Text typed before joining a world is answered with a notice instead.
            assertTrue(out.get(out.size() - 1).contains("Not in a world yet"), out.toString());

            // Flipping the AI switch and saving closes the screen and joins the world, which the
            // wand message shows, and writes the flipped value into the JSON file on disk.
            host.run("click AI: " + (aiWasOn ? "ON" : "OFF"));
            host.run("click Save & Close");
            assertNull(host.client.screen);
            assertTrue(String.join("\n", out).contains("You received a Commander Wand!"), out.toString());
            String saved = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("lanrerex_ai_voice.json"));
            assertTrue(saved.contains("\"aiEnabled\": " + !aiWasOn), saved);
        } finally {
            // Restoring alone changes only memory; save writes the old values back to the file as
            // well.
            ClientAiVoiceConfig.get().restore(before);
            ClientAiVoiceConfig.get().save();
        }
    }
}
