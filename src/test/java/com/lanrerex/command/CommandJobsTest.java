/*
 * Drives the mod through a simulated host, one HostSession per test, by feeding it the lines a
 * player would type (commands, "use", "tick") and checking both the text it prints back and the
 * state of the companions it makes. The first tests cover what the mod sets up at start and the
 * spawn egg, whether used by hand or fired from a dispenser. The middle groups walk the /lanrerex
 * subcommands, often first with no companion and then with one. The last three call CommandPolicy
 * directly to pin down its permission rules and its scan-cooldown arithmetic, whose per-player
 * stamps are kept outside the session and are cleared by hand.
 */
package com.lanrerex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrerex.HostSession;
import com.lanrerex.Lanrerex;
import com.lanrerex.ai.SkillTier;
import com.lanrerex.command.LanrerexCommand.CommandPolicy;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.item.CommanderWandItem;
import com.lanrerex.network.LanrerexNetwork;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The start (registrations, spawn egg) and the /lanrerex commands, each driven by typed lines through the host. */
class CommandJobsTest {
    /**
     * Rebuilt before every test, so each test starts with its own host player and world; only the
     * static scan cooldown in CommandPolicy carries over and has to be cleared explicitly.
     */
    private HostSession session;

    @BeforeEach
    void start() {
        session = new HostSession();
    }

    /**
     * Runs the lines in order and returns what they printed; the tests search that text with
     * contains rather than matching it whole, so extra lines around a message do not fail them.
     */
    private String run(String... lines) {
        return session.run(lines);
    }

