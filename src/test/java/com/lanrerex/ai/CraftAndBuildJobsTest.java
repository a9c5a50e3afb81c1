/*
 * Drives the companion through the cook, store, give, buildhouse, buildchem and beatgame orders on
 * a fresh flat world, then checks the chat output, the bag and the placed blocks. Each test gets a
 * new HostSession and companion from spawnCompanion, so no world state carries from one test to
 * the next. Orders go in as command text through session.run. runOrder then ticks until the
 * companion's task name stops starting with the job's prefix and joins everything printed, so a
 * test can look for both the start message and the final report. Blueprints and schematics are
 * checked block by block against the world once the build has finished.
 */
package com.lanrerex.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrerex.HostSession;
import com.lanrerex.ai.tasks.HouseBuilder;
import com.lanrerex.entity.LanrerexEntity;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The crafting, storing and building orders, typed as a player would on a small flat world. */
class CraftAndBuildJobsTest {
    /**
     * Created fresh for each test; it holds the host server and player and provides the command,
     * hand and tick helpers every test uses.
     */
    private HostSession session;
    /**
     * The companion spawned in spawnCompanion; its task name is what the tick loops watch to tell
     * when a job has ended.
     */
    private LanrerexEntity bot;

    @BeforeEach
    void spawnCompanion() {
        session = new HostSession();
        bot = session.spawn("Alex");
    }

    /**
     * Sends the order, ticks for at most maxTicks while the task name still starts with
     * taskPrefix, and returns the order's output and the tick output joined by a newline. If a job
     * outlasts maxTicks the wait simply stops, and the later assertions are the ones that fail.
     */
    private String runOrder(String order, String taskPrefix, int maxTicks) {
        String printed = session.run(order);
        return printed + "\n" + session.tickUntil(maxTicks, () -> !bot.getTaskName().startsWith(taskPrefix));
    }

    /**
     * Looks up the overworld on every call, since all builds and checks in this class happen in
     * that level.
     */
    private BlockState block(BlockPos pos) {
        return session.host.server.overworld().getBlockState(pos);
    }

    @Test
    void cookTurnsTheRawFoodInTheBagIntoCookedFood() {
        // A furnace placed beforehand, so the cook order uses it instead of crafting one from
        // cobblestone.
        session.run("/setblock 3 64 0 minecraft:furnace");
        session.hand(bot, Items.BEEF, 2);
        // hand returns a message, and checking it proves the coal reached the bag; it is the only
        // fuel the furnace gets.
        assertTrue(session.hand(bot, Items.COAL, 1).contains("Handed 1x Coal"));
        // The two commands run one after the other: the order, then 100 ticks. This lets the
        // furnace's lit state be read while the job is still under way.
        String printed = session.run("/lanrerex cook", "tick 100");
        assertTrue(printed.contains("Starting Chef & Smelting duty"), printed);
        // The furnace burns while it cooks and is put out when the work is done.
        BlockPos furnace = new BlockPos(3, 64, 0);
        assertTrue(block(furnace).getValue(AbstractFurnaceBlock.LIT));
        // Two beef and one coal: the bag counts below show the coal is used up, and the furnace
        // must be out once the task has left the Chef prefix.
        printed = session.tickUntil(800, () -> !bot.getTaskName().startsWith("Chef"));
        assertTrue(printed.contains("Cooked & smelted 2 item(s)!"), printed);
        assertEquals(0, session.bagCount(bot, Items.BEEF));
        assertEquals(2, session.bagCount(bot, Items.COOKED_BEEF));
        assertEquals(0, session.bagCount(bot, Items.COAL));
        assertFalse(block(furnace).getValue(AbstractFurnaceBlock.LIT));
    }

    @Test
    void cookAtALitCampfireBurnsNoFuel() {
        // A soul campfire placed by setblock is lit in its default state, and no coal is handed
        // over, so the cooking has to succeed on the campfire alone.
        session.run("/setblock 3 64 0 minecraft:soul_campfire");
        session.hand(bot, Items.CHICKEN, 1);
        String printed = runOrder("/lanrerex cook", "Chef", 800);
        assertTrue(printed.contains("Cooked & smelted 1 item(s)!"), printed);
        assertEquals(1, session.bagCount(bot, Items.COOKED_CHICKEN));
        assertEquals(0, session.bagCount(bot, Items.CHICKEN));
    }

