/*
 * Places the blocks of a named schematic around an origin, one step per tick. LOAD reads the file
 * into a list, SORT orders it bottom layer first, and NAVIGATE and PLACE then alternate on the
 * entry at index until the list runs out and DONE finishes. Every phase shares index, blocks and
 * deferCounts. Deferring an entry moves it later within its own layer and leaves index alone, so
 * the list order is the build order. Positions and states are rotated the same way before use, and
 * blocks that already match the world count as placed.
 */
package com.lanrerex.ai.tasks;

import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.entity.LanrerexEntity;
import com.lanrerex.schematic.SchemReader;
import com.lanrerex.schematic.SchemWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Builds a .schem file from the schematic folder at a world position, layer by layer,
 * with optional rotation.
 */
public class BuildSchemTask extends RoamerTask {

    /**
     * The PLACE phase counts this many ticks before each placement attempt, so an attempt happens
     * on every third eligible tick.
     */
    private static final int PLACE_INTERVAL = 3;

    private final String schemName;
    private final BlockPos origin;
    private final Rotation rotation;

    private Phase phase = Phase.LOAD;
    private List<SchemReader.BlockEntry> blocks = null;
    /**
     * Deferrals per world position. The stuck path allows one and the NEED_DEFER path allows two,
     * but both read this one count, so a block deferred once as unreachable gets only one more
     * deferral from placement.
     */
    private final Map<BlockPos, Integer> deferCounts = new HashMap<>();
    private int index     = 0;
    private int placeTimer= 0;
    private int evacuateTicks = 0;

    private int       stuckTimer = 0;
    private BlockPos  lastBotPos = null;

    private enum Phase { LOAD, SORT, NAVIGATE, PLACE, DONE }

    public BuildSchemTask(String schemName, BlockPos origin) {
        this(schemName, origin, Rotation.NONE);
    }

    public BuildSchemTask(String schemName, BlockPos origin, Rotation rotation) {
        this.schemName = schemName;
        this.origin    = origin;
        this.rotation  = (rotation != null) ? rotation : Rotation.NONE;
    }

    @Override
    public String getName() {
        int total = blocks != null ? blocks.size() : 0;
        return "Building " + schemName + " (" + index + "/" + total + ") [" + phase + "]";
    }

    // ── start ─────────────────────────────────────────────────────────────────

    @Override
    public void start(ServerLevel level, LanrerexEntity bot) {
        bot.msgOwner("Loading schematic: " + schemName + "...");
    }

    // ── tick ──────────────────────────────────────────────────────────────────

    @Override
    public void tick(ServerLevel level, LanrerexEntity bot) {
        switch (phase) {
            case LOAD     -> tickLoad(bot);
            case SORT     -> tickSort();
            case NAVIGATE -> tickNavigate(level, bot);
            case PLACE    -> tickPlace(level, bot);
            case DONE     -> finish();
        }
    }

    // ── Phase: LOAD ──────────────────────────────────────────────────────────

    private void tickLoad(LanrerexEntity bot) {
        File folder = SchemWatcher.getInstance().getFolder();
        // If no file resolves, the owner is shown the schematics in the folder, or the folder path
        // when it has none, and the task fails.
        File file = SchemReader.resolveFile(folder, schemName);
        if (file == null) {
            bot.msgOwner("Schematic not found: " + schemName + ".schem");
            java.util.List<String> available = SchemReader.listSchematics(folder);
            if (!available.isEmpty()) bot.msgOwner("Available: " + String.join(", ", available));
            else bot.msgOwner("Folder: " + folder.getAbsolutePath());
            fail(); return;
        }

        SchemReader.SchemData data = SchemReader.read(file);
        if (data == null || data.blocks().isEmpty()) {
            bot.msgOwner("Failed to read schematic: " + file.getName());
            fail(); return;
        }

        // The list is copied into a mutable one because SORT sorts it in place and
        // deferWithinLayer removes and reinserts entries.
        blocks = new ArrayList<>(data.blocks());
        deferCounts.clear();
        index  = 0;
        bot.msgOwner("Loaded " + blocks.size() + " blocks ("
            + SchemReader.formatDimensions(data.width(), data.height(), data.length())
            + ") — sorting layers...");
        phase = Phase.SORT;
    }

    // ── Phase: SORT ───────────────────────────────────────────────────────────

    private void tickSort() {
        // Sort by Y ascending (bottom → top), then solids before attachments within each layer
        blocks.sort(java.util.Comparator
            .comparingInt((SchemReader.BlockEntry e) -> e.relativePos().getY())
            .thenComparingInt(e -> BuildHouseTask.isLateAttachment(e.state()) ? 1 : 0));
        // SORT runs once. The Y ordering it sets up is what lets deferWithinLayer find the end of
        // a layer.
        phase = Phase.NAVIGATE;
    }

    // ── Phase: NAVIGATE ───────────────────────────────────────────────────────

