/*
 * Plans long-distance bot routes over a coarse grid of surface samples, cached per dimension in an
 * atlas of 8-block cells packed into longs. Chunks that are already loaded are read on the calling
 * thread into exact samples; unloaded columns are estimated from the chunk generator and cached
 * the same way. getOrRequestRoute copies level data into locals, marks the goal as in flight and
 * runs an A* search on a two-thread pool, whose result later appears in the per-bot route map.
 * scanRegionAsync reads a square of cells through the same atlas and hands a summary back to the
 * server thread. All shared state lives in three static concurrent maps, which clearAll and
 * clearBotRoute reset.
 */
package com.lanrerex.ai.path;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public final class ContinentalPathPlanner {
    /**
     * Size and shift must agree (1 << 3 == 8). Every atlas key is a world coordinate shifted right
     * by BASE_CELL_SHIFT.
     */
    public static final int BASE_CELL_SIZE = 8;
    public static final int BASE_CELL_SHIFT = 3;

    /**
     * Each flag is one bit and all fit in the 8-bit flag field of packSample, so adding a flag
     * above 128 would be lost when packed.
     */
    private static final int FLAG_EXACT_LOADED = 1;
    private static final int FLAG_WATER        = 2;
    private static final int FLAG_HAZARD_LAVA  = 4;
    private static final int FLAG_BLOCKED_WALL = 8;
    private static final int FLAG_VOID         = 16;

    /**
     * Limit on nodes popped per search; once reached, the search returns a partial route to its
     * best node so far.
     */
    private static final int MAX_MACRO_NODES = 150_000;
    /**
     * Once an atlas grows past this, pruneAtlasIfOversized trims it back to three quarters of it
     * (90,000 cells).
     */
    private static final int MAX_ATLAS_CELLS_PER_DIM = 120_000;

    private static final AtomicInteger THREAD_SEQ = new AtomicInteger(1);
    /**
     * Two daemon threads at one below normal priority. Route searches and region scans share them,
     * so at most two run at once and further jobs wait in the pool's queue.
     */
    private static final ExecutorService WORKER_POOL = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Lanrerex-ContinentalPath-" + THREAD_SEQ.getAndIncrement());
        t.setDaemon(true);
        t.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
        return t;
    });

    /**
     * Per dimension: key is packCell of an 8-block cell, value is a packSample long (surface Y,
     * flags, penalty in tenths).
     */
    private static final ConcurrentHashMap<ResourceKey<Level>, ConcurrentHashMap<Long, Long>> DIMENSION_ATLAS = new ConcurrentHashMap<>();
    /**
     * Latest computed route per bot id, written by a worker thread when its search finishes and
     * read by getOrRequestRoute.
     */
    private static final ConcurrentHashMap<Integer, ContinentalRoute> BOT_ROUTES = new ConcurrentHashMap<>();
    /**
     * Goal (BlockPos.asLong) of the search currently queued or running for each bot, used to avoid
     * submitting the same goal twice.
     */
    private static final ConcurrentHashMap<Integer, Long> IN_FLIGHT_GOALS = new ConcurrentHashMap<>();

    /**
     * stride is the grid size in blocks the route was planned on; partial is true when the search
     * stopped before reaching the goal's neighbourhood.
     */
    public record ContinentalRoute(
            ResourceKey<Level> dimension,
            BlockPos start,
            BlockPos goal,
            List<BlockPos> waypoints,
            int stride,
            int cellsEvaluated,
            long computeMicros,
            boolean partial,
            long createdAtMs
    ) {
        /**
         * tolSq is a squared block distance: getOrRequestRoute passes 64.0, which accepts goals
         * within 8 blocks. A null dimension or position never matches.
         */
        public boolean matchesGoal(ResourceKey<Level> dim, BlockPos target, double tolSq) {
            return dimension != null && dimension.equals(dim)
                    && goal != null && target != null
                    && goal.distSqr(target) <= tolSq;
        }

        /**
         * Same test without checking the dimension.
         */
        public boolean matchesGoal(BlockPos target, double tolSq) {
            return goal != null && target != null && goal.distSqr(target) <= tolSq;
        }
    }

    /**
     * Summary built by scanRegionAsync; atlasTotalCells is the atlas size after its pruning step.
     */
    public record ScanReport(
            BlockPos center,
            int spanBlocks,
            int strideBlocks,
            int totalCellsRead,
            int landCells,
            int waterCells,
            int hazardOrVoidCells,
            int steepCells,
            int minSurfaceY,
            int maxSurfaceY,
            long elapsedMillis,
            int atlasTotalCells
    ) {
    }

    private ContinentalPathPlanner() {
    }

    /**
     * Also drops every dimension's atlas, so later reads must re-harvest loaded chunks or
     * re-sample the generator.
     */
    public static void clearAll() {
        BOT_ROUTES.clear();
        IN_FLIGHT_GOALS.clear();
        DIMENSION_ATLAS.clear();
    }

    /**
     * Removing the in-flight marker lets the next request submit a new search. A search already
     * running still stores its route when it finishes, because the worker writes its result
     * without checking this map.
     */
    public static void clearBotRoute(int botId) {
        BOT_ROUTES.remove(botId);
        IN_FLIGHT_GOALS.remove(botId);
    }

    /**
     * Returns 0 for a dimension that has no atlas yet and does not create one.
     */
    public static int getAtlasCellCount(ResourceKey<Level> dimension) {
        ConcurrentHashMap<Long, Long> map = DIMENSION_ATLAS.get(dimension);
        return map != null ? map.size() : 0;
    }

    /**
     * Visits a (2r+1)×(2r+1) square of chunks around center and skips any chunk not already
     * loaded. Each loaded chunk holds exactly four 8-block cells, and one column near the middle
     * of each is sampled, so the return value is 4 × loaded chunks (radius 6 gives up to 169
     * chunks and 676 cells).
     */
    public static int harvestLoadedAround(ServerLevel level, BlockPos center, int chunkRadius) {
        ConcurrentHashMap<Long, Long> atlas = atlasFor(level.dimension());
        ServerChunkCache chunkSource = level.getChunkSource();
        int centerCx = SectionPosCompat.blockToChunk(center.getX());
        int centerCz = SectionPosCompat.blockToChunk(center.getZ());
        int minBuildY = level.getMinY();
        boolean hasCeiling = level.dimensionType().hasCeiling();
        int harvested = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
            for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
                int cx = centerCx + dx;
                int cz = centerCz + dz;
                LevelChunk chunk = chunkSource.getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }

                // cx << 4 is the chunk's lowest block coordinate.
                int baseWx = cx << 4;
                int baseWz = cz << 4;
                for (int subZ = 0; subZ < 2; subZ++) {
                    for (int subX = 0; subX < 2; subX++) {
                        // lx and lz are 4 or 12, the middle of each 8-block half. Example: cx = 2,
                        // subX = 1 gives wx = 32 + 12 = 44, cellX = 44 >> 3 = 5, the cell for
                        // blocks 40–47.
                        int lx = (subX * BASE_CELL_SIZE) + (BASE_CELL_SIZE / 2);
                        int lz = (subZ * BASE_CELL_SIZE) + (BASE_CELL_SIZE / 2);
                        int wx = baseWx + lx;
                        int wz = baseWz + lz;
                        int cellX = wx >> BASE_CELL_SHIFT;
                        int cellZ = wz >> BASE_CELL_SHIFT;
                        long cellKey = packCell(cellX, cellZ);

                        // The stored penalty and any FLAG_BLOCKED_WALL set by markMacroObstacle
                        // survive a re-harvest. The other flags are rebuilt from FLAG_EXACT_LOADED.
                        long existingSample = atlas.getOrDefault(cellKey, 0L);
                        int existingPenalty = unpackPenalty10(existingSample);
                        int flags = FLAG_EXACT_LOADED | (unpackFlags(existingSample) & FLAG_BLOCKED_WALL);
                        int feetY;
                        // With a ceiling the heightmap would report the roof, so the column is
                        // scanned for the walkable spot nearest the center's Y. Otherwise feet Y
                        // is one above the highest motion-blocking, non-leaf block.
                        if (hasCeiling) {
                            feetY = scanCeilingDimWalkableY(chunk, lx, lz, center.getY(), minBuildY, level.getMaxY());
                        } else {
                            feetY = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz) + 1;
                        }

                        // A feet height at or below minBuildY + 1 means the column has no ground;
                        // it is marked void and no blocks are inspected.
                        if (feetY <= minBuildY + 1) {
                            flags |= FLAG_VOID;
                        } else {
                            // The block under the feet: a scorching fluid or a hazard block counts
                            // as lava, and any other fluid counts as water.
                            cursor.set(wx, feetY - 1, wz);
                            BlockState belowState = chunk.getBlockState(cursor);
                            FluidState belowFluid = belowState.getFluidState();
                            if (!belowFluid.isEmpty()) {
                                if (ModdedWorldAdapter.isScorchingFluid(belowFluid)) {
                                    flags |= FLAG_HAZARD_LAVA;
                                } else {
                                    flags |= FLAG_WATER;
                                }
                            } else if (ModdedWorldAdapter.isHazardBlock(level, cursor, belowState, null)) {
                                flags |= FLAG_HAZARD_LAVA;
                            }

                            // At feet height only scorching fluids and hazard blocks are flagged;
                            // water standing at the feet sets no flag.
                            cursor.set(wx, feetY, wz);
                            BlockState feetState = chunk.getBlockState(cursor);
                            FluidState feetFluid = feetState.getFluidState();
                            if (!feetFluid.isEmpty() && ModdedWorldAdapter.isScorchingFluid(feetFluid)) {
                                flags |= FLAG_HAZARD_LAVA;
                            } else if (ModdedWorldAdapter.isHazardBlock(level, cursor, feetState, null)) {
                                flags |= FLAG_HAZARD_LAVA;
                            }
                        }

                        // Overwrites any earlier sample for this cell, carrying the old penalty
                        // forward.
                        atlas.put(cellKey, packSample(feetY, flags, existingPenalty));
                        harvested++;
                    }
                }
            }
        }

        pruneAtlasIfOversized(atlas);
        return harvested;
    }

    /**
     * Runs only above MAX_ATLAS_CELLS_PER_DIM and evicts in the map's iteration order until the
     * size would reach 90,000 (at 120,001 cells it tries to evict 30,001). Cells with a wall flag
     * or a penalty are skipped, so if too few plain cells exist it stops short of the target.
     */
    private static void pruneAtlasIfOversized(ConcurrentHashMap<Long, Long> atlas) {
        if (atlas.size() <= MAX_ATLAS_CELLS_PER_DIM) {
            return;
        }
        int toEvict = atlas.size() - (MAX_ATLAS_CELLS_PER_DIM * 3 / 4);
        int evicted = 0;
        Iterator<Map.Entry<Long, Long>> it = atlas.entrySet().iterator();
        while (it.hasNext() && evicted < toEvict) {
            Map.Entry<Long, Long> entry = it.next();
            long sample = entry.getValue();
            if ((unpackFlags(sample) & FLAG_BLOCKED_WALL) == 0 && unpackPenalty10(sample) == 0) {
                it.remove();
                evicted++;
            }
        }
    }

    /**
     * Adds a cost to the 8-block cell holding pos. penaltyAdd is in path-cost units and stored in
     * tenths (2.5 becomes 25), capped at 60,000 tenths. An unknown cell is seeded with pos's Y as
     * an exact sample. hardWall can set the wall flag but never clears it.
     */
    public static void markMacroObstacle(ServerLevel level, BlockPos pos, double penaltyAdd, boolean hardWall) {
        ConcurrentHashMap<Long, Long> atlas = atlasFor(level.dimension());
        int cellX = pos.getX() >> BASE_CELL_SHIFT;
        int cellZ = pos.getZ() >> BASE_CELL_SHIFT;
        long key = packCell(cellX, cellZ);
        long prev = atlas.getOrDefault(key, packSample(pos.getY(), FLAG_EXACT_LOADED, 0));
        int y = unpackY(prev);
        int flags = unpackFlags(prev) | (hardWall ? FLAG_BLOCKED_WALL : 0);
        int pen10 = Math.min(60_000, unpackPenalty10(prev) + (int) Math.round(penaltyAdd * 10.0));
        atlas.put(key, packSample(y, flags, pen10));
    }

    /**
     * Tries sources in order: loaded chunk heightmap (non-ceiling only), cached atlas sample,
     * clamped fallbackY for ceiling dimensions, then a generator estimate that is cached. Any
     * throwable in the generator step returns fallbackY unchanged.
     */
    public static int sampleOrEstimateSurfaceY(ServerLevel level, int wx, int wz, int fallbackY) {
        ServerChunkCache chunkSource = level.getChunkSource();
        LevelChunk loaded = chunkSource.getChunkNow(wx >> 4, wz >> 4);
        if (loaded != null && !level.dimensionType().hasCeiling()) {
            return loaded.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx & 15, wz & 15) + 1;
        }

        ConcurrentHashMap<Long, Long> atlas = atlasFor(level.dimension());
        long key = packCell(wx >> BASE_CELL_SHIFT, wz >> BASE_CELL_SHIFT);
        Long cached = atlas.get(key);
        if (cached != null) {
            return unpackY(cached);
        }

        if (level.dimensionType().hasCeiling()) {
            // Ceiling dimensions are never generator-sampled here, and this clamped value is not
            // stored in the atlas.
            return Mth.clamp(fallbackY, level.getMinY() + 8, level.getMaxY() - 10);
        }

        try {
            ChunkGenerator gen = chunkSource.getGenerator();
            net.minecraft.world.level.levelgen.RandomState rnd = chunkSource.randomState();
            LevelHeightAccessor heightAcc = LevelHeightAccessor.create(level.getMinY(), level.getHeight());
            // Passes false for the ceiling because the ceiling case has already returned above.
            long sample = sampleUnloadedColumn(gen, rnd, heightAcc, wx, wz, fallbackY, false);
            atlas.put(key, sample);
            return unpackY(sample);
        } catch (Throwable ignored) {
            return fallbackY;
        }
    }

    /**
     * Never waits for a search. It returns the stored route if it is for the same dimension, its
     * goal is within 8 blocks and it is under 45 seconds old. Otherwise it may submit a search and
     * returns the older route, which is null on a bot's first call; callers must call again to
     * pick up the result.
     */
    public static ContinentalRoute getOrRequestRoute(ServerLevel level, int botId, BlockPos start, BlockPos goal, boolean allowTerraform) {
        ContinentalRoute existing = BOT_ROUTES.get(botId);
        long now = System.currentTimeMillis();
        if (existing != null
                && existing.matchesGoal(level.dimension(), goal, 64.0)
                && (now - existing.createdAtMs()) < 45_000L) {
            return existing;
        }

        long goalKey = goal.asLong();
        Long inFlight = IN_FLIGHT_GOALS.get(botId);
        // Only an exact goal match suppresses resubmission; a goal moved by one block submits
        // another search.
        if (inFlight != null && inFlight == goalKey) {
            return existing;
        }

        // Harvesting first means loaded terrain within 6 chunks of start and 3 of goal is exact in
        // the atlas before the worker reads it.
        harvestLoadedAround(level, start, 6);
        if (level.getChunkSource().getChunkNow(goal.getX() >> 4, goal.getZ() >> 4) != null) {
            harvestLoadedAround(level, goal, 3);
        }

        // Marked before submitting so a repeat call for the same goal in the meantime returns at
        // the check above instead of queuing a duplicate.
        IN_FLIGHT_GOALS.put(botId, goalKey);

        // Everything the worker needs is copied here on the calling thread; the task reads the
        // ServerLevel only through these values and the static atlas.
        ResourceKey<Level> dimKey = level.dimension();
        boolean hasCeiling = level.dimensionType().hasCeiling();
        int minBuildY = level.getMinY();
        int totalHeight = level.getHeight();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        net.minecraft.world.level.levelgen.RandomState randomState = level.getChunkSource().randomState();
        BlockPos startSnap = start.immutable();
        BlockPos goalSnap = goal.immutable();

        WORKER_POOL.submit(() -> {
            try {
                ContinentalRoute computed = computeMacroRoute(dimKey, generator, randomState, minBuildY, totalHeight,
                        hasCeiling, startSnap, goalSnap, allowTerraform);
                BOT_ROUTES.put(botId, computed);
            } finally {
                // The two-argument remove clears the marker only if it still holds this goal, so a
                // newer request for a different goal keeps its marker. Being in finally, the
                // marker is also cleared when the search throws, in which case no route is stored.
                IN_FLIGHT_GOALS.remove(botId, goalKey);
            }
        });

        return existing;
    }

    /**
     * Clearing both maps forces getOrRequestRoute to submit a search even for an unchanged goal.
     * If an older search for this bot is still running, both write BOT_ROUTES and the one that
     * finishes last is kept.
     */
    public static void invalidateAndReplan(ServerLevel level, int botId, BlockPos start, BlockPos goal, boolean allowTerraform) {
        BOT_ROUTES.remove(botId);
        IN_FLIGHT_GOALS.remove(botId);
        getOrRequestRoute(level, botId, start, goal, allowTerraform);
    }

    /**
     * The span is clamped to 256–8192 blocks and loaded chunks within 8 chunks are harvested
     * synchronously. The grid walk and generator sampling run on the worker pool, and onComplete
     * is invoked on the server thread.
     */
    public static void scanRegionAsync(ServerLevel level, BlockPos center, int spanBlocks, Consumer<ScanReport> onComplete) {
        int clampedSpan = Mth.clamp(spanBlocks, 256, 8192);
        harvestLoadedAround(level, center, 8);

        ResourceKey<Level> dimKey = level.dimension();
        boolean hasCeiling = level.dimensionType().hasCeiling();
        int minBuildY = level.getMinY();
        int totalHeight = level.getHeight();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        net.minecraft.world.level.levelgen.RandomState randomState = level.getChunkSource().randomState();
        BlockPos centerSnap = center.immutable();

        WORKER_POOL.submit(() -> {
            long t0 = System.nanoTime();
            ConcurrentHashMap<Long, Long> atlas = atlasFor(dimKey);
            LevelHeightAccessor heightAcc = LevelHeightAccessor.create(minBuildY, totalHeight);
            // Coarser strides for larger spans keep the read count bounded: span 4000 gives stride
            // 16 and about 251 reads per axis, roughly 63,000 in all.
            int stride = clampedSpan <= 2400 ? 8 : (clampedSpan <= 4800 ? 16 : 32);
            int half = clampedSpan / 2;
            // Shifting right then left rounds down to a multiple of 8, toward negative infinity
            // (-13 becomes -16).
            int minWx = (centerSnap.getX() - half) >> BASE_CELL_SHIFT << BASE_CELL_SHIFT;
            int maxWx = (centerSnap.getX() + half) >> BASE_CELL_SHIFT << BASE_CELL_SHIFT;
            int minWz = (centerSnap.getZ() - half) >> BASE_CELL_SHIFT << BASE_CELL_SHIFT;
            int maxWz = (centerSnap.getZ() + half) >> BASE_CELL_SHIFT << BASE_CELL_SHIFT;

            int totalRead = 0;
            int land = 0;
            int water = 0;
            int hazardVoid = 0;
            int steep = 0;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            // The steep test compares each cell with the one before it in its row. The first cell
            // of every row is compared with prevRowY, which is set only from the scan's very first
            // cell.
            int prevRowY = centerSnap.getY();

            for (int wz = minWz; wz <= maxWz; wz += stride) {
                int prevY = prevRowY;
                for (int wx = minWx; wx <= maxWx; wx += stride) {
                    long sample = getOrSampleAtlasCell(atlas, generator, randomState, heightAcc, wx, wz, centerSnap.getY(), hasCeiling);
                    int y = unpackY(sample);
                    int flags = unpackFlags(sample);
                    totalRead++;

                    if ((flags & (FLAG_HAZARD_LAVA | FLAG_VOID)) != 0) {
                        hazardVoid++;
                    } else if ((flags & FLAG_WATER) != 0) {
                        water++;
                    } else {
                        land++;
                    }

                    // A rise or drop larger than the stride between neighbouring samples counts as
                    // steep.
                    if (Math.abs(y - prevY) > stride) {
                        steep++;
                    }
                    if (wz == minWz && wx == minWx) {
                        prevRowY = y;
                    }
                    prevY = y;
                    // Void samples sit at minBuildY + 1 and are left out of the height range.
                    if (y > minBuildY + 1) {
                        if (y < minY) {
                            minY = y;
                        }
                        if (y > maxY) {
                            maxY = y;
                        }
                    }
                }
            }

            // If every sample was void, the range collapses to the center's Y.
            if (minY == Integer.MAX_VALUE) {
                minY = centerSnap.getY();
                maxY = centerSnap.getY();
            }

            pruneAtlasIfOversized(atlas);
            long elapsedMs = Math.max(1L, (System.nanoTime() - t0) / 1_000_000L);
            ScanReport report = new ScanReport(centerSnap, clampedSpan, stride, totalRead, land, water,
                    hazardVoid, steep, minY, maxY, elapsedMs, atlas.size());

            level.getServer().execute(() -> onComplete.accept(report));
        });
    }

    /**
     * A* over a grid of stride-sized cells covering the start–goal box plus a margin. Each
     * neighbour's cost comes from its atlas sample, generating it if needed. The search succeeds
     * when a popped node is within one grid cell of the goal; if the open set empties or
     * MAX_MACRO_NODES is reached, it returns a partial route to bestPartial.
     */
    private static ContinentalRoute computeMacroRoute(
            ResourceKey<Level> dimKey,
            ChunkGenerator generator,
            net.minecraft.world.level.levelgen.RandomState randomState,
            int minBuildY,
            int totalHeight,
            boolean hasCeiling,
            BlockPos start,
            BlockPos goal,
            boolean allowTerraform
    ) {
        long t0 = System.nanoTime();
        ConcurrentHashMap<Long, Long> atlas = atlasFor(dimKey);
        LevelHeightAccessor heightAcc = LevelHeightAccessor.create(minBuildY, totalHeight);

        int dxTotal = Math.abs(goal.getX() - start.getX());
        int dzTotal = Math.abs(goal.getZ() - start.getZ());
        int span = Math.max(dxTotal, dzTotal);
        // Stride is 8, 16 or 32 blocks for spans up to 2400, up to 6400 and beyond. Example: start
        // (0,0), goal (3000,500) gives span 3000, shift 4, stride 16.
        int strideShift = span <= 2400 ? BASE_CELL_SHIFT : (span <= 6400 ? BASE_CELL_SHIFT + 1 : BASE_CELL_SHIFT + 2);
        int stride = 1 << strideShift;

        // margin = span/2 + 256 clamped to 384–1280. For span 3000 it is 1280, giving grid X
        // bounds (0-1280)>>4 = -80 to (3000+1280)>>4 = 267.
        int margin = Math.max(384, Math.min(1280, (span / 2) + 256));
        int minGridX = (Math.min(start.getX(), goal.getX()) - margin) >> strideShift;
        int maxGridX = (Math.max(start.getX(), goal.getX()) + margin) >> strideShift;
        int minGridZ = (Math.min(start.getZ(), goal.getZ()) - margin) >> strideShift;
        int maxGridZ = (Math.max(start.getZ(), goal.getZ()) + margin) >> strideShift;

        int startGx = start.getX() >> strideShift;
        int startGz = start.getZ() >> strideShift;
        int goalGx = goal.getX() >> strideShift;
        int goalGz = goal.getZ() >> strideShift;

        // Makes sure both end cells are in the atlas; only the goal's sample is used.
        getOrSampleAtlasCell(atlas, generator, randomState, heightAcc,
                (startGx << strideShift) + (stride >> 1), (startGz << strideShift) + (stride >> 1), start.getY(), hasCeiling);
        long goalSample = getOrSampleAtlasCell(atlas, generator, randomState, heightAcc,
                (goalGx << strideShift) + (stride >> 1), (goalGz << strideShift) + (stride >> 1), goal.getY(), hasCeiling);

        int startY = start.getY();
        // An exact (loaded) goal sample means the caller's goal Y is kept; otherwise the estimated
        // surface Y is used.
        int goalY = (unpackFlags(goalSample) & FLAG_EXACT_LOADED) != 0 ? goal.getY() : unpackY(goalSample);

        Long2ObjectOpenHashMap<MacroNode> allNodes = new Long2ObjectOpenHashMap<>(4096);
        MacroHeap openHeap = new MacroHeap(1024);

        double startH = macroHeuristic(startGx, startGz, goalGx, goalGz, stride);
        MacroNode startNode = new MacroNode(startGx, startGz, startY, 0.0, startH, null);
        allNodes.put(packCell(startGx, startGz), startNode);
        openHeap.insert(startNode);

        // bestPartial changes only when the heuristic improves by more than half a stride, so
        // small gains do not move the partial endpoint.
        MacroNode bestPartial = startNode;
        double bestPartialH = startH;
        int evaluated = 0;
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

        while (!openHeap.isEmpty() && evaluated < MAX_MACRO_NODES) {
            MacroNode cur = openHeap.popMin();
            // Closed nodes are never reopened; the relaxation below skips them.
            cur.closed = true;
            evaluated++;

            // Acceptance uses Chebyshev distance ≤ 1 in grid cells; buildMacroWaypoints then
            // appends the exact goal as the last waypoint.
            if (Math.abs(cur.gx - goalGx) <= 1 && Math.abs(cur.gz - goalGz) <= 1) {
                List<BlockPos> waypoints = buildMacroWaypoints(cur, goal, goalY, strideShift, stride);
                long micros = (System.nanoTime() - t0) / 1_000L;
                return new ContinentalRoute(dimKey, start, goal, waypoints, stride, evaluated, micros, false, System.currentTimeMillis());
            }

            if (cur.h < bestPartialH - (stride * 0.5)) {
                bestPartialH = cur.h;
                bestPartial = cur;
            }

            for (int[] d : dirs) {
                int ngx = cur.gx + d[0];
                int ngz = cur.gz + d[1];
                if (ngx < minGridX || ngx > maxGridX || ngz < minGridZ || ngz > maxGridZ) {
                    continue;
                }

                // Samples the middle of the neighbour's grid cell. With stride 16 or 32 this reads
                // just one of the several 8-block atlas cells inside it.
                int sampleWx = (ngx << strideShift) + (stride >> 1);
                int sampleWz = (ngz << strideShift) + (stride >> 1);
                // Fallback height for fresh samples: in ceiling dimensions, a blend of start and
                // goal Y by the current node's progress; otherwise the current node's height.
                int interpY = hasCeiling ? interpolateY(cur.gx, cur.gz, startGx, startGz, goalGx, goalGz, startY, goalY) : cur.y;
                long sample = getOrSampleAtlasCell(atlas, generator, randomState, heightAcc, sampleWx, sampleWz, interpY, hasCeiling);
                int ny = unpackY(sample);
                int flags = unpackFlags(sample);
                // Stored tenths become path cost: 25 tenths add 2.5.
                double dynPen = unpackPenalty10(sample) * 0.1;
                boolean isDiag = d[0] != 0 && d[1] != 0;
                // Diagonal steps cost √2·stride, matching the heuristic's octile distance.
                double baseDist = isDiag ? stride * 1.41421356 : stride;
                double stepCost = baseDist + dynPen;

                // Void and lava cells are impassable unless terraforming is allowed. Void then
                // adds 7.5 × the step distance and keeps the current height; lava adds 9.0 × and
                // keeps the sampled height.
                if ((flags & FLAG_VOID) != 0) {
                    if (!allowTerraform) {
                        continue;
                    }
                    stepCost += baseDist * 7.5;
                    ny = cur.y;
                } else if ((flags & FLAG_HAZARD_LAVA) != 0) {
                    if (!allowTerraform) {
                        continue;
                    }
                    stepCost += baseDist * 9.0;
                }

                // Walls stay passable but cost extra, far more when terraforming is not allowed.
                if ((flags & FLAG_BLOCKED_WALL) != 0) {
                    stepCost += allowTerraform ? (baseDist * 2.6) : (baseDist * 8.5);
                }

                // Applied after the additions above, so water scales hazard, wall and penalty
                // costs by 1.38 as well.
                if ((flags & FLAG_WATER) != 0) {
                    stepCost *= 1.38;
                }

                // Climb cost per block rises in tiers. For stride 8: up to 5 blocks costs 0.22
                // each, up to 11 costs 0.68 (dy 8 adds 5.44), and beyond that 2.85, or 1.55 with
                // terraform. Dry drops over 20 blocks without terraform cost 5.5 each.
                int absDy = Math.abs(ny - cur.y);
                if (absDy > 0) {
                    if (absDy <= (stride >> 1) + 1) {
                        stepCost += absDy * 0.22;
                    } else if (absDy <= stride + 3) {
                        stepCost += absDy * 0.68;
                    } else {
                        if (!allowTerraform && (flags & FLAG_WATER) == 0 && absDy > (stride * 2 + 4)) {
                            stepCost += absDy * 5.5;
                        } else {
                            stepCost += absDy * (allowTerraform ? 1.55 : 2.85);
                        }
                    }
                }

                long nKey = packCell(ngx, ngz);
                double newG = cur.g + stepCost;
                // A known node is updated only if it is still open and the new cost beats its old
                // g by more than 0.001. h never changes, so f is recomputed from the new g and the
                // node only needs to sift up.
                MacroNode prevNode = allNodes.get(nKey);
                if (prevNode != null) {
                    if (prevNode.closed || newG >= prevNode.g - 1.0e-3) {
                        continue;
                    }
                    prevNode.g = newG;
                    prevNode.f = newG + prevNode.h;
                    prevNode.y = ny;
                    prevNode.parent = cur;
                    openHeap.decreaseKey(prevNode);
                } else {
                    double h = macroHeuristic(ngx, ngz, goalGx, goalGz, stride);
                    MacroNode created = new MacroNode(ngx, ngz, ny, newG, h, cur);
                    allNodes.put(nKey, created);
                    openHeap.insert(created);
                }
            }
        }

        long micros = (System.nanoTime() - t0) / 1_000L;
        List<BlockPos> fallbackWaypoints = buildMacroWaypoints(bestPartial, goal, goalY, strideShift, stride);
        return new ContinentalRoute(dimKey, start, goal, fallbackWaypoints, stride, evaluated, micros, true, System.currentTimeMillis());
    }

    /**
     * Walks parents back to the start, reverses, then thins the chain. A node's center is emitted
     * when it is 52+ blocks horizontally from the last emitted point, or at a turn 24+ away, or at
     * a 10+ block height change 20+ away. On a straight stride-8 path that is every 7th node (56
     * blocks).
     */
    private static List<BlockPos> buildMacroWaypoints(MacroNode endNode, BlockPos finalGoal, int finalGoalY, int strideShift, int stride) {
        List<MacroNode> chain = new ArrayList<>();
        for (MacroNode cur = endNode; cur != null; cur = cur.parent) {
            chain.add(cur);
        }
        Collections.reverse(chain);

        List<BlockPos> out = new ArrayList<>();
        // A single-node chain (the start already next to the goal, or a partial search that never
        // improved) yields just the goal.
        if (chain.size() <= 1) {
            out.add(new BlockPos(finalGoal.getX(), finalGoalY, finalGoal.getZ()));
            return out;
        }

        // The start's center is only the distance reference and is not added to the output.
        BlockPos lastEmitted = new BlockPos((chain.get(0).gx << strideShift) + (stride >> 1), chain.get(0).y, (chain.get(0).gz << strideShift) + (stride >> 1));
        int prevDx = 0;
        int prevDz = 0;
        for (int i = 1; i < chain.size(); i++) {
            MacroNode n = chain.get(i);
            int wx = (n.gx << strideShift) + (stride >> 1);
            int wz = (n.gz << strideShift) + (stride >> 1);

            double hDist = Math.hypot(wx - lastEmitted.getX(), wz - lastEmitted.getZ());
            int dy = Math.abs(n.y - lastEmitted.getY());
            int curDx = n.gx - chain.get(i - 1).gx;
            int curDz = n.gz - chain.get(i - 1).gz;
            // Turns are counted from the second step on, because prevDx and prevDz start at zero.
            boolean turn = i > 1 && (curDx != prevDx || curDz != prevDz);
            prevDx = curDx;
            prevDz = curDz;

            if (hDist >= 52.0 || (turn && hDist >= 24.0) || (dy >= 10 && hDist >= 20.0)) {
                BlockPos wp = new BlockPos(wx, n.y, wz);
                out.add(wp);
                lastEmitted = wp;
            }
        }

        // The route always ends at the goal column with the resolved Y. If the last emitted point
        // is within 5 blocks (3D squared distance ≤ 25) it is replaced rather than kept.
        BlockPos resolvedFinal = new BlockPos(finalGoal.getX(), finalGoalY, finalGoal.getZ());
        if (out.isEmpty() || out.get(out.size() - 1).distSqr(resolvedFinal) > 25.0) {
            out.add(resolvedFinal);
        } else {
            out.set(out.size() - 1, resolvedFinal);
        }
        return out;
    }

    /**
     * Keys by the 8-block cell containing (wx, wz), whatever the search stride. On a miss the
     * column is sampled, and putIfAbsent makes concurrent callers all return whichever value was
     * stored first.
     */
    private static long getOrSampleAtlasCell(
            ConcurrentHashMap<Long, Long> atlas,
            ChunkGenerator generator,
            net.minecraft.world.level.levelgen.RandomState randomState,
            LevelHeightAccessor heightAcc,
            int wx,
            int wz,
            int fallbackY,
            boolean hasCeiling
    ) {
        long baseKey = packCell(wx >> BASE_CELL_SHIFT, wz >> BASE_CELL_SHIFT);
        Long existing = atlas.get(baseKey);
        if (existing != null) {
            return existing;
        }
        long sampled = sampleUnloadedColumn(generator, randomState, heightAcc, wx, wz, fallbackY, hasCeiling);
        Long raced = atlas.putIfAbsent(baseKey, sampled);
        return raced != null ? raced : sampled;
    }

    /**
     * Estimates a column from the generator's noise without loading the chunk, so results never
     * carry FLAG_EXACT_LOADED. Ceiling dimensions just get a clamped fallbackY. The sea-level
     * check treats a level whose sea sits within 8 blocks of the bottom as having no sea. Any
     * throwable yields a clamped fallbackY with no flags.
     */
    private static long sampleUnloadedColumn(
            ChunkGenerator generator,
            net.minecraft.world.level.levelgen.RandomState randomState,
            LevelHeightAccessor heightAcc,
            int wx,
            int wz,
            int fallbackY,
            boolean hasCeiling
    ) {
        int minBuildY = heightAcc.getMinY();
        int maxBuildY = heightAcc.getMaxY();
        if (hasCeiling) {
            int clamped = Mth.clamp(fallbackY, minBuildY + 8, maxBuildY - 10);
            return packSample(clamped, 0, 0);
        }

        try {
            int solidY = generator.getBaseHeight(wx, wz, Heightmap.Types.OCEAN_FLOOR_WG, heightAcc, randomState);
            int seaLevel = generator.getSeaLevel();
            // No solid ground in the column: it is water if the surface height is above the floor
            // height, otherwise void at minBuildY + 1.
            if (solidY <= minBuildY + 1) {
                if (seaLevel > minBuildY + 8) {
                    int surfY = generator.getBaseHeight(wx, wz, Heightmap.Types.WORLD_SURFACE_WG, heightAcc, randomState);
                    if (surfY > solidY) {
                        return packSample(surfY, FLAG_WATER, 0);
                    }
                }
                return packSample(minBuildY + 1, FLAG_VOID, 0);
            }

            // Ground at or below sea level with a higher surface height is stored as water at that
            // surface height.
            if (seaLevel > minBuildY + 8 && solidY <= seaLevel) {
                int surfY = generator.getBaseHeight(wx, wz, Heightmap.Types.WORLD_SURFACE_WG, heightAcc, randomState);
                if (surfY > solidY) {
                    return packSample(surfY, FLAG_WATER, 0);
                }
            }

            return packSample(solidY, 0, 0);
        } catch (Throwable ignored) {
            return packSample(Mth.clamp(fallbackY, minBuildY + 4, maxBuildY - 4), 0, 0);
        }
    }

    /**
     * Searches Y from max(minBuildY+2, 8) to min(maxBuildY-4, 122) for a solid, non-fluid floor
     * with air at feet and head, keeping the one nearest refY; on equal distance the lower Y wins.
     * Example: refY 64 with spots at 40 and 90 picks 40. With no spot, refY clamped into the range
     * is returned.
     */
    private static int scanCeilingDimWalkableY(LevelChunk chunk, int lx, int lz, int refY, int minBuildY, int maxBuildY) {
        int topBound = Math.min(maxBuildY - 4, 122);
        int botBound = Math.max(minBuildY + 2, 8);
        int bestY = Mth.clamp(refY, botBound, topBound);
        int bestDist = Integer.MAX_VALUE;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int wx = (chunk.getPos().x() << 4) + lx;
        int wz = (chunk.getPos().z() << 4) + lz;

        for (int y = botBound; y <= topBound; y++) {
            p.set(wx, y - 1, wz);
            BlockState floor = chunk.getBlockState(p);
            if (floor.isAir() || !floor.getFluidState().isEmpty()) {
                continue;
            }
            p.set(wx, y, wz);
            BlockState feet = chunk.getBlockState(p);
            p.set(wx, y + 1, wz);
            BlockState head = chunk.getBlockState(p);
            if (feet.isAir() && head.isAir()) {
                int d = Math.abs(y - refY);
                if (d < bestDist) {
                    bestDist = d;
                    bestY = y;
                }
            }
        }
        return bestY;
    }

    /**
     * prog = 1 − (grid distance to goal / start–goal distance), clamped to 0–1. Example: start
     * (0,0) at Y 40, goal (10,0) at Y 100, node (5,0) gives prog 0.5 and Y 70. When start and goal
     * share a grid cell it returns the goal's Y.
     */
    private static int interpolateY(int gx, int gz, int sgx, int sgz, int ggx, int ggz, int sy, int gy) {
        double total = Math.hypot(ggx - sgx, ggz - sgz);
        if (total < 1.0) {
            return gy;
        }
        double prog = Mth.clamp(1.0 - (Math.hypot(ggx - gx, ggz - gz) / total), 0.0, 1.0);
        return Mth.floor(Mth.lerp(prog, sy, gy));
    }

    /**
     * Octile distance in grid cells times stride, inflated by 2.5%. Since it can exceed the true
     * minimum step cost, the search favours nodes nearer the goal over a guaranteed cheapest path.
     * Example: dx 3, dz 1, stride 8 gives (1.414 + 2) × 8 × 1.025 ≈ 28.0.
     */
    private static double macroHeuristic(int gx1, int gz1, int gx2, int gz2, int stride) {
        int dx = Math.abs(gx1 - gx2);
        int dz = Math.abs(gz1 - gz2);
        int min = Math.min(dx, dz);
        int max = Math.max(dx, dz);
        return ((min * 1.41421356) + (max - min)) * stride * 1.025;
    }

    /**
     * Creates an empty atlas for a dimension on first use.
     */
    private static ConcurrentHashMap<Long, Long> atlasFor(ResourceKey<Level> dim) {
        return DIMENSION_ATLAS.computeIfAbsent(dim, k -> new ConcurrentHashMap<>(4096));
    }

    /**
     * X fills the high 32 bits and Z the low 32, masked so a negative Z does not sign-extend over
     * X: (1, -1) packs to 0x00000001FFFFFFFF. Also used for grid keys in the search.
     */
    public static long packCell(int cellX, int cellZ) {
        return (((long) cellX) << 32) | (cellZ & 0xffffffffL);
    }

    // Layout: bits 0-15 surface Y (signed), bits 16-23 flags, bits 24-39 penalty in tenths.
    private static long packSample(int y, int flags, int penalty10) {
        // Y is clamped to a signed 12-bit range before narrowing to short, flags are cut to 8
        // bits, and the penalty is clamped to 0–65535.
        long yBits = ((short) Mth.clamp(y, -2048, 2047)) & 0xffffL;
        long fBits = (flags & 0xffL);
        long pBits = (Mth.clamp(penalty10, 0, 0xffff) & 0xffffL);
        return yBits | (fBits << 16) | (pBits << 24);
    }

    /**
     * Casting to short sign-extends, so negative heights such as -64 come back intact.
     */
    private static int unpackY(long sample) {
        return (short) (sample & 0xffffL);
    }

    private static int unpackFlags(long sample) {
        return (int) ((sample >>> 16) & 0xffL);
    }

    private static int unpackPenalty10(long sample) {
        return (int) ((sample >>> 24) & 0xffffL);
    }

    private static final class SectionPosCompat {
        /**
         * Arithmetic shift floors toward negative infinity, so block -1 is in chunk -1.
         */
        static int blockToChunk(int blockCoord) {
            return blockCoord >> 4;
        }
    }

    /**
     * Search node on the stride grid: y is the height reached along the current best path, g the
     * cost so far, h the fixed heuristic and f = g + h the heap key. heapIdx is -1 when the node
     * is not in the heap, and closed is set once it is popped.
     */
    private static final class MacroNode {
        final int gx;
        final int gz;
        int y;
        double g;
        final double h;
        double f;
        MacroNode parent;
        int heapIdx = -1;
        boolean closed = false;

        MacroNode(int gx, int gz, int y, double g, double h, MacroNode parent) {
            this.gx = gx;
            this.gz = gz;
            this.y = y;
            this.g = g;
            this.h = h;
            this.f = g + h;
            this.parent = parent;
        }
    }

    /**
     * Binary min-heap on f that records each node's index so decreaseKey can find it; the array
     * doubles when full. Callers must check isEmpty before popMin, as the search loop does.
     */
    private static final class MacroHeap {
        private MacroNode[] heap;
        private int size = 0;

        MacroHeap(int cap) {
            this.heap = new MacroNode[cap];
        }

        boolean isEmpty() {
            return size == 0;
        }

        void insert(MacroNode node) {
            if (size >= heap.length) {
                MacroNode[] grown = new MacroNode[heap.length * 2];
                System.arraycopy(heap, 0, grown, 0, size);
                heap = grown;
            }
            node.heapIdx = size;
            heap[size++] = node;
            siftUp(node.heapIdx);
        }

        MacroNode popMin() {
            MacroNode min = heap[0];
            min.heapIdx = -1;
            size--;
            if (size > 0) {
                MacroNode last = heap[size];
                heap[size] = null;
                heap[0] = last;
                last.heapIdx = 0;
                siftDown(0);
            } else {
                heap[0] = null;
            }
            return min;
        }

        /**
         * Only sifting up is needed because relaxation only ever lowers f; nodes already popped
         * (index -1) are ignored.
         */
        void decreaseKey(MacroNode node) {
            if (node.heapIdx >= 0) {
                siftUp(node.heapIdx);
            }
        }

        /**
         * Moves parents down into the hole and writes the target once at its final slot. Equal f
         * stops the climb, so ties do not pass an older parent.
         */
        private void siftUp(int idx) {
            MacroNode target = heap[idx];
            while (idx > 0) {
                int pIdx = (idx - 1) >>> 1;
                MacroNode p = heap[pIdx];
                if (target.f >= p.f) {
                    break;
                }
                heap[idx] = p;
                p.heapIdx = idx;
                idx = pIdx;
            }
            heap[idx] = target;
            target.heapIdx = idx;
        }

        /**
         * Only indices below size/2 have a left child. The smaller child is chosen, with ties
         * going to the left.
         */
        private void siftDown(int idx) {
            MacroNode target = heap[idx];
            int half = size >>> 1;
            while (idx < half) {
                int left = (idx << 1) + 1;
                int right = left + 1;
                MacroNode best = heap[left];
                int bestIdx = left;
                if (right < size && heap[right].f < best.f) {
                    best = heap[right];
                    bestIdx = right;
                }
                if (target.f <= best.f) {
                    break;
                }
                heap[idx] = best;
                best.heapIdx = idx;
                idx = bestIdx;
            }
            heap[idx] = target;
            target.heapIdx = idx;
        }
    }
}