    @Test
    void cookSaysWhatIsMissing() {
        // Nothing raw in the bag.
        assertTrue(runOrder("/lanrerex cook", "Chef", 100).contains("No raw meats, fish, ores, or smeltable items found"));
        // Raw food, but no furnace around and no cobblestone to make one.
        session.hand(bot, Items.BEEF, 1);
        assertTrue(runOrder("/lanrerex cook", "Chef", 100).contains("Need a compatible Furnace, Smoker, Blast Furnace, Campfire, or 8x Cobblestone nearby!"));
        // Eight cobblestone make a furnace that it places, but there is nothing to burn.
        session.hand(bot, Items.COBBLESTONE, 8);
        // 400 ticks leaves time to craft and place the furnace and then find no fuel. The beef
        // stays in the bag because nothing was cooked.
        String printed = runOrder("/lanrerex cook", "Chef", 400);
        assertTrue(printed.contains("Out of fuel (Coal, Charcoal, or Planks) for the Furnace!"), printed);
        assertEquals(0, session.bagCount(bot, Items.COBBLESTONE));
        assertEquals(1, session.bagCount(bot, Items.BEEF));
        boolean furnacePlaced = false;
        // Searches a 7x3x7 box around where the companion ended up, because the job chooses where
        // the furnace goes.
        for (BlockPos pos : BlockPos.betweenClosed(bot.blockPosition().offset(-3, -1, -3), bot.blockPosition().offset(3, 1, 3))) {
            furnacePlaced |= block(pos).is(Blocks.FURNACE);
        }
        assertTrue(furnacePlaced);
    }

    @Test
    void storePutsTheBagIntoTheNearbyChestAndKeepsTheEssentials() {
        // The chest at 4, 64, 0 is named in the start message, which shows this chest was the one
        // chosen.
        session.run("/setblock 4 64 0 minecraft:chest");
        session.hand(bot, Items.COBBLESTONE, 20);
        session.hand(bot, Items.IRON_SWORD, 1);
        session.hand(bot, Items.BREAD, 3);
        String printed = runOrder("/lanrerex store", "Storing", 300);
        assertTrue(printed.contains("Heading to chest at 4, 64, 0 to deposit loot..."), printed);
        // Only the cobblestone counts as a stored stack; the sword and bread are kept, as the bag
        // checks below confirm.
        assertTrue(printed.contains("Stored 1 item stack(s) neatly in chest!"), printed);
        Container chest = (Container) session.host.server.overworld().getBlockEntity(new BlockPos(4, 64, 0));
        assertEquals(20, session.count(chest, Items.COBBLESTONE));
        assertEquals(0, session.bagCount(bot, Items.COBBLESTONE));
        assertEquals(1, session.bagCount(bot, Items.IRON_SWORD));
        assertEquals(3, session.bagCount(bot, Items.BREAD));
    }

    @Test
    void storeWithoutAChestSaysSoOrPlacesTheOneInTheBag() {
        session.hand(bot, Items.COBBLESTONE, 5);
        // With no chest in the world or in the bag, nothing is moved, so all five cobblestone are
        // still held.
        assertTrue(runOrder("/lanrerex store", "Storing", 50).contains("No chest nearby and no space to place one!"));
        assertEquals(5, session.bagCount(bot, Items.COBBLESTONE));

        session.hand(bot, Items.CHEST, 1);
        // The spot is taken before the order is sent, one block further along x and z than the
        // companion's block. The message must then name exactly this position.
        BlockPos placeAt = bot.blockPosition().offset(1, 0, 1);
        String printed = runOrder("/lanrerex store", "Storing", 300);
        assertTrue(printed.contains("Placed a storage chest at " + placeAt.toShortString() + "!"), printed);
        assertTrue(printed.contains("Stored 1 item stack(s) neatly in chest!"), printed);
        // The block entity at that spot is cast to Container; the count proves the stack went into
        // the newly placed chest.
        assertEquals(5, session.count((Container) session.host.server.overworld().getBlockEntity(placeAt), Items.COBBLESTONE));
    }

