/*
 * Drives each client-to-server payload end to end against a running host session. The client's
 * send encodes and decodes the payload, and the server handles it on the next tick. Text printed
 * during that tick is returned so tests can check chat and action-bar messages. Payloads the
 * server sends back to Steve are captured by a sink installed before each test and removed after
 * it, so later assertions can inspect the most recent one of a given type. Ownership and sharing
 * are checked by sending the same payloads from a second joined player, Bob.
 */
package com.lanrerex.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrerex.HostSession;
import com.lanrerex.ai.SkillTier;
import com.lanrerex.ai.tasks.BeatGameTask;
import com.lanrerex.ai.tasks.BodyguardTask;
import com.lanrerex.ai.tasks.BuildHouseTask;
import com.lanrerex.ai.tasks.ChefSmeltTask;
import com.lanrerex.ai.tasks.FarmerTask;
import com.lanrerex.ai.tasks.FollowTask;
import com.lanrerex.ai.tasks.LumberjackTask;
import com.lanrerex.ai.tasks.PatrolTask;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.event.RoamerEvents;
import com.lanrerex.inventory.BotInventoryMenu;
import com.lanrerex.network.LanrerexNetwork.C2SAiCompanionReplyPacket;
import com.lanrerex.network.LanrerexNetwork.C2SConfirmBlueprintBuildPacket;
import com.lanrerex.network.LanrerexNetwork.C2SInventoryActionPacket;
import com.lanrerex.network.LanrerexNetwork.C2SQuickCommandPacket;
import com.lanrerex.network.LanrerexNetwork.C2SSetTalkingStatePacket;
import com.lanrerex.network.LanrerexNetwork.C2SSyncAiStatusPacket;
import com.lanrerex.network.LanrerexNetwork.C2STacticalPingPacket;
import com.lanrerex.network.LanrerexNetwork.C2SUpdateBotConfigPacket;
import com.lanrerex.network.LanrerexNetwork.C2SVoiceTranscriptPacket;
import com.lanrerex.network.LanrerexNetwork.S2CCompanionAiContextPacket;
import com.lanrerex.network.LanrerexNetwork.S2CCompanionToastPacket;
import com.lanrerex.network.LanrerexNetwork.S2COpenCustomizeGuiPacket;
import com.lanrerex.network.LanrerexNetwork.S2CSpawnWorldPingPacket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 12: each client payload, sent as the client sends it (encoded, decoded, received), handled by the server. */
class ServerPacketJobsTest {
    /**
     * One session per test instance; the host player Steve is the default sender and owner of
     * every spawned companion.
     */
    private final HostSession session = new HostSession();
    private final ServerPlayer steve = session.host.player;
    /** The payloads the server sent to the client meanwhile. */
    private final List<CustomPacketPayload> toClient = new ArrayList<>();
    /**
     * Kept so the sink that was installed before this test can be restored afterwards, and so
     * payloads can still be forwarded to it meanwhile.
     */
    private BiConsumer<ServerPlayer, CustomPacketPayload> previousSink;

    @BeforeEach
    void listenToTheClientSide() {
        previousSink = ServerPlayNetworking.CLIENT_SINK;
        // The replacement sink records only payloads addressed to Steve, so Bob's messages never
        // show up in lastToClient.
        ServerPlayNetworking.CLIENT_SINK = (player, payload) -> {
            if (player == steve) toClient.add(payload);
            // The client's AI turn (voice job) answers from its own thread, later; kept out so it cannot reach another test.
            if (previousSink != null && !(payload instanceof S2CCompanionAiContextPacket)) previousSink.accept(player, payload);
        };
    }

    @AfterEach
    void resetTheClientSide() {
        // Turns Steve's AI status back off before the sink is restored. Otherwise a test that
        // enabled it, such as the chat-routing one, would leave chat going to the AI in the next
        // test.
        send(new C2SSyncAiStatusPacket(false, false, false));
        ServerPlayNetworking.CLIENT_SINK = previousSink;
    }

    /** Steve's client sends the payload; the server handles it on its next tick. Returns what was printed. */
    private String send(CustomPacketPayload payload) {
        // Sending only queues the payload; nothing changes on the server until the tick that
        // session.run performs, so assertions must come after this method returns.
        ClientPlayNetworking.send(payload);
        return session.run("tick");
    }