    /**
     * Builds an identifier in the mod's namespace, so id("lanrerex_bot") names the companion
     * entity type the tests look up in the game registries.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(Lanrerex.MOD_ID, path);
    }

    // ---- job 1: the start ----

    @Test
    void startRegistersEverythingTheModNeeds() {
        // Each object is fetched through the public registries rather than through the mod's own
        // holders, so this fails if an object exists but was never registered under the expected
        // path.
        var roamer = BuiltInRegistries.ENTITY_TYPE.getValue(id("lanrerex_bot"));
        assertNotNull(roamer);
        assertEquals(Lanrerex.ROAMER.get(), roamer);
        assertNotNull(FabricDefaultAttributeRegistry.get(roamer));
        assertEquals(Lanrerex.BOT_INVENTORY_MENU.get(), BuiltInRegistries.MENU.getValue(id("bot_inventory")));
        assertInstanceOf(CommanderWandItem.class, BuiltInRegistries.ITEM.getValue(id("commander_wand")));
        var egg = BuiltInRegistries.ITEM.getValue(id("lanrerex_spawn_egg"));
        assertEquals(roamer, SpawnEggItem.getType(new ItemStack(egg)));
        // The tab must list exactly the wand and then the egg; an extra item or a swapped order
        // fails the equality.
        var tabItems = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id("lanrerex_tab")).getDisplayItems().stream().map(ItemStack::getItem).toList();
        assertEquals(List.of(Lanrerex.COMMANDER_WAND.get(), egg), tabItems);
        assertNotNull(PayloadTypeRegistry.serverboundPlay().get(LanrerexNetwork.C2SSyncAiStatusPacket.TYPE));
        assertNotNull(PayloadTypeRegistry.clientboundPlay().get(LanrerexNetwork.S2COpenCustomizeGuiPacket.TYPE));
        assertTrue(ServerPlayNetworking.receiveFromClient(session.host.player, new LanrerexNetwork.C2SSyncAiStatusPacket(false, false, false)));
        // the join hook gave the wand and the welcome text; the command tree answers
        assertTrue(String.join("\n", session.out).contains("You received a Commander Wand!"));
        assertTrue(session.host.player.getInventory().getItem(0).is(Lanrerex.COMMANDER_WAND.get()));
        assertTrue(run("/lanrerex").contains("[Lanrerex v2.1.0] Hold Z to talk by Mic"));
    }

    @Test
    void spawnEggUsedOnABlockSpawnsABot() {
        // Two eggs are given so that using one shows up as a count going from 2 to 1, instead of
        // an emptied hand.
        run("/give Steve lanrerex:lanrerex_spawn_egg 2");
        // Slot 0 already holds the wand from the join hook, so the eggs are expected in slot 1.
        session.host.player.getInventory().setSelectedSlot(1);
        // Uses the held egg on the block at 3,63,0; the bot is expected to stand on top of it, at
        // y 64.
        run("use 3 63 0");
        LanrerexEntity bot = session.bots().get(0);
        assertEquals(new BlockPos(3, 64, 0), bot.blockPosition());
        assertEquals(1, session.host.player.getMainHandItem().getCount());
    }

    @Test
    void spawnEggFiredFromADispenserSpawnsABot() {
        // An east-facing dispenser at 3,64,0 is loaded with two eggs and powered by a redstone
        // block on its north side; two ticks are run so it fires.
        run("/setblock 3 64 0 minecraft:dispenser[facing=east]",
                "/item replace block 3 64 0 container.0 with lanrerex:lanrerex_spawn_egg 2",
                "/setblock 3 64 -1 minecraft:redstone_block",
                "tick 2");
        // Exactly one bot must appear, in the block the dispenser faces (one step east, x 4), and
        // one egg must stay in slot 0.
        assertEquals(List.of(new BlockPos(4, 64, 0)), session.bots().stream().map(Entity::blockPosition).toList());
        Container dispenser = (Container) session.overworld().getBlockEntity(new BlockPos(3, 64, 0));
        assertEquals(1, dispenser.getItem(0).getCount());
    }

    // ---- job 2: spawn, the chat menu, help, codex, status ----

    @Test
    void spawnPutsAnOwnedNamedBotNextToThePlayerAndPrintsTheMenu() {
        // Spawning also prints the chat menu for the new bot, so one run's output holds the spawn
        // line, the menu header and the button row.
        String said = run("/lanrerex spawn Alex");
        assertTrue(said.contains("Spawned 'Alex' — Shift+Right-Click or type /lanrerex menu!"), said);
        assertTrue(said.contains("✦ Alex [130 IQ] Lv.1"), said);
        assertTrue(said.contains("[Follow] [Bodyguard] [Stop]"), said);
        LanrerexEntity bot = session.bots().get(0);
        assertEquals("Alex", bot.getName().getString());
        assertEquals(session.host.player.getUUID(), bot.getOwnerUUID());
        assertEquals(new BlockPos(1, 64, 1), bot.blockPosition());
    }

    @Test
    void chatMenuCodexAndStatusWithAndWithoutACompanion() {
        // These three run before any companion exists, so each checks the fallback text;
        // session.spawn then adds Alex and the same commands must answer for it.
        assertTrue(run("/lanrerex menu").contains("No Lanrerex companion nearby! Use /lanrerex spawn"));
        assertTrue(run("/lanrerex codex").contains("No companion"));
        assertTrue(run("/lanrerex status").contains("No Lanrerex companion nearby!"));
        session.spawn("Alex");
        // A bare /lanrerex with a companion present prints the same header line that spawn prints.
        assertTrue(run("/lanrerex").contains("✦ Alex [130 IQ] Lv.1"));
        assertTrue(run("/lanrerex menu").contains("[Skill: Pro] [130 IQ Cortex] [Adaptive Learn] [Brain: ON]"));
        String codex = run("/lanrerex codex");
        assertTrue(codex.contains("=== Lanrerex Codex ==="), codex);
        assertTrue(codex.contains("Alex: IQ 130, skill Pro, role AUTO_FLEX, task idle"), codex);
        String status = run("/lanrerex status");
        assertTrue(status.contains("[Lanrerex Status] 130 IQ Pro | Lv.1 | HP: 20/20 | Food: 20/20"), status);
        assertTrue(status.contains("Inv: empty | Home: unset"), status);
    }

    @Test
    void helpShowsTheTopicAnAliasNamesAndFallsBackToBasics() {
        // With no topic, help prints the basics and the row of topic buttons.
        String basics = run("/lanrerex help");
        assertTrue(basics.contains("Lanrerex basics: /lanrerex spawn [name]"), basics);
        assertTrue(basics.contains("[Basics] [AI & Voice] [Tasks] [Build & Schem] [Squad & Co-Op]"), basics);
        // The topic coop is answered with the squad line, and an unknown topic falls back to the
        // basics instead of failing.
        assertTrue(run("/lanrerex help coop").contains("Squad: squad deploy|follow|guard|stop|tp"));
        assertTrue(run("/lanrerex help nonsense").contains("Lanrerex basics:"));
    }

    // ---- job 5: equip, brain, iq, learn, skill ----

    @Test
    void equipPutsTheBestWeaponInHand() {
        // The sword goes into the bot's own inventory, not its hands; only equip is expected to
        // move it into the main hand.
        LanrerexEntity bot = session.spawn("Alex");
        bot.getBotInventory().add(new ItemStack(Items.IRON_SWORD));
        assertTrue(run("/lanrerex equip").contains("Auto-equipped best weapons, shield, and armor from inventory!"));
        assertTrue(bot.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.IRON_SWORD));
    }

    @Test
    void brainTogglesAndIqReportsIt() {
        // The brain starts on; each /lanrerex brain flips it, and while it is off the iq report
        // shows it as MANUAL.
        LanrerexEntity bot = session.spawn("Alex");
        assertTrue(bot.isBrainEnabled());
        assertTrue(run("/lanrerex brain").contains("Autonomous Brain: OFF — manual commands only"));
        assertFalse(bot.isBrainEnabled());
        String iq = run("/lanrerex iq");
        assertTrue(iq.contains("Cognitive Rating: 130 IQ (+0 Learned) | Skill: Pro | Brain: MANUAL"), iq);
        assertTrue(run("/lanrerex brain").contains("Autonomous Brain: ON"));
        assertTrue(bot.isBrainEnabled());

        // Walking out on its own is no loop: the idle companion keeps exploring, no loop-break trip outranks it.
        run("tick 200");
        String ranking = run("/lanrerex iq");
        assertTrue(ranking.contains("Utility Ranking: explore_frontier("), ranking);
    }

    @Test
    void learnReportsWhatWasLearnedAndResetClearsIt() {
        LanrerexEntity bot = session.spawn("Alex");
        // One hazard planted straight into the learning store must show up as one avoided snag;
        // reset must bring the count back to 0, both in memory and in the report.
        bot.getLearning().addSpatialHazard(new BlockPos(5, 64, 5), 50.0f);
        assertTrue(run("/lanrerex learn").contains("0 safe trails | 1 avoided snags/traps"));
        assertTrue(run("/lanrerex learn reset").contains("Cleared Adaptive Learning memory (hazards, trails, enemy profiles & bandits) for Alex."));
        assertEquals(0, bot.getLearning().getHazardCount());
        assertTrue(run("/lanrerex learn").contains("0 safe trails | 0 avoided snags/traps"));
    }

    @Test
    void skillShowsSetsCyclesAndRefusesAnUnknownTier() {
        LanrerexEntity bot = session.spawn("Alex");
        // The default tier reads Pro; elite sets it, an unknown name is refused and leaves Elite
        // in place, and next steps one tier up from Elite to Legendary.
        assertTrue(run("/lanrerex skill").contains("[Skill Tier] Pro"));
        assertTrue(run("/lanrerex skill elite").contains("Alex Skill Tier → Elite"));
        assertEquals(SkillTier.ELITE, bot.getSkillTierSetting());
        assertTrue(run("/lanrerex skill godlike").contains("Unknown tier: godlike | Options: rookie, skilled, pro, elite, legendary, adaptive"));
        assertEquals(SkillTier.ELITE, bot.getSkillTierSetting());
        assertTrue(run("/lanrerex skill next").contains("Alex Skill Tier → Legendary"));
        assertEquals(SkillTier.LEGENDARY, bot.getSkillTierSetting());
    }

    // ---- job 6: emote, morph ----

    @Test
    void emoteStartsTheNamedEmote() {
        LanrerexEntity bot = session.spawn("Alex");
        // The emote is named in lower case and echoed in upper case; the bot must then report
        // active emote 1.
        assertTrue(run("/lanrerex emote wave").contains("Emote: WAVE"));
        assertEquals(1, bot.getActiveEmote());
    }

    @Test
    void morphIsCreativeOnlyAndTakesKnownMobIdsOrReset() {
        LanrerexEntity bot = session.spawn("Alex");
        // In survival the morph is refused and the id stays as it was; after /gamemode creative
        // and one tick, the mixed-case name Zombie is accepted and stored as the lower-case
        // namespaced id.
        assertTrue(run("/lanrerex morph zombie").contains("Mob Morphs are Creative-Mode only!"));
        assertEquals("", bot.getMobMorphId());
        run("/gamemode creative", "tick");
        assertTrue(run("/lanrerex morph Zombie").contains("Morphed companion into minecraft:zombie!"));
        assertEquals("minecraft:zombie", bot.getMobMorphId());
        // An unknown id is refused and keeps the current morph; reset then clears it again.
        assertTrue(run("/lanrerex morph dragonfly").contains("Unknown mob ID: dragonfly"));
        assertEquals("minecraft:zombie", bot.getMobMorphId());
        assertTrue(run("/lanrerex morph reset").contains("Restored companion to Player Skin form!"));
        assertEquals("", bot.getMobMorphId());
    }

    // ---- job 7: share, squad, remove ----

    @Test
    void shareTogglesCoopTrustsAPlayerAndPrintsTheLink() {
        LanrerexEntity bot = session.spawn("Alex");
        // A bare share and share coop both toggle the same co-op flag, here on and then off.
        assertTrue(run("/lanrerex share").contains("Co-Op Companion Sharing: ON"));
        assertTrue(bot.isSharedCoop());
        assertTrue(run("/lanrerex share coop").contains("Co-Op Companion Sharing: OFF"));
        assertFalse(bot.isSharedCoop());
        // share player toggles trust: the first run shares Alex with Steve, who is also the one
        // sharing and so gets both messages, and the second run takes the trust away again.
        String shared = run("/lanrerex share player Steve");
        assertTrue(shared.contains("Shared Alex with Steve!"), shared);
        assertTrue(shared.contains("Steve shared companion Alex with you!"), shared);
        assertTrue(run("/lanrerex share player Steve").contains("Removed Steve from shared companion trust."));
        assertTrue(run("/lanrerex share link").contains("[Share Lanrerex v2.1.0] https://mods.example/lanrerex"));
    }

    @Test
    void shareLootHandsSurplusToThePlayerAndKeepsTheGear() {
        LanrerexEntity bot = session.spawn("Alex");
        // The sword counts as gear and stays; the 32 cobblestone is surplus and goes, which leaves
        // one stack behind.
        bot.getBotInventory().add(new ItemStack(Items.IRON_SWORD));
        bot.getBotInventory().add(new ItemStack(Items.COBBLESTONE, 32));
        assertTrue(run("/lanrerex share loot").contains("Shared 1 surplus loot stack(s) with nearby teammates!"));
        assertEquals(1, bot.getBotInventory().size());
        // Forty ticks give the shared stack time to reach the player before it is counted; a
        // second share then finds nothing left.
        run("tick 40");
        assertEquals(32, session.count(session.host.player.getInventory(), Items.COBBLESTONE));
        assertTrue(run("/lanrerex share loot").contains("No surplus loot to share right now"));
    }

    @Test
    void squadDeploysFourRolesAndTakesOrders() {
        // Creative mode is set before deploying, and Alex already exists at that point; afterwards
        // bots() must hold four companions in the order bodyguard, miner, builder, lumber-farmer.
        run("/gamemode creative");
        session.spawn("Alex");
        assertTrue(run("/lanrerex squad deploy").contains("Deployed 4-Bot Colony Squad at Base 0, 64, 0!"));
        List<LanrerexEntity> squad = session.bots();
        assertEquals(List.of(LanrerexEntity.SquadRole.BODYGUARD, LanrerexEntity.SquadRole.MINER, LanrerexEntity.SquadRole.BUILDER,
                LanrerexEntity.SquadRole.LUMBER_FARMER), squad.stream().map(LanrerexEntity::getSquadRole).toList());
        // Each squad order must report that it reached all four and leave every bot with the
        // matching task name; stop returns them all to idle.
        assertTrue(run("/lanrerex squad follow").contains("Ordered 4 squad companion(s) to FOLLOW!"));
        assertTrue(squad.stream().allMatch(b -> b.getTaskName().startsWith("Follow")), squad.get(0).getTaskName());
        assertTrue(run("/lanrerex squad guard").contains("Ordered 4 squad companion(s) to BODYGUARD!"));
        assertTrue(squad.stream().allMatch(b -> b.getTaskName().contains("Bodyguard")), squad.get(0).getTaskName());
        assertTrue(run("/lanrerex squad stop").contains("Stopped all 4 squad companion(s)!"));
        assertTrue(squad.stream().allMatch(b -> b.getTaskName().equals("idle")), squad.get(0).getTaskName());
        // The player moves to 20,64,20 first, so only a real teleport can bring every bot within 4
        // blocks (a squared distance under 16).
        run("/tp 20 64 20");
        assertTrue(run("/lanrerex squad tp").contains("Teleported 4 squad companion(s) to your side!"));
        assertTrue(squad.stream().allMatch(b -> b.distanceToSqr(session.host.player) < 16.0));
    }

    @Test
    void removeDiscardsTheCompanions() {
        // One bot comes from the session helper and one from the command; remove must count both
        // and leave none.
        session.spawn("Alex");
        run("/lanrerex spawn Bob");
        assertTrue(run("/lanrerex remove").contains("Removed 2 Lanrerex bot(s)"));
        assertTrue(session.bots().isEmpty());
    }

    // ---- job 4: sethome, pathinfo, scan ----

    @Test
    void sethomeStoresThePlayersBlockAndStatusShowsIt() {
        LanrerexEntity bot = session.spawn("Alex");
        // The home is the player's block when the command runs, here 5,64,-3 after the teleport,
        // and status then prints it instead of unset.
        run("/tp 5 64 -3");
        assertTrue(run("/lanrerex sethome").contains("Set companion Home Base to 5, 64, -3!"));
        assertEquals(new BlockPos(5, 64, -3), bot.getHomePos());
        assertTrue(run("/lanrerex status").contains("Home: 5, 64, -3"));
    }

    @Test
    void pathinfoPrintsThePathfinderDiagnostics() {
        session.spawn("Alex");
        String info = run("/lanrerex pathinfo");
        // With no path started, the diagnostics must show the idle state and zero steps.
        assertTrue(info.contains("=== Continental 2000x2000+ & Apex 3D Pathfinder (v1.5.0) ==="), info);
        assertTrue(info.contains("State=IDLE | Step=0/0"), info);
    }

    @Test
    void scanReportArrivesOnTheServerThread() {
        session.spawn("Alex");
        // The command answers at once with the area around the companion at 1,64,1, while the
        // report itself is expected later, from a tick.
        assertTrue(run("/lanrerex scan 300").contains("Scanning Continental Terrain Grid 300×300 blocks (90,000 m²) around 1, 64, 1..."));
        String report = "";
        // Ticks are run until the report appears or ten seconds of wall-clock time pass, and each
        // tick's output is appended so a report printed on any tick is caught.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!report.contains("Continental Radar") && System.currentTimeMillis() < deadline) {
            report += run("tick");
        }
        assertTrue(report.contains("[Continental Radar 300×300] 1,444 cells (8m stride)"), report);
    }

    // ---- the rules these commands rest on ----

    @Test
    void aNonOpWhoDoesNotOwnTheCompanionIsRefused() {
        // /summon makes a companion with no owner, and the deop takes away Steve's operator
        // rights, so every owner-or-op check below refuses him.
        run("/summon lanrerex:lanrerex_bot 3 64 0");
        LanrerexEntity stray = session.bots().get(0);
        UUID steve = session.host.player.getUUID();
        session.host.server.getPlayerList().deop(steve);
        // The cooldown lives in CommandPolicy rather than in the session, so it is cleared before
        // these scans and again at the end, keeping stamps from other tests out.
        CommandPolicy.clearScanCooldown(steve);
        // Each refusal must also leave the bot unchanged: tier still Pro, not shared, not trusting
        // Steve and not removed.
        assertTrue(run("/lanrerex skill elite").contains("You are not allowed to configure this companion."));
        assertEquals(SkillTier.PRO, stray.getSkillTierSetting());
        assertTrue(run("/lanrerex learn reset").contains("You are not allowed to reset this companion's memory."));
        assertTrue(run("/lanrerex share").contains("Only the companion's Owner can toggle Co-Op sharing."));
        assertFalse(stray.isSharedCoop());
        assertTrue(run("/lanrerex share player Steve").contains("Only the companion's Owner can trust/untrust players."));
        assertFalse(stray.isTrustedBy(session.host.player));
        assertTrue(run("/lanrerex remove").contains("You can only remove your own companions"));
        assertFalse(stray.isRemoved());
        // Scanning is allowed to a non-op, but a second scan straight after is refused with the
        // full 10 seconds still to wait.
        assertTrue(run("/lanrerex scan 256").contains("Scanning Continental Terrain Grid 256×256"));
        assertTrue(run("/lanrerex scan 256").contains("Continental Radar is recharging (10s remaining)."));
        CommandPolicy.clearScanCooldown(steve);
    }

    @Test
    void removeAndMorphRulesByOwnerOpAndSource() {
        UUID owner = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        // As the cases show, a matching owner passes, a different owner or a null pair fails, the
        // second flag passes whatever the owner, and a false first flag passes even with no actor.
        assertTrue(CommandPolicy.canRemoveCompanion(true, false, owner, owner));
        assertFalse(CommandPolicy.canRemoveCompanion(true, false, other, owner));
        assertFalse(CommandPolicy.canRemoveCompanion(true, false, null, null));
        assertTrue(CommandPolicy.canRemoveCompanion(true, true, other, owner));
        assertTrue(CommandPolicy.canRemoveCompanion(false, false, null, owner));
        // A true first flag refuses; with it false, the call passes unless the second flag is set
        // and the fourth is not.
        assertFalse(CommandPolicy.canMorphCompanion(true, false, false, false));
        assertTrue(CommandPolicy.canMorphCompanion(false, false, false, false));
        assertTrue(CommandPolicy.canMorphCompanion(false, true, false, true));
        assertFalse(CommandPolicy.canMorphCompanion(false, true, false, false));
    }

    @Test
    void scanSpanIsCappedByPermissionAndTheCooldownKeepsItsFirstStamp() {
        // Spans are clamped: 100 rises to 256, 8192 without permission falls to 4096, and 10000
        // with permission falls to 8192.
        assertEquals(256, CommandPolicy.capScanSpan(100, false));
        assertEquals(4096, CommandPolicy.capScanSpan(8192, false));
        assertEquals(8192, CommandPolicy.capScanSpan(10000, true));
        UUID actor = UUID.randomUUID();
        // Trace with a 10,000 ms cooldown: the call at 1000 waits for nothing and stamps 1000; at
        // 4500, 1000 + 10000 - 4500 = 6500 remains; at 10000, 1000 remains, so refused calls do
        // not move the stamp; at 11000 the cooldown has run out and the call stamps 11000.
        assertEquals(0L, CommandPolicy.tryConsumeScanCooldown(actor, 1000L, 10_000L, false));
        assertEquals(6500L, CommandPolicy.tryConsumeScanCooldown(actor, 4500L, 10_000L, false));
        assertEquals(1000L, CommandPolicy.tryConsumeScanCooldown(actor, 10_000L, 10_000L, false));
        assertEquals(0L, CommandPolicy.tryConsumeScanCooldown(actor, 11_000L, 10_000L, false));
        // At 500 the clock is behind the 11000 stamp, which counts as expired and stamps 500; the
        // bypass at 600 returns 0 without stamping, as the last call proves with 500 + 10000 - 600
        // = 9900.
        assertEquals(0L, CommandPolicy.tryConsumeScanCooldown(actor, 500L, 10_000L, false), "a clock that went back counts as expired");
        assertEquals(0L, CommandPolicy.tryConsumeScanCooldown(actor, 600L, 10_000L, true), "a bypass neither waits nor stamps");
        assertEquals(9900L, CommandPolicy.tryConsumeScanCooldown(actor, 600L, 10_000L, false));
        CommandPolicy.clearScanCooldown(actor);
    }
}
