/*
 * Checks the movement orders follow, tp, home, sethome, goto, wander and patrol, including a
 * follow through a nether portal. Each test spawns one companion in a fresh HostSession, moves the
 * player or sends an order, then ticks the world. horizontalDistance measures how close the
 * companion got while ignoring height. Task names are checked as well, because a job that ends too
 * early or never starts shows up there first.
 */
package com.lanrerex.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrerex.HostSession;
import com.lanrerex.entity.LanrerexEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The movement orders, typed as a player would: each reaches its result through the mod's own pathing. */
class MovementJobsTest {
    private HostSession session;
    private LanrerexEntity bot;

    @BeforeEach
    void spawnCompanion() {
        session = new HostSession();
        bot = session.spawn("Alex");
    }

    /**
     * Distance in the x-z plane only, from the companion to the given point.
     */
    private double horizontalDistance(double x, double z) {
        return Math.hypot(bot.getX() - x, bot.getZ() - z);
    }

    @Test
    void followKeepsNearThePlayerAsTheyTeleportAway() {
        // Gives the companion time to settle onto the ground before its height is checked.
        session.run("tick 20");
        // It stands on the grass (the top of the ground is y=63).
        assertEquals(64.0, bot.getY(), 1.0E-6);
        assertTrue(session.run("/lanrerex follow").contains("Following you!"));
        // Two teleports in turn, one along x and one mostly along z, each given up to 300 ticks to
        // catch up.
        for (Vec3 to : new Vec3[] {new Vec3(25.5, 64.0, 0.5), new Vec3(5.5, 64.0, 22.5)}) {
            session.run("/tp " + to.x + " " + to.y + " " + to.z);
            // Coming within 5 blocks counts as keeping up, and the task must still read Following
            // afterward.
            session.tickUntil(300, () -> horizontalDistance(to.x, to.z) < 5.0);
            assertTrue(horizontalDistance(to.x, to.z) < 5.0, "bot at " + bot.position());
            assertEquals("Following", bot.getTaskName());
        }
    }

    @Test
    void followComesAfterTheOwnerThroughANetherPortal() {
        assertTrue(session.hand(bot, Items.TORCH, 8).contains("Handed 8x"));
        // Torches go into the bag first so they can be counted on the other side. The portal block
        // sits where the player is sent, and 100 ticks give the player time to be carried through.
        session.run("/lanrerex follow", "/setblock 0 64 4 minecraft:nether_portal", "/tp 0.5 64 4.5", "tick 100");
        ServerLevel nether = session.host.server.getLevel(Level.NETHER);
        // The owner stood in the portal for its wait time and came out at x/8, z/8 on the ground.
        assertSame(nether, session.host.player.level());
        assertEquals(64.0, session.host.player.getY(), 1.0E-6);
        // The session's companion list is empty once the companion has gone with its owner.
        assertTrue(session.bots().isEmpty(), session.bots().toString());
        LanrerexEntity arrived = null;
        // Finds the companion in the nether by its type; if several matched, the last one would be
        // kept.
        for (Entity e : nether.getAllEntities()) {
            if (e instanceof LanrerexEntity b) arrived = b;
        }
        assertNotNull(arrived, "no companion in the nether");
        assertTrue(arrived.distanceTo(session.host.player) < 4.0, "bot at " + arrived.position());
        assertEquals("Following", arrived.getTaskName());
        // Name, owner, task and bag must all survive the move between dimensions.
        assertEquals("Alex", arrived.getName().getString());
        assertEquals(session.host.player.getUUID(), arrived.getOwnerUUID());
        assertEquals(8, session.bagCount(arrived, Items.TORCH));
    }

    @Test
    void followTeleportsOnlyBeyondTheLimitOfItsMode() {
        session.run("/lanrerex follow");
        // A survival player's companion walks anything under 128 blocks...
        session.run("/tp 60.5 64 0.5", "tick 2");
        assertTrue(horizontalDistance(60.5, 0.5) > 50.0, "bot at " + bot.position());
        // ...while a creative player's companion (a pet) is fetched beyond 40.
        session.run("/gamemode creative", "tick 2");
        assertTrue(horizontalDistance(60.5, 0.5) < 3.0, "bot at " + bot.position());
    }

    @Test
    void ordersNeedACompanionAndARadiusInBounds() {
        // A radius under 8 is refused by the argument parser, so no task starts.
        assertTrue(session.run("/lanrerex patrol 5").contains("Integer must not be less than 8"));
        assertEquals("idle", bot.getTaskName());
        session.run("/lanrerex remove");
        // Once the companion is removed, every order that needs one gives the same refusal.
        for (String order : new String[] {"/lanrerex goto 5 5", "/lanrerex follow", "/lanrerex tp", "/lanrerex sethome", "/lanrerex wander"}) {
            assertTrue(session.run(order).contains("No Lanrerex companion nearby!"), order);
        }
    }

    @Test
    void tpBringsTheCompanionToThePlayer() {
        session.run("/tp 20.5 64 5.5");
        assertTrue(session.run("/lanrerex tp").contains("Alex is sprinting to your position!"));
        // Waits for the Goto task to end; the arrival message gives the block under the player's
        // position.
        String printed = session.tickUntil(300, () -> !bot.getTaskName().startsWith("Goto"));
        assertTrue(printed.contains("Arrived at destination 20, 64, 5!"), printed);
        assertTrue(horizontalDistance(20.5, 5.5) < 2.5, "bot at " + bot.position());
    }