    @Test
    void giveHandsTheBagToTheOwner() {
        session.hand(bot, Items.COBBLESTONE, 20);
        session.hand(bot, Items.IRON_SWORD, 1);
        // Moves the player away, so the give job has to walk over before handing anything out.
        session.run("/tp 8.5 64 4.5");
        String printed = runOrder("/lanrerex give", "Delivering", 400);
        assertTrue(printed.contains("Coming to deliver items..."), printed);
        // The first order gives one stack; the sword is held back while other items remain.
        assertTrue(printed.contains("Here you go! Gave you 1 item stack(s)."), printed);
        // The thrown stack lands at the player's feet and is picked up; the sword is kept.
        session.tickUntil(100, () -> session.count(session.host.player.getInventory(), Items.COBBLESTONE) == 20);
        assertEquals(20, session.count(session.host.player.getInventory(), Items.COBBLESTONE));
        assertEquals(1, session.bagCount(bot, Items.IRON_SWORD));
        // With nothing left but the sword, the sword itself is handed over.
        printed = runOrder("/lanrerex give", "Delivering", 400);
        assertTrue(printed.contains("Here you go! Gave you 1 item stack(s)."), printed);
        assertTrue(bot.getBotInventory().isEmpty());
        assertTrue(runOrder("/lanrerex give", "Delivering", 400).contains("My inventory is empty!"));
    }

    @Test
    void buildhouseBuildsTheNamedBlueprintAndRefusesAnUnknownOne() {
        // An unknown blueprint name is refused before any task starts, so the task name stays
        // idle.
        assertTrue(session.run("/lanrerex buildhouse CRYSTAL_HUT").contains("Unknown type: CRYSTAL_HUT"));
        assertEquals("idle", bot.getTaskName());

        // The origin is three blocks further along x and z than the companion's block, and is
        // taken before the order is sent.
        BlockPos origin = bot.blockPosition().offset(3, 0, 3);
        String printed = runOrder("/lanrerex buildhouse dirt_hut", "Building", 2000);
        // The lower-case name in the order comes back in upper case in the reply.
        assertTrue(printed.contains("Building DIRT_HUT!"), printed);
        assertTrue(printed.contains("Done! Your DIRT HUT is ready!"), printed);
        Map<BlockPos, BlockState> wanted = new LinkedHashMap<>();
        // The expected layout is rebuilt with new Random(1). The comparison only holds when this
        // blueprint matches the one the order built, so any change to how the blueprint uses its
        // Random shows up here.
        for (HouseBuilder.PlaceEntry entry : HouseBuilder.buildBlueprint(HouseBuilder.HouseType.DIRT_HUT, new Random(1))) {
            wanted.put(origin.offset(entry.relPos()), entry.state());
        }
        // Compares every expected state with the world and puts the position in the failure
        // message.
        wanted.forEach((pos, state) -> assertEquals(state, block(pos), "at " + pos));
    }

    @Test
    void buildhouseBlueprintsLeaveTheIglooAnExitAndTopTheCherryTreeWithItsLeaves() {
        // Keyed by relative position, so single spots can be looked up; a later entry for the same
        // spot replaces an earlier one.
        Map<BlockPos, BlockState> igloo = new LinkedHashMap<>();
        for (HouseBuilder.PlaceEntry entry : HouseBuilder.buildBlueprint(HouseBuilder.HouseType.IGLOO_HUT, new Random(1))) {
            igloo.put(entry.relPos(), entry.state());
        }
        // The door stands at (4, 1, 1); the shell in front of it is cut open.
        assertTrue(igloo.get(new BlockPos(4, 1, 1)).is(Blocks.OAK_DOOR));
        // Neither of the two blocks in front of the door may appear in the blueprint at all, which
        // keeps the way out open.
        assertFalse(igloo.containsKey(new BlockPos(4, 1, 0)) || igloo.containsKey(new BlockPos(4, 2, 0)));
        // Checks every entry of the cherry blueprint: no cherry leaves may sit below y=5.
        for (HouseBuilder.PlaceEntry entry : HouseBuilder.buildBlueprint(HouseBuilder.HouseType.CHERRY_HOUSE, new Random(1))) {
            // The tree's leaves start on top of its 5-high trunk, above the house's walls.
            assertFalse(entry.state().is(Blocks.CHERRY_LEAVES) && entry.relPos().getY() < 5, "leaves at " + entry.relPos());
        }
    }

