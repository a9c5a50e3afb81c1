/*
 * Runs the chop, farm, mine, fish and lightup orders on worlds shaped with fill and setblock
 * commands, then checks the printed report, the companion's bag and the blocks left behind. Each
 * test starts from a fresh HostSession with one companion and keeps the overworld, which every
 * check reads. A job is started with session.run and followed with tickUntilPrinted, which ticks
 * until a given phrase is printed and returns the output so the report can be asserted. Several
 * tests cover refusals and give-ups: a missing tool or fuel, an ore above the pickaxe's tier,
 * unripe or walled-in crops, and trees a player built.
 */
package com.lanrerex.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrerex.HostSession;
import com.lanrerex.entity.LanrerexEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The gathering orders, typed as a player would on small worlds built with the set-up commands. */
class GatheringJobsTest {
    private HostSession session;
    private LanrerexEntity bot;
    /**
     * The overworld, stored after spawning; every block read and light check below goes through
     * it.
     */
    private ServerLevel level;

    @BeforeEach
    void spawnCompanion() {
        session = new HostSession();
        bot = session.spawn("Alex");
        level = session.host.server.overworld();
    }

    /**
     * Reads a single block by its coordinates.
     */
    private BlockState block(int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z));
    }

    @Test
    void chopFellsTheTreeIntoTheBagAndReplantsASapling() {
        // A 5x3x5 leaf canopy over a trunk from y 64 to 68, which is five logs and matches the
        // count of 5 in the order.
        session.run("/fill 3 67 3 7 69 7 minecraft:oak_leaves", "/fill 5 64 5 5 68 5 minecraft:oak_log");
        // One sapling in the bag; it is used up when the stump spot is replanted.
        assertTrue(session.hand(bot, Blocks.OAK_SAPLING.asItem(), 1).contains("Handed 1x"));
        assertTrue(session.run("/lanrerex chop 5").contains("Chopping 5 logs!"));
        String printed = session.tickUntilPrinted(600, "Lumberjack complete!");
        assertTrue(printed.contains("Lumberjack complete! Harvested 5 logs & replanted saplings."), printed);
        assertEquals(5, session.bagCount(bot, Blocks.OAK_LOG.asItem()));
        assertEquals(0, session.bagCount(bot, Blocks.OAK_SAPLING.asItem()));
        // The sapling stands where the bottom log was, and the top log is gone.
        assertTrue(block(5, 64, 5).is(Blocks.OAK_SAPLING));
        assertTrue(block(5, 68, 5).isAir());
        // The leaves stay: only the trunk is cut.
        assertTrue(block(4, 68, 4).is(Blocks.OAK_LEAVES));
    }

    @Test
    void farmHarvestsRipeWheatAndReplantsIt() {
        // Three farmland blocks in a row with water beside them, each topped with wheat at age 7.
        session.run("/fill 3 63 3 5 63 3 minecraft:farmland", "/setblock 4 63 4 minecraft:water",
                "/fill 3 64 3 5 64 3 minecraft:wheat[age=7]");
        assertTrue(session.run("/lanrerex farm 3").contains("Farming 3 crops!"));
        String printed = session.tickUntilPrinted(400, "Farming complete!");
        assertTrue(printed.contains("Farming complete! Harvested & replanted 3 crops."), printed);
        assertEquals(3, session.bagCount(bot, Items.WHEAT));
        for (int x = 3; x <= 5; x++) {
            BlockState crop = block(x, 64, 3);
            // Each crop must be wheat again at age 0, which shows it was harvested and replanted,
            // not left or removed.
            assertTrue(crop.is(Blocks.WHEAT) && ((CropBlock) Blocks.WHEAT).getAge(crop) == 0, crop.toString());
        }
    }

    @Test
    void mineDigsDownAndTakesTheOreOnItsWay() {
        // A wall of ore across the staircase's way, too deep to be seen from the surface.
        session.run("/fill 16 44 0 16 54 3 minecraft:iron_ore");
        assertTrue(session.hand(bot, Items.STONE_PICKAXE, 1).contains("Handed 1x"));
        assertTrue(session.run("/lanrerex mine iron 1").contains("Mining 1x iron!"));
        String printed = session.tickUntilPrinted(1200, "1/1 Iron");
        // Both messages name a depth, which pins the ore down to a block taken on the way down.
        assertTrue(printed.contains("Descending staircase: Y=6"), printed);
        assertTrue(printed.contains("1/1 Iron (Y=5"), printed);
        assertTrue(bot.getY() < 60.0, "bot at " + bot.position());
        assertEquals(1, session.bagCount(bot, Items.RAW_IRON));
    }

    @Test
    void mineTakesTheOreItSeesBelowItsStaircase() {
        // A 25x25 sheet of diamond ore at y=50 under the whole area; the brain order runs in the
        // same call before mining starts.
        session.run("/fill -12 50 -12 12 50 12 minecraft:diamond_ore", "/lanrerex brain");
        assertTrue(session.hand(bot, Items.IRON_PICKAXE, 1).contains("Handed 1x"));
        assertTrue(session.run("/lanrerex mine diamond 3").contains("Mining 3x diamond!"));
        String printed = session.tickUntilPrinted(3000, "Mining complete!");
        assertTrue(printed.contains("Mining complete! Got 3x Diamond"), printed);
    }

    @Test
    void fishCatchesFishAtAPondWithAShore() {
        // A shallow pond: treasure is rolled only at deep open water, so every catch is a plain one.
        session.run("/fill 4 63 -2 8 63 2 minecraft:water");
        assertTrue(session.hand(bot, Items.FISHING_ROD, 1).contains("Handed 1x"));
        assertTrue(session.run("/lanrerex fish 2").contains("Fishing 2x catches!"));
        String printed = session.tickUntilPrinted(800, "Fishing trip complete");
        // Each catch is reported with its running count out of the two ordered.
        assertTrue(printed.contains("Caught 1/2: Cod"), printed);
        assertTrue(printed.contains("Fishing trip complete (2 catches in inventory)!"), printed);
        assertEquals(2, session.bagCount(bot, Items.COD));
    }

    @Test
    void lightupPlacesTorchesUnderADarkRoof() {
        // A 9x9 stone roof at y=66 that cuts off sky light to the two layers beneath it.
        session.run("/fill 3 66 -4 11 66 4 minecraft:stone");
        assertTrue(session.hand(bot, Items.TORCH, 8).contains("Handed 8x"));
        assertTrue(session.run("/lanrerex lightup 2").contains("Lighting up dark areas (2 torches)!"));
        String printed = session.tickUntilPrinted(300, "Completed lighting run");
        assertTrue(printed.contains("Completed lighting run (2 torches placed)!"), printed);
        // Two of the eight torches are placed, leaving six.
        assertEquals(6, session.bagCount(bot, Items.TORCH));
        int torches = 0;
        // Searches the two layers under the roof. Each torch found must show block light 14 and no
        // sky light at its own spot.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(3, 64, -4), new BlockPos(11, 65, 4))) {
            if (level.getBlockState(pos).is(Blocks.TORCH)) {
                torches++;
                assertEquals(14, level.getBrightness(LightLayer.BLOCK, pos));
                assertEquals(0, level.getBrightness(LightLayer.SKY, pos));
            }
        }
        assertEquals(2, torches);
    }

    @Test
    void chopLeavesLogPillarsAndPersistentCanopiesStanding() {
        // A pillar with no leaves, and one under leaves a player placed, are not natural trees.
        session.run("/fill 4 64 4 4 67 4 minecraft:oak_log", "/fill 9 64 9 9 67 9 minecraft:oak_log",
                "/fill 8 68 8 10 68 10 minecraft:oak_leaves[persistent=true]");
        session.run("/lanrerex chop 2");
        String printed = session.tickUntilPrinted(400, "No more trees nearby!");
        assertTrue(printed.contains("No more trees nearby! Chopped 0 logs."), printed);
        // Both trunks still stand and nothing was cut.
        assertTrue(block(4, 64, 4).is(Blocks.OAK_LOG) && block(9, 64, 9).is(Blocks.OAK_LOG));
        assertEquals(0, session.bagCount(bot, Blocks.OAK_LOG.asItem()));
    }

    @Test
    void farmLeavesUnripeWheatUnlessItCarriesBoneMeal() {
        // A single wheat at age 1, far from ripe.
        session.run("/setblock 3 63 3 minecraft:farmland", "/setblock 3 64 3 minecraft:wheat[age=1]");
        session.run("/lanrerex farm 1");
        String printed = session.tickUntilPrinted(300, "No mature crops nearby!");
        assertTrue(printed.contains("No mature crops nearby! Harvested 0 crops."), printed);
        // Without bone meal the crop is left exactly as it was.
        assertEquals(1, ((CropBlock) Blocks.WHEAT).getAge(block(3, 64, 3)));
        // With bone meal it grows the crop itself, then harvests and replants it.
        assertTrue(session.hand(bot, Items.BONE_MEAL, 8).contains("Handed 8x"));
        session.run("/lanrerex farm 1");
        printed = session.tickUntilPrinted(300, "Farming complete!");
        assertTrue(printed.contains("Farming complete! Harvested & replanted 1 crops."), printed);
        // Some bone meal was spent growing the crop before it was harvested.
        assertTrue(session.bagCount(bot, Items.BONE_MEAL) < 8);
        assertEquals(1, session.bagCount(bot, Items.WHEAT));
        assertEquals(0, ((CropBlock) Blocks.WHEAT).getAge(block(3, 64, 3)));
        // Bone meal in the bag and the only unripe crop walled in out of reach: it gives up.
        session.run("/setblock 3 64 3 minecraft:air", "/fill 9 64 9 15 67 15 minecraft:bedrock",
                "/fill 10 64 10 14 67 14 minecraft:air", "/setblock 12 63 12 minecraft:farmland",
                "/setblock 12 64 12 minecraft:wheat[age=1]", "/lanrerex farm 1");
        printed = session.tickUntilPrinted(400, "No mature crops nearby!");
        assertTrue(printed.contains("No mature crops nearby! Harvested 0 crops."), printed);
    }

    @Test
    void mineRefusesUnknownOresDebrisOutsideTheNetherAndOresAboveItsPickaxe() {
        // The refusal lists every ore name the order accepts, and no mining task starts.
        assertTrue(session.run("/lanrerex mine mithril").contains("Unknown ore: mithril | Options: diamond, iron, gold,"
                + " coal, emerald, copper, lapis, redstone, ancient_debris, any"));
        assertFalse(bot.getTaskName().startsWith("Mining"));
        // One order plus two ticks is enough for the job to report why debris is refused in the
        // overworld.
        String printed = session.run("/lanrerex mine ancient_debris 1", "tick 2");
        assertTrue(printed.contains("Ancient Debris only generates in The Nether (Y=15)!"), printed);
        // A stone pickaxe cannot take diamonds: the ore is left where it is.
        session.run("/setblock 3 61 1 minecraft:diamond_ore");
        assertTrue(session.hand(bot, Items.STONE_PICKAXE, 1).contains("Handed 1x"));
        session.run("/lanrerex mine diamond 1");
        printed = session.tickUntilPrinted(400, "Mining complete!");
        // With only a stone pickaxe, the diamond ore two blocks under the surface is reported and
        // left in place.
        assertTrue(printed.contains("Cannot harvest Diamond without a higher-tier Pickaxe — preserving ore vein!"), printed);
        assertTrue(printed.contains("Mining complete! Got 0x Diamond"), printed);
        assertTrue(block(3, 61, 1).is(Blocks.DIAMOND_ORE));
    }

    @Test
    void fishNeedsARodAndWaterNearby() {
        // With no rod, and without the sticks and string the message names, the order fails within
        // two ticks.
        String printed = session.run("/lanrerex fish 1", "tick 2");
        assertTrue(printed.contains("Need a Fishing Rod (or 3 Sticks + 2 String) to go fishing!"), printed);
        assertTrue(session.hand(bot, Items.FISHING_ROD, 1).contains("Handed 1x"));
        printed = session.run("/lanrerex fish 1", "tick 2");
        // The rod is there now, but the flat world has no water for it to find.
        assertTrue(printed.contains("No reachable water pond/river found within 44m for fishing!"), printed);
        assertEquals(0, session.bagCount(bot, Items.COD));
    }

    @Test
    void lightupNeedsTorchesOrCoalAndSticksAndSkipsDaylitGround() {
        String printed = session.run("/lanrerex lightup 1", "tick 2");
        assertTrue(printed.contains("Need Torches (or Coal/Charcoal + Sticks/Wood) to light up dark areas!"), printed);
        // One coal and one stick make four torches; under the open sky by day nothing needs one.
        assertTrue(session.hand(bot, Items.COAL, 1).contains("Handed 1x"));
        assertTrue(session.hand(bot, Items.STICK, 1).contains("Handed 1x"));
        printed = session.run("/lanrerex lightup 1", "tick 2");
        // Under open sky by day nothing needs lighting, yet the torches were still crafted: one
        // coal and one stick made four, and all four remain.
        assertTrue(printed.contains("Area mob-proofed & illuminated! Placed 0 torch(es)."), printed);
        assertEquals(4, session.bagCount(bot, Items.TORCH));
        assertEquals(0, session.bagCount(bot, Items.COAL));
    }
}
