/*
 * Drives a bot through a full survival run, one phase per tick, from gathering wood to killing the
 * Ender Dragon. Each server tick, tick() does shared upkeep (loot pickup, chunk tickets, lava,
 * torches, narration) and then hands off to the handler for the current Phase. Handlers share
 * per-phase timers, a block target and the mining progress counters. They move the run forward or
 * backward through advance(), which clears that per-phase state. Some state lives across phases:
 * the fuel reserve, the tunnel heading and the portal, fortress and stronghold positions. The
 * Nether and End handlers set the phase themselves just before moving the bot to another
 * dimension, so the next tick runs in the new level.
 */
package com.lanrerex.ai.tasks;

import com.mojang.datafixers.util.Pair;
import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.TacticalCombatEngine;
import com.lanrerex.ai.path.ContinentalPathPlanner;
import com.lanrerex.ai.path.ModdedWorldAdapter;
import com.lanrerex.entity.LanrerexEntity;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.EndPlatformFeature;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Plays through the game from wood to the Ender Dragon, one phase at a time.
 *
 * Pipeline:
 * CHOP_WOOD -> CRAFT_TABLE -> CRAFT_WOOD_PICK -> MINE_STONE ->
 * CRAFT_STONE_PICK -> MINE_IRON -> SMELT_IRON -> CRAFT_IRON_PICK ->
 * MINE_DIAMOND -> CRAFT_DIAMOND_GEAR -> MINE_OBSIDIAN -> BUILD_PORTAL ->
 * ENTER_NETHER -> FIND_FORTRESS -> KILL_BLAZES -> CRAFT_EYES ->
 * FIND_STRONGHOLD -> ENTER_END -> KILL_DRAGON -> VICTORY
 */
public class BeatGameTask extends RoamerTask {

    // ------------------------------------------------------------------
    // SERVER LOAD MANAGEMENT
    // ------------------------------------------------------------------
    private static final TicketType SPEEDRUN_TICKET = TicketType.PORTAL;

    // ------------------------------------------------------------------
    // PROGRESSION CONSTANTS
    // ------------------------------------------------------------------
    private static final Direction[] HORIZ = { Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.NORTH };
    /**
     * Compared against woodLogsEquivalent, which counts four planks as one log; for example, 5
     * logs and 13 planks give 5 + 13/4 = 8, enough to leave CHOP_WOOD.
     */
    private static final int WOOD_LOGS_NEEDED = 8;
    /**
     * Fourteen covers exactly what tickCraftStoneGear spends: 3 for the pickaxe, 3 for the axe and
     * 8 for the furnace.
     */
    private static final int STONE_NEEDED = 14;
    /**
     * Counts raw iron, iron ore items and ingots together; ten is enough for the pickaxe (3),
     * shield (1), bucket (3), sword (2) and flint and steel (1) crafted in tickCraftIronGear.
     */
    private static final int IRON_NEEDED = 10;
    /**
     * Five diamonds pay for the diamond pickaxe (3) and sword (2); armor is only made from
     * diamonds beyond that.
     */
    private static final int DIAMOND_NEEDED = 5;
    /**
     * Matches the ten frame positions in the portal ring; corners are never filled, so no more is
     * needed.
     */
    private static final int OBSIDIAN_NEEDED = 10;
    /**
     * Each rod yields two powder, so the blaze check compares rods*2 + powder + eyes with twice
     * this value, i.e. 12 powder-equivalents.
     */
    private static final int BLAZE_RODS_NEEDED = 6;
    /**
     * Twelve pearls, one per eye, enough for a frame of twelve End Portal frame blocks with none
     * already filled.
     */
    private static final int PEARLS_NEEDED = 12;

    /**
     * Current step of the run; selects the handler in tick() and the narration row, which is
     * indexed by ordinal, so Phase order and COMMENTS rows must stay aligned.
     */
    private Phase phase;
    /**
     * Ticks spent in the current phase; advance resets it, and handlers use it both for cadences
     * (phaseTimer % 50 and similar) and for give-up timeouts such as 600, 1200 or 2400 ticks.
     */
    private int phaseTimer = 0;
    /**
     * Per-phase step counter whose meaning depends on the handler: a crafting delay, smelt
     * progress, portal build sequence or dragon fight clock; advance and the dimension transfers
     * reset it.
     */
    private int actionTimer = 0;
    /**
     * Fuel reserve in half-smelt units; one smelted item costs 2, so a coal (16) covers 8 items.
     * advance never resets it, so leftover fuel carries into later smelting.
     */
    private int smeltIronFuelHalfUnits = 0;
    /**
     * Ingots made in the current smelt session; cleared when the session is initialized, reported
     * when it finishes, and in the non-survival sweep it also caps how many items get converted.
     */
    private int smeltIronProduced = 0;
    /**
     * Ticks since the last narration line; a line is sent at 360, and advance resets it so a new
     * phase waits a full interval.
     */
    private int commentTimer = 0;
    /**
     * Alternates between the two lines of a phase's COMMENTS row; advance does not reset it, so
     * the alternation carries over between phases.
     */
    private int commentIdx = 0;

    /**
     * Block the current gather phase is working on; it is dropped when the block changes type or
     * is harvested, and whenever advance runs.
     */
    private BlockPos targetBlock = null;
    
    // Block breaking progress
    private int mineProgress = 0;
    /**
     * Ticks needed to break the current block, taken from BotUtils.breakTicks; the default of 1
     * keeps the stage division safe before any block is chosen.
     */
    private int mineNeeded = 1;

    /**
     * Index into HORIZ, always masked with & 3; it is seeded in start() from the bot's facing and
     * moves to the next entry whenever the tunnel meets an obstacle. advance never resets it.
     */
    private int tunnelDir = 0;
    /**
     * Tunnel block whose break timing is currently loaded into mineNeeded, so a new block restarts
     * progress but repeated calls on the same one do not.
     */
    private BlockPos tunnelBlock = null;

    // Crafting table placement state
    private BlockPos craftTablePos = null;
    /**
     * True only when the table at craftTablePos was placed by this task, so pickupPlacedTable
     * never breaks a table that was already in the world.
     */
    private boolean placedOwnTable = false;

    // Furnace smelt / setup state
    private BlockPos furnacePos = null;
    /**
     * Same ownership rule as placedOwnTable: only a furnace the bot placed itself is taken back
     * after smelting.
     */
    private boolean placedOwnFurnace = false;
    /**
     * Marks that the one-time smelt setup (furnace search or placement) has run;
     * finishBeatGameIronSmelt clears it so a later SMELT_IRON pass sets up again.
     */
    private boolean smeltIronInitialized = false;

    // Dimension navigation state
    private BlockPos overworldPortalPos = null;
    /**
     * Fortress coordinates from the one-time structure lookup, with Y forced to 68; it stays null
     * if the lookup found nothing or threw.
     */
    private BlockPos fortressPos = null;
    /**
     * Makes the fortress lookup run at most once per task, even if it fails.
     */
    private boolean fortressSearched = false;

    // Stronghold / End state
    private BlockPos strongholdPos = null;
    /**
     * Same one-shot guard as fortressSearched; a failed stronghold lookup ends the task instead of
     * retrying.
     */
    private boolean strongholdSearched = false;

    // Ender Dragon fight state
    private boolean engagedRealDragon = false;

    /**
     * Shared fight driver for blazes, endermen and the dragon when out of melee range;
     * engageTarget's boolean result is read as "target dealt with".
     */
    private final TacticalCombatEngine combatEngine = new TacticalCombatEngine();
    private final Random rng = new Random();

    // Narration lines, one pair per phase
    private static final String[][] COMMENTS = {
            { "Chopping starter timber...", "Gathering real logs for tools" },
            { "Placing Crafting Table", "Setting up field workbench" },
            { "Crafting Wooden Pickaxe", "Converting planks & sticks" },
            { "Quarrying cobblestone...", "Need stone for pickaxe, axe & furnace" },
            { "Upgrading to Stone Tools & Furnace!", "Stone tier unlocked" },
            { "Descending to Y=16 for Iron...", "Scanning caves & strata for iron" },
            { "Smelting Raw Iron 1:1...", "Real fuel & furnace active" },
            { "Forging Iron Pickaxe, Sword, Shield & Bucket!", "Iron tier online" },
            { "Excavating Y=-56 for Diamonds...", "Branching through deepslate" },
            { "Forging Diamond Pickaxe & Sword!", "Diamond gear equipped" },
            { "Harvesting 10x Obsidian...", "Water + Lava / deep obsidian veins" },
            { "Constructing 4x5 Obsidian Portal!", "Igniting Nether gateway" },
            { "Stepping through Nether Portal...", "Entering The Nether" },
            { "Triangulating Nether Fortress...", "Navigating Nether terrain" },
            { "Engaging Blazes & Endermen!", "Collecting Blaze Rods & Ender Pearls" },
            { "Returning to Overworld & crafting Eyes of Ender!", "Blaze Powder + Ender Pearls" },
            { "Triangulating Stronghold Portal Room...", "Continental navigation engaged" },
            { "Socketting Eyes of Ender & entering The End!", "Jumping into End Portal" },
            { "Destroying End Crystals & fighting Ender Dragon!", "Real boss fight in progress" },
            { "GG! Ender Dragon slain!", "Minecraft beaten legitimately!" }
    };

    /**
     * Default start is CHOP_WOOD, the first phase of the run.
     */
    public BeatGameTask() {
        this(Phase.CHOP_WOOD);
    }

    public BeatGameTask(Phase startPhase) {
        // A null start phase falls back to CHOP_WOOD, so phase is never null and the switches in
        // tick() and phaseName always have a case to match.
        this.phase = startPhase != null ? startPhase : Phase.CHOP_WOOD;
    }

    /**
     * Exposes the current phase, which changes both through advance and through the direct
     * assignments made before dimension transfers.
     */
    public Phase getPhase() {
        return phase;
    }

    @Override
    public String getName() {
        // The label tracks the live phase, so it changes as the run moves on.
        return "Beating Game - " + phaseName();
    }

    @Override
    public void start(ServerLevel level, LanrerexEntity bot) {
        // Seeds the tunnel heading from the facing's 2D data value, masked into the 0..3 range of
        // HORIZ.
        tunnelDir = bot.getDirection().get2DDataValue() & 3;
        bot.msgOwner("§6⚔ Starting legitimate multi-dimension Minecraft speedrun!");
        // Sent to every player on the server, whereas msgOwner only reaches the owner.
        broadcast(level, bot, "§e Starting genuine survival run (Overworld → Nether Fortress → Stronghold → Ender Dragon)!");
    }

    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        // Both counters advance before any handler runs, so a handler sees a phaseTimer of at
        // least 1 on its first tick after advance.
        phaseTimer++;
        commentTimer++;

        // Sweep loot passively
        BotUtils.collectNearby(level, bot, 4.0);

        // Keep speedrun chunk active to prevent unloading mid-travel
        if (phaseTimer % 25 == 0) {
            // Every 25 ticks the bot's current chunk gets a radius-2 ticket, so terrain around it
            // stays loaded while it travels; lava plugging and torch placement share the same
            // cadence.
            keepChunkLoaded(level, bot.blockPosition());

            // Contain nearby lava and place a torch if it is dark
            BotUtils.plugNearbyLava(level, bot, bot.blockPosition());
            BotUtils.placeTorchIfDark(level, bot);
        }

        // Narrate progression periodically
        if (commentTimer >= 360) {
            commentTimer = 0;
            // Clamping the ordinal keeps the lookup in bounds if Phase ever gets more entries than
            // COMMENTS has rows; today both have 20.
            String[] lines = COMMENTS[Math.min(phase.ordinal(), COMMENTS.length - 1)];
            // Rows with an empty first line are silent, but commentIdx still advances so the
            // alternation stays in step.
            if (lines.length > 0 && !lines[0].isEmpty()) {
                bot.msgOwner(lines[commentIdx % lines.length]);
            }
            commentIdx++;
        }