    /** The payload from another player's connection. */
    private String send(ServerPlayer from, CustomPacketPayload payload) {
        // receiveFromClient reports whether any receiver is registered for the payload type. The
        // assertion turns a missing registration into a clear failure instead of a silent no-op.
        assertTrue(ServerPlayNetworking.receiveFromClient(from, payload), "no receiver for " + payload.type().id());
        return session.run("tick");
    }

    /** The Studio's save, keeping the companion's settings, with a quick action. */
    private static C2SUpdateBotConfigPacket config(LanrerexEntity bot, String quickAction) {
        // Uses the companion's current AI flags, so a save built this way changes nothing but the
        // quick action.
        return config(bot, quickAction, bot.getAiFlags());
    }

    /**
     * Copies name, skin, follow distance, combat style, trait, role, brain and skill tier from the
     * companion and sends neutral morph and scale values, so only the quick action and aiFlags
     * differ from the current state.
     */
    private static C2SUpdateBotConfigPacket config(LanrerexEntity bot, String quickAction, int aiFlags) {
        return new C2SUpdateBotConfigPacket(bot.getId(), bot.getName().getString(), bot.getSkinTarget(), bot.getSkinPreset(),
                0, (byte) 0x7F, "", 1.0f, false, 1.0f, bot.getFollowDistance(), bot.getCombatStyle().ordinal(),
                aiFlags, 0, bot.getTrait().ordinal(), bot.getSquadRole().ordinal(), bot.isBrainEnabled(),
                bot.getSkillTierSetting().ordinal(), quickAction);
    }

    /**
     * Scans from the end, so the newest payload of the type wins. It returns null when none was
     * sent, which the chat-routing test relies on.
     */
    private <T> T lastToClient(Class<T> type) {
        for (int i = toClient.size() - 1; i >= 0; i--) {
            if (type.isInstance(toClient.get(i))) return type.cast(toClient.get(i));
        }
        return null;
    }

    @Test
    void configUpdateAppliesTheStudioSettings() {
        LanrerexEntity alex = session.spawn("Alex", "tick");
        // Picks the next skill tier and wraps to 0 after the last, so the save always requests a
        // tier different from the current one.
        int skill = (alex.getSkillTierSetting().ordinal() + 1) % SkillTier.values().length;

        // The ordinals 2, 4 and 2 map to BOW_SNIPER, LOYAL and MINER as the assertions show. The
        // morph id and the 2.0f scale are sent but are expected to be ignored for a survival
        // player.
        String told = send(new C2SUpdateBotConfigPacket(alex.getId(), "Bobby", "Notch", 2, 1, (byte) 0x3F,
                "minecraft:zombie", 2.0f, false, 1.2f, 6.0f, 2, alex.getAiFlags(), 1, 4, 2, false, skill, ""));

        assertEquals("Bobby", alex.getName().getString());
        assertEquals("Notch", alex.getSkinTarget());
        assertEquals(2, alex.getSkinPreset());
        assertEquals(6.0f, alex.getFollowDistance());
        assertEquals(LanrerexEntity.CombatStyle.BOW_SNIPER, alex.getCombatStyle());
        assertEquals(LanrerexEntity.Trait.LOYAL, alex.getTrait());
        assertEquals(LanrerexEntity.SquadRole.MINER, alex.getSquadRole());
        assertFalse(alex.isBrainEnabled());
        assertEquals(skill, alex.getSkillTierSetting().ordinal());
        assertTrue(told.contains("Skill Tier set to " + SkillTier.values()[skill].getDisplayName()), told);
        assertTrue(told.contains("Companion appearance, AI & morph settings saved!"), told);
        // A survival player's save leaves the morph and size alone.
        assertEquals("", alex.getRawMobMorphId());
        assertEquals(1.0f, alex.getRawCustomScale());
    }