    @Test
    void buildchemPlacesTheSchematicsBlocksAtItsOrigin() throws Exception {
        // Builds a tiny schematic in memory: a palette that maps block names to indices, plus one
        // index per cell in BlockData.
        CompoundTag palette = new CompoundTag();
        palette.putInt("minecraft:air", 0);
        palette.putInt("minecraft:oak_planks", 1);
        palette.putInt("minecraft:emerald_block", 2); // a vanilla block that neither the mod nor the stand-in names
        CompoundTag root = new CompoundTag();
        root.put("Palette", palette);
        // x fastest, then z, then y: a 2x2 floor of planks and emerald, one emerald block on top.
        root.putByteArray("BlockData", new byte[]{1, 2, 2, 1, 2, 0, 0, 0});
        root.putShort("Width", (short) 2);
        root.putShort("Height", (short) 2);
        root.putShort("Length", (short) 2);
        // Written under a relative schematics directory; the order finds the file by its name
        // without the extension.
        Path file = Path.of("schematics", "craft_jobs_post.schem");
        Files.createDirectories(file.getParent());
        // NbtIo.writeCompressed saves the tag gzip-compressed.
        NbtIo.writeCompressed(root, file);
        try {
            // A name with no file behind it is refused before any build starts.
            assertTrue(session.run("/lanrerex buildchem no_such_post").contains("Schematic not found: no_such_post"));
            BlockPos origin = bot.blockPosition().offset(2, 0, 2);
            String printed = runOrder("/lanrerex buildchem craft_jobs_post", "Building", 600);
            // The five loaded blocks are the four floor cells and the one block on top described
            // above, so the air cells are not counted.
            assertTrue(printed.contains("Loaded 5 blocks"), printed);
            assertTrue(printed.contains("Done building [craft_jobs_post]!"), printed);
            // Looked up in the block registry by the same name the palette uses.
            Block emerald = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("emerald_block"));
            assertTrue(block(origin).is(Blocks.OAK_PLANKS));
            assertTrue(block(origin.offset(1, 0, 0)).is(emerald));
            assertTrue(block(origin.offset(0, 0, 1)).is(emerald));
            assertTrue(block(origin.offset(1, 0, 1)).is(Blocks.OAK_PLANKS));
            assertTrue(block(origin.offset(0, 1, 0)).is(emerald));
            // The air palette entry leaves its cell empty in the world.
            assertTrue(block(origin.offset(1, 1, 0)).isAir());
        } finally {
            Files.deleteIfExists(file);
        }
    }

    @Test
    void beatgameGathersWoodAndMakesItsToolsOnTheFlatWorld() {
        // Two oak trunks, each six blocks high (y 64 to 69), under a leaf canopy: twelve logs in
        // all, more than the eight the wood phase reports.
        session.run("/fill 4 68 2 8 70 4 minecraft:oak_leaves", "/fill 5 64 3 5 69 3 minecraft:oak_log",
                "/fill 7 64 3 7 69 3 minecraft:oak_log");
        String printed = session.run("/lanrerex beatgame");
        assertTrue(printed.contains("Starting legitimate multi-dimension Minecraft speedrun!"), printed);
        // Stops once the iron phase has begun, so the checks below see the finished wood and stone
        // phases.
        printed = session.tickUntil(1500, () -> bot.getTaskName().equals("Beating Game - Mining Iron"));
        assertEquals("Beating Game - Mining Iron", bot.getTaskName());
        assertTrue(printed.contains("Gathered 8 logs equivalent!"), printed);
        assertTrue(printed.contains("Crafted Wooden Pickaxe!"), printed);
        assertTrue(printed.contains("Crafted Stone Pickaxe, Stone Axe & Furnace!"), printed);
        assertEquals(1, session.bagCount(bot, Items.STONE_PICKAXE));
        assertEquals(1, session.bagCount(bot, Items.FURNACE));
        // The bottom log of a trunk is gone, which shows the wood was cut from the world rather
        // than only handed over.
        assertFalse(block(new BlockPos(5, 64, 3)).is(Blocks.OAK_LOG));
    }

    /** Hands the pickaxe, wood, cobblestone and iron that skip the wood, stone and iron phases, then the extra stack; starts beatgame. */
    private void startBeatgame(Item pickaxe, Item extra, int count) {
        session.hand(bot, pickaxe, 1);
        session.hand(bot, Blocks.OAK_LOG.asItem(), 4);
        session.hand(bot, Items.COBBLESTONE, 14);
        session.hand(bot, Items.IRON_INGOT, 10);
        session.hand(bot, extra, count);
        session.run("/lanrerex beatgame");
    }

    @Test
    void beatgameMinesDiamondsThenBuildsAndLightsItsPortalFromExactlyTenObsidian() {
        // Diamond ore lies in the ground beside the companion.
        session.run("/fill 3 63 -2 5 63 -1 minecraft:diamond_ore");
        // The handed pickaxe, wood, cobblestone and iron skip the early phases. The ten obsidian
        // must be enough for the frame, so the job must never ask for more.
        startBeatgame(Items.IRON_PICKAXE, Items.OBSIDIAN, 10);
        String printed = session.tickUntilPrinted(2000, "Nether Portal ignited");
        assertEquals(1, session.bagCount(bot, Items.DIAMOND_PICKAXE), printed);
        assertTrue(printed.contains("Collected 10x Obsidian!"), printed);
        assertTrue(printed.contains("Nether Portal ignited"), printed);
        assertFalse(printed.contains("Need 10x Obsidian"), printed);
        int portalBlocks = 0;
        // Counts portal blocks in a 17x11x17 box around the origin; a lit ten-obsidian frame holds
        // a 2x3 opening, which is six portal blocks.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-8, 60, -8), new BlockPos(8, 70, 8))) {
            portalBlocks += block(pos).is(Blocks.NETHER_PORTAL) ? 1 : 0;
        }
        assertEquals(6, portalBlocks);
    }

    @Test
    void beatgameStaircasesDownForDiamondsAtTheStonesBreakTime() {
        // No diamond ore within reach: the companion cuts a staircase, each block taking its time.
        startBeatgame(Items.IRON_PICKAXE, Items.BREAD, 1);
        // Waits for the diamond phase to begin, so the fixed 540 ticks that follow measure only
        // the staircase.
        session.tickUntil(200, () -> bot.getTaskName().equals("Beating Game - Mining Diamonds"));
        session.run("tick 540");
        // Between y 45 and 60: deep enough to show it dug down, yet shallow enough to show each
        // stone block took its break time.
        assertTrue(bot.getY() < 60 && bot.getY() > 45, "y " + bot.getY());
    }

    @Test
    void beatgameCastsObsidianFromLavaSourcesWithItsWaterBucket() {
        // Two lava sources two blocks apart in the ground.
        session.run("/setblock 7 63 2 minecraft:lava", "/setblock 9 63 2 minecraft:lava");
        // A diamond pickaxe brings the job to the obsidian step; the water bucket is what it pours
        // onto the lava.
        startBeatgame(Items.DIAMOND_PICKAXE, Items.WATER_BUCKET, 1);
        // Two lava sources give two obsidian, which is where the wait stops.
        session.tickUntil(1500, () -> session.bagCount(bot, Items.OBSIDIAN) == 2);
        assertEquals(2, session.bagCount(bot, Items.OBSIDIAN));
    }
}
