/*
 * Exercises the mod's event hooks on a live host: the join reward, companions reacting when their
 * owner is hurt or a fellow companion dies, orders typed in chat, and how
 * LanrerexCommand.findForPlayer picks the companion a player means. Each test builds its scene
 * from players, summoned mobs and companions placed at fixed coordinates, fires the event through
 * the server's own calls, then checks the companion's task, mood or the printed text. Output is
 * read from an index taken just before the event, so only what that event printed is searched.
 */
package com.lanrerex.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrerex.HostSession;
import com.lanrerex.Lanrerex;
import com.lanrerex.ai.tasks.AttackTask;
import com.lanrerex.ai.tasks.BodyguardTask;
import com.lanrerex.ai.tasks.LumberjackTask;
import com.lanrerex.command.LanrerexCommand;
import com.lanrerex.entity.LanrerexEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class EventJobsTest {
    /**
     * A new session for each test, as JUnit by default makes a new instance of the class for every
     * test method.
     */
    private final HostSession session = new HostSession();

    /** A companion placed directly, owned by {@code owner} (none when null). */
    private static LanrerexEntity bot(ServerLevel level, ServerPlayer owner, double x, double z) {
        // Bypasses the spawn command: the entity is created, placed at y 64 and added straight to
        // the level, so a test decides exactly where each companion stands and who owns it, or
        // leaves it ownerless.
        LanrerexEntity bot = Lanrerex.ROAMER.get().create(level, EntitySpawnReason.COMMAND);
        bot.setPos(x, 64.0, z);
        if (owner != null) bot.setOwner(owner);
        level.addFreshEntity(bot);
        return bot;
    }

    /**
     * Takes the first mob within 10 blocks of the host player that is not a companion, which is
     * the zombie just summoned at 3,64,0 when no other mob is near.
     */
    private Mob summonZombie() {
        session.run("/summon minecraft:zombie 3 64 0");
        return session.overworld().getEntitiesOfClass(Mob.class, session.host.player.getBoundingBox().inflate(10),
                m -> !(m instanceof LanrerexEntity)).get(0);
    }

    @Test
    void firstJoinGivesTheWandAndWelcomeButARejoinDoesNot() {
        // The join hook already ran when the session started, so its output is in session.out from
        // the outset.
        String joined = String.join("\n", session.out);
        assertTrue(joined.contains("You received a Commander Wand!"), joined);
        assertEquals(1, session.count(session.host.player.getInventory(), Lanrerex.COMMANDER_WAND.get()));

        ServerPlayer steve = session.host.player;
        // Removing Steve and adding a new ServerPlayer with the same profile rejoins the same
        // account; only output printed after from is checked, and the new inventory must hold no
        // wand.
        session.host.server.getPlayerList().remove(steve);
        ServerPlayer again = new ServerPlayer(session.host.server, session.overworld(), steve.getGameProfile());
        int from = session.out.size();
        session.host.server.getPlayerList().addPlayer(again);

        String rejoined = String.join("\n", session.out.subList(from, session.out.size()));
        assertFalse(rejoined.contains("Commander Wand"), rejoined);
        assertEquals(0, session.count(again.getInventory(), Lanrerex.COMMANDER_WAND.get()));
    }

    @Test
    void ownerHurtByAZombieSendsNearbyCompanionsAfterIt() {
        LanrerexEntity alex = session.spawn("Alex", "tick 2");
        Mob zombie = summonZombie();

        float before = session.host.player.getHealth();
        int from = session.out.size();
        // doHurtTarget has the zombie strike the owner through the normal damage path, the one the
        // companion reacts to; the lower health confirms the hit landed.
        assertTrue(zombie.doHurtTarget(session.overworld(), session.host.player));

        assertTrue(session.host.player.getHealth() < before);
        assertTrue(alex.getCurrentTask() instanceof AttackTask, alex.getTaskName());
        assertEquals("Attacking Zombie", alex.getTaskName());
        String told = String.join("\n", session.out.subList(from, session.out.size()));
        assertTrue(told.contains("Engaging target (130 IQ PvP): Zombie!"), told);
        // Forty ticks give Alex time to reach the zombie and land at least one hit.
        session.run("tick 40");
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test
    void aCompanionsDeathSaddensTheOthers() {
        LanrerexEntity alex = session.spawn("Alex", "tick 2");
        LanrerexEntity bob = session.spawn("Bob", "tick 2");
        // Also owned by the host player, but 40 blocks off; it must not turn sad, so the news of a
        // death only reaches companions nearby.
        LanrerexEntity farAway = bot(session.overworld(), session.host.player, 40.5, 0.5);
        assertFalse(bob.getMood() == LanrerexEntity.Mood.SAD);
        int from = session.out.size();

        // A thousand points of generic damage kills Alex in one call.
        alex.hurtServer(session.overworld(), session.overworld().damageSources().generic(), 1000.0f);

        String told = String.join("\n", session.out.subList(from, session.out.size()));
        assertTrue(told.contains("<Alex> Died in minecraft:overworld"), told);
        assertTrue(alex.isDeadOrDying());
        assertEquals(LanrerexEntity.Mood.SAD, bob.getMood());
        assertFalse(farAway.getMood() == LanrerexEntity.Mood.SAD);
    }

    @Test
    void chatStopWordStopsTheCompanion() {
        LanrerexEntity alex = session.spawn("Alex", "tick 2");
        // The tick after /lanrerex guard lets the bodyguard task start before the stop word is
        // sent.
        session.run("/lanrerex guard", "tick");
        assertTrue(alex.getCurrentTask() instanceof BodyguardTask);

        String told = session.run("stop", "tick");

        assertTrue(told.contains("Understood! Stopping current task & clearing queue."), told);
        assertEquals("idle", alex.getTaskName());
        assertNull(alex.getCurrentTask());
    }

    @Test
    void englishChatOrderStartsFollowing() {
        LanrerexEntity alex = session.spawn("Alex", "tick 2");

        // The order goes through chat as the host player, and the tick lets it take effect.
        String told = session.run("bot follow me", "tick");

        assertTrue(told.contains("Following you!"), told);
        assertEquals("Following", alex.getTaskName());
    }

    @Test
    void arabicChatOrderStartsGuarding() {
        LanrerexEntity alex = session.spawn("Alex", "tick 2");

        // The order is given in Arabic and must end in the same bodyguard task the guard command
        // gives.
        session.run("احميني", "tick");

        assertTrue(alex.getCurrentTask() instanceof BodyguardTask, alex.getTaskName());
    }

    @Test
    void ordersChainedWithThenRunInTurn() {
        LanrerexEntity alex = session.spawn("Alex", "tick 2");

        // Two orders joined by then: the first starts at once as a lumberjack task and the second
        // waits in the queue.
        String told = session.run("bot chop wood then farm", "tick");

        assertTrue(told.contains("Executing 2 chained objectives sequentially!"), told);
        assertTrue(alex.getCurrentTask() instanceof LumberjackTask, alex.getTaskName());
        assertEquals(1, alex.getQueuedTaskCount());
    }

    @Test
    void onlyNearbyCompanionsThatTrustTheHurtPlayerDefendAndABodyguardKeepsItsPost() {
        // Kim owns a companion 5 blocks east, one 40 blocks east and a bodyguard 5 blocks west;
        // Steve owns one 5 blocks along +z from Kim, which does not trust Kim.
        ServerPlayer kim = session.join("Kim", 0.5, 0.5);
        LanrerexEntity kims = bot(session.overworld(), kim, 5.5, 0.5);
        LanrerexEntity kimsFar = bot(session.overworld(), kim, 40.5, 0.5);
        LanrerexEntity kimsGuard = bot(session.overworld(), kim, -5.5, 0.5);
        kimsGuard.giveTask(new BodyguardTask());
        LanrerexEntity steves = bot(session.overworld(), session.host.player, 0.5, 5.5);
        Mob zombie = summonZombie();

        // A hit from a companion wakes nobody.
        assertTrue(kim.hurtServer(session.overworld(), session.overworld().damageSources().mobAttack(steves), 1.0f));
        assertFalse(kims.getCurrentTask() instanceof AttackTask, kims.getTaskName());

        // Nor does a hit that a raised shield takes whole (Kim faces +x, towards the zombie); the shield blocks it once.
        kim.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        kim.startUsingItem(InteractionHand.OFF_HAND);
        kim.setYHeadRot(-90.0f);
        zombie.doHurtTarget(session.overworld(), kim);
        assertFalse(kims.getCurrentTask() instanceof AttackTask, kims.getTaskName());
        // One point of wear shows that the blocked hit reached the shield.
        assertEquals(1, kim.getOffhandItem().getDamageValue());
        // With the shield lowered, the next zombie hit lands, and only now must Kim's near
        // companion switch to attacking.
        kim.stopUsingItem();

        assertTrue(zombie.doHurtTarget(session.overworld(), kim));

        // The far companion is out of range, the bodyguard keeps its task, and Steve's companion
        // does not take Kim's side.
        assertTrue(kims.getCurrentTask() instanceof AttackTask, kims.getTaskName());
        assertFalse(kimsFar.getCurrentTask() instanceof AttackTask, kimsFar.getTaskName());
        assertTrue(kimsGuard.getCurrentTask() instanceof BodyguardTask, kimsGuard.getTaskName());
        assertFalse(steves.getCurrentTask() instanceof AttackTask, steves.getTaskName());
    }

    @Test
    void findForPlayerPrefersTheCrosshairThenTheNearestOwnedThenTrustedThenANearbyOwnerlessOne() {
        ServerPlayer kim = session.join("Kim", 0.5, 0.5);
        LanrerexEntity far = bot(session.overworld(), kim, 40.5, 0.5);
        LanrerexEntity near = bot(session.overworld(), kim, 10.5, 0.5);
        LanrerexEntity steves = bot(session.overworld(), session.host.player, 3.5, 0.5);
        // Kim owns bots 40 and 10 blocks east; Steve's bot at 3.5 is nearer but neither owned by
        // Kim nor trusting Kim, so the nearest owned one wins.
        assertSame(near, LanrerexCommand.findForPlayer(session.overworld(), kim));

        // Kim looks along +z: a trusted companion in the crosshair wins over the nearest owned one.
        steves.toggleTrustedPlayer(kim.getUUID());
        steves.teleportTo(0.5, 64.0, 8.5);
        assertSame(steves, LanrerexCommand.findForPlayer(session.overworld(), kim));
        // The one in the crosshair also wins over one farther off inside the view cone.
        steves.teleportTo(0.5, 64.0, 5.5);
        near.teleportTo(1.5, 64.0, 9.5);
        assertSame(steves, LanrerexCommand.findForPlayer(session.overworld(), kim));
        near.teleportTo(10.5, 64.0, 0.5);
        steves.teleportTo(3.5, 64.0, 0.5);
        // Back in the first layout, Steve's now-trusted bot is no longer in the crosshair, and the
        // nearest owned bot wins over a nearer trusted one.
        assertSame(near, LanrerexCommand.findForPlayer(session.overworld(), kim));

        // With no owned bot left, the trusted one is chosen.
        far.discard();
        near.discard();
        assertSame(steves, LanrerexCommand.findForPlayer(session.overworld(), kim));

        // Toggling again takes the trust back, leaving only the ownerless stray 30 blocks off;
        // once moved 100 blocks away it is out of reach and nothing is found.
        steves.toggleTrustedPlayer(kim.getUUID());
        LanrerexEntity stray = bot(session.overworld(), null, 30.5, 0.5);
        assertSame(stray, LanrerexCommand.findForPlayer(session.overworld(), kim));
        stray.teleportTo(100.5, 64.0, 0.5);
        assertNull(LanrerexCommand.findForPlayer(session.overworld(), kim));
    }

    @Test
    void findForPlayerTriesOwnedCompanionsInThisLevelThenOtherLevelsBeforeTrustedOnes() {
        ServerPlayer kim = session.join("Kim", 0.5, 0.5);
        // Kim owns one bot in the Nether and one 1000 blocks off in the overworld, while Steve's
        // trusted bot stands 3 blocks away.
        ServerLevel nether = session.host.server.getLevel(Level.NETHER);
        LanrerexEntity inNether = bot(nether, kim, 0.5, 0.5);
        LanrerexEntity farHere = bot(session.overworld(), kim, 1000.5, 0.5);
        LanrerexEntity steves = bot(session.overworld(), session.host.player, 3.5, 0.5);
        steves.toggleTrustedPlayer(kim.getUUID());

        // An owned bot in the same level wins even 1000 blocks away; with it gone, the owned bot
        // in another level still beats the nearby trusted one.
        assertSame(farHere, LanrerexCommand.findForPlayer(session.overworld(), kim));
        farHere.discard();
        assertSame(inNether, LanrerexCommand.findForPlayer(session.overworld(), kim));
        inNether.discard();
        assertSame(steves, LanrerexCommand.findForPlayer(session.overworld(), kim));
    }
}