    @Test
    void eachQuickActionRunsOnTheCompanion() {
        // The sword is there for EQUIP_BEST and the bread for EAT_NOW. The stone gives the
        // GOTO_LOOK look ray a block to hit.
        LanrerexEntity alex = session.spawn("Alex", "tick");
        alex.addToInventory(new ItemStack(Items.DIAMOND_SWORD));
        alex.addToInventory(new ItemStack(Items.BREAD, 4));
        session.run("/setblock 0 63 6 minecraft:stone");
        // Insertion order matters because every action runs on the same companion in turn.
        // SET_HOME must come before GO_HOME, and GIFT_HELD must hand over the wand before GIVE
        // returns it. EAT_NOW uses up the bread before SHARE_LOOT finds no surplus.
        Map<String, BiPredicate<LanrerexEntity, String>> cases = new LinkedHashMap<>();
        cases.put("FOLLOW", (b, t) -> b.getCurrentTask() instanceof FollowTask);
        cases.put("GUARD", (b, t) -> b.getCurrentTask() instanceof BodyguardTask);
        cases.put("EQUIP_BEST", (b, t) -> b.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.DIAMOND_SWORD)
                && t.contains("Equipped best armor, shield & weapon!"));
        cases.put("STOP", (b, t) -> b.getCurrentTask() == null);
        cases.put("BUILD_HOUSE", (b, t) -> b.getCurrentTask() instanceof BuildHouseTask);
        cases.put("BUILD_PALACE", (b, t) -> b.getTaskName().contains("ARABIAN PALACE"));
        cases.put("MINE_DIAMOND", (b, t) -> b.getTaskName().startsWith("Mining Diamond 0/16"));
        cases.put("MINE_GOLD", (b, t) -> b.getTaskName().startsWith("Mining Gold 0/24"));
        cases.put("MINE_IRON", (b, t) -> b.getTaskName().startsWith("Mining Iron 0/32"));
        cases.put("MINE_DEBRIS", (b, t) -> t.contains("Ancient Debris only generates in The Nether"));
        cases.put("FISH", (b, t) -> t.contains("Need a Fishing Rod"));
        cases.put("COOK", (b, t) -> b.getCurrentTask() instanceof ChefSmeltTask);
        cases.put("STORE", (b, t) -> t.contains("No chest nearby"));
        cases.put("CHOP", (b, t) -> b.getCurrentTask() instanceof LumberjackTask);
        cases.put("FARM", (b, t) -> b.getCurrentTask() instanceof FarmerTask);
        cases.put("LIGHT_AREA", (b, t) -> t.contains("Need Torches"));
        cases.put("RECOVER_LOOT", (b, t) -> t.contains("No unrecovered companion death site recorded!"));
        cases.put("PATROL", (b, t) -> b.getCurrentTask() instanceof PatrolTask);
        cases.put("EMOTE_WAVE", (b, t) -> b.getActiveEmote() == 1);
        cases.put("EMOTE_CHEER", (b, t) -> b.getActiveEmote() == 2);
        // Steve stands at 0.5, 64, 0.5, whose block position is 0, 64, 0, which is the home the
        // message reports.
        cases.put("SET_HOME", (b, t) -> steve.blockPosition().equals(b.getHomePos()) && t.contains("Home Base set to 0, 64, 0!"));
        cases.put("GO_HOME", (b, t) -> t.contains("Navigating to 0, 64, 0"));
        cases.put("OPEN_INVENTORY", (b, t) -> t.contains("Alex manages their own Survival inventory"));
        cases.put("SQUAD_FOLLOW", (b, t) -> t.contains("Ordered 1 squad member(s) to Follow!") && b.getCurrentTask() instanceof FollowTask);
        cases.put("SQUAD_GUARD", (b, t) -> t.contains("Ordered 1 squad member(s) to Guard!") && b.getCurrentTask() instanceof BodyguardTask);
        cases.put("SQUAD_STOP", (b, t) -> t.contains("Halted 1 squad member(s)!") && b.getCurrentTask() == null);
        cases.put("DEPLOY_SQUAD", (b, t) -> t.contains("Rallied 1 companion(s) & assigned base roles"));
        cases.put("TP_HERE", (b, t) -> t.contains("Alex is sprinting to your position!"));
        cases.put("GOTO_LOOK", (b, t) -> t.contains("Sent companion to crosshair block 0, 64, 6"));
        cases.put("BEATGAME", (b, t) -> b.getCurrentTask() instanceof BeatGameTask);
        cases.put("SCAN_2000", (b, t) -> t.contains("Scanning Continental Terrain Grid 2000"));
        cases.put("SQUAD_RECALL", (b, t) -> t.contains("Recalled 1 squad member(s) to your side!"));
        cases.put("EAT_NOW", (b, t) -> t.contains("Companion is eating food!"));
        cases.put("SHARE_LOOT", (b, t) -> t.contains("No surplus loot to share"));
        cases.put("TOGGLE_COOP", (b, t) -> b.isSharedCoop() && t.contains("Co-Op Friend Sharing: ON"));
        cases.put("GIFT_HELD", (b, t) -> t.contains("Handed 1x Commander Wand to companion!")
                && b.getBotInventory().stream().anyMatch(s -> s.is(com.lanrerex.Lanrerex.COMMANDER_WAND.get())));
        cases.put("GIVE", (b, t) -> t.contains("Here you go! Gave you 2 item stack(s).")
                && b.getBotInventory().stream().noneMatch(s -> s.is(com.lanrerex.Lanrerex.COMMANDER_WAND.get())));