    private void tickNavigate(ServerLevel level, LanrerexEntity bot) {
        // Skip blocks outside world bounds
        while (index < blocks.size() && !level.isInWorldBounds(worldPos(index))) index++;
        if (index >= blocks.size()) { phase = Phase.DONE; return; }

        BlockPos targetPos = worldPos(index);
        BlockState desired = blocks.get(index).state().rotate(rotation);

        // Already done?
        if (level.isLoaded(targetPos) && level.getBlockState(targetPos).equals(desired)) {
            advancePlaced(bot); return;
        }

        double distSq = bot.getEyePosition().distanceToSqr(Vec3.atCenterOf(targetPos));
        // 34 is a squared distance, about 5.8 blocks from eye to block centre. PLACE only sends
        // the bot back above 46 (about 6.8 blocks), so a bot near the edge does not switch phases
        // every tick.
        if (distSq <= 34.0) {
            bot.getNavigation().stop();
            phase = Phase.PLACE;
            placeTimer = 0;
            evacuateTicks = 0;
            stuckTimer = 0;
            return;
        }

        // Stuck detection: defer the block within its layer or skip it
        BlockPos curBotPos = bot.blockPosition();
        if (curBotPos.equals(lastBotPos)) {
            // The bot must stay in the same block position for more than 100 NAVIGATE ticks in a
            // row. Any move resets the timer.
            if (++stuckTimer > 100) {
                stuckTimer = 0;
                deferOrSkipCurrent(bot);
                return;
            }
        } else { stuckTimer = 0; lastBotPos = curBotPos; }

        BotUtils.smartMoveTo(level, bot, targetPos, 4.8, false, true);
    }

    // ── Phase: PLACE ──────────────────────────────────────────────────────────

    private void tickPlace(ServerLevel level, LanrerexEntity bot) {
        if (index >= blocks.size()) { phase = Phase.DONE; return; }

        BlockPos blockPos = worldPos(index);
        if (!level.isInWorldBounds(blockPos)) { advancePlaced(bot); return; }

        double distSq = bot.getEyePosition().distanceToSqr(Vec3.atCenterOf(blockPos));
        if (distSq > 46.0) { phase = Phase.NAVIGATE; return; }

        BlockState rotatedState = blocks.get(index).state().rotate(rotation);
        if (level.getBlockState(blockPos).equals(rotatedState)) { advancePlaced(bot); return; }

        if (!BotUtils.evacuateBlockFootprint(level, bot, blockPos, rotatedState)) {
            // While the footprint is not clear, placement waits up to 14 ticks and then goes ahead
            // anyway.
            if (++evacuateTicks < 14) return;
        }
        evacuateTicks = 0;

        if (++placeTimer < PLACE_INTERVAL) return;
        placeTimer = 0;

        var step = BuildHouseTask.executeBlueprintPlacement(level, bot, blockPos, rotatedState);
        switch (step) {
            case PLACED_OR_SKIPPED -> advancePlaced(bot);
            case NEED_DEFER -> {
                int retries = deferCounts.getOrDefault(blockPos, 0);
                if (retries < 2 && deferWithinLayer(index)) {
                    deferCounts.put(blockPos, retries + 1);
                    phase = Phase.NAVIGATE;
                } else {
                    // The block is forced instead of deferred again after two deferrals, or when
                    // it is already last in its layer.
                    BuildHouseTask.forcePlaceBlueprintBlock(level, bot, blockPos, rotatedState);
                    advancePlaced(bot);
                }
            }
        }
    }

    /**
     * Moves the entry at idx to the last slot of its Y layer and returns true, or returns false
     * when it is already last. Example: entries 5 to 9 share Y=2 and idx is 5. endOfLayer reaches
     * 9, so the entry is removed and reinserted at 9, and entries 6 to 9 shift to 5 to 8. Index
     * now points at the old entry 6 without being changed.
     */
    private boolean deferWithinLayer(int idx) {
        int curY = blocks.get(idx).relativePos().getY();
        int endOfLayer = idx;
        while (endOfLayer + 1 < blocks.size()
                && blocks.get(endOfLayer + 1).relativePos().getY() == curY) {
            endOfLayer++;
        }
        if (endOfLayer <= idx) return false;
        SchemReader.BlockEntry deferred = blocks.remove(idx);
        blocks.add(endOfLayer, deferred);
        return true;
    }

    private void deferOrSkipCurrent(LanrerexEntity bot) {
        BlockPos wp = worldPos(index);
        int retries = deferCounts.getOrDefault(wp, 0);
        if (retries < 1 && deferWithinLayer(index)) {
            deferCounts.put(wp, retries + 1);
        } else {
            bot.msgOwner("Skipping unreachable block #" + index);
            // Skipping bypasses advancePlaced, so a skipped block earns no XP, triggers no
            // progress message and leaves the phase as NAVIGATE.
            index++;
        }
    }

    // ── Shared advance ────────────────────────────────────────────────────────

    private void advancePlaced(LanrerexEntity bot) {
        index++;
        if (index % 15 == 0) bot.addXp(2);
        // Progress message every 100 blocks
        if (index % 100 == 0 && !blocks.isEmpty()) {
            // Example: index 300 of 1200 entries gives 300/1200*100 = 25.
            int pct = (int)((float)index / blocks.size() * 100);
            bot.msgOwner("§e" + pct + "%§r — " + index + "/" + blocks.size());
        }
        phase = Phase.NAVIGATE;
    }

    // ── onComplete ────────────────────────────────────────────────────────────

    @Override
    public void onComplete(ServerLevel level, LanrerexEntity bot) {
        if (!isFailed()) {
            bot.msgOwner("Done building [" + schemName + "]!");
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** World position of block at list index i, accounting for rotation. */
    private BlockPos worldPos(int i) {
        // With CLOCKWISE_90, an offset of (2, 0, 1) becomes (-1, 0, 2). Y never changes, so layers
        // stay layers.
        BlockPos rel = blocks.get(i).relativePos().rotate(rotation);
        return origin.offset(rel.getX(), rel.getY(), rel.getZ());
    }
}
