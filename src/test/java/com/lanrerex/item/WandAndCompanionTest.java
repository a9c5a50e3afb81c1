/*
 * Tests the Commander Wand and right-clicks on a companion through the harness's "use" commands,
 * plus save and load. "use x y z" clicks a block, "use entity id" clicks an entity, a bare "use"
 * clicks air, and a trailing "sneak" clicks while sneaking. Output lines are tagged with the
 * player and channel, such as "[Steve] actionbar:". start() builds a fresh HostSession before each
 * test, so each one begins just after the host's first join.
 */
package com.lanrerex.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrerex.HostSession;
import com.lanrerex.Lanrerex;
import com.lanrerex.ai.tasks.AttackTask;
import com.lanrerex.ai.tasks.FollowTask;
import com.lanrerex.ai.tasks.GotoTask;
import com.lanrerex.ai.tasks.MineTask;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.client.LanrerexCustomizationScreen;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Commander Wand and the companion's own right-click, typed as a player would, plus save and load (a restart of the host). */
class WandAndCompanionTest {
    private HostSession session;
    private ServerPlayer steve;
    private String joined;

    @BeforeEach
    void start() {
        session = new HostSession();
        steve = session.host.player;
        // Captures the join output before any test command adds to session.out.
        joined = String.join("\n", session.out);
    }

    @Test
    void wandOnABlockSummonsTheFirstCompanion() {
        assertTrue(joined.contains("You received a Commander Wand!"), joined);
        assertTrue(steve.getMainHandItem().is(Lanrerex.COMMANDER_WAND.get()));

        // Clicking the top of block 3,63,3 places the companion at 3,64,3, owned by the clicker
        // and with the default name.
        String out = session.run("use 3 63 3");
        assertTrue(out.contains("[Steve] actionbar: ✦ Summoned Lanrerex Companion!"), out);
        LanrerexEntity bot = session.onlyBot();
        assertEquals(steve.getUUID(), bot.getOwnerUUID());
        assertEquals(new BlockPos(3, 64, 3), bot.blockPosition());
        assertEquals("Lanrerex", bot.getName().getString());
    }

    @Test
    void sneakUseOpensTheStudio() {
        // Sneak-use before any companion exists only prints a hint and opens no screen. After a
        // summon, the same click opens the customization screen on the host's client.
        String out = session.run("use 3 63 3 sneak");
        assertTrue(out.contains("Right-click a block without sneaking to summon"), out);
        assertNull(session.host.client.screen);

        session.run("use 3 63 3");
        String studio = session.run("use 3 63 3 sneak");
        assertInstanceOf(LanrerexCustomizationScreen.class, session.host.client.screen);
        assertTrue(studio.contains("=== Companion Studio"), studio);
        assertTrue(studio.contains("[edit Name: Lanrerex]"), studio);
    }

    @Test
    void useInAirRunsAndCyclesTheQuickOrder() {
        assertTrue(session.run("use").contains("No companion found! Right-click the ground"));
        session.run("use 3 63 3");
        // Each air use steps the quick order. The first is Bodyguard and the second is Follow,
        // which also starts a FollowTask.
        String first = session.run("use");
        assertTrue(first.contains("[Steve] actionbar: ⚔ Order: Bodyguard Mode"), first);
        String second = session.run("use");
        assertTrue(second.contains("[Steve] actionbar: ➤ Order: Follow Me"), second);
        assertInstanceOf(FollowTask.class, session.onlyBot().getCurrentTask());
    }

    @Test
    void useOnAMobOrdersAnAttack() {
        session.run("use 3 63 3");
        // summon returns the new entity's id, which "use entity" needs.
        int zombieId = session.summon("minecraft:zombie 6 64 6");
        String out = session.run("use entity " + zombieId, "tick");
        assertTrue(out.contains("[Steve] actionbar: ⚔ Ordered companion to attack Zombie!"), out);
        assertTrue(out.contains("Engaging target (130 IQ PvP): Zombie!"), out);
        LanrerexEntity bot = session.onlyBot();
        assertInstanceOf(AttackTask.class, bot.getCurrentTask());
        assertEquals("Attacking Zombie", bot.getTaskName());
    }