        // Each quick action is sent as a Studio save carrying that action, and its predicate
        // checks both the companion's state and the printed text.
        for (var c : cases.entrySet()) {
            // GOTO_LOOK sends the companion where Steve looks: down at the stone 6 blocks south.
            steve.snapTo(0.5, 64.0, 0.5, 0.0f, c.getKey().equals("GOTO_LOOK") ? 14.0f : 0.0f);
            if (c.getKey().equals("EAT_NOW")) alex.setFood(10); // a full survival companion does not eat
            String told = send(config(alex, c.getKey()));
            assertTrue(c.getValue().test(alex, told), c.getKey() + ": task=" + alex.getTaskName() + " told=" + told);
        }
    }

    @Test
    void bagMenuActionsOpenSortEquipAndDeposit() {
        // Creative mode lets the bag menu open. In survival, the OPEN_INVENTORY quick action only
        // reports that the companion manages its own inventory.
        session.run("/gamemode creative");
        LanrerexEntity alex = session.spawn("Alex", "tick");
        // The two 40-cobblestone stacks are split by other items. Sorting must merge them, so 80
        // becomes 64 plus 16, and then order the bag as the list below shows.
        alex.addToInventory(new ItemStack(Items.DIRT, 10));
        alex.addToInventory(new ItemStack(Items.COBBLESTONE, 40));
        alex.addToInventory(new ItemStack(Items.IRON_SWORD));
        alex.addToInventory(new ItemStack(Items.COBBLESTONE, 40));

        send(new C2SInventoryActionPacket(alex.getId(), C2SInventoryActionPacket.ACTION_OPEN_INVENTORY));
        BotInventoryMenu menu = assertInstanceOf(BotInventoryMenu.class, steve.containerMenu);
        send(new C2SInventoryActionPacket(alex.getId(), C2SInventoryActionPacket.ACTION_SORT));
        assertEquals(List.of("64 minecraft:cobblestone", "16 minecraft:cobblestone", "10 minecraft:dirt", "1 minecraft:iron_sword"),
                alex.getBotInventory().stream().map(ItemStack::toString).toList());
        // Equipping moves the iron sword to the main hand, which takes it out of the bag. That is
        // why the deposit below stores three stacks: 64 and 16 cobblestone plus 10 dirt.
        send(new C2SInventoryActionPacket(alex.getId(), C2SInventoryActionPacket.ACTION_EQUIP_BEST));
        assertTrue(alex.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.IRON_SWORD));
        session.run("/setblock 3 64 3 minecraft:chest");
        String told = send(new C2SInventoryActionPacket(alex.getId(), C2SInventoryActionPacket.ACTION_DEPOSIT_CHEST));

        assertTrue(told.contains("Stored 3 stack(s) into Base Chest!"), told);
        // All 80 cobblestone reach the chest placed three blocks away and none stay in the bag.
        assertEquals(80, session.count((Container) session.host.server.overworld().getBlockEntity(new BlockPos(3, 64, 3)), Items.COBBLESTONE));
        assertEquals(0, session.bagCount(alex, Items.COBBLESTONE));
        // The deposit must not close or replace the bag menu Steve has open.
        assertSame(menu, steve.containerMenu);
    }

    @Test
    void inventoryActionsEatShareCoopRecallAndStudio() {
        session.run("/gamemode creative");
        LanrerexEntity alex = session.spawn("Alex", "tick");
        alex.addToInventory(new ItemStack(Items.BREAD, 2));
        alex.addToInventory(new ItemStack(Items.DIRT, 10));

        // Eating uses one of the two breads, leaving 1.
        String told = send(new C2SInventoryActionPacket(alex.getId(), C2SInventoryActionPacket.ACTION_EAT_HEAL));
        assertTrue(told.contains("Companion ate food & healed!"), told);
        assertEquals(1, session.bagCount(alex, Items.BREAD));
        // The dirt stack is the surplus shared here; it lands whole in Steve's inventory as 10
        // dirt.
        told = send(new C2SInventoryActionPacket(alex.getId(), C2SInventoryActionPacket.ACTION_SHARE_LOOT));
        assertTrue(told.contains("Shared 1 surplus loot stack(s) with nearby teammates!"), told);
        assertEquals(10, session.count(steve.getInventory(), Items.DIRT));
        told = send(new C2SInventoryActionPacket(alex.getId(), C2SInventoryActionPacket.ACTION_TOGGLE_COOP));
        assertTrue(alex.isSharedCoop() && told.contains("Co-Op Friend Access: ON"), told);
        // Moves Steve 40 blocks away so the recall has to teleport. A squared distance under 9
        // means Alex ended within 3 blocks.
        session.run("/tp 40 64 0");
        told = send(new C2SInventoryActionPacket(alex.getId(), C2SInventoryActionPacket.ACTION_RECALL_TP));
        assertTrue(told.contains("Teleported Alex to your side!"), told);
        assertTrue(alex.distanceToSqr(steve) < 9.0);
        send(new C2SInventoryActionPacket(alex.getId(), C2SInventoryActionPacket.ACTION_OPEN_STUDIO));
        // Opened from the bag, the Studio packet names the companion and carries initial tab -1.
        S2COpenCustomizeGuiPacket studio = lastToClient(S2COpenCustomizeGuiPacket.class);
        assertEquals(alex.getId(), studio.entityId());
        assertEquals(-1, studio.initialTab());
    }

    @Test
    void blueprintConfirmStartsTheBuild() {
        LanrerexEntity alex = session.spawn("Alex", "tick");

        // A short-range origin with a known house type should start a BuildHouseTask whose name
        // shows that type.
        send(new C2SConfirmBlueprintBuildPacket(alex.getId(), false, "stone_cottage", new BlockPos(6, 64, 6), 1));

        assertInstanceOf(BuildHouseTask.class, alex.getCurrentTask());
        assertTrue(alex.getTaskName().contains("STONE COTTAGE"), alex.getTaskName());
    }

    @Test
    void blueprintRulesOriginRangeUnknownTypeAndSchematics() {
        LanrerexEntity alex = session.spawn("Alex", "tick");

        // An origin 400 blocks away is outside the 256-block limit, so the build is refused and no
        // task starts.
        String told = send(new C2SConfirmBlueprintBuildPacket(alex.getId(), false, "stone_cottage", new BlockPos(400, 64, 0), 0));
        assertTrue(told.contains("Blueprint origin must be within 256 blocks"), told);
        assertNull(alex.getCurrentTask());

        // Entity id -1 still reaches Steve's companion, and an unknown house type falls back to
        // the wood cabin.
        send(new C2SConfirmBlueprintBuildPacket(-1, false, "no_such_house", new BlockPos(6, 64, 6), 0));
        assertTrue(alex.getTaskName().contains("WOOD CABIN"), alex.getTaskName());

        // With the schematic flag set, the type is read as a schematic name. A missing tower.schem
        // is reported after the loading message.
        told = send(new C2SConfirmBlueprintBuildPacket(alex.getId(), true, "tower", new BlockPos(6, 64, 6), 2));
        assertTrue(told.contains("Loading schematic: tower...") && told.contains("Schematic not found: tower.schem"), told);
    }

    @Test
    void quickCommandOrdersTheCompanion() {
        LanrerexEntity alex = session.spawn("Alex", "tick");

        // Id -1 addresses the sender's own companion.
        send(new C2SQuickCommandPacket(-1, "CHOP"));

        assertInstanceOf(LumberjackTask.class, alex.getCurrentTask());
    }

    @Test
    void quickCommandRulesWithoutACompanionAndForAnotherPlayersCompanion() {
        // With no companion spawned yet, FOLLOW is refused, but OPEN_STUDIO still opens the Studio
        // with entity -1 on tab 3.
        String told = send(new C2SQuickCommandPacket(-1, "FOLLOW"));
        assertTrue(told.contains("No companion found!"), told);
        send(new C2SQuickCommandPacket(-1, "OPEN_STUDIO"));
        S2COpenCustomizeGuiPacket studio = lastToClient(S2COpenCustomizeGuiPacket.class);
        assertEquals(-1, studio.entityId());
        assertEquals(3, studio.initialTab());

        LanrerexEntity alex = session.spawn("Alex", "tick");
        ServerPlayer bob = session.join("Bob", 1.5, 0.5);
        // Bob owns nothing here, so his order is refused on his action bar and Alex stays idle.
        told = send(bob, new C2SQuickCommandPacket(alex.getId(), "FOLLOW"));
        assertNull(alex.getCurrentTask());
        assertTrue(told.contains("[Bob] actionbar: This companion belongs to another player."), told);
    }

    @Test
    void tacticalPingOnALogMakesTheCompanionChop() {
        LanrerexEntity alex = session.spawn("Alex", "tick");
        session.run("/setblock 0 64 3 minecraft:oak_log");
        // A 20-degree pitch from 0.5, 64, 0.5 looks down at the log placed at z = 3.
        steve.snapTo(0.5, 64.0, 0.5, 0.0f, 20.0f);

        String told = send(new C2STacticalPingPacket(false));

        assertInstanceOf(LumberjackTask.class, alex.getCurrentTask());
        assertTrue(told.contains("Ordered companion to harvest timber!"), told);
        S2CSpawnWorldPingPacket ping = lastToClient(S2CSpawnWorldPingPacket.class);
        assertEquals(4, ping.pingKind());
        // The ping's z of 3.5 is the center of the log block.
        assertEquals(3.5, ping.z());
    }

    @Test
    void aiReplyIsSpokenShownInChatAndActedOn() {
        LanrerexEntity alex = session.spawn("Alex", "tick");

        // The reply text has extra spaces. The speech bubble trims it and collapses inner runs to
        // one space, while the chat line and the toast keep the inner spaces. The lowercase action
        // "follow" still starts a FollowTask, and WAVE gives emote 1, as in the quick-action test.
        String told = send(new C2SAiCompanionReplyPacket(alex.getId(), "  On my way,   Steve! ", "HAPPY", "follow", "WAVE", false));

        assertEquals("On my way, Steve!", alex.getSpeechBubbleText());
        assertTrue(told.contains("[Steve] system: <Alex> On my way,   Steve!"), told);
        assertInstanceOf(FollowTask.class, alex.getCurrentTask());
        assertEquals(LanrerexEntity.Mood.HAPPY, alex.getMood());
        assertEquals(1, alex.getActiveEmote());
        assertTrue(lastToClient(S2CCompanionToastPacket.class).message().contains("On my way,   Steve!"));
    }

    @Test
    void talkingStateSetsTheSpeakingStateAndEmotion() {
        LanrerexEntity alex = session.spawn("Alex", "tick");

        // Turning speech off clears the emotion to an empty string even though EXCITED is sent
        // again.
        send(new C2SSetTalkingStatePacket(alex.getId(), true, "EXCITED", 100));
        assertTrue(alex.isVoiceSpeaking());
        assertEquals("EXCITED", alex.getVoiceEmotion());

        send(new C2SSetTalkingStatePacket(alex.getId(), false, "EXCITED", 0));
        assertFalse(alex.isVoiceSpeaking());
        assertEquals("", alex.getVoiceEmotion());
    }

    @Test
    void voiceTranscriptIsHandledAsThePlayersWords() {
        LanrerexEntity alex = session.spawn("Alex", "tick");

        // The transcript is trimmed, echoed to Steve with a microphone tag, and forwarded to his
        // client as an AI context that is not marked situational.
        String told = send(new C2SVoiceTranscriptPacket(alex.getId(), "  what are you doing? "));

        assertTrue(told.contains("[Steve] system: [🎙 Steve] what are you doing?"), told);
        S2CCompanionAiContextPacket context = lastToClient(S2CCompanionAiContextPacket.class);
        assertEquals(alex.getId(), context.botEntityId());
        assertEquals("what are you doing?", context.playerMessage());
        assertEquals("Steve", context.playerName());
        assertFalse(context.situationalEvent());
    }

    @Test
    void aiStatusSyncRoutesChatAddressedToTheCompanionToTheAi() {
        LanrerexEntity alex = session.spawn("Alex", "tick");
        // With the AI status off, chat starting with the companion's name produces no AI context.
        send(new C2SSyncAiStatusPacket(false, false, false));
        assertFalse(RoamerEvents.isPlayerAiReady(steve));
        session.run("Alex how are you", "tick");
        assertNull(lastToClient(S2CCompanionAiContextPacket.class));

        send(new C2SSyncAiStatusPacket(true, false, true));
        assertTrue(RoamerEvents.isPlayerAiReady(steve));
        // Once ready, the same chat yields a context whose message has the companion's name
        // removed.
        session.run("Alex how are you", "tick");

        S2CCompanionAiContextPacket context = lastToClient(S2CCompanionAiContextPacket.class);
        assertNotNull(context);
        assertEquals(alex.getId(), context.botEntityId());
        assertEquals("how are you", context.playerMessage());
    }

    @Test
    void companionPayloadsFromAnUntrustedPlayerChangeNothing() {
        LanrerexEntity alex = session.spawn("Alex", "tick");
        ServerPlayer bob = session.join("Bob", 1.5, 0.5);

        // Bob is neither owner nor shared. The assertions show his config, reply, talking state
        // and transcript are all ignored and Steve stays the owner.
        send(bob, new C2SUpdateBotConfigPacket(alex.getId(), "Stolen", "Bob", 1, 0, (byte) 0, "", 1.0f, false,
                1.0f, 3.5f, 0, alex.getAiFlags(), 0, 0, 0, true, 0, "FOLLOW"));
        send(bob, new C2SAiCompanionReplyPacket(alex.getId(), "I serve Bob now", "ANGRY", "FOLLOW", "CHEER", true));
        send(bob, new C2SSetTalkingStatePacket(alex.getId(), true, "ANGRY", 100));
        String told = send(bob, new C2SVoiceTranscriptPacket(alex.getId(), "come with me"));

        assertEquals("Alex", alex.getName().getString());
        assertNull(alex.getCurrentTask());
        assertEquals("", alex.getSpeechBubbleText());
        assertFalse(alex.isVoiceSpeaking());
        assertFalse(told.contains("come with me"), told);
        assertEquals(steve.getUUID(), alex.getOwnerUUID());
    }

    @Test
    void aCreativeSaveAppliesMorphAndSizeThatASurvivalSaveKeeps() {
        session.run("/gamemode creative");
        LanrerexEntity alex = session.spawn("Alex", "tick");

        // Empty name and skin fields keep the current name. In creative mode the morph and the
        // 2.0f scale are applied, unlike the survival save earlier.
        send(new C2SUpdateBotConfigPacket(alex.getId(), "", "", 0, 0, (byte) 0x7F, "minecraft:zombie", 2.0f, true,
                1.5f, 3.5f, 0, alex.getAiFlags(), 2, 0, 0, true, alex.getSkillTierSetting().ordinal(), ""));

        assertEquals("Alex", alex.getName().getString());
        assertEquals("minecraft:zombie", alex.getMobMorphId());
        assertEquals(2.0f, alex.getCustomScale());
    }

    @Test
    void aTrustedFriendKeepsOffTheOwnerOnlyFlagAndCoopAndHearsBroadcastReplies() {
        LanrerexEntity alex = session.spawn("Alex", "tick");
        ServerPlayer bob = session.join("Bob", 1.5, 0.5);
        // Sharing makes Bob a trusted friend, so his saves are applied, within limits.
        session.run("/lanrerex share player Bob", "tick");
        int flags = alex.getAiFlags();

        // Bob's save flips bits 0x800 and 0x1. Only the 0x1 change is kept: starting from flags F,
        // the result is F ^ 0x1.
        send(bob, config(alex, "", flags ^ 0x800 ^ 0x1));
        assertEquals(flags ^ 0x1, alex.getAiFlags());
        // The co-op toggle is refused for Bob with an action-bar message and co-op stays off.
        String told = send(bob, config(alex, "TOGGLE_COOP"));
        assertFalse(alex.isSharedCoop());
        assertTrue(told.contains("[Bob] actionbar: Only the companion's Owner can change Co-Op access."), told);

        // Steve sends a reply with the final flag true, and it reaches Bob's chat as well. The
        // action NONE leaves Alex without a task.
        told = send(new C2SAiCompanionReplyPacket(alex.getId(), "Hi all", "CALM", "NONE", "NONE", true));
        assertTrue(told.contains("[Bob] system: <Alex> Hi all"), told);
        assertNull(alex.getCurrentTask());
    }
}