        // Exactly one handler runs per tick; handlers that call advance take effect on the next
        // tick, because the switch has already dispatched.
        switch (phase) {
            case CHOP_WOOD -> tickChopWood(level, bot);
            case CRAFT_TABLE -> tickPlaceCraftTable(level, bot);
            case CRAFT_WOOD_PICK -> tickCraftWoodPick(level, bot);
            case MINE_STONE -> tickMineStone(level, bot);
            case CRAFT_STONE_PICK -> tickCraftStoneGear(level, bot);
            case MINE_IRON -> tickMineIron(level, bot);
            case SMELT_IRON -> tickSmeltIron(level, bot);
            case CRAFT_IRON_PICK -> tickCraftIronGear(level, bot);
            case MINE_DIAMOND -> tickMineDiamond(level, bot);
            case CRAFT_DIAMOND_GEAR -> tickCraftDiamondGear(level, bot);
            case MINE_OBSIDIAN -> tickMineObsidian(level, bot);
            case BUILD_PORTAL -> tickBuildPortal(level, bot);
            case ENTER_NETHER -> tickEnterNether(level, bot);
            case FIND_FORTRESS -> tickFindFortress(level, bot);
            case KILL_BLAZES -> tickKillBlazesAndPearls(level, bot);
            case CRAFT_EYES -> tickReturnAndCraftEyes(level, bot);
            case FIND_STRONGHOLD -> tickFindStronghold(level, bot);
            case ENTER_END -> tickEnterEnd(level, bot);
            case KILL_DRAGON -> tickKillDragon(level, bot);
            // VICTORY only ends the task; victory() has already done the rewards and announcement.
            case VICTORY -> finish();
        }
    }

    /** Adds a chunk ticket of radius 2 around {@code pos}. */
    private static void keepChunkLoaded(ServerLevel level, BlockPos pos) {
        // The ticket uses the chunk containing pos; radius 2 covers the surrounding chunks as
        // well.
        ChunkPos cp = ChunkPos.containing(pos);
        level.getChunkSource().addTicketWithRadius(SPEEDRUN_TICKET, cp, 2);
    }
 
    private void tickChopWood(ServerLevel level, LanrerexEntity bot) {
        // Shortcut for a bot that already carries a pickaxe and at least four log-equivalents: it
        // skips table and pickaxe crafting and goes straight to stone.
        if (BotUtils.hasAnyPickaxeTool(bot) && woodLogsEquivalent(bot) >= 4) {
            advance(bot, Phase.MINE_STONE, "Already carrying pickaxe & wood — advancing to stone!");
            return;
        }

        int logsEq = woodLogsEquivalent(bot);
        if (logsEq >= WOOD_LOGS_NEEDED) {
            advance(bot, Phase.CRAFT_TABLE, "Gathered " + logsEq + " logs equivalent!");
            return;
        }

        // From three log-equivalents onward, an axe is crafted once if missing, before the
        // remaining logs are gathered.
        if (logsEq >= 3 && !BotUtils.hasToolOfKind(bot, BotUtils.ToolKind.AXE)) {
            BotUtils.ensureOrCraftTool(level, bot, BotUtils.ToolKind.AXE, false);
        }

        // The target is refreshed when it is unset or when the block there is no longer a log,
        // e.g. someone else broke it.
        if (targetBlock == null || !level.getBlockState(targetBlock).is(BlockTags.LOGS)) {
            targetBlock = LumberjackTask.findUnclaimedLog(level, bot, 40, 18);
            if (targetBlock == null) {
                // If trapped underground (no sky, well below sea level),
                // head for the surface above, breaking through on the way.
                BlockPos cur = bot.blockPosition();
                // The bot counts as trapped when it cannot see the sky and is more than 4 blocks
                // below sea level; it then digs toward the heightmap surface above its own column.
                if (!level.canSeeSky(cur) && cur.getY() < level.getSeaLevel() - 4) {
                    BlockPos surf = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cur);
                    BotUtils.moveToWithBreaking(level, bot, surf, 3.0);
                } else if (phaseTimer % 50 == 0) {
                    // Wander along a 48-block circle to look for trees elsewhere
                    double rad = Math.toRadians(phaseTimer * 3 % 360);
                    int wx = cur.getX() + (int) (Math.cos(rad) * 48.0);
                    int wz = cur.getZ() + (int) (Math.sin(rad) * 48.0);
                    int wy = ContinentalPathPlanner.sampleOrEstimateSurfaceY(level, wx, wz, cur.getY());
                    BotUtils.smartMoveTo(level, bot, new BlockPos(wx, wy, wz), 4.0, false, true);
                }
                // The 2400-tick limit is only checked while no log can be found, and phaseTimer is
                // not reset by harvesting, so after that time any tick without a log ends the
                // task.
                if (phaseTimer > 2400) {
                    bot.msgOwner("§cNo trees found anywhere in this world/biome to craft starter tools!");
                    fail();
                }
                return;
            }
            // Break time and progress are reset only when a new log is chosen, so progress on the
            // same log builds up across ticks.
            mineNeeded = BotUtils.breakTicks(level, targetBlock, bot);
            mineProgress = 0;
        }

        // The reach is squared: 32 allows about 5.66 blocks from the eyes to the log's center.
        approachAndHarvest(level, bot, targetBlock, 32.0);
    }

    private void tickPlaceCraftTable(ServerLevel level, LanrerexEntity bot) {
        // Find or place crafting table
        craftTablePos = BotUtils.findBlockSpiral(level, bot, 12, 3, s -> s.is(Blocks.CRAFTING_TABLE));
        if (craftTablePos != null) {
            placedOwnTable = false;
            advance(bot, Phase.CRAFT_WOOD_PICK, "Using nearby Crafting Table!");
            return;
        }

        if (!BotUtils.hasItem(bot, Items.CRAFTING_TABLE)) {
            // Planks are crafted first, then four are spent on the table; if not enough planks can
            // be made, the run falls back to CHOP_WOOD.
            if (BotUtils.craftPlanksFromLogs(bot, 4)) {
                BotUtils.consumeMatching(bot, s -> s.is(ItemTags.PLANKS), 4);
                bot.addToInventory(new ItemStack(Items.CRAFTING_TABLE));
            } else {
                advance(bot, Phase.CHOP_WOOD, "Need more logs for Crafting Table!");
                return;
            }
        }

        // Free spot with solid ground next to the bot
        BlockPos support = findAdjacentSupportedSpot(level, bot.blockPosition());

        // The table item is consumed only when a spot was found, because the && stops at a null
        // spot.
        if (support != null && bot.consumeOneItem(Items.CRAFTING_TABLE)) {
            level.setBlock(support, Blocks.CRAFTING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            craftTablePos = support;
            placedOwnTable = true;
            bot.swingMainHand();
            advance(bot, Phase.CRAFT_WOOD_PICK, "Placed Crafting Table!");
        } else {
            // Tunnel horizontally to find room
            stepTunnelOrStaircase(level, bot, false);
        }
    }

    private void tickCraftWoodPick(ServerLevel level, LanrerexEntity bot) {
        // A pickaxe from any source ends the phase early; the table is still picked up so it is
        // not left behind.
        if (BotUtils.hasAnyPickaxeTool(bot)) {
            // Pick up crafting table before leaving
            pickupPlacedTable(level, bot);
            advance(bot, Phase.MINE_STONE, "Pickaxe ready!");
            return;
        }

        // Must be near crafting table
        if (craftTablePos != null && !BotUtils.moveToWithBreaking(level, bot, craftTablePos, 3.5))
            return;

        bot.swingMainHand();
        // Crafting takes 20 ticks of arm swings; if the pickaxe cannot be made, the table is
        // recovered and the run goes back to CHOP_WOOD.
        if (++actionTimer >= 20) {
            actionTimer = 0;
            boolean crafted = BotUtils.ensureOrCraftTool(level, bot, BotUtils.ToolKind.PICKAXE, false);
            if (!crafted) {
                pickupPlacedTable(level, bot);
                advance(bot, Phase.CHOP_WOOD, "Need more wood for pickaxe & sticks!");
                return;
            }
            pickupPlacedTable(level, bot);
            advance(bot, Phase.MINE_STONE, "Crafted Wooden Pickaxe!");
        }
    }

    private void tickMineStone(ServerLevel level, LanrerexEntity bot) {
        // Counts every stone or cobble item variant, as classified by BotUtils.
        if (cobbleCount(bot) >= STONE_NEEDED) {
            advance(bot, Phase.CRAFT_STONE_PICK, "Mined " + cobbleCount(bot) + " cobblestone!");
            return;
        }

        // If no pickaxe is present and none can be crafted, the run drops back to gathering wood.
        if (!BotUtils.hasAnyPickaxeTool(bot) && !BotUtils.ensureOrCraftTool(level, bot, BotUtils.ToolKind.PICKAXE, false)) {
            advance(bot, Phase.CHOP_WOOD, "Pickaxe broke — gathering wood!");
            return;
        }

        // The target must still be a stone or cobble block; otherwise a new spiral search runs,
        // and if none is found the bot takes a descending staircase step.
        if (targetBlock == null || !isStoneRock(level.getBlockState(targetBlock))) {
            targetBlock = BotUtils.findBlockSpiral(level, bot, 16, 5, BeatGameTask::isStoneRock);
            if (targetBlock == null) {
                stepTunnelOrStaircase(level, bot, true);
                return;
            }
            mineNeeded = BotUtils.breakTicks(level, targetBlock, bot);
            mineProgress = 0;
        }

        // 25 is squared reach, i.e. 5 blocks from the eyes.
        approachAndHarvest(level, bot, targetBlock, 25.0);
    }

    /**
     * Each craft below is checked against the current counts, in order. With exactly 14 cobble:
     * pickaxe 14 to 11, axe 11 to 8, furnace 8 to 0.
     */
    private void tickCraftStoneGear(ServerLevel level, LanrerexEntity bot) {
        bot.swingMainHand();
        // Waits 20 ticks before crafting; the phase then always advances, even if some items could
        // not be made.
        if (++actionTimer < 20) return;
        actionTimer = 0;

        java.util.function.Predicate<ItemStack> cobble = BeatGameTask::isCobbleStack;
        // 3 cobble + 2 sticks per pickaxe/axe
        if (!BotUtils.hasItem(bot, Items.STONE_PICKAXE) && !BotUtils.hasItem(bot, Items.IRON_PICKAXE)
                && !BotUtils.hasItem(bot, Items.DIAMOND_PICKAXE)
                && BotUtils.countMatching(bot, cobble) >= 3
                && BotUtils.craftSticks(bot, 2)) {
            BotUtils.consumeMatching(bot, cobble, 3);
            BotUtils.consumeMatching(bot, s -> s.is(Items.STICK), 2);
            bot.addToInventory(new ItemStack(Items.STONE_PICKAXE));
        }
        if (!BotUtils.hasItem(bot, Items.STONE_AXE) && BotUtils.countMatching(bot, cobble) >= 3
                && BotUtils.craftSticks(bot, 2)) {
            BotUtils.consumeMatching(bot, cobble, 3);
            BotUtils.consumeMatching(bot, s -> s.is(Items.STICK), 2);
            bot.addToInventory(new ItemStack(Items.STONE_AXE));
        }
        // 8 cobble -> furnace (needed to smelt raw iron 1:1!)
        if (!BotUtils.hasItem(bot, Items.FURNACE) && BotUtils.countMatching(bot, cobble) >= 8) {
            BotUtils.consumeMatching(bot, cobble, 8);
            bot.addToInventory(new ItemStack(Items.FURNACE));
        }

        // Equips the best weapon now, since the stone axe may be the best the bot has.
        bot.equipBestWeapon();
        advance(bot, Phase.MINE_IRON, "Crafted Stone Pickaxe, Stone Axe & Furnace!");
    }

    private void tickMineIron(ServerLevel level, LanrerexEntity bot) {
        // Raw iron, iron ore items and ingots all count toward the ten needed.
        int totalIron = rawIronCount(bot) + BotUtils.countItem(bot, Items.IRON_INGOT);
        if (totalIron >= IRON_NEEDED) {
            // The phase goes to SMELT_IRON only when raw material remains; ingots alone go
            // straight to crafting.
            advance(bot, rawIronCount(bot) > 0 ? Phase.SMELT_IRON : Phase.CRAFT_IRON_PICK,
                    "Collected " + totalIron + "x iron!");
            return;
        }

        if (!BotUtils.hasAnyPickaxeTool(bot) && !BotUtils.ensureOrCraftTool(level, bot, BotUtils.ToolKind.PICKAXE, false)) {
            advance(bot, Phase.CHOP_WOOD, "Need replacement pickaxe!");
            return;
        }

        // Coal ore is also targeted while the bot has fewer than two coal and fewer than two
        // log-equivalents, so smelting has fuel.
        final boolean needCoal = BotUtils.countItem(bot, Items.COAL) < 2 && woodLogsEquivalent(bot) < 2;

        // Unlike the other mining phases, the target is only replaced once its block is gone, so
        // an ore that turns into another non-air block is still mined.
        if (targetBlock == null || level.isEmptyBlock(targetBlock)) {
            targetBlock = BotUtils.findBlockSpiral(level, bot, 16, 5,
                    st -> ModdedWorldAdapter.matchesTargetOre(st, MineTask.TargetOre.IRON)
                       || (needCoal && ModdedWorldAdapter.matchesTargetOre(st, MineTask.TargetOre.COAL)));
            if (targetBlock == null) {
                // Above Y 16 the bot stairs downward; at or below it, it tunnels sideways.
                boolean descend = bot.getBlockY() > 16;
                stepTunnelOrStaircase(level, bot, descend);
                return;
            }
            mineNeeded = BotUtils.breakTicks(level, targetBlock, bot);
            mineProgress = 0;
        }

        approachAndHarvest(level, bot, targetBlock, 25.0);
    }

    /**
     * SMELT_IRON — smelts raw iron 1:1, each item burning fuel from the
     * inventory, at a nearby furnace or one the bot places itself
     * (crafted from cobble if needed).
     */
    private void tickSmeltIron(ServerLevel level, LanrerexEntity bot) {
        // actionTimer counts ticks toward the next smelted item (survival) or toward the 80-tick
        // sweep (other modes).
        actionTimer++;

        // Runs once per smelt session: resets the ingot count, then finds a furnace or blast
        // furnace within the search area, or crafts and places one.
        if (!smeltIronInitialized) {
            smeltIronInitialized = true;
            smeltIronProduced = 0;
            placedOwnFurnace = false;

            furnacePos = BotUtils.findBlockSpiral(level, bot, 8, 2,
                    s -> s.is(Blocks.FURNACE) || s.is(Blocks.BLAST_FURNACE));
            if (furnacePos == null) {
                // cobble -> furnace item -> place block
                if (!BotUtils.hasItem(bot, Items.FURNACE) && cobbleCount(bot) >= 8) {
                    BotUtils.consumeMatching(bot, BeatGameTask::isCobbleStack, 8);
                    bot.addToInventory(new ItemStack(Items.FURNACE));
                }
                BlockPos support = findAdjacentSupportedSpot(level, bot.blockPosition());
                if (support != null && bot.consumeOneItem(Items.FURNACE)) {
                    level.setBlock(support, Blocks.FURNACE.defaultBlockState(), Block.UPDATE_ALL);
                    furnacePos = support;
                    placedOwnFurnace = true;
                }
            }
            bot.msgOwner("Smelting raw iron 1:1 in furnace...");
        }

        // The bot keeps walking to the furnace each tick; smelting below does not wait for
        // arrival.
        if (furnacePos != null) {
            BotUtils.moveToWithBreaking(level, bot, furnacePos, 3.0);
        }
        if (actionTimer % 20 == 0) {
            bot.swingMainHand();
        }

        java.util.function.Predicate<ItemStack> rawIron = s -> s.is(Items.RAW_IRON)
                || s.is(Items.IRON_ORE) || s.is(Items.DEEPSLATE_IRON_ORE);

        // In survival mode each item takes the time computed by SurvivalParityLogic for this
        // furnace type, and the session ends as soon as the furnace is missing or unloaded or the
        // raw iron runs out.
        if (bot.isSurvivalPlayerMode()) {
            int available = BotUtils.countMatching(bot, rawIron);
            boolean hasFurnace = furnacePos != null
                    && level.isLoaded(furnacePos)
                    && (level.getBlockState(furnacePos).is(Blocks.FURNACE)
                        || level.getBlockState(furnacePos).is(Blocks.BLAST_FURNACE));

            if (!hasFurnace || available <= 0) {
                finishBeatGameIronSmelt(level, bot);
                return;
            }

            final int perItemTicks = com.lanrerex.ai.SurvivalParityLogic.computeSurvivalSmeltTicks(
                    level.getBlockState(furnacePos).is(Blocks.BLAST_FURNACE),
                    false,
                    false,
                    true,
                    false);
            // actionTimer accumulates ticks until one item's smelt time has passed, then restarts
            // at 0 for the next item.
            if (actionTimer < perItemTicks) {
                return;
            }
            actionTimer = 0;

            // Fuel is drawn before the raw iron, so running out of fuel leaves the remaining raw
            // iron in the inventory.
            if (!consumeOneBeatGameFuelHalfUnits(bot)) {
                bot.msgOwner("§eOut of fuel while smelting iron — keeping remaining raw iron!");
                finishBeatGameIronSmelt(level, bot);
                return;
            }

            if (BotUtils.consumeMatching(bot, rawIron, 1) == 1) {
                bot.addToInventory(new ItemStack(Items.IRON_INGOT, 1));
                smeltIronProduced++;
            }

            // The session ends right after the last raw item is smelted, with no wait for another
            // interval.
            if (BotUtils.countMatching(bot, rawIron) <= 0) {
                finishBeatGameIronSmelt(level, bot);
            }
            return;
        }

        // Give furnace ~4 real seconds, then sweep inventory 1:1
        if (actionTimer >= 80) {
            int available = BotUtils.countMatching(bot, rawIron);
            if (available > 0) {
                // smeltIronProduced starts at 0 for the session, so for 10 raw iron at most 10
                // items are converted.
                while (smeltIronProduced < available
                        && consumeOneBeatGameFuelHalfUnits(bot)
                        && BotUtils.consumeMatching(bot, rawIron, 1) == 1) {
                    bot.addToInventory(new ItemStack(Items.IRON_INGOT, 1));
                    smeltIronProduced++;
                }
            }
            finishBeatGameIronSmelt(level, bot);
        }
    }

    private void finishBeatGameIronSmelt(ServerLevel level, LanrerexEntity bot) {
        // Retrieve bot-placed furnace back into its inventory if empty
        if (placedOwnFurnace && furnacePos != null
                && level.getBlockState(furnacePos).is(Blocks.FURNACE)) {
            // The furnace is broken and returned as an item only if it has no container block
            // entity or its container is empty; either way ownership is dropped.
            if (!(level.getBlockEntity(furnacePos) instanceof net.minecraft.world.Container c) || c.isEmpty()) {
                level.destroyBlock(furnacePos, false, bot);
                bot.addToInventory(new ItemStack(Items.FURNACE));
            }
            placedOwnFurnace = false;
        }
        // Clearing these lets a later SMELT_IRON pass (after MINE_IRON loops back) set up a fresh
        // session.
        furnacePos = null;
        smeltIronInitialized = false;
        actionTimer = 0;
        advance(bot, Phase.CRAFT_IRON_PICK, "Smelted " + smeltIronProduced + "x Iron Ingots!");
    }

    /** Burns fuel for one smelted item (2 half-units); returns false when out of fuel. */
    private boolean consumeOneBeatGameFuelHalfUnits(LanrerexEntity bot) {
        // Fuel items are burned until at least 2 half-units are banked, with preference in this
        // order: coal block 160, coal or charcoal 16, blaze rod 24, plank 3, stick 1. Two planks
        // give 6, which covers three items.
        while (smeltIronFuelHalfUnits < 2) {
            if (bot.consumeOneItem(Items.COAL_BLOCK)) {
                smeltIronFuelHalfUnits += 160;
            } else if (BotUtils.consumeMatching(bot, s -> s.is(Items.COAL) || s.is(Items.CHARCOAL), 1) == 1) {
                smeltIronFuelHalfUnits += 16;
            } else if (bot.consumeOneItem(Items.BLAZE_ROD)) {
                smeltIronFuelHalfUnits += 24;
            } else {
                // When no planks are present, two are crafted from logs first so logs can still
                // act as fuel.
                if (BotUtils.countTagItems(bot, ItemTags.PLANKS) <= 0) {
                    BotUtils.craftPlanksFromLogs(bot, 2);
                }
                if (BotUtils.consumeMatching(bot, s -> s.is(ItemTags.PLANKS), 1) == 1) {
                    smeltIronFuelHalfUnits += 3;
                } else if (bot.consumeOneItem(Items.STICK)) {
                    smeltIronFuelHalfUnits += 1;
                } else {
                    return false;
                }
            }
        }
        // Any surplus stays in smeltIronFuelHalfUnits for the next item or the next session.
        smeltIronFuelHalfUnits -= 2;
        return true;
    }

    /**
     * Crafts in a fixed order of priority against the current ingot count. With 10 ingots and one
     * flint: pickaxe 10 to 7, shield 7 to 6, bucket 6 to 3, sword 3 to 1, flint and steel 1 to 0.
     */
    private void tickCraftIronGear(ServerLevel level, LanrerexEntity bot) {
        bot.swingMainHand();
        // Waits 25 ticks of arm swings; the phase then advances whether or not each craft
        // succeeded.
        if (++actionTimer < 25) return;
        actionTimer = 0;

        // Iron Pickaxe: 3 iron + 2 sticks
        if (!BotUtils.hasItem(bot, Items.IRON_PICKAXE) && !BotUtils.hasItem(bot, Items.DIAMOND_PICKAXE)
                && BotUtils.countItem(bot, Items.IRON_INGOT) >= 3 && BotUtils.craftSticks(bot, 2)) {
            BotUtils.consumeMatching(bot, s -> s.is(Items.IRON_INGOT), 3);
            BotUtils.consumeMatching(bot, s -> s.is(Items.STICK), 2);
            bot.addToInventory(new ItemStack(Items.IRON_PICKAXE));
        }
        // Shield: 1 iron + 6 planks
        if (!BotUtils.hasItem(bot, Items.SHIELD) && BotUtils.countItem(bot, Items.IRON_INGOT) >= 1
                && BotUtils.craftPlanksFromLogs(bot, 6)) {
            BotUtils.consumeMatching(bot, s -> s.is(Items.IRON_INGOT), 1);
            BotUtils.consumeMatching(bot, s -> s.is(ItemTags.PLANKS), 6);
            bot.addToInventory(new ItemStack(Items.SHIELD));
        }
        // Bucket: 3 iron (filled with water later)
        if (!BotUtils.hasItem(bot, Items.WATER_BUCKET) && !BotUtils.hasItem(bot, Items.BUCKET)
                && BotUtils.countItem(bot, Items.IRON_INGOT) >= 3) {
            BotUtils.consumeMatching(bot, s -> s.is(Items.IRON_INGOT), 3);
            bot.addToInventory(new ItemStack(Items.BUCKET));
        }
        // Backup iron sword
        if (!BotUtils.hasItem(bot, Items.IRON_SWORD) && !BotUtils.hasItem(bot, Items.DIAMOND_SWORD)
                && BotUtils.countItem(bot, Items.IRON_INGOT) >= 2 && BotUtils.craftSticks(bot, 1)) {
            BotUtils.consumeMatching(bot, s -> s.is(Items.IRON_INGOT), 2);
            BotUtils.consumeMatching(bot, s -> s.is(Items.STICK), 1);
            bot.addToInventory(new ItemStack(Items.IRON_SWORD));
        }
        // Flint & steel: 1 iron + 1 flint, used to light the portal
        if (!BotUtils.hasItem(bot, Items.FLINT_AND_STEEL)
                && BotUtils.countItem(bot, Items.IRON_INGOT) >= 1
                && BotUtils.countItem(bot, Items.FLINT) >= 1) {
            BotUtils.consumeMatching(bot, s -> s.is(Items.IRON_INGOT), 1);
            BotUtils.consumeMatching(bot, s -> s.is(Items.FLINT), 1);
            bot.addToInventory(new ItemStack(Items.FLINT_AND_STEEL));
        }

        // Tries to fill the new bucket at once if water is nearby; the water bucket is later used
        // to make obsidian from lava.
        tryFillWaterBucket(level, bot);
        // Puts on any armor or shield just crafted before heading down.
        bot.syncArmorAndOffhand();
        bot.equipBestWeapon();
        advance(bot, Phase.MINE_DIAMOND, "Iron gear ready — descending to Y=-56 for Diamonds!");
    }

    private void tickMineDiamond(ServerLevel level, LanrerexEntity bot) {
        // Checked every tick, so a bucket fills as soon as water comes within range during the
        // descent.
        tryFillWaterBucket(level, bot);

        // A diamond pickaxe already in hand skips both diamond mining and diamond crafting.
        if (BotUtils.hasItem(bot, Items.DIAMOND_PICKAXE)) {
            advance(bot, Phase.MINE_OBSIDIAN, "Diamond Pickaxe already equipped!");
            return;
        }

        int diamonds = BotUtils.countItem(bot, Items.DIAMOND);
        if (diamonds >= DIAMOND_NEEDED) {
            advance(bot, Phase.CRAFT_DIAMOND_GEAR, "Mined " + diamonds + "x Diamonds!");
            return;
        }

        // A missing pickaxe that cannot be crafted sends the run back to MINE_IRON rather than
        // CHOP_WOOD.
        if (!BotUtils.hasAnyPickaxeTool(bot) && !BotUtils.ensureOrCraftTool(level, bot, BotUtils.ToolKind.PICKAXE, false)) {
            advance(bot, Phase.MINE_IRON, "Need iron pickaxe for diamonds!");
            return;
        }

        if (targetBlock == null || !ModdedWorldAdapter.matchesTargetOre(level.getBlockState(targetBlock), MineTask.TargetOre.DIAMOND)) {
            targetBlock = BotUtils.findBlockSpiral(level, bot, 16, 5,
                    st -> ModdedWorldAdapter.matchesTargetOre(st, MineTask.TargetOre.DIAMOND));
            if (targetBlock == null) {
                // The staircase stops at whichever is higher, -56 or 6 above the world floor; with
                // a floor at -64 that is max(-58, -56) = -56, below which the bot branch-mines
                // sideways.
                boolean descend = bot.getBlockY() > Math.max(level.getMinY() + 6, -56);
                stepTunnelOrStaircase(level, bot, descend);
                if (phaseTimer % 100 == 0) {
                    bot.msgOwner(descend ? "Descending staircase to Y=-56 (now Y=" + bot.getBlockY() + ")"
                            : "Branch-mining deepslate for Diamonds...");
                }
                return;
            }
            mineNeeded = BotUtils.breakTicks(level, targetBlock, bot);
            mineProgress = 0;
        }

        approachAndHarvest(level, bot, targetBlock, 25.0);
    }

    /**
     * Crafts tools from the mined diamonds, then spends any surplus on armor.
     */
    private void tickCraftDiamondGear(ServerLevel level, LanrerexEntity bot) {
        bot.swingMainHand();
        // Waits 30 ticks; actionTimer is left at 30 until the reset below.
        if (++actionTimer < 30) return;

        actionTimer = 0;

        if (!BotUtils.hasItem(bot, Items.DIAMOND_PICKAXE) && BotUtils.countItem(bot, Items.DIAMOND) >= 3 && BotUtils.craftSticks(bot, 2)) {
            BotUtils.consumeMatching(bot, s -> s.is(Items.DIAMOND), 3);
            BotUtils.consumeMatching(bot, s -> s.is(Items.STICK), 2);
            bot.addToInventory(new ItemStack(Items.DIAMOND_PICKAXE));
        }
        if (!BotUtils.hasItem(bot, Items.DIAMOND_SWORD) && BotUtils.countItem(bot, Items.DIAMOND) >= 2 && BotUtils.craftSticks(bot, 1)) {
            BotUtils.consumeMatching(bot, s -> s.is(Items.DIAMOND), 2);
            BotUtils.consumeMatching(bot, s -> s.is(Items.STICK), 1);
            bot.addToInventory(new ItemStack(Items.DIAMOND_SWORD));
        }
        // Spare diamonds go into armor for the final fight
        if (BotUtils.countItem(bot, Items.DIAMOND) >= 8) {
            BotUtils.consumeMatching(bot, s -> s.is(Items.DIAMOND), 8);
            bot.addToInventory(new ItemStack(Items.DIAMOND_CHESTPLATE));
        }
        if (BotUtils.countItem(bot, Items.DIAMOND) >= 7) {
            BotUtils.consumeMatching(bot, s -> s.is(Items.DIAMOND), 7);
            bot.addToInventory(new ItemStack(Items.DIAMOND_LEGGINGS));
        }
        if (BotUtils.countItem(bot, Items.DIAMOND) >= 5) {
            BotUtils.consumeMatching(bot, s -> s.is(Items.DIAMOND), 5);
            bot.addToInventory(new ItemStack(Items.DIAMOND_HELMET));
        }
        if (BotUtils.countItem(bot, Items.DIAMOND) >= 4) {
            BotUtils.consumeMatching(bot, s -> s.is(Items.DIAMOND), 4);
            bot.addToInventory(new ItemStack(Items.DIAMOND_BOOTS));
        }

        bot.syncArmorAndOffhand();
        bot.equipBestWeapon();
        // The XP and the broadcast happen even if the diamond crafts failed, because they are not
        // gated on the crafting results.
        bot.addXp(40);
        broadcast(level, bot, "§b⚔ Forged Diamond Pickaxe & Sword from mined Diamonds!");
        advance(bot, Phase.MINE_OBSIDIAN, "Diamond gear equipped — harvesting 10x Obsidian!");
    }

    /**
     * MINE OBSIDIAN — mines nearby obsidian, or turns a lava source into
     * obsidian with the water bucket, otherwise digs down to look for more.
     */
    private void tickMineObsidian(ServerLevel level, LanrerexEntity bot) {
        // Counts obsidian items only; blocks placed in a frame no longer count.
        int obs = BotUtils.countItem(bot, Items.OBSIDIAN);
        if (obs >= OBSIDIAN_NEEDED) {
            advance(bot, Phase.BUILD_PORTAL, "Collected " + obs + "x Obsidian!");
            return;
        }

        tryFillWaterBucket(level, bot);

        // The target is dropped once its block is no longer obsidian; the search area is larger
        // than in the ore phases (24 and 8).
        if (targetBlock == null || !level.getBlockState(targetBlock).is(Blocks.OBSIDIAN)) {
            targetBlock = BotUtils.findBlockSpiral(level, bot, 24, 8, s -> s.is(Blocks.OBSIDIAN));
            if (targetBlock == null) {
                // Use lavacast if water bucket is available and we found a lava source
                BlockPos lavaPos = BotUtils.isUltraWarm(level) ? null
                        : BotUtils.findBlockSpiral(level, bot, 24, 8,
                                s -> s.getFluidState().is(FluidTags.LAVA) && s.getFluidState().isSource());
                // The bot walks to the block above the lava; once it arrives and that block is
                // air, the lava source becomes obsidian and is set as the mining target. The water
                // bucket itself is not used up.
                if (lavaPos != null && BotUtils.hasItem(bot, Items.WATER_BUCKET)) {
                    if (BotUtils.moveToWithBreaking(level, bot, lavaPos.above(), 4.5)) {
                        BlockPos pourPos = lavaPos.above();
                        if (level.isEmptyBlock(pourPos)) {
                            level.setBlock(lavaPos, Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
                            level.playSound(null, lavaPos, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.9f, 1.0f);
                            targetBlock = lavaPos;
                            mineNeeded = BotUtils.breakTicks(level, lavaPos, bot);
                            mineProgress = 0;
                        }
                    }
                    return;
                }
                // Without obsidian or usable lava, the bot stairs down to Y -52, then tunnels
                // sideways.
                boolean descend = bot.getBlockY() > -52;
                stepTunnelOrStaircase(level, bot, descend);
                return;
            }
            mineNeeded = BotUtils.breakTicks(level, targetBlock, bot);
            mineProgress = 0;
        }

        approachAndHarvest(level, bot, targetBlock, 25.0);
    }

    /**
     * BUILD_PORTAL — uses an existing portal nearby if there is one; otherwise
     * clears space two blocks east of the bot, places the 10 obsidian of a
     * 4-wide x 5-tall frame (local X = 0..3, Y = 0..4, Z = 0) one by one,
     * lights the inner 2x3 and records the position for the return trip.
     */
    private void tickBuildPortal(ServerLevel level, LanrerexEntity bot) {
        // Any lit Nether portal nearby is reused; its position is kept for the return trip.
        BlockPos existingPortal = BotUtils.findBlockSpiral(level, bot, 16, 5, s -> s.is(Blocks.NETHER_PORTAL));
        if (existingPortal != null) {
            overworldPortalPos = existingPortal.immutable();
            advance(bot, Phase.ENTER_NETHER, "Found active Nether Portal!");
            return;
        }

        // The obsidian check runs only before the build starts, because the count drops as blocks
        // are placed.
        if (actionTimer == 0 && BotUtils.countItem(bot, Items.OBSIDIAN) < OBSIDIAN_NEEDED) {
            advance(bot, Phase.MINE_OBSIDIAN, "Need 10x Obsidian for Nether Portal!");
            return;
        }

        // actionTimer drives the build: tick 1 clears the site, ticks 2 to 41 place obsidian, 42
        // to 45 wait, and 46 ignites.
        actionTimer++;
        // Step 1 — Determine permanent overworld portal base and clear 4x5x3 volume + foundation cobblestone
        if (actionTimer == 1) {
            // Place base 2 blocks east so inner frame spans X = 0..3 at Z = 0
            overworldPortalPos = bot.blockPosition().offset(2, 0, 0);
            for (int x = 0; x <= 3; x++) {
                for (int y = 0; y <= 4; y++) {
                    for (int z = -1; z <= 1; z++) {
                        BlockPos clearPos = overworldPortalPos.offset(x, y, z);
                        if (!level.isEmptyBlock(clearPos) && BotUtils.isBreakable(level, clearPos)) {
                            BotUtils.harvestBlockToInventory(level, bot, clearPos);
                        }
                    }
                }
                // Lay cobblestone under the 4-wide frame base
                BlockPos floor = overworldPortalPos.offset(x, -1, 0);
                // The floor is only filled with plain cobblestone, and only where the block is
                // empty.
                if (level.isEmptyBlock(floor) && bot.consumeOneItem(Items.COBBLESTONE)) {
                    level.setBlock(floor, Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
            broadcast(level, bot, "Building 10-Obsidian Speedrunner Nether Portal!");
        }

        // Frame ring layout (10 positions, order: bottom → sides → top):
        //   [1,0,0]           bottom-1
        //   [2,0,0]           bottom-2
        //   [0,1,0]           left-1
        //   [0,2,0]           left-2
        //   [0,3,0]           left-3
        //   [3,1,0]           right-1
        //   [3,2,0]           right-2
        //   [3,3,0]           right-3
        //   [1,4,0]           top-1
        //   [2,4,0]           top-2
        // Corners [0,0], [3,0], [0,4], [3,4] are left genuinely empty.
        final int[][] obsRing = {
            {1,0},{2,0},{0,1},{0,2},{0,3},{3,1},{3,2},{3,3},{1,4},{2,4}
        };

        // Place one obsidian every 4 ticks (~0.2s) for a real block-placement feel
        int idx = (actionTimer - 2) / 4;
        if (actionTimer >= 2 && idx >= 0 && idx < obsRing.length) {
            if ((actionTimer - 2) % 4 == 0) {
                BlockPos bp = overworldPortalPos.offset(obsRing[idx][0], obsRing[idx][1], 0);
                // A block whose item cannot be consumed is skipped, and the build continues with
                // the next slot.
                if (bot.consumeOneItem(Items.OBSIDIAN)) {
                    level.setBlock(bp, Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
                    level.playSound(null, bp, SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 0.9f, 0.9f);
                    BotUtils.facePos(bot, bp);
                    bot.swingMainHand();
                }
            }
            // Ticks between placements return here, so ignition cannot run until idx passes the
            // ring length.
            return;
        }

        // All obsidian placed: ignite inner 2x3 volume (x=1..2, y=1..3, z=0)
        if (actionTimer >= obsRing.length * 4 + 6) {
            ItemStack flintSteel = bot.getBotInventory().stream()
                    .filter(s -> s.is(Items.FLINT_AND_STEEL)).findFirst().orElse(ItemStack.EMPTY);
            if (!flintSteel.isEmpty()) {
                // Flint and steel takes one point of durability; without it, one fire charge is
                // consumed. The six inner cells are then set to portal blocks on the X axis,
                // matching a frame that spans along X.
                BotUtils.damageInventoryTool(level, bot, flintSteel, 1);
            } else {
                bot.consumeOneItem(Items.FIRE_CHARGE);
            }
            BlockState portalState = Blocks.NETHER_PORTAL.defaultBlockState()
                    .setValue(NetherPortalBlock.AXIS, Direction.Axis.X);
            for (int px = 1; px <= 2; px++) {
                for (int py = 1; py <= 3; py++) {
                    level.setBlock(overworldPortalPos.offset(px, py, 0), portalState, Block.UPDATE_ALL);
                }
            }
            level.playSound(null, overworldPortalPos, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS, 1.0f, 1.0f);
            actionTimer = 0;
            advance(bot, Phase.ENTER_NETHER, "Nether Portal ignited — stepping into the Nether!");
        }
    }

    /**
     * ENTER_NETHER — transfers to the Nether onto a safe landing spot next to
     * a freshly built return portal. The bot first walks to within 3 blocks of
     * the portal frame, for at most 80 ticks.
     */
    private void tickEnterNether(ServerLevel level, LanrerexEntity bot) {
        // Also catches a bot that has already crossed over, e.g. through a real portal.
        if (level.dimension() == Level.NETHER) {
            advance(bot, Phase.FIND_FORTRESS, "Arrived in The Nether!");
            return;
        }

        MinecraftServer server = level.getServer();
        // A server without a Nether level ends the task.
        ServerLevel nether = server != null ? server.getLevel(Level.NETHER) : null;
        if (nether == null) {
            bot.msgOwner("§cThe Nether dimension is disabled on this server!");
            fail();
            return;
        }

        // Navigate to the portal frame first (within 3 blocks)
        final double PORTAL_TRIGGER_R2 = 9.0;
        // For up to 80 ticks the bot walks toward the inner portal cell; after that the transfer
        // happens wherever it stands.
        if (overworldPortalPos != null
                && bot.blockPosition().distSqr(overworldPortalPos) > PORTAL_TRIGGER_R2
                && phaseTimer < 80) {
            BotUtils.moveToWithBreaking(level, bot, overworldPortalPos.offset(1, 1, 0), 2.0);
            return;
        }

        // Nether landing spot: overworld coordinates / 8
        int netherX = net.minecraft.util.Mth.floor(bot.getX() / 8.0);
        int netherZ = net.minecraft.util.Mth.floor(bot.getZ() / 8.0);
        BlockPos rawDest = new BlockPos(netherX, 64, netherZ);

        // Pre-load the Nether chunk and find or build a safe place to stand
        keepChunkLoaded(nether, rawDest);
        // The landing spot is found or built and given a return portal before the transfer, so the
        // bot arrives with both in place.
        BlockPos safeNether = findSafeNetherLanding(nether, rawDest);
        buildMiniReturnPortal(nether, safeNether);

        broadcast(level, bot, "§d✦ Entered The Nether at [" + safeNether.toShortString() + "]!");
        // The phase is set directly instead of through advance, before the transfer, so the next
        // tick in the Nether runs the fortress search.
        phase = Phase.FIND_FORTRESS;
        phaseTimer = 0;
        actionTimer = 0;
        bot.transferToDimension(nether,
                safeNether.getX() + 0.5, safeNether.getY(), safeNether.getZ() + 0.5,
                bot.getYRot());
    }

    /** Returns a Y level in the Nether with solid ground + air above it. */
    private static BlockPos findSafeNetherLanding(ServerLevel nether, BlockPos target) {
        // Loading the chunk first makes the block reads below use generated terrain.
        nether.getChunk(target.getX() >> 4, target.getZ() >> 4);
        // Scans upward from 48 to 108 and takes the first cell with a solid, fluid-free floor and
        // two air blocks for the body.
        for (int y = 48; y <= 108; y++) {
            BlockPos p = new BlockPos(target.getX(), y, target.getZ());
            BlockState floor = nether.getBlockState(p.below());
            if (!floor.isAir() && floor.getFluidState().isEmpty()
                    && nether.isEmptyBlock(p) && nether.isEmptyBlock(p.above())) {
                return p;
            }
        }
        // Fallback: 3x3 netherrack pad at y=64
        BlockPos fallback = new BlockPos(target.getX(), 64, target.getZ());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                nether.setBlock(fallback.offset(dx, -1, dz), Blocks.NETHERRACK.defaultBlockState(), Block.UPDATE_ALL);
                // Clear up to 3 blocks above floor, leaving bedrock in place
                for (int dy = 0; dy <= 2; dy++) {
                    BlockPos airPos = fallback.offset(dx, dy, dz);
                    if (!nether.getBlockState(airPos).is(Blocks.BEDROCK)) {
                        nether.setBlock(airPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
        return fallback;
    }

    /**
     * Places a 10-obsidian 4x5 frame with a lit 2x3 portal 2 blocks east of
     * {@code near}, skipping bedrock and block entities.
     */
    private static void buildMiniReturnPortal(ServerLevel nether, BlockPos near) {
        // Uses the same ten-slot ring as the overworld build, placed all at once, then fills the
        // inner 2x3.
        BlockPos base = near.offset(2, 0, 0); // frame origin (bottom-left corner)
        // 4-wide x 5-tall ring: easiest to place all 10 obby then fill center
        int[][] obs = {{1,0},{2,0},{0,1},{0,2},{0,3},{3,1},{3,2},{3,3},{1,4},{2,4}};
        for (int[] o : obs) {
            BlockPos p = base.offset(o[0], o[1], 0);
            // Cells holding bedrock or a block entity are left untouched, so the frame can have
            // gaps there.
            if (!nether.getBlockState(p).is(Blocks.BEDROCK) && nether.getBlockEntity(p) == null) {
                nether.setBlock(p, Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        BlockState portalState2 = Blocks.NETHER_PORTAL.defaultBlockState()
                .setValue(NetherPortalBlock.AXIS, Direction.Axis.X);
        for (int px = 1; px <= 2; px++) {
            for (int py = 1; py <= 3; py++) {
                BlockPos p = base.offset(px, py, 0);
                if (!nether.getBlockState(p).is(Blocks.BEDROCK) && nether.getBlockEntity(p) == null) {
                    nether.setBlock(p, portalState2, Block.UPDATE_ALL);
                }
            }
        }
    }

    /**
     * FIND_FORTRESS — uses vanilla findNearestMapStructure on first entry to lock
     * a real fortress position, then walks to it.
     */
    private void tickFindFortress(ServerLevel level, LanrerexEntity bot) {
        // Out of the Nether, the run goes back to ENTER_NETHER.
        if (level.dimension() != Level.NETHER) {
            advance(bot, Phase.ENTER_NETHER, "Re-entering The Nether...");
            return;
        }

        // Already spotted Blazes — push straight to KILL_BLAZES
        if (!level.getEntitiesOfClass(Blaze.class,
                bot.getBoundingBox().inflate(28), LivingEntity::isAlive).isEmpty()) {
            advance(bot, Phase.KILL_BLAZES, "Spotted Blazes at Nether Fortress!");
            return;
        }

        // Vanilla structure locate — one-time call
        if (!fortressSearched) {
            fortressSearched = true;
            try {
                // Any exception in the lookup is swallowed, leaving fortressPos null and the
                // east-walking fallback active.
                Registry<Structure> reg = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
                Optional<Holder.Reference<Structure>> fortressHolder = reg.get(BuiltinStructures.FORTRESS);
                if (fortressHolder.isPresent()) {
                    // The located position's Y is replaced with 68; search radius 64, skipping no
                    // chunks that were already found.
                    Pair<BlockPos, Holder<Structure>> located = level.getChunkSource().getGenerator()
                            .findNearestMapStructure(level,
                                    HolderSet.direct((Holder) fortressHolder.get()),
                                    bot.blockPosition(), 64, false);
                    if (located != null) {
                        BlockPos raw = located.getFirst();
                        fortressPos = new BlockPos(raw.getX(), 68, raw.getZ());
                        bot.msgOwner("§6Located Nether Fortress at [" + fortressPos.toShortString() + "] — navigating!");
                    }
                }
            } catch (Exception ignored) {
            }
        }

        if (fortressPos != null) {
            double hDistSq = horizDistSq(bot.position(), fortressPos);
            // 400 is 20 squared; only horizontal distance counts.
            if (hDistSq <= 400) { // within ~20 blocks horizontal
                broadcast(level, bot, "§6Reached Nether Fortress! Hunting Blazes & Endermen!");
                advance(bot, Phase.KILL_BLAZES, "Arrived at Nether Fortress!");
                return;
            }
            // Walk toward fortress
            BotUtils.moveToWithBreaking(level, bot, fortressPos, 8.0);
        } else {
            // Fallback: head east in 48-block steps
            if (phaseTimer % 60 == 0) {
                BlockPos ahead = bot.blockPosition().offset(48, 0, 0);
                BotUtils.moveToWithBreaking(level, bot, ahead, 5.0);
            }
            if (phaseTimer > 600) {
                advance(bot, Phase.KILL_BLAZES, "Scanning Nether sectors for Blazes...");
            }
        }
    }

    /**
     * KILL_BLAZES_AND_PEARLS — hunts nearby blazes and endermen until both
     * item goals are met, or heads home once blaze rods are secured and the
     * search has run for a while.
     */
    private void tickKillBlazesAndPearls(ServerLevel level, LanrerexEntity bot) {
        int rods = BotUtils.countItem(bot, Items.BLAZE_ROD);
        int powder = BotUtils.countItem(bot, Items.BLAZE_POWDER);
        int pearls = BotUtils.countItem(bot, Items.ENDER_PEARL);
        int eyes = BotUtils.countItem(bot, Items.ENDER_EYE);
        // Everything is counted in blaze powder: a rod is worth 2 and each eye 1 already spent.
        // For example 4 rods, 2 powder and 2 eyes give 12, which is enough.
        boolean enoughBlaze = (rods * 2 + powder + eyes) >= BLAZE_RODS_NEEDED * 2;
        // Eyes count toward pearls too, since each eye holds one pearl.
        boolean enoughPearls = (pearls + eyes) >= PEARLS_NEEDED;

        if (enoughBlaze && enoughPearls) {
            advance(bot, Phase.CRAFT_EYES, "Collected Blaze Rods & Ender Pearls — returning to Overworld!");
            return;
        }

        // Engage Blazes
        List<Blaze> blazes = level.getEntitiesOfClass(Blaze.class,
                bot.getBoundingBox().inflate(36), LivingEntity::isAlive);
        // Blazes come before endermen; while blaze goal is unmet and one is near, the nearest is
        // engaged and the tick ends.
        if (!enoughBlaze && !blazes.isEmpty()) {
            Blaze target = blazes.stream()
                    .min(Comparator.comparingDouble(b -> b.distanceToSqr(bot)))
                    .orElse(blazes.get(0));
            // A target counts as done if engageTarget reports it or it is no longer alive, and
            // only then are nearby drops collected.
            boolean killed = combatEngine.engageTarget(level, bot, target, bot.getOwnerPlayer())
                    || !target.isAlive();
            if (killed) {
                BotUtils.collectNearby(level, bot, 8.0);
                bot.msgOwner("Blaze slain! Blaze Rods: "
                        + BotUtils.countItem(bot, Items.BLAZE_ROD)
                        + "/" + BLAZE_RODS_NEEDED);
            }
            return;
        }

        // Engage Endermen
        List<EnderMan> endermen = level.getEntitiesOfClass(EnderMan.class,
                bot.getBoundingBox().inflate(40), LivingEntity::isAlive);
        if (!enoughPearls && !endermen.isEmpty()) {
            EnderMan em = endermen.stream()
                    .min(Comparator.comparingDouble(e -> e.distanceToSqr(bot)))
                    .orElse(endermen.get(0));
            // The enderman is made hostile to the bot so it comes to fight instead of wandering
            // off.
            em.setTarget(bot);
            boolean killed = combatEngine.engageTarget(level, bot, em, bot.getOwnerPlayer())
                    || !em.isAlive();
            if (killed) {
                BotUtils.collectNearby(level, bot, 8.0);
                bot.msgOwner("Enderman slain! Ender Pearls: "
                        + BotUtils.countItem(bot, Items.ENDER_PEARL)
                        + "/" + PEARLS_NEEDED);
            }
            return;
        }

        // Nothing nearby — idle patrol near the fortress anchor
        if (phaseTimer % 50 == 0) {
            BlockPos anchor = fortressPos != null ? fortressPos : bot.blockPosition();
            double ang = Math.toRadians(phaseTimer * 4 % 360);
            BlockPos patrol = anchor.offset(
                    (int) (Math.cos(ang) * 24), 0, (int) (Math.sin(ang) * 24));
            BotUtils.moveToWithBreaking(level, bot, patrol, 4.0);
        }

        // Blaze rods secured but pearls still missing after a long search: head home
        if (enoughBlaze && phaseTimer > 1200) {
            advance(bot, Phase.CRAFT_EYES,
                    "Blaze Rods secured — heading back to Overworld to finish Ender Pearls & Eyes!");
        }
    }

    /** CRAFT_EYES — transfers back to the Overworld if needed, crafts Eyes of
     * Ender from blaze powder and pearls, and hunts Endermen for more pearls. */
    private void tickReturnAndCraftEyes(ServerLevel level, LanrerexEntity bot) {
        MinecraftServer server = level.getServer();
        ServerLevel overworld = server != null ? server.overworld() : null;

        // Return to Overworld if still in Nether
        if (overworld != null && level != overworld) {
            // Lands beside the recorded portal, or at the world respawn point if no portal was
            // recorded. The tick returns right after the transfer, so crafting happens on a tick
            // run in the Overworld.
            BlockPos dest = overworldPortalPos != null
                    ? BotUtils.findSafeSpawnPos(overworld, overworldPortalPos.offset(1, 0, 2))
                    : BotUtils.findSafeSpawnPos(overworld, overworld.getRespawnData().pos());
            keepChunkLoaded(overworld, dest);
            broadcast(level, bot, "Returning through Nether Portal to Overworld!");
            bot.transferToDimension(overworld,
                    dest.getX() + 0.5, dest.getY(), dest.getZ() + 0.5,
                    bot.getYRot());
            return;
        }

        // Craft Eyes of Ender
        while (BotUtils.countItem(bot, Items.BLAZE_ROD) > 0 && BotUtils.countItem(bot, Items.BLAZE_POWDER) < PEARLS_NEEDED) {
            if (bot.consumeOneItem(Items.BLAZE_ROD)) {
                bot.addToInventory(new ItemStack(Items.BLAZE_POWDER, 2));
            }
        }

        // Each eye uses one pearl and one powder; the loop runs while both remain.
        while (BotUtils.countItem(bot, Items.ENDER_PEARL) > 0 && BotUtils.countItem(bot, Items.BLAZE_POWDER) > 0) {
            if (bot.consumeOneItem(Items.ENDER_PEARL) && bot.consumeOneItem(Items.BLAZE_POWDER)) {
                bot.addToInventory(new ItemStack(Items.ENDER_EYE, 1));
            }
        }

        int eyes = BotUtils.countItem(bot, Items.ENDER_EYE);
        if (eyes >= 12) {
            broadcast(level, bot, "§a✦ Crafted " + eyes + "x Eyes of Ender! Triangulating Stronghold...");
            advance(bot, Phase.FIND_STRONGHOLD, "Eyes of Ender ready!");
            return;
        }

        // Seek more Endermen if we still don't have enough pearls
        List<EnderMan> endermen = level.getEntitiesOfClass(EnderMan.class,
                bot.getBoundingBox().inflate(48), LivingEntity::isAlive);
        // Targets the first enderman listed in range, not the nearest.
        if (!endermen.isEmpty()) {
            EnderMan em = endermen.get(0);
            em.setTarget(bot);
            combatEngine.engageTarget(level, bot, em, bot.getOwnerPlayer());
            BotUtils.collectNearby(level, bot, 8.0);
        } else if (eyes >= 4 && phaseTimer > 600) {
            // Proceed with however many eyes we have after giving up on Endermen for a while
            advance(bot, Phase.FIND_STRONGHOLD, "Proceeding with " + eyes + "x Eyes of Ender while hunting Endermen en route!");
        } else if (phaseTimer % 50 == 0) {
            double rad = Math.toRadians(phaseTimer * 3 % 360);
            int wx = bot.getBlockX() + (int) (Math.cos(rad) * 40);
            int wz = bot.getBlockZ() + (int) (Math.sin(rad) * 40);
            int wy = ContinentalPathPlanner.sampleOrEstimateSurfaceY(level, wx, wz, bot.getBlockY());
            BotUtils.smartMoveTo(level, bot, new BlockPos(wx, wy, wz), 4.0, false, true);
        }
    }

    /**
     * FIND_STRONGHOLD — locate real Stronghold using vanilla structure search +
     * horizontally walk toward it. Tunnels down only when close.
     */
    private void tickFindStronghold(ServerLevel level, LanrerexEntity bot) {
        // CRAFT_EYES handles the move back to the Overworld.
        if (level.dimension() != Level.OVERWORLD) {
            advance(bot, Phase.CRAFT_EYES, "Returning to Overworld to locate Stronghold...");
            return;
        }

        // While short of eyes and holding powder, a nearby enderman is fought first; a pearl and a
        // powder are then turned into an eye if both can be consumed.
        if (BotUtils.countItem(bot, Items.ENDER_EYE) < 12 && BotUtils.countItem(bot, Items.BLAZE_POWDER) > 0) {
            List<EnderMan> ems = level.getEntitiesOfClass(EnderMan.class, bot.getBoundingBox().inflate(24), LivingEntity::isAlive);
            if (!ems.isEmpty()) {
                ems.get(0).setTarget(bot);
                combatEngine.engageTarget(level, bot, ems.get(0), bot.getOwnerPlayer());
                if (bot.consumeOneItem(Items.ENDER_PEARL) && bot.consumeOneItem(Items.BLAZE_POWDER)) {
                    bot.addToInventory(new ItemStack(Items.ENDER_EYE, 1));
                }
                return;
            }
        }

        if (!strongholdSearched) {
            strongholdSearched = true;
            // One-shot lookup by the eye-of-ender structure tag, search radius 100; a null result
            // ends the task.
            BlockPos found = level.findNearestMapStructure(StructureTags.EYE_OF_ENDER_LOCATED, bot.blockPosition(), 100, false);
            if (found == null) {
                bot.msgOwner("§cNo Stronghold exists in this world generator!");
                fail();
                return;
            }
            // The target Y is the sampled surface, with 64 as the fallback.
            int surfY = ContinentalPathPlanner.sampleOrEstimateSurfaceY(
                    level, found.getX(), found.getZ(), 64);
            strongholdPos = new BlockPos(found.getX(), surfY, found.getZ());
            broadcast(level, bot, "§b✦ Eye of Ender locked onto Stronghold at ["
                    + found.getX() + ", " + found.getZ() + "]!");
        }

        if (strongholdPos == null) {
            fail();
            return;
        }

        // Any frame or lit portal block within reach of the search means the portal room is close
        // enough to switch to ENTER_END.
        BlockPos framePos = BotUtils.findBlockSpiral(level, bot, 20, 12,
                s -> s.is(Blocks.END_PORTAL_FRAME) || s.is(Blocks.END_PORTAL));
        if (framePos != null) {
            advance(bot, Phase.ENTER_END, "Located Stronghold Portal Room!");
            return;
        }

        double hDistSq = horizDistSq(bot.position(), strongholdPos);
        // Beyond 16 blocks horizontally (256 squared) the bot walks across the surface; within it,
        // it stairs down to Y 24 and then tunnels sideways looking for the room.
        if (hDistSq > 256) {
            // Travel toward stronghold over the surface
            if (phaseTimer % 120 == 0) {
                bot.msgOwner("Marching to Stronghold: " + (int) Math.sqrt(hDistSq) + "m remaining...");
            }
            BotUtils.moveToWithBreaking(level, bot, strongholdPos, 6.0);
        } else {
            // Close enough — probe downward for portal room
            boolean descend = bot.getBlockY() > 24;
            stepTunnelOrStaircase(level, bot, descend);
        }
    }

    /**
     * ENTER_END — fills portal frame and jumps into real End Portal.
     * The bot first walks to within 3 blocks of the portal, for at most 100 ticks.
     */
    private void tickEnterEnd(ServerLevel level, LanrerexEntity bot) {
        // The phase may already be KILL_DRAGON in the End if the transfer below ran on an earlier
        // tick.
        if (level.dimension() == Level.END) {
            advance(bot, Phase.KILL_DRAGON, "Entered The End!");
            return;
        }

        MinecraftServer server = level.getServer();
        ServerLevel endLevel = server != null ? server.getLevel(Level.END) : null;
        if (endLevel == null) {
            bot.msgOwner("§cThe End dimension is disabled on this server!");
            fail();
            return;
        }

        // Fill portal frame eyes one-by-one
        BlockPos unfilled = BotUtils.findBlockSpiral(level, bot, 16, 8,
                s -> s.is(Blocks.END_PORTAL_FRAME) && !s.getValue(EndPortalFrameBlock.HAS_EYE));
        if (unfilled != null) {
            if (!BotUtils.moveToWithBreaking(level, bot, unfilled, 4.0)) return;
            if (bot.consumeOneItem(Items.ENDER_EYE)) {
                BlockState updated = level.getBlockState(unfilled).setValue(EndPortalFrameBlock.HAS_EYE, true);
                level.setBlock(unfilled, updated, Block.UPDATE_ALL);
                level.playSound(null, unfilled, SoundEvents.END_PORTAL_FRAME_FILL,
                        SoundSource.BLOCKS, 1.0f, 1.0f);
                BotUtils.facePos(bot, unfilled);
                bot.swingMainHand();
            } else {
                // Running out of eyes mid-frame sends the run back to CRAFT_EYES.
                advance(bot, Phase.CRAFT_EYES, "Need more Eyes of Ender to finish Portal Frame!");
            }
            return;
        }

        // All frames filled — find or construct real End Portal block
        BlockPos anyFrame = BotUtils.findBlockSpiral(level, bot, 16, 8, s -> s.is(Blocks.END_PORTAL_FRAME));
        BlockPos activeEndPortal = BotUtils.findBlockSpiral(level, bot, 16, 8, s -> s.is(Blocks.END_PORTAL));

        // If no portal block exists, a center is tried two blocks from a frame in each horizontal
        // direction.
        if (activeEndPortal == null && anyFrame != null) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos centerCand = anyFrame.relative(d, 2);
                int filledAround = 0;
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockState st = level.getBlockState(centerCand.offset(dx, 0, dz));
                        if (st.is(Blocks.END_PORTAL_FRAME) && st.getValue(EndPortalFrameBlock.HAS_EYE)) {
                            filledAround++;
                        }
                    }
                }
                // A full ring has 12 frames: a 5x5 square minus its 4 corners and its inner 3x3.
                // Twelve filled frames inside the 5x5 around the candidate mark it as the center,
                // and the 3x3 there is filled with portal blocks.
                if (filledAround >= 12) {
                    for (int ix = -1; ix <= 1; ix++) {
                        for (int iz = -1; iz <= 1; iz++) {
                            level.setBlock(centerCand.offset(ix, 0, iz), Blocks.END_PORTAL.defaultBlockState(), Block.UPDATE_ALL);
                        }
                    }
                    level.playSound(null, centerCand, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 1.0f, 1.0f);
                    activeEndPortal = centerCand;
                    break;
                }
            }
        }

        if (activeEndPortal == null) {
            // With no portal found or built, the bot tunnels sideways to search further.
            stepTunnelOrStaircase(level, bot, false);
            return;
        }

        // Navigate to the portal (within 3 blocks) before triggering the transfer
        final double PORTAL_TRIGGER_R2 = 9.0;
        // For up to 100 ticks the bot walks toward the portal; after that the transfer happens
        // regardless of distance.
        if (bot.blockPosition().distSqr(activeEndPortal) > PORTAL_TRIGGER_R2 && phaseTimer < 100) {
            BotUtils.moveToWithBreaking(level, bot, activeEndPortal, 2.5);
            return;
        }

        // Load the End spawn area and build the obsidian platform before the transfer
        BlockPos endPlatform = ServerLevel.END_SPAWN_POINT;
        // Both the spawn platform and the island center chunk get tickets so the arrival area and
        // the fight area stay loaded.
        keepChunkLoaded(endLevel, endPlatform);
        keepChunkLoaded(endLevel, new BlockPos(0, 64, 0));
        // The platform is built below the spawn point before the transfer, and the bot arrives one
        // block above it facing yaw 90.
        EndPlatformFeature.createEndPlatform(endLevel, endPlatform.below(), true);

        broadcast(level, bot, "§5★ Jumping into The End Portal — Time to face the Ender Dragon!");
        // Set directly before the transfer, as in tickEnterNether, so the next tick runs the
        // dragon fight.
        phase = Phase.KILL_DRAGON;
        phaseTimer = 0;
        actionTimer = 0;
        bot.transferToDimension(endLevel,
                endPlatform.getX() + 0.5, endPlatform.getY() + 1.0, endPlatform.getZ() + 0.5,
                90f);
    }

    /**
     * KILL_DRAGON — destroys the End Crystals, spawns a dragon if none is
     * around and none was killed before, then fights it until it dies.
     */
    private void tickKillDragon(ServerLevel level, LanrerexEntity bot) {
        // A bot that leaves the End goes back to ENTER_END, which handles re-entry.
        if (level.dimension() != Level.END) {
            advance(bot, Phase.ENTER_END, "Returning to End Portal...");
            return;
        }

        actionTimer++;
        // Keep the dragon fight chunks loaded, refreshed once a second
        if (actionTimer % 20 == 1) {
            keepChunkLoaded(level, new BlockPos(0, 64, 0));
            keepChunkLoaded(level, new BlockPos(45, 64, 0));
        }

        // More than 65 blocks from the island center: head back toward it
        if (bot.getX() * bot.getX() + bot.getZ() * bot.getZ() > 65 * 65) {
            // Find a safe landing on the main island top near (40, 0)
            int landY = Math.max(58, level.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 40, 0));
            BotUtils.moveToWithBreaking(level, bot, new BlockPos(40, landY, 0), 5.0);
            return;
        }

        // Step 1 — Destroy End Crystals around the arena
        AABB arenaBox = new AABB(-128, 0, -128, 128, 256, 128);
        List<EndCrystal> crystals = level.getEntitiesOfClass(EndCrystal.class, arenaBox, Entity::isAlive);
        if (!crystals.isEmpty()) {
            EndCrystal nearestCrystal = crystals.stream()
                    .min(Comparator.comparingDouble(c -> c.distanceToSqr(bot)))
                    .orElse(crystals.get(0));
            double distSq = bot.distanceToSqr(nearestCrystal);
            // 20.25 is 4.5 squared; out of that range the bot walks closer, and in range it hits
            // the nearest crystal for 4 damage per tick.
            if (distSq > 20.25) {
                BotUtils.moveToWithBreaking(level, bot, nearestCrystal.blockPosition(), 4.2);
            } else {
                BotUtils.faceEntity(bot, nearestCrystal);
                bot.swingMainHand();
                nearestCrystal.hurtServer(level, bot.damageSources().mobAttack(bot), 4.0f);
                bot.msgOwner("§dDestroyed End Crystal! (" + Math.max(0, crystals.size() - 1) + " remaining)");
            }
            return;
        }

        // Step 2 — Find Ender Dragon
        AABB fullDragonBox = new AABB(-192, 0, -192, 192, 256, 192);
        // The dragon box is larger than the crystal box, and only a living dragon is taken.
        List<EnderDragon> dragons = level.getEntitiesOfClass(EnderDragon.class, fullDragonBox, e -> true);
        EnderDragon liveDragon = dragons.stream().filter(LivingEntity::isAlive).findFirst().orElse(null);

        EnderDragonFight fight = level.getDragonFight();

        // Spawn a dragon only if none is alive, none was engaged yet, the fight has
        // no earlier kill, and at least 80 ticks have passed in this phase.
        if (liveDragon == null && !engagedRealDragon && actionTimer >= 80
                && (fight == null || !fight.hasPreviouslyKilledDragon())) {
            EnderDragon spawned = EntityType.ENDER_DRAGON.create(level, EntitySpawnReason.EVENT);
            if (spawned != null) {
                spawned.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
                // Starts the spawned dragon circling at Y 110 above the center, with a random yaw.
                spawned.snapTo(0.5, 110.0, 0.5, level.getRandom().nextFloat() * 360F, 0f);
                level.addFreshEntity(spawned);
                liveDragon = spawned;
                engagedRealDragon = true;
                broadcast(level, bot, "§5" + botName(bot) + " awakened the Ender Dragon in The End!");
            }
        }

        if (liveDragon != null) {
            engagedRealDragon = true;
            double distSq = bot.distanceToSqr(liveDragon);

            // Within 7 blocks (49 squared) the bot jumps and strikes every 10 ticks with its
            // attack damage attribute, aimed at the dragon's head part.
            if (distSq <= 49) {
                bot.equipBestWeapon();
                BotUtils.faceEntity(bot, liveDragon);
                if (bot.onGround()) BotUtils.tryJump(bot);
                if (actionTimer % 10 == 0) {
                    bot.swingMainHand();
                    float dmg = (float) bot.getAttributeValue(Attributes.ATTACK_DAMAGE);
                    liveDragon.hurt(level, liveDragon.head,
                            bot.damageSources().mobAttack(bot), dmg);
                    bot.recordCrit();
                }
            } else {
                // Out of range, the combat engine drives the fight, and the bot stays within 12
                // blocks (144 squared) of the center surface.
                combatEngine.engageTarget(level, bot, liveDragon, bot.getOwnerPlayer());
                int centerSurface = Math.max(
                        60, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0));
                if (bot.blockPosition().distSqr(new BlockPos(0, centerSurface, 0)) > 144) {
                    BotUtils.moveToWithBreaking(level, bot, new BlockPos(0, centerSurface, 0), 5.0);
                }
            }

            if (actionTimer % 100 == 0) {
                // Every 100 ticks health is reported as a percentage; Math.max(1, ...) keeps the
                // divisor nonzero. For example 150 of 200 rounds to 75.
                int hpPct = Math.round(liveDragon.getHealth() / Math.max(1f, liveDragon.getMaxHealth()) * 100f);
                bot.msgOwner("§5Ender Dragon HP: §d" + hpPct + "%");
            }
            return;
        }

        // Dragon is dead — victory sequence
        if (engagedRealDragon || (fight != null && fight.hasPreviouslyKilledDragon() && actionTimer > 100)) {
            bot.recordKill();
            victory(level, bot);
            return;
        }

        // Waiting for fight to warm up — stand at portal plaza
        int centerSurface = Math.max(
                60, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0));
        BotUtils.moveToWithBreaking(level, bot, new BlockPos(0, centerSurface, 0), 4.0);
    }

    private void victory(ServerLevel level, LanrerexEntity bot) {
        broadcast(level, bot, "§6★★★ GAME BEATEN LEGITIMATELY! ★★★");
        broadcast(level, bot, "§e" + botName(bot) + " slew the Ender Dragon in The End!");
        // Rewards come before advance, whose VICTORY branch calls finish().
        bot.addXp(300);
        bot.setMood(LanrerexEntity.Mood.HAPPY, 24000);
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                bot.getX(), bot.getY() + 1.5, bot.getZ(), 80, 1.0, 1.2, 1.0, 0.3);
        advance(bot, Phase.VICTORY, "§6★ VICTORY! (+300 XP)");
    }

    // ------------------------------------------------------------------
    // BLOCK-BREAKING / HARVEST KERNEL
    // ------------------------------------------------------------------
    private void approachAndHarvest(ServerLevel level, LanrerexEntity bot, BlockPos pos, double reachSq) {
        // A missing or already-air block clears the target, so the caller picks a new one next
        // tick.
        if (pos == null || level.isEmptyBlock(pos)) {
            targetBlock = null;
            mineProgress = 0;
            return;
        }

        // Reach is measured from the eyes to the block center and compared squared; 25 means 5
        // blocks.
        double eyeDistSq = bot.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos));
        if (eyeDistSq > reachSq) {
            BotUtils.moveToWithBreaking(level, bot, pos, 3.2);
            // Out of reach, the bot walks closer, and every 160 ticks the target is dropped so a
            // closer one can be picked.
            if (phaseTimer % 160 == 0)
                targetBlock = null;
            return;
        }

        // Navigation stops so the bot stands still while it mines.
        bot.getNavigation().stop();
        BotUtils.facePos(bot, pos);
        bot.swingMainHand();

        // Show destroy block progress (10 stages)
        mineProgress++;
        // Progress maps to crack stages 0 to 9: with mineNeeded 30 and progress 15, 15 / 30 * 9 =
        // 4.5, stage 4.
        int stage = (int) Math.min(9, (float) mineProgress / Math.max(1, mineNeeded) * 9f);
        level.destroyBlockProgress(bot.getId(), pos, stage);

        if (mineProgress >= mineNeeded) {
            // Stage -1 clears the crack overlay before the block is harvested into the inventory.
            level.destroyBlockProgress(bot.getId(), pos, -1);
            BotUtils.harvestBlockToInventory(level, bot, pos);
            targetBlock = null;
            mineProgress = 0;
            BotUtils.collectNearby(level, bot, 5.0);
        }
    }

    /**
     * Take one staircase or horizontal step through terrain, harvesting
     * the blocks in the way, bridging a missing floor with spare blocks and
     * turning away from lava, bedrock or unloaded chunks.
     */
    private void stepTunnelOrStaircase(ServerLevel level, LanrerexEntity bot, boolean descend) {
        // One call makes at most one change: the bot turns, breaks a block or steps, so a tunnel
        // moves forward over many ticks.
        Direction dir = HORIZ[tunnelDir & 3];
        BlockPos cur = bot.blockPosition();

        BlockPos ahead = cur.relative(dir);
        BlockPos aheadHead = ahead.above();
        // When descending, the step lands one block lower, which makes a staircase; otherwise the
        // floor stays level.
        BlockPos stepDest = descend ? ahead.below() : ahead;
        BlockPos floorPos = stepDest.below();

        // Volume check + lava safety + bedrock bound stopper
        if (!level.isInWorldBounds(floorPos) || !level.isLoaded(ahead)
                || ModdedWorldAdapter.isScorchingFluid(level.getFluidState(aheadHead))
                || ModdedWorldAdapter.isScorchingFluid(level.getFluidState(ahead))
                || ModdedWorldAdapter.isScorchingFluid(level.getFluidState(stepDest))
                || level.getBlockState(stepDest).is(Blocks.BEDROCK)) {
            tunnelDir = (tunnelDir + 1) & 3;
            return;
        }

        // Proactively encapsulate adjacent flowing scorching fluid streams
        BotUtils.plugNearbyLava(level, bot, aheadHead);
        BotUtils.plugNearbyLava(level, bot, stepDest);

        // Clear head box
        if (!level.isEmptyBlock(aheadHead) && BotUtils.isBreakable(level, aheadHead)) {
            harvestTunnelBlock(level, bot, aheadHead);
            return;
        }
        // Clear body box
        if (!level.isEmptyBlock(ahead) && BotUtils.isBreakable(level, ahead)) {
            harvestTunnelBlock(level, bot, ahead);
            return;
        }
        // Clear descending forward body
        if (descend && !level.isEmptyBlock(stepDest) && BotUtils.isBreakable(level, stepDest)) {
            harvestTunnelBlock(level, bot, stepDest);
            return;
        }
        // Bridge any void floor under stepping position automatically
        if (level.isEmptyBlock(floorPos) || level.getBlockState(floorPos).canBeReplaced()) {
            for (net.minecraft.world.item.Item it : new net.minecraft.world.item.Item[] {
                    Items.COBBLESTONE, Items.COBBLED_DEEPSLATE, Items.DIRT, Items.NETHERRACK }) {
                if (bot.consumeOneItem(it)) {
                    level.setBlock(floorPos, net.minecraft.world.level.block.Block.byItem(it).defaultBlockState(), Block.UPDATE_ALL);
                    break;
                }
            }
        }
        // Steps toward the cell center at speed 1.15.
        bot.getMoveControl().setWantedPosition(stepDest.getX() + 0.5, stepDest.getY(), stepDest.getZ() + 0.5, 1.15);
    }

    private void harvestTunnelBlock(ServerLevel level, LanrerexEntity bot, BlockPos pos) {
        // Break time and progress are reset whenever the tunnel moves on to a new block. The
        // phases search targetBlock again each tick they tunnel, so the tunnel keeps its own.
        if (!pos.equals(tunnelBlock)) {
            tunnelBlock = pos;
            mineNeeded = BotUtils.breakTicks(level, pos, bot);
            mineProgress = 0;
        }
        // Same 5-block squared reach as the mining phases.
        approachAndHarvest(level, bot, pos, 25.0);
    }

    private void pickupPlacedTable(ServerLevel level, LanrerexEntity bot) {
        // The table is broken and returned only if the bot placed it and it is still a crafting
        // table; the position is cleared in every case.
        if (placedOwnTable && craftTablePos != null && level.getBlockState(craftTablePos).is(Blocks.CRAFTING_TABLE)) {
            level.destroyBlock(craftTablePos, false, bot);
            bot.addToInventory(new ItemStack(Items.CRAFTING_TABLE));
        }
        placedOwnTable = false;
        craftTablePos = null;
    }

    private static void tryFillWaterBucket(ServerLevel level, LanrerexEntity bot) {
        // Fills only when holding an empty bucket and no water bucket already; the source within
        // the small search area is removed and the bucket swapped for a full one.
        if (BotUtils.hasItem(bot, Items.BUCKET) && !BotUtils.hasItem(bot, Items.WATER_BUCKET)) {
            BlockPos water = BotUtils.findBlockSpiral(level, bot, 5, 3,
                    s -> s.getFluidState().is(FluidTags.WATER) && s.getFluidState().isSource());
            if (water != null && bot.consumeOneItem(Items.BUCKET)) {
                level.setBlock(water, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                bot.addToInventory(new ItemStack(Items.WATER_BUCKET));
                level.playSound(null, water, SoundEvents.BUCKET_FILL, SoundSource.PLAYERS, 0.9f, 1.0f);
            }
        }
    }

    /**
     * Checks the four horizontal neighbors in the plane's fixed order and returns the first free
     * or replaceable one whose block below is solid and holds no fluid; null if none qualifies.
     */
    private static BlockPos findAdjacentSupportedSpot(ServerLevel level, BlockPos origin) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos cand = origin.relative(dir);
            if ((level.isEmptyBlock(cand) || level.getBlockState(cand).canBeReplaced())
                    && !level.getBlockState(cand.below()).isAir()
                    && level.getFluidState(cand.below()).isEmpty()) {
                return cand;
            }
        }
        return null;
    }

    private static boolean isStoneRock(BlockState s) {
        // Any stone or cobble variant, as classified by BotUtils
        return BotUtils.isStoneOrCobbleBlock(s);
    }

    private static boolean isCobbleStack(ItemStack s) {
        // Any stone or cobble item, as classified by BotUtils
        return BotUtils.isStoneOrCobbleItem(s);
    }

    private int cobbleCount(LanrerexEntity bot) {
        return BotUtils.countMatching(bot, BeatGameTask::isCobbleStack);
    }

    private int rawIronCount(LanrerexEntity bot) {
        // Ore blocks picked up as items count as raw iron, both here and in the smelt predicate.
        return BotUtils.countMatching(bot, s -> s.is(Items.RAW_IRON)
                || s.is(Items.IRON_ORE) || s.is(Items.DEEPSLATE_IRON_ORE));
    }

    /**
     * Four planks count as one log, with integer division: 2 logs and 7 planks give 2 + 1 = 3.
     */
    private int woodLogsEquivalent(LanrerexEntity bot) {
        int logs = BotUtils.countTagItems(bot, ItemTags.LOGS);
        int planks = BotUtils.countTagItems(bot, ItemTags.PLANKS);
        return logs + planks / 4;
    }

    private static double horizDistSq(Vec3 a, BlockPos b) {
        // Compares against the block center and ignores Y, so height differences never affect
        // arrival checks.
        double dx = a.x - (b.getX() + 0.5);
        double dz = a.z - (b.getZ() + 0.5);
        return dx * dx + dz * dz;
    }

    /**
     * Resets the per-phase state every handler relies on; the fuel reserve, the tunnel heading and
     * the located positions persist.
     */
    private void advance(LanrerexEntity bot, Phase next, String msg) {
        phase = next;
        phaseTimer = 0;
        actionTimer = 0;
        commentTimer = 0;
        targetBlock = null;
        mineProgress = 0;
        bot.msgOwner(msg);
        // VICTORY also ends the task here, so the VICTORY case in tick() rarely runs.
        if (next == Phase.VICTORY) {
            finish();
        }
    }

    private void broadcast(ServerLevel level, LanrerexEntity bot, String msg) {
        // Sent to every online player, prefixed with the bot's name.
        level.getServer().getPlayerList().getPlayers()
                .forEach(p -> p.sendSystemMessage(Component.literal("[" + botName(bot) + "] " + msg)));
    }

    private String botName(LanrerexEntity bot) {
        // A custom name is used if set, otherwise "Lanrerex".
        return bot.getCustomName() != null ? bot.getCustomName().getString() : "Lanrerex";
    }

    private String phaseName() {
        return switch (phase) {
            case CHOP_WOOD -> "Chopping Wood";
            case CRAFT_TABLE -> "Crafting Table";
            case CRAFT_WOOD_PICK -> "Wooden Pickaxe";
            case MINE_STONE -> "Mining Stone";
            case CRAFT_STONE_PICK -> "Stone Gear & Furnace";
            case MINE_IRON -> "Mining Iron";
            case SMELT_IRON -> "Smelting Iron";
            case CRAFT_IRON_PICK -> "Iron Gear & Shield";
            case MINE_DIAMOND -> "Mining Diamonds";
            case CRAFT_DIAMOND_GEAR -> "Diamond Gear";
            case MINE_OBSIDIAN -> "Mining Obsidian";
            case BUILD_PORTAL -> "Nether Portal";
            case ENTER_NETHER -> "Entering Nether";
            case FIND_FORTRESS -> "Nether Fortress";
            case KILL_BLAZES -> "Blazes & Pearls";
            case CRAFT_EYES -> "Eyes of Ender";
            case FIND_STRONGHOLD -> "Stronghold";
            case ENTER_END -> "End Portal";
            case KILL_DRAGON -> "Ender Dragon";
            case VICTORY -> "VICTORY!";
        };
    }

    @Override
    public void cancel(LanrerexEntity bot) {
        // Clears the crack overlay on the current target so no partial break stays shown after
        // cancelling.
        super.cancel(bot);
        if (targetBlock != null && bot.level() instanceof ServerLevel sl) {
            sl.destroyBlockProgress(bot.getId(), targetBlock, -1);
        }
        targetBlock = null;
        bot.getNavigation().stop();
    }

    /**
     * Ordinals index COMMENTS, so new entries must be added in step with that table.
     */
    public enum Phase {
        CHOP_WOOD,
        CRAFT_TABLE,
        CRAFT_WOOD_PICK,
        MINE_STONE,
        CRAFT_STONE_PICK,
        MINE_IRON,
        SMELT_IRON,
        CRAFT_IRON_PICK,
        MINE_DIAMOND,
        CRAFT_DIAMOND_GEAR,
        MINE_OBSIDIAN,
        BUILD_PORTAL,
        ENTER_NETHER,
        FIND_FORTRESS,
        KILL_BLAZES,
        CRAFT_EYES,
        FIND_STRONGHOLD,
        ENTER_END,
        KILL_DRAGON,
        VICTORY
    }
}