    @Test
    void wandSendsOrTeleportsAnExistingCompanionProtectsThePlayerAndWrapsTheCycle() {
        session.run("use 3 63 3");
        LanrerexEntity bot = session.onlyBot();
        // With a companion present, a block click sends it to the block above with a GotoTask
        // instead of summoning a second one. In creative the same click teleports it instead.
        String sent = session.run("use 10 63 4");
        assertTrue(sent.contains("[Steve] actionbar: ➤ Ordered Lanrerex to sprint to 10, 64, 4"), sent);
        assertEquals(new BlockPos(10, 64, 4), assertInstanceOf(GotoTask.class, bot.getCurrentTask()).getDestination());
        assertEquals(1, session.bots().size());

        session.run("/gamemode creative");
        String moved = session.run("use -5 63 7");
        assertTrue(moved.contains("[Steve] actionbar: ✦ Teleported Lanrerex to -5, 64, 7"), moved);
        assertEquals(new BlockPos(-5, 64, 7), bot.blockPosition());
        session.run("/gamemode survival");

        // Aiming the wand at the player is refused, and the earlier GotoTask keeps running.
        String self = session.run("use entity " + steve.getId());
        assertTrue(self.contains("Protected friendly pet/ally — attack order ignored."), self);
        assertInstanceOf(GotoTask.class, bot.getCurrentTask());

        List<String> orders = new ArrayList<>();
        // Eight air uses: the 8th brings Bodyguard back after Deliver Loot, so the cycle has seven
        // orders.
        for (int i = 0; i < 8; i++) {
            orders.add(session.run("use"));
        }
        assertTrue(orders.get(6).contains("Order: Deliver Loot to Me"), orders.get(6));
        assertTrue(orders.get(7).contains("Order: Bodyguard Mode"), orders.get(7));
    }

    @Test
    void rightClickClaimsFeedsAndTakesItemsAndRefusesAStranger() {
        // A companion summoned by command has no owner until the first right-click claims it and
        // shows its status.
        int botId = session.summon("lanrerex:lanrerex_bot 2 64 2");
        LanrerexEntity bot = session.onlyBot();
        assertNull(bot.getOwnerUUID());

        String claim = session.run("use entity " + botId);
        assertEquals(steve.getUUID(), bot.getOwnerUUID());
        assertTrue(claim.contains("[Steve] actionbar: <Lanrerex> HP 20/20 | Food 20/20"), claim);

        // Food 10 with bread in hand: one right-click uses one bread (3 to 2), and 40 ticks later
        // food reads 15.
        bot.setFood(10);
        session.run("/give @s minecraft:bread 3");
        steve.getInventory().setSelectedSlot(1);
        session.run("use entity " + botId);
        assertEquals(2, steve.getMainHandItem().getCount());
        session.run("tick 40");
        assertEquals(15, bot.getFood());

        session.run("/give @s minecraft:diamond 2");
        steve.getInventory().setSelectedSlot(2);
        // Sneak-use hands over the whole held stack, leaving the hand empty.
        String handed = session.run("use entity " + botId + " sneak");
        assertTrue(handed.contains("[Steve] actionbar: Handed 2x Diamond"), handed);
        assertTrue(steve.getMainHandItem().isEmpty());
        assertTrue(bot.getBotInventory().stream().anyMatch(s -> s.is(Items.DIAMOND) && s.getCount() == 2));

        ServerPlayer alex = session.join("Alex", 1.5, 1.5);
        session.run("/give Alex minecraft:diamond 1");
        alex.getInventory().setSelectedSlot(1);
        int from = session.out.size();
        // interactOn is called on the second player directly so the click comes from a stranger.
        // The stranger keeps the diamond and ownership is unchanged.
        alex.interactOn(bot, InteractionHand.MAIN_HAND);
        String refused = String.join("\n", session.out.subList(from, session.out.size()));
        assertTrue(refused.contains("[Alex] actionbar: This companion belongs to another player."), refused);
        assertEquals(1, alex.getMainHandItem().getCount());
        assertEquals(steve.getUUID(), bot.getOwnerUUID());
    }