    @Test
    void homeWalksBackToTheHomeSetBySethome() {
        // Without a home there is nowhere to go.
        assertTrue(session.run("/lanrerex home").contains("No home set yet! Use /lanrerex sethome first."));
        session.run("/tp 15.5 64 -9.5");
        // sethome uses the player's block: x 15.5 and z -9.5 round down to 15 and -10.
        assertTrue(session.run("/lanrerex sethome").contains("Set companion Home Base to 15, 64, -10!"));
        assertEquals(new BlockPos(15, 64, -10), bot.getHomePos());
        session.run("/tp 0.5 64 0.5");
        assertTrue(session.run("/lanrerex home").contains("Sending companion back to Home Base (15, 64, -10)"));
        String printed = session.tickUntil(300, () -> !bot.getTaskName().startsWith("Goto"));
        assertTrue(printed.contains("Arrived at destination 15, 64, -10!"), printed);
        assertTrue(horizontalDistance(15.5, -9.5) < 2.5, "bot at " + bot.position());
    }

    @Test
    void gotoXzArrivesOnTheSurface() {
        // Straight along an axis: the last path node is exactly in range while the companion stops a little short.
        assertTrue(session.run("/lanrerex goto 0 20").contains("Apex 3D Goto X=0, Z=20 (auto-surface)!"));
        // The auto-surface form takes its height from the ground, which gives 64 in the arrival
        // message.
        String printed = session.tickUntil(300, () -> !bot.getTaskName().startsWith("Goto"));
        assertTrue(printed.contains("Arrived at destination 0, 64, 20!"), printed);
        assertTrue(horizontalDistance(0.5, 20.5) < 2.5, "bot at " + bot.position());
        assertEquals(64.0, bot.getY(), 1.0E-6);
    }

    @Test
    void gotoXyzArrives() {
        assertTrue(session.run("/lanrerex goto 10 64 1").contains("Apex 3D Goto 10, 64, 1!"));
        String printed = session.tickUntil(300, () -> !bot.getTaskName().startsWith("Goto"));
        assertTrue(printed.contains("Arrived at destination 10, 64, 1!"), printed);
        assertTrue(horizontalDistance(10.5, 1.5) < 2.5, "bot at " + bot.position());
    }

    @Test
    void aLongWalkPushedBackBeyondNinetyBlocksGoesOnAlongItsRoute() {
        session.run("/lanrerex goto 200 64 0");
        // Past 182 its last replan was within 90 blocks of the goal, so the long route was let go.
        session.tickUntil(1500, () -> bot.getX() > 182.0);
        assertTrue(bot.getX() > 182.0, "bot at " + bot.position());
        bot.teleportTo(0.5, 64.0, 0.5);
        // After 400 more ticks it is past x=30 again and still on Goto, so the order survived the
        // jump back.
        session.run("tick 400");
        assertTrue(bot.getX() > 30.0, "bot at " + bot.position());
        assertTrue(bot.getTaskName().startsWith("Goto"), bot.getTaskName());
    }

    @Test
    void gotoClimbsOutOfAPitByPillaring() {
        session.hand(bot, Items.COBBLESTONE, 16);
        // A shaft three blocks deep under the companion, dug out of the ground.
        session.run("/lanrerex brain", "/fill 1 61 1 1 63 1 minecraft:air", "tick 20");
        assertEquals(61.0, bot.getY(), 1.0E-6);
        // Getting back up to y 64 relies on the 16 cobblestone handed over above to pillar out of
        // the shaft.
        session.run("/lanrerex goto 6 64 1");
        String printed = session.tickUntil(400, () -> !bot.getTaskName().startsWith("Goto"));
        assertTrue(printed.contains("Arrived at destination 6, 64, 1!"), printed);
        assertEquals(64.0, bot.getY(), 1.0E-6);
    }

    @Test
    void wanderMovesTheCompanion() {
        Vec3 start = bot.position();
        assertTrue(session.run("/lanrerex wander").contains("Wandering around..."));
        // Any move of more than four blocks from the start counts.
        session.tickUntil(200, () -> bot.position().distanceTo(start) > 4.0);
        assertTrue(bot.position().distanceTo(start) > 4.0, "bot at " + bot.position());
        assertEquals("Wandering", bot.getTaskName());
    }

    @Test
    void patrolWalksAroundItsCentre() {
        assertTrue(session.run("/lanrerex patrol 8").contains("Patrolling 8m base perimeter!"));
        // Patrol sets the home position as its centre, which is read right after the order.
        BlockPos centre = bot.getHomePos();
        assertNotNull(centre);
        double minX = bot.getX(), maxX = minX, minZ = bot.getZ(), maxZ = minZ;
        // Samples the position every tick for 300 ticks to record how far it ranges on each axis.
        for (int i = 0; i < 300; i++) {
            session.run("tick 1");
            minX = Math.min(minX, bot.getX());
            maxX = Math.max(maxX, bot.getX());
            minZ = Math.min(minZ, bot.getZ());
            maxZ = Math.max(maxZ, bot.getZ());
        }
        // Round the ring: it has covered ground on both axes and stayed near its centre.
        assertTrue(maxX - minX > 6.0 && maxZ - minZ > 6.0, "x " + minX + ".." + maxX + " z " + minZ + ".." + maxZ);
        // Must stay within 14 blocks of the centre, which allows some margin beyond the 8-block
        // radius.
        assertTrue(horizontalDistance(centre.getX() + 0.5, centre.getZ() + 0.5) < 14.0, "bot at " + bot.position());
        assertEquals("Patrolling (8m)", bot.getTaskName());
    }
}