    @Test
    void aFullCompanionIsGreetedNotFedAndSneakWithAnEmptyHandOpensTheStudio() {
        session.run("use 3 63 3", "/give @s minecraft:bread 1");
        LanrerexEntity bot = session.onlyBot();
        steve.getInventory().setSelectedSlot(1);
        // At full food the bread is not eaten, so the count stays 1 and only the status is shown.
        String greeted = session.run("use entity " + bot.getId());
        assertTrue(greeted.contains("Food 20/20"), greeted);
        assertEquals(1, steve.getMainHandItem().getCount());

        // Hotbar slot 5 is empty here, so this sneak-use has an empty hand and opens the studio.
        steve.getInventory().setSelectedSlot(5);
        String studio = session.run("use entity " + bot.getId() + " sneak");
        assertInstanceOf(LanrerexCustomizationScreen.class, session.host.client.screen);
        assertTrue(studio.contains("[edit Name: " + bot.getName().getString() + "]"), studio);
    }

    @Test
    void aRestartInTheSameGameDirectoryKeepsTheCompanionAndThePlayersWandWithoutASecondGift() {
        LanrerexEntity bot = session.spawn("Rex", "/lanrerex sethome", "/lanrerex follow", "key 2");
        session.hand(bot, Items.COBBLESTONE, 12);
        // Level, XP and home are read after the XP gain, so the later comparison covers whatever
        // level that gain produced.
        bot.addXp(200);
        int level = bot.getBotLevel();
        int xp = bot.getXp();
        BlockPos home = bot.getHomePos();

        // quitAndRestart returns a new session in the same game directory. The wand is still held
        // once, no second gift message appears, and the companion comes back with its name, owner,
        // stats, task and items.
        HostSession again = session.quitAndRestart();
        String joined = String.join("\n", again.out);
        assertFalse(joined.contains("Commander Wand"), joined);
        assertEquals(1, again.count(again.host.player.getInventory(), Lanrerex.COMMANDER_WAND.get()));
        LanrerexEntity back = again.onlyBot();
        assertEquals("Rex", back.getName().getString());
        assertEquals(steve.getUUID(), back.getOwnerUUID());
        assertEquals(level, back.getBotLevel());
        assertEquals(xp, back.getXp());
        assertEquals(home, back.getHomePos());
        String bots = again.run("tick", "bots");
        assertTrue(bots.contains("Rex") && bots.contains("task=Following") && bots.contains("12 cobblestone"), bots);
    }

    @Test
    void loadKeepsLevelAtLeastOneUpgradesOldAiFlagsAndRepairsASavedTask() {
        session.run("use 3 63 3");
        LanrerexEntity bot = session.onlyBot();
        // The saved tag is altered before loading: level -3, an AiFlags value of 0x01 with no
        // AiFlagsV2 key, and a saved MINE task with an unknown ore and count 0.
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, session.overworld().registryAccess());
        bot.saveWithoutId(out);
        CompoundTag saved = out.buildResult();
        CompoundTag data = saved.getCompoundOrEmpty("LanrerexData");
        data.putInt("BotLevel", -3);
        data.putInt("AiFlags", 0x01);
        data.remove("AiFlagsV2");
        data.putString("SavedTaskType", "MINE");
        data.putString("SavedTaskOre", "NO_SUCH_ORE");
        data.putInt("SavedTaskCount", 0);
        saved.put("LanrerexData", data);
        bot.discard();

        // Created with the LOAD reason and loaded before addFreshEntity. The tick lets the saved
        // task start.
        LanrerexEntity loaded = Lanrerex.ROAMER.get().create(session.overworld(), EntitySpawnReason.LOAD);
        loaded.load(TagValueInput.create(ProblemReporter.DISCARDING, session.overworld().registryAccess(), saved));
        session.overworld().addFreshEntity(loaded);
        session.run("tick");
        // Level is raised to 1 and the flags become 0x701, which is 0x01 with 0x700 added. The
        // unknown ore becomes ANY and the count of 0 becomes 1.
        assertEquals(1, loaded.getBotLevel());
        assertEquals(0x701, loaded.getAiFlags());
        MineTask mine = assertInstanceOf(MineTask.class, loaded.getCurrentTask());
        assertEquals(MineTask.TargetOre.ANY, mine.getTargetOre());
        assertEquals(1, mine.getRemainingCount());
    }
}
