/*
 * Scores a bot's options each tick and hands back the task of the highest-scoring one. Every call
 * to tick counts ticks and scans nearby blocks into WorldMemory every 10th tick. It then builds a
 * fresh BotState snapshot, feeds positions to the loop detector and stuck counter, and retunes the
 * scoring weights. Decisions are rebuilt and sorted only every 10th tick, or on every tick while
 * in lava or in danger; on other calls tick returns null. The nested EmergencyMoveTask,
 * ExploreTask, EatTask and FleeTask are the tasks that the brain itself creates. While manual
 * override is set, decision building stops after the survival, combat and eating entries.
 */
package com.lanrerex.ai;

import com.lanrerex.ai.path.ApexPathfinder;
import com.lanrerex.ai.path.ContinentalPathPlanner;
import com.lanrerex.ai.path.ModdedWorldAdapter;
import com.lanrerex.ai.tasks.BodyguardTask;
import com.lanrerex.ai.tasks.FarmerTask;
import com.lanrerex.ai.tasks.LumberjackTask;
import com.lanrerex.ai.tasks.MineTask;
import com.lanrerex.ai.tasks.Tasks;
import com.lanrerex.entity.LanrerexEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Utility-AI brain: scores candidate decisions and returns the task of the best one.
 *
 * Ore, mature crop and hazard detection go through ModdedWorldAdapter so modded content is handled.
 */
public class BotBrain {

    /**
     * Starting value for getEffectiveIq before the skill, level and learned offsets are added.
     */
    public static final int BASE_IQ = 130;

    /**
     * Snapshot built fresh by evaluate on every tick. The ore, tree and crop fields are only
     * filled on ticks divisible by 20, so on the other decision ticks they stay null and the vein
     * and wood decisions that need them are not offered.
     */
    public static class BotState {
        public float health;
        public int food;
        public boolean onFire, inLava, nearVoid, isNightOnSurface, inDanger, ownerInDanger;
        public int nearbyHostileCount;
        public Monster nearestMonster = null;
        /**
         * MAX_VALUE means no monster was found. It drives the retreat score to 0 and the fight
         * score to its floor.
         */
        public double threatDist = Double.MAX_VALUE;
        public BlockPos nearThreat = null;
        public BlockPos nearestDiamond = null;
        public BlockPos nearestIron = null;
        public BlockPos nearestTree = null;
        public BlockPos nearestMatureCrop = null;
        public int inventoryStacks, edibleCount, woodCount, stoneCount, ironCount, diamondCount;
        public boolean hasPick, hasSword, hasShield, hasWaterBucket, hasFood;
        public int ticksStuck;
    }

    /**
     * Immutable scored candidate. Within this class isEmergency is read only by tick, to decide
     * whether a mining win starts the gather cooldown.
     */
    public static class Decision {
        public final String name; public final double score; public final RoamerTask task; public final boolean isEmergency;
        Decision(String n, double s, RoamerTask t, boolean e) { name=n; score=s; task=t; isEmergency=e; }
    }

    /**
     * Position memory with two stores: per-block entries whose values fade over time, and a set of
     * packed chunk keys for places already walked through.
     */
    public static class WorldMemory {
        private final Map<BlockPos, MemoryEntry> entries = new java.util.concurrent.ConcurrentHashMap<>();
        private final Set<Long> visitedChunks = java.util.concurrent.ConcurrentHashMap.newKeySet();
        /**
         * The entry map is pruned only when it already holds more than MAX, so it can reach MAX +
         * 1 before shrinking. markVisited also reuses MAX as its eviction count, which is a
         * quarter of MAX_VISITED_CHUNKS.
         */
        private static final int MAX = 1024;
        private static final int MAX_VISITED_CHUNKS = 4096;

        /**
         * A repeat position keeps its first ZoneType and the larger of the two raw values. It also
         * gets a fresh timestamp, so re-scanning a block restarts its decay.
         */
        public void remember(BlockPos p, ZoneType t, double v) {
            MemoryEntry e = entries.get(p);
            if (e != null) { e.value = Math.max(e.value, v); e.timestamp = System.currentTimeMillis(); e.visits++; }
            else { if (entries.size() > MAX) prune(); entries.put(p, new MemoryEntry(p, t, v)); }
        }

        /**
         * Besides the chunk key, each call adds or refreshes a value-0 VISITED entry for the exact
         * block, so the entry map also grows as the bot walks.
         */
        public void markVisited(BlockPos p) {
            // Keep visitedChunks bounded over long sessions.
            if (visitedChunks.size() >= MAX_VISITED_CHUNKS) {
                // Drop an arbitrary quarter of the entries (the set is unordered).
                Iterator<Long> it = visitedChunks.iterator();
                int removed = 0;
                while (it.hasNext() && removed < MAX) { it.next(); it.remove(); removed++; }
            }
            // Chunk X fills the upper 32 bits and chunk Z the lower 32. The mask stops a negative
            // Z from sign-extending over the X half. For example, z = -17 gives chunk -2, which is
            // stored as 0xFFFFFFFE in the low word.
            long k = ((long)(p.getX()>>4) << 32) | ((p.getZ()>>4) & 0xFFFFFFFFL);
            visitedChunks.add(k);
            // Value 0 decays to nothing at once, so these entries are the first removed by prune's
            // below-0.01 pass.
            remember(p, ZoneType.VISITED, 0);
        }

        /**
         * Must pack the key exactly as markVisited does, or no lookup would ever match.
         */
        public boolean isVisited(BlockPos p) {
            long k = ((long)(p.getX()>>4) << 32) | ((p.getZ()>>4) & 0xFFFFFFFFL);
            return visitedChunks.contains(k);
        }

        /**
         * Only exact block matches count. Hazards are stored at 100, so the test stays true for
         * about 15 minutes after the last refresh (300 s × ln 20 ≈ 899 s).
         */
        public boolean isDangerous(BlockPos p) { MemoryEntry e = entries.get(p); return e!=null && e.type==ZoneType.DANGEROUS && e.decayedValue()>5.0; }
        /**
         * Decay is ignored here: a STORAGE entry counts for as long as it stays in the map.
         */
        public boolean hasKnownStorage() { return entries.values().stream().anyMatch(e->e.type==ZoneType.STORAGE); }

        public void forget(BlockPos p) { if (p != null) entries.remove(p); }

        /**
         * Drops loaded ore memories that are no longer ore (already mined) or are
         * claimed by another squadmate. Prevents repeated paths toward empty stone.
         */
        public void pruneStaleResources(ServerLevel level, LanrerexEntity self) {
            entries.entrySet().removeIf(entry -> {
                MemoryEntry me = entry.getValue();
                if (me.type != ZoneType.RESOURCE) return false;
                BlockPos bp = entry.getKey();
                // Entries in unloaded chunks are kept as they are until they can be checked
                // against the live block.
                if (!level.isLoaded(bp)) return false;
                BlockState bs = level.getBlockState(bp);
                // The block is no longer ore, so the memory would only lead the bot to empty
                // stone.
                if (!ModdedWorldAdapter.isModdedOrVanillaOre(bs)) return true;
                return SquadCoordinator.isClaimedByOther(level, self, bp);
            });
        }

        /**
         * Ranks RESOURCE entries by their current decayed value, highest first. Anything at or
         * below 0.1 is dropped before the limit is applied.
         */
        public List<MemoryEntry> getBestResources(int n) {
            return entries.values().stream()
                .filter(e->e.type==ZoneType.RESOURCE && e.decayedValue()>0.1)
                .sorted((a,b)->Double.compare(b.decayedValue(),a.decayedValue()))
                .limit(n).toList();
        }

        public int getEntryCount() { return entries.size(); }
        public int getVisitedChunkCount() { return visitedChunks.size(); }

        /**
         * First drops every entry whose decayed value is below 0.01. If more than MAX still
         * remain, it removes the MAX/4 (256) weakest. For example, 1025 live entries become 769.
         */
        private void prune() {
            entries.entrySet().removeIf(e->e.getValue().decayedValue()<0.01);
            if (entries.size()>MAX) entries.entrySet().stream()
                .sorted(Comparator.comparingDouble(e->e.getValue().decayedValue()))
                .limit(MAX/4).map(Map.Entry::getKey).toList().forEach(entries::remove);
        }
    }

    public static class MemoryEntry {
        public final BlockPos pos; public final ZoneType type; public double value; public long timestamp; public int visits;
        MemoryEntry(BlockPos p, ZoneType t, double v) { pos=p; type=t; value=v; timestamp=System.currentTimeMillis(); visits=1; }
        /**
         * Exponential fade with a 5-minute time constant, so the value halves about every 208 s. A
         * diamond stored at 110 is worth about 40.5 after 5 minutes.
         */
        double decayedValue() {
            long age = System.currentTimeMillis() - timestamp;
            double factor = Math.exp(-age / 300_000.0);
            return value * factor;
        }
    }

    public enum ZoneType { SAFE, DANGEROUS, RESOURCE, STORAGE, VISITED, UNKNOWN }

    private final WorldMemory memory = new WorldMemory();
    private final AntiLoop antiLoop = new AntiLoop();
    /**
     * Kept only so formatIqReport and getLastState can show the most recent snapshot.
     */
    private BotState lastState = new BotState();
    /**
     * Top three decisions with scores from the latest decision build; empty until the first build.
     */
    private List<String> topHypotheses = List.of();
    /**
     * Drives every cadence in this class: scans and decisions every 10 ticks, ore spirals every
     * 20, torches every 40.
     */
    private int tick = 0;
    private BlockPos lastPos = null;
    /**
     * Number of consecutive ticks spent on the same block; reset on any move.
     */
    private int stuckCount = 0;
    private String activeDecision = "idle";
    /**
     * Set by notifyManualTask. It stays set until clearManualOverride, and while set, gathering,
     * roles and exploring are not offered.
     */
    private boolean manualOverride = false;
    /**
     * Overwritten by updateWeights on every tick before any decisions are built. weightSurvival is
     * never changed and stays 600.
     */
    private double weightDanger = 1000.0, weightFood = 220.0, weightSurvival = 600.0;
    private double weightResource = 1.6, weightExplore = 0.8;
    private int exploreAngle = 0;
    /**
     * Ticks left before non-miners may be offered mining again.
     */
    private int autonomousGatherCooldown = 0;
    private final Random rng = new Random();

    /**
     * Returns null except on decision ticks, and also when a role branch leaves the list empty.
     */
    public RoamerTask tick(ServerLevel level, LanrerexEntity bot) {
        tick++;
        if (autonomousGatherCooldown > 0) autonomousGatherCooldown--;
        // The scan runs before evaluate so that memory-based mining sees the freshest entries.
        if (tick % 10 == 0) scanWorld(level, bot);

        BotState state = evaluate(level, bot);
        lastState = state;
        // Sampled every 10th tick, so the 40 kept positions span 20 seconds of travel.
        if (tick % 10 == 0) antiLoop.record(bot.blockPosition());

        // lastPos starts null, so the first tick always counts as a move and marks the start block
        // as visited.
        if (bot.blockPosition().equals(lastPos)) stuckCount++;
        else { stuckCount = 0; lastPos = bot.blockPosition(); memory.markVisited(bot.blockPosition()); }
        state.ticksStuck = stuckCount;

        updateWeights(state);
        if (tick % 40 == 0) BotUtils.placeTorchIfDark(level, bot);

        // Lava, danger and a threatened owner force a rebuild on every tick, so reactions are not
        // delayed by up to 9 ticks. Fire and the void do not force a rebuild.
        if (tick % 10 != 0 && !state.inLava && !state.inDanger && !state.ownerInDanger) return null;

        List<Decision> decisions = buildDecisions(level, bot, state);
        if (decisions.isEmpty()) return null;
        // ArrayList.sort is stable, so among equal scores the decision added first wins.
        decisions.sort((a, b) -> Double.compare(b.score, a.score));

        topHypotheses = decisions.stream().limit(3).map(d -> d.name + "(%.0f)".formatted(d.score)).collect(Collectors.toList());

        Decision best = decisions.get(0);
        activeDecision = best.name + "(%.1f)".formatted(best.score);
        // Any winning mine_ decision restarts the 200-tick cooldown, miners included, although
        // miners ignore it.
        if (!best.isEmergency && best.name.startsWith("mine_")) {
            autonomousGatherCooldown = 200;
        }
        return best.task;
    }

    private List<Decision> buildDecisions(ServerLevel level, LanrerexEntity bot, BotState state) {
        List<Decision> list = new ArrayList<>();

        // Escape lava, the void, or danger at critically low health
        if (state.inLava || state.nearVoid || (state.health < 4.5F && state.inDanger)) {
            // Scores 1250. A retreat can still rank above it: at health 4 with a threat 5 blocks
            // away, weightDanger is 1880 and the flee score is 1880 × 19/24 ≈ 1488.
            list.add(new Decision("survival_escape", weightSurvival + 650.0,
                new EmergencyMoveTask(level, bot), true));
        }

        boolean passiveMode = bot.getCombatStyle() == LanrerexEntity.CombatStyle.PASSIVE;

        // Combat: defend the owner, then weigh combat readiness against retreating.
        if (!passiveMode && state.ownerInDanger && !manualOverride
                && state.health >= 7.0F) {
            // Fixed score of 540. It needs health of at least 7, a non-passive style, and no
            // manual override.
            list.add(new Decision("defend_owner", 540.0, Tasks.attack("mobs"), true));
        }
        if (state.inDanger && state.nearThreat != null) {
            boolean braveTrait = bot.getTrait() == LanrerexEntity.Trait.BRAVE
                || bot.getTrait() == LanrerexEntity.Trait.HEROIC
                || bot.getTrait() == LanrerexEntity.Trait.HOT_HEAD
                || bot.getTrait() == LanrerexEntity.Trait.LOYAL;
            double learnedDanger = bot.getLearning().getDangerRating(state.nearestMonster);
            // Health fraction plus gear bonuses, minus penalties for crowds and for monsters the
            // learning engine rates dangerous. Example: full health (1.0), a sword (+0.35), three
            // hostiles (−0.24) and learned danger 1.0 (−0.042) give about 1.07.
            double combatReadiness = (state.health / Math.max(1f, bot.getMaxHealth()))
                + (state.hasSword ? 0.35 : 0.0)
                + (state.hasShield ? 0.25 : 0.0)
                - Math.min(0.45, (state.nearbyHostileCount - 1) * 0.12)
                - Math.min(0.32, Math.max(0.0, learnedDanger - 0.7) * 0.14);
            // Brave-type traits may fight at health 8 or more even with low readiness. Manual
            // override blocks fighting but not retreating.
            if (!passiveMode && (combatReadiness >= 0.62
                || (braveTrait && state.health >= 8.0F))
                && !manualOverride) {
                // 410 with the threat adjacent, falling to 410 × 4/22 ≈ 74.5 once it is 18 or more
                // blocks away.
                double fightScore = 410.0 * (1.0 - Math.min(18.0, state.threatDist) / 22.0);
                list.add(new Decision("tactical_combat", fightScore, Tasks.attack("mobs"), false));
            } else if (passiveMode || state.health < 9.0F || combatReadiness < 0.45) {
                // Example: at full health weightDanger is 1000, and a threat 6 blocks away gives
                // 1000 × 18/24 = 750.
                double fleeScore = weightDanger * (1.0 - Math.min(24.0, state.threatDist) / 24.0);
                list.add(new Decision("tactical_retreat", fleeScore,
                    new FleeTask(state.nearThreat, 16.0), true));
            }
        }

        // Hunger management — only when food is present and hunger is real
        if ((state.food <= 10 || (state.health < bot.getMaxHealth() * 0.7f && state.food < 17)) && state.hasFood) {
            double hungerRatio = (20 - state.food) / 20.0;
            // The ratio is floored at 0.35 so that mild hunger still registers. Food 10 gives
            // weightFood ≈ 443.3 and a score ≈ 221.7. Food 16 with low health gives 303.3 × 0.35 ≈
            // 106.2.
            list.add(new Decision("eat_sustain", weightFood * Math.max(0.35, hungerRatio), new EatTask(), false));
        }

        // Under manual override only survival, combat and eating are proposed.
        if (manualOverride) {
            return list;
        }

        LanrerexEntity.SquadRole role = bot.getSquadRole();
        Player owner = bot.getOwnerPlayer();

        // Bodyguards get one guard decision, and only when not already guarding. Otherwise the
        // list may be empty and tick returns null.
        if (role == LanrerexEntity.SquadRole.BODYGUARD) {
            if (owner != null && owner.level() == level && !(bot.getCurrentTask() instanceof BodyguardTask)) {
                list.add(new Decision("role_bodyguard", 95.0, Tasks.guard(), false));
            }
            return list;
        }

        // The three builder options are tried in order and at most one is added. Following the
        // owner beyond 16 blocks applies only when no home is set.
        if (role == LanrerexEntity.SquadRole.BUILDER) {
            if (state.inventoryStacks >= 16 && bot.getHomePos() != null) {
                list.add(new Decision("builder_store_surplus", 65.0, Tasks.store(), false));
            } else if (bot.getHomePos() != null && bot.blockPosition().distSqr(bot.getHomePos()) > 256) {
                list.add(new Decision("builder_return_base", 45.0, new ExploreTask(bot.getHomePos()), false));
            } else if (owner != null && owner.level() == level && bot.distanceToSqr(owner) > 256 && bot.getHomePos() == null) {
                list.add(new Decision("builder_follow_owner", 35.0, Tasks.follow(), false));
            }
            return list;
        }

        // Miners and lumber farmers unload at 14 stacks, everyone else at 22, and only when a
        // chest is remembered or a home exists.
        int storeThreshold = (role == LanrerexEntity.SquadRole.MINER || role == LanrerexEntity.SquadRole.LUMBER_FARMER)
            ? 14 : 22;
        if (state.inventoryStacks >= storeThreshold && (memory.hasKnownStorage() || bot.getHomePos() != null)) {
            list.add(new Decision("auto_store_loot", 82.0, Tasks.store(), false));
        }

        // Crops score 88 and outrank lumber at 80. Lumber is also offered with no tree in sight
        // whenever fewer than 64 logs are carried. Going home kicks in beyond 48 blocks (2304 =
        // 48²).
        if (role == LanrerexEntity.SquadRole.LUMBER_FARMER) {
            if (state.nearestMatureCrop != null) {
                list.add(new Decision("forester_crops", 88.0, new FarmerTask(24), false));
            }
            if (state.nearestTree != null || state.woodCount < 64) {
                list.add(new Decision("forester_lumber", 80.0, new LumberjackTask(16), false));
            }
            if (bot.getHomePos() != null && bot.blockPosition().distSqr(bot.getHomePos()) > 2304) {
                list.add(new Decision("forester_home", 40.0, new ExploreTask(bot.getHomePos()), false));
            }
            return list;
        }

        // Autonomous gathering is rate-limited by a cooldown, except for miners
        boolean allowGatherNow = autonomousGatherCooldown <= 0 || role == LanrerexEntity.SquadRole.MINER;
        // Pruning runs on every decision build, cooldown or not, so stale ore memories are removed
        // even while gathering is paused.
        memory.pruneStaleResources(level, bot);
        if (allowGatherNow) {
            // Best remembered resources, weighted by distance and known danger
            for (MemoryEntry e : memory.getBestResources(5)) {
                double dist = Math.sqrt(e.pos.distSqr(bot.blockPosition()));
                double safety = memory.isDangerous(e.pos) ? 0.12 : 1.0;
                double score = weightResource * e.decayedValue() / (1.0 + dist * 0.08) * safety;
                // Re-reads the live block. "none" covers unloaded chunks and ore that has since
                // been mined.
                String oreType = guessOre(level, e.pos);
                if (score > 1.5 && !"none".equals(oreType)) {
                    MineTask.TargetOre ore = oreEnum(oreType);
                    list.add(new Decision("mine_" + oreType, score, new MineTask(ore, 12, false), false));
                    break;
                }
            }

            // Spiral live ore scan with marginal utility scoring
            if (state.nearestDiamond != null) {
                // Non-miners stop chasing diamonds at 24. Only miners can reach the 0.65 need
                // factor. Example: with a pickaxe, 10 diamonds and distance 12, the score is 2.2 ×
                // 115 × 1.35 / 1.6 ≈ 213.5.
                if (role == LanrerexEntity.SquadRole.MINER || state.diamondCount < 24) {
                    double dist = Math.sqrt(state.nearestDiamond.distSqr(bot.blockPosition()));
                    double marginalNeed = state.diamondCount < 24 ? 1.35 : 0.65;
                    double score = weightResource * 115.0 * marginalNeed / (1.0 + dist * 0.05);
                    list.add(new Decision("mine_diamond_vein", score, new MineTask(MineTask.TargetOre.DIAMOND, 8, false), false));
                }
            }
            if (state.nearestIron != null) {
                if (role == LanrerexEntity.SquadRole.MINER || state.ironCount < 24) {
                    double dist = Math.sqrt(state.nearestIron.distSqr(bot.blockPosition()));
                    // Need falls from 1.0 with no iron to about 0.37 at 14. Example: 7 iron with a
                    // pickaxe at distance 8 gives 2.2 × 58 × 0.957 / 1.4 ≈ 87.2.
                    double marginalNeed = Math.exp(-state.ironCount / 14.0);
                    double score = weightResource * 58.0 * (0.35 + marginalNeed) / (1.0 + dist * 0.05);
                    list.add(new Decision("mine_iron_vein", score, new MineTask(MineTask.TargetOre.IRON, 12, false), false));
                }
            }

            // Miner colony priority: dig shafts even without a precise vein sight
            if (role == LanrerexEntity.SquadRole.MINER && state.inventoryStacks < 14) {
                // Fixed score of 48, so a visible vein normally wins. Diamond becomes the target
                // once at least 16 iron is carried.
                MineTask.TargetOre deepTarget = state.ironCount < 16 ? MineTask.TargetOre.IRON : MineTask.TargetOre.DIAMOND;
                list.add(new Decision("mine_colony_shaft", 48.0, new MineTask(deepTarget, 12, false), false));
            }
        }

        // Diminishing-return wood only when truly low
        if (state.nearestTree != null && state.woodCount < 24 && role != LanrerexEntity.SquadRole.MINER) {
            // 52 with no logs. The 6.0 cutoff means that only counts up to 21 qualify: 21 logs
            // give about 6.37 and 22 give about 5.76.
            double marginalWood = 52.0 * Math.exp(-state.woodCount / 10.0);
            if (marginalWood > 6.0) {
                list.add(new Decision("gather_wood", marginalWood, new LumberjackTask(12), false));
            }
        }

        if (state.nearestMatureCrop != null && role != LanrerexEntity.SquadRole.MINER) {
            // 44 when fewer than 8 food items are carried, otherwise 20.
            double foodNeedBoost = state.edibleCount < 8 ? 2.2 : 1.0;
            list.add(new Decision("harvest_crops", 20.0 * foodNeedBoost, new FarmerTask(16), false));
        }

        // Regroup with a distant owner at night on the surface, or always when loyal
        if (owner != null && owner.level() == level) {
            double ownerDistSq = bot.distanceToSqr(owner);
            // Beyond 30 blocks (900 = 30²), at night on the surface, or at any time for LOYAL
            // bots.
            if (ownerDistSq > 900 && (state.isNightOnSurface || bot.getTrait() == LanrerexEntity.Trait.LOYAL)) {
                list.add(new Decision("regroup_owner", 24.0, new ExploreTask(owner.blockPosition()), false));
            }
        }

        if (antiLoop.isLooping()) {
            int dir = antiLoop.breakDir();
            // Eight compass offsets. Index 0 is +X, and the indices step through the diagonals. A
            // diagonal moves 80 blocks on both axes, about 113 blocks in total.
            int[] dx = {1, 1, 0, -1, -1, -1, 0, 1};
            int[] dz = {0, 1, 1, 1, 0, -1, -1, -1};
            int ex = bot.getBlockX() + dx[dir] * 80;
            int ez = bot.getBlockZ() + dz[dir] * 80;
            int ey = ContinentalPathPlanner.sampleOrEstimateSurfaceY(
                level, ex, ez, bot.getBlockY());
            BlockPos escapePos = new BlockPos(ex, ey, ez);
            list.add(new Decision("break_loop", 17.0, new ExploreTask(escapePos), false));
        }

        // Exploring is always added, so from here on the list is never empty and serves as the
        // fallback.
        BlockPos unvisited = findUnvisited(level, bot);
        double nightDampener = (state.isNightOnSurface && !state.hasShield) ? 0.35 : 1.0;
        // Example: with no diamonds, stuck for 50 ticks, in daylight, the score is 0.8 × 10 = 8.
        // At night without a shield it would be 0.8 × 0.35 = 0.28.
        double exploreScore = weightExplore * nightDampener * (state.ticksStuck > 40 ? 10 : 1);
        list.add(new Decision("explore_frontier", exploreScore, new ExploreTask(unvisited), false));

        return list;
    }

    private BotState evaluate(ServerLevel level, LanrerexEntity bot) {
        BotState s = new BotState();
        s.health = bot.getHealth(); s.food = bot.getFood();
        s.onFire = bot.isOnFire(); s.inLava = bot.isInLava();
        BlockPos pos = bot.blockPosition();
        // Within 4 blocks of the dimension's lowest Y.
        s.nearVoid = pos.getY() < level.getMinY() + 4;
        s.isNightOnSurface = level.isDarkOutside() && level.canSeeSky(pos);
        List<ItemStack> inv = bot.getBotInventory();
        s.inventoryStacks = inv.size();
        s.hasPick = BotUtils.hasAnyPickaxeTool(bot);
        s.hasSword = inv.stream().anyMatch(i -> ModdedWorldAdapter.getWeaponScore(i) > 0);
        s.hasShield = bot.getOffhandItem().getItem() instanceof ShieldItem || BotUtils.hasItemOfType(bot, net.minecraft.world.item.ShieldItem.class);
        s.hasWaterBucket = BotUtils.hasItem(bot, Items.WATER_BUCKET);
        s.hasFood = inv.stream().anyMatch(st -> st.has(DataComponents.FOOD));
        s.edibleCount = inv.stream().filter(st -> st.has(DataComponents.FOOD)).mapToInt(ItemStack::getCount).sum();
        s.woodCount = inv.stream().filter(st -> st.is(ItemTags.LOGS)).mapToInt(ItemStack::getCount).sum();
        s.ironCount = BotUtils.countItem(bot, Items.IRON_INGOT) + BotUtils.countItem(bot, Items.RAW_IRON);
        s.diamondCount = BotUtils.countItem(bot, Items.DIAMOND);

        Player owner = bot.getOwnerPlayer();
        // Hostiles within a box 24 blocks out from the bot's bounding box. The filter decides
        // which monsters count as engageable.
        List<Monster> monsters = level.getEntitiesOfClass(Monster.class, bot.getBoundingBox().inflate(24.0),
            m -> TacticalCombatEngine.isAutoEngageableMonster(bot, owner, m));
        s.nearbyHostileCount = monsters.size();
        monsters.stream().min(Comparator.comparingDouble(m -> m.distanceToSqr(bot))).ifPresent(m -> {
            s.nearestMonster = m; s.threatDist = Math.sqrt(m.distanceToSqr(bot)); s.nearThreat = m.blockPosition();
            // inDanger and the threat fields are set only when some monster passed the filter.
            s.inDanger = s.threatDist < 14.5;
        });
        // Checked only when the owner is within 28 blocks (784 = 28²). The monsters tested are the
        // ones near the bot, not near the owner.
        if (owner != null && owner.level() == level && bot.distanceToSqr(owner) <= 784.0) {
            boolean mobTargetingOwner = monsters.stream()
                .anyMatch(m -> m.getTarget() == owner || m.distanceToSqr(owner) < 36.0);
            s.ownerInDanger = mobTargetingOwner
                || (owner.getLastHurtByMob() != null && owner.getLastHurtByMob().isAlive());
        }

        // The spiral searches run every 20th tick. On other ticks these fields stay null.
        if (tick % 20 == 0) {
            s.nearestDiamond = BotUtils.findBlockSpiral(level, bot, 16, 4,
                st -> ModdedWorldAdapter.matchesTargetOre(st, MineTask.TargetOre.DIAMOND));
            s.nearestIron = BotUtils.findBlockSpiral(level, bot, 12, 4,
                st -> ModdedWorldAdapter.matchesTargetOre(st, MineTask.TargetOre.IRON));
            s.nearestTree = BotUtils.findBlockSpiral(level, bot, 18, 4, st -> st.is(BlockTags.LOGS));
            s.nearestMatureCrop = BotUtils.findBlockSpiral(level, bot, 14, 2,
                ModdedWorldAdapter::isMatureModdedCrop);
        }
        return s;
    }

    private void updateWeights(BotState s) {
        // Hunger weight scales with how hungry we actually are
        weightFood = 210.0 * (1.0 + (20 - s.food) / 9.0);
        weightExplore = 0.8 + s.diamondCount * 0.15;
        // 1000 at 20 health, and 55 more for each missing point, so 10 health gives 1550. Health
        // above 20 is capped, so it never drops below 1000.
        weightDanger = 1000.0f + (20.0f - Math.min(20.0f, s.health)) * 55.0f;
        // Multiplies every ore score, so without a pickaxe mining scores fall to under 40%.
        weightResource = s.hasPick ? 2.2 : 0.85;
    }

    private void scanWorld(ServerLevel level, LanrerexEntity bot) {
        BlockPos center = bot.blockPosition();
        int radius = 20;
        // A sparse grid: 14 x-steps by 7 y-steps by 14 z-steps, 1372 samples per scan. Single ore
        // blocks that fall between grid points are not seen.
        for (int dx = -radius; dx <= radius; dx += 3)
            for (int dy = -6; dy <= 6; dy += 2)
                for (int dz = -radius; dz <= radius; dz += 3) {
                    BlockPos p = center.offset(dx, dy, dz);
                    if (!level.isLoaded(p)) continue;
                    BlockState st = level.getBlockState(p);
                    double dist = Math.sqrt(p.distSqr(center));
                    // Storage first, then ores by value, then hazard blocks
                    if (st.getBlock() instanceof ChestBlock || st.is(Blocks.BARREL)) {
                        memory.remember(p, ZoneType.STORAGE, 50.0);
                    } else {
                        double val = 0.0;
                        // Checked in this order; the first match sets the value. Ancient debris is
                        // worth the most but is tested after diamond.
                        if (ModdedWorldAdapter.matchesTargetOre(st, MineTask.TargetOre.DIAMOND)) val = 110.0;
                        else if (ModdedWorldAdapter.matchesTargetOre(st, MineTask.TargetOre.ANCIENT_DEBRIS)) val = 160.0;
                        else if (ModdedWorldAdapter.matchesTargetOre(st, MineTask.TargetOre.EMERALD)) val = 85.0;
                        else if (ModdedWorldAdapter.matchesTargetOre(st, MineTask.TargetOre.GOLD)) val = 65.0;
                        else if (ModdedWorldAdapter.matchesTargetOre(st, MineTask.TargetOre.IRON)) val = 45.0;
                        else if (ModdedWorldAdapter.isModdedOrVanillaOre(st)) val = 50.0;
                        else if (ModdedWorldAdapter.isHazardBlock(level, p, st, bot)) {
                            memory.remember(p, ZoneType.DANGEROUS, 100.0);
                            continue;
                        }
                        // Stored value shrinks with distance from the scan centre. For example, a
                        // diamond 10 blocks away is stored as 110 / 2 = 55.
                        if (val > 0) memory.remember(p, ZoneType.RESOURCE, val / (1.0 + dist * 0.1));
                    }
                }
    }

    private BlockPos findUnvisited(ServerLevel level, LanrerexEntity bot) {
        // Each call turns the heading by 45 to 134 degrees. It runs on every decision build, so
        // the direction changes each time.
        exploreAngle = (exploreAngle + 45 + rng.nextInt(90)) % 360;
        double rad = Math.toRadians(exploreAngle);
        // Scan radii outward to prefer unvisited sectors
        for (int dist = 64; dist <= 256; dist += 64) {
            int wx = bot.getBlockX() + (int)(Math.cos(rad) * dist);
            int wz = bot.getBlockZ() + (int)(Math.sin(rad) * dist);
            int wy = ContinentalPathPlanner.sampleOrEstimateSurfaceY(
                level, wx, wz, bot.getBlockY());
            BlockPos p = new BlockPos(wx, wy, wz);
            if (!memory.isVisited(p) && !memory.isDangerous(p)) return p;
        }
        // Every probe failed, so the 256-block point is used regardless of its state.
        int fx = bot.getBlockX() + (int)(Math.cos(rad) * 256);
        int fz = bot.getBlockZ() + (int)(Math.sin(rad) * 256);
        int fy = ContinentalPathPlanner.sampleOrEstimateSurfaceY(
            level, fx, fz, bot.getBlockY());
        return new BlockPos(fx, fy, fz);
    }

    private String guessOre(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return "none";
        BlockState st = level.getBlockState(pos);
        // The priority order here differs from scanWorld's (gold comes before emerald), but each
        // block matches one ore at most in practice.
        if (ModdedWorldAdapter.matchesTargetOre(st, MineTask.TargetOre.DIAMOND)) return "diamond";
        if (ModdedWorldAdapter.matchesTargetOre(st, MineTask.TargetOre.GOLD)) return "gold";
        if (ModdedWorldAdapter.matchesTargetOre(st, MineTask.TargetOre.EMERALD)) return "emerald";
        if (ModdedWorldAdapter.matchesTargetOre(st, MineTask.TargetOre.ANCIENT_DEBRIS)) return "ancient_debris";
        if (ModdedWorldAdapter.matchesTargetOre(st, MineTask.TargetOre.IRON)) return "iron";
        if (ModdedWorldAdapter.isModdedOrVanillaOre(st)) return "any";
        return "none";
    }

    private MineTask.TargetOre oreEnum(String s) {
        return switch (s) {
            case "diamond" -> MineTask.TargetOre.DIAMOND;
            case "gold" -> MineTask.TargetOre.GOLD;
            case "emerald" -> MineTask.TargetOre.EMERALD;
            case "ancient_debris" -> MineTask.TargetOre.ANCIENT_DEBRIS;
            case "iron" -> MineTask.TargetOre.IRON;
            // Also catches "any" and any other unexpected string.
            default -> MineTask.TargetOre.ANY;
        };
    }

    /**
     * Example: skill offset 0, bot level 30 (+10) and a learned bonus of 5 give 145. Level 60 and
     * above caps the level part at 20.
     */
    public int getEffectiveIq(LanrerexEntity b) {
        // Base IQ plus skill offset, level bonus (max 20) and learned bonus, never below 80.
        return Math.max(80, BASE_IQ + b.getSkill().getIqOffset()
            + Math.min(20, b.getBotLevel() / 3)
            + b.getLearning().getLearnedIqBonus());
    }

    /**
     * Builds a multi-line chat report using Minecraft § colour codes. Shield and bucket status
     * come from the latest tick's snapshot.
     */
    public String formatIqReport(LanrerexEntity b) {
        Cortex130IQ cortex = b.getCortex();
        AdaptiveLearningEngine learn = b.getLearning();
        String hyps = topHypotheses.isEmpty() ? activeDecision : String.join(" > ", topHypotheses);
        String shieldState = lastState.hasShield ? "§aREADY" : "§7Missing";
        String mlgState = lastState.hasWaterBucket ? "§bARMED" : "§7Searching";
        String suspended = b.getSuspendedTaskName();
        SkillTier setting = b.getSkillTierSetting();
        SkillTier skill = b.getSkill();
        String skillLabel = setting == SkillTier.ADAPTIVE
            ? "§eAdaptive §7→ " + skill.coloredLabel()
            : skill.coloredLabel();
        int masteryPct = Math.round(learn.getMasteryRatio() * 100f);
        return "§6=== Lanrerex Tactical & Strategic Cortex ===\n"
            + "§7Cognitive Rating: §d§l" + getEffectiveIq(b) + " IQ§r §7(§a+" + learn.getLearnedIqBonus()
            + " Learned§7) | Skill: " + skillLabel + " §7| Brain: " + (b.isBrainEnabled() ? "§aACTIVE" : "§cMANUAL")
            + " §7| Role: §e" + b.getSquadRole().name() + "\n"
            + "§7Adaptive Mastery: §a" + masteryPct + "%§7 | Trails: §a" + learn.getTrustedTrailCount()
            + " §7| Avoided Snags: §c" + learn.getHazardCount() + " §7| Owner Model: §b" + learn.getOwnerPlaystyleLabel() + "\n"
            + "§7Combat Analytics: " + b.formatCombatStats() + "\n"
            + "§7Utility Ranking: §b" + hyps + "\n"
            + "§7Task Stack: §f" + b.getTaskName()
            + (suspended.isEmpty() ? "" : " §8[Suspended: §e" + suspended + "§8]")
            + " §7| Queued: §e" + b.getQueuedTaskCount() + "\n"
            + "§720-TPS Reflex: §a" + cortex.getLastReflexAction() + " §7| Shield: " + shieldState
            + " §7| MLG Bucket: " + mlgState + "\n"
            + "§7Auto-Crafted Upgrades: §e" + cortex.getCraftUpgradeCount() + " §7| Memory Nodes: §a"
            + memory.getEntryCount() + " §7| Chunks Mapped: §e" + memory.getVisitedChunkCount();
    }

    public BotState getLastState() { return lastState; }
    public WorldMemory getMemory() { return memory; }
    public String getActiveName() { return activeDecision; }
    /**
     * The "manual" label lasts only until the next decision build overwrites activeDecision, but
     * the override flag stays set.
     */
    public void notifyManualTask() { manualOverride = true; activeDecision = "manual"; }
    public void clearManualOverride() { manualOverride = false; }
    public boolean isManualOverrideActive() { return manualOverride; }

    /**
     * Detects circling by counting how few 8x8 regions the recent samples cover.
     */
    private static class AntiLoop {
        private final Deque<BlockPos> history = new ArrayDeque<>();
        private int loopScore = 0;
        void record(BlockPos p) {
            history.addLast(p); if (history.size() > 40) history.removeFirst();
            // X region sits above bit 20 and the Z region is masked to 20 bits, so negative Z
            // values cannot spill into the X part.
            long distinctRegions = history.stream().map(bp ->
                ((long)(bp.getX() >> 3) << 20) | ((bp.getZ() >> 3) & 0xFFFFF)).distinct().count();
            // A region is an 8x8 block column and the score is the number of recorded positions
            // (at most 40) minus twice the number of distinct regions among them. With all 40 kept
            // it exceeds 25 when those positions fall in 7 regions or fewer; a history that is
            // still filling needs at least 28 positions before it can count as a loop.
            loopScore = (int)(history.size() - distinctRegions * 2);
        }
        boolean isLooping() { return loopScore > 25; }
        int breakDir() {
            // Pseudo-random escape direction from the current second.
            return (int)(System.currentTimeMillis() / 1000L) % 8;
        }
    }

    public static class EmergencyMoveTask extends RoamerTask {
        private BlockPos safe; private int ticks = 0;

        /**
         * Runs as soon as the survival decision is built, even if another decision wins. The
         * hazard mark is recorded either way.
         */
        public EmergencyMoveTask(ServerLevel level, LanrerexEntity self) {
            BlockPos origin = self.blockPosition();
            self.getLearning().addSpatialHazard(origin, 75f);
            safe = findReachableDryBank(level, self, origin);
        }

        private static BlockPos findReachableDryBank(ServerLevel level, LanrerexEntity self, BlockPos origin) {
            // Searches square rings of growing radius from 1 to 10. Within each ring, layers from
            // 3 above down to 2 below are tried, so the first valid spot found is the nearest ring
            // and the highest layer.
            for (int r = 1; r <= 10; r++) {
                for (int dy = 3; dy >= -2; dy--) {
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dz = -r; dz <= r; dz++) {
                            // Skips cells inside the ring so that only the ring's perimeter is
                            // tested.
                            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                            BlockPos p = origin.offset(dx, dy, dz);
                            if (!level.isLoaded(p)) continue;
                            if (!ModdedWorldAdapter.canStandOn(level, p.below(), self)) continue;
                            if (!ModdedWorldAdapter.canStandAt(level, p, self)) continue;
                            if (ModdedWorldAdapter.isScorchingFluid(level, p)) continue;
                            if (ModdedWorldAdapter.isScorchingFluid(level, p.below())) continue;
                            if (ModdedWorldAdapter.isHazardBlock(level, p, level.getBlockState(p), self)) continue;
                            if (ModdedWorldAdapter.isHazardBlock(level, p.below(), level.getBlockState(p.below()), self)) continue;
                            return p.immutable();
                        }
                    }
                }
            }
            // No dry footing within 10 blocks, so the bot aims 2 blocks straight up.
            return origin.above(2);
        }
        @Override public String getName() { return "Emergency Escape"; }
        @Override public void tick(ServerLevel level, LanrerexEntity self) {
            ticks++;
            BlockPos feet = self.blockPosition();
            // Plug lava around the bot's feet.
            BotUtils.plugNearbyLava(level, self, feet);
            if (self.isInLava()) {
                // Push horizontally toward the safe spot while keeping upward momentum.
                var v = self.getDeltaMovement();
                double dx = safe.getX() + 0.5 - self.getX();
                double dz = safe.getZ() + 0.5 - self.getZ();
                // The 0.1 floor avoids dividing by zero when the bot is directly over the target.
                double hLen = Math.max(0.1, Math.hypot(dx, dz));
                self.setDeltaMovement(dx / hLen * 0.22, Math.max(v.y, 0.26), dz / hLen * 0.22);
                self.needsSync = true;

                // Place a scaffold block into the lava at the feet and step up onto it.
                if (ModdedWorldAdapter.canStandOn(level, feet.below(), self)
                    && ModdedWorldAdapter.isScorchingFluid(level, feet)
                    && self.isAiFlagEnabled(4)) {
                    // May return null when nothing usable is left to place, in which case no block
                    // is set.
                    var scaffold = ModdedWorldAdapter.consumeScaffoldState(self, false);
                    if (scaffold != null) {
                        // UPDATE_ALL updates neighbours and sends the change to clients. The bot is
                        // then lifted onto the placed block.
                        level.setBlock(feet, scaffold, Block.UPDATE_ALL);
                        // 1.02 puts the bot just above the new block's top face.
                        self.setPos(self.getX(), feet.getY() + 1.02, self.getZ());
                    }
                }
            }
            // Every 20 ticks the target is checked again. If lava has reached it or it is no
            // longer standable, the search restarts from the current feet.
            if (ticks % 20 == 0 && (ModdedWorldAdapter.isScorchingFluid(level, safe)
                    || !ModdedWorldAdapter.canStandAt(level, safe, self))) {
                safe = findReachableDryBank(level, self, feet);
            }
            ApexPathfinder.PathOptions opts = ApexPathfinder.PathOptions.fromBot(
                self, 1.8, true, true, false);
            self.getApexMover().moveTo(level, safe, 1.8, 1.42, opts);
            // Needs no lava, no fire, and at least 5 blocks above the dimension's lowest Y.
            boolean outOfDanger = !self.isInLava() && !self.isOnFire()
                && self.getY() >= level.getMinY() + 5;
            // Hard stop at 85 ticks. Earlier it ends once safe and either 16 ticks have passed or
            // the feet are within about 2.1 blocks of the target (4.5 squared). Learning hears of
            // success only when actually safe.
            if (ticks > 85 || (outOfDanger && (ticks >= 16 || feet.distSqr(safe) <= 4.5))) {
                if (outOfDanger) self.getLearning().recordSituationResolved();
                finish();
            }
        }
    }

    public static class ExploreTask extends RoamerTask {
        private BlockPos target; private int ticks = 0;
        public ExploreTask(BlockPos t) { target = t; }
        @Override public String getName() { return "Exploring"; }
        @Override public void tick(ServerLevel level, LanrerexEntity self) {
            ticks++;
            BotUtils.collectNearby(level, self, 3.5);
            // Re-snap the waypoint to the surface height; skipped in dimensions with a ceiling.
            if (ticks % 20 == 1 && !level.dimensionType().hasCeiling() && level.isLoaded(target)) {
                int surfY = ContinentalPathPlanner.sampleOrEstimateSurfaceY(
                    level, target.getX(), target.getZ(), target.getY());
                if (Math.abs(surfY - target.getY()) > 2) {
                    target = new BlockPos(target.getX(), surfY, target.getZ());
                }
            }
            double dx = self.getX() - (target.getX() + 0.5), dz = self.getZ() - (target.getZ() + 0.5);
            // Only horizontal distance counts: arriving within 4 blocks (16 = 4²) or reaching 320
            // ticks ends the task.
            if (ticks > 320 || dx * dx + dz * dz < 16.0) finish();
            else BotUtils.smartMoveTo(level, self, target, 4.0, false, true);
        }
    }

    public static class EatTask extends RoamerTask {
        private int ticks = 0;
        @Override public String getName() { return "Eating"; }
        @Override public void start(ServerLevel level, LanrerexEntity self) {
            // Nothing edible means the task ends before its first tick.
            if (!self.consumeBestEdible()) finish();
        }

        @Override public void tick(ServerLevel level, LanrerexEntity self) {
            ticks++;
            if (self.isSurvivalPlayerMode()) {
                // Survival mode: wait out the eating, keep eating while still hungry.
                if (self.isCurrentlyEatingFood() && ticks < 38) return;
                if (self.getFood() <= 14 && ticks < 38 && self.consumeBestEdible()) return;
                self.equipBestWeapon();
                finish();
                return;
            }
            if (ticks == 4) {
                self.swingMainHand();
                self.playSound(net.minecraft.sounds.SoundEvents.GENERIC_EAT.value(), 0.7f, 1.0f);
            }
            // Outside survival mode, healing is direct: 8 ticks × 0.35 restores 2.8 health.
            self.heal(0.35f);
            if (ticks >= 8) {
                if (self.getFood() <= 13) self.consumeBestEdible();
                self.equipBestWeapon();
                finish();
            }
        }
    }

    public static class FleeTask extends RoamerTask {
        private final BlockPos initialThreat; private final double dist;
        private BlockPos chosenDest = null; private int ticks = 0;

        public FleeTask(BlockPos threat, double dist) {
            this.initialThreat = threat;
            // Keeps the flee distance between 10 and 22. The brain passes 16, which is left
            // unchanged.
            this.dist = clamp(dist, 10.0, 22.0);
        }

        private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

        @Override public String getName() { return "Tactical Retreat"; }

        @Override public void start(ServerLevel level, LanrerexEntity self) {
            // Compute the escape destination up front; tick() refreshes it every 16 ticks.
            chosenDest = computeBestEscapeSector(level, self);
        }

        @Override public void tick(ServerLevel level, LanrerexEntity self) {
            ticks++;
            // Re-planning every 16 ticks follows the hostiles as they move.
            if (chosenDest == null || (ticks % 16 == 0)) {
                chosenDest = computeBestEscapeSector(level, self);
            }
            if (chosenDest == null) { finish(); return; }
            ApexPathfinder.PathOptions opts = ApexPathfinder.PathOptions.fromBot(
                self, 2.2, false, false, false);
            opts.allowParkour = self.isAiFlagEnabled(1);
            opts.allowOpenDoors = self.isAiFlagEnabled(8);
            self.getApexMover().moveTo(level, chosenDest, 2.2, 1.38, opts);

            // Raise shield if a hostile is close (parry cortex).
            Player owner = self.getOwnerPlayer();
            java.util.List<net.minecraft.world.entity.monster.Monster> closePursuers = level.getEntitiesOfClass(
                net.minecraft.world.entity.monster.Monster.class, self.getBoundingBox().inflate(4.2),
                m -> TacticalCombatEngine.isAutoEngageableMonster(self, owner, m));
            // The shield is raised while any engageable monster is within 4.2 blocks. It is
            // lowered only when the cortex is not parrying, so an active parry is not cut short.
            if (!closePursuers.isEmpty() && self.getOffhandItem().getItem() instanceof net.minecraft.world.item.ShieldItem) {
                if (!self.isUsingItem()) self.startUsingItem(net.minecraft.world.InteractionHand.OFF_HAND);
            } else if (self.isUsingItem()
                && self.getUsedItemHand() == net.minecraft.world.InteractionHand.OFF_HAND
                && !self.getCortex().isActivelyParrying()) {
                self.stopUsingItem();
            }

            // Ends after 70 ticks, within 2.5 blocks of the destination centre (6.25), or once
            // health reaches 72% of max. Every exit counts as resolved.
            if (ticks > 70 || self.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(chosenDest)) < 6.25
                || self.getHealth() >= self.getMaxHealth() * 0.72f) {
                if (self.isUsingItem() && self.getUsedItemHand() == net.minecraft.world.InteractionHand.OFF_HAND)
                    self.stopUsingItem();
                self.getLearning().recordSituationResolved();
                finish();
            }
        }

        private BlockPos computeBestEscapeSector(ServerLevel level, LanrerexEntity self) {
            Player owner = self.getOwnerPlayer();
            java.util.List<Monster> hostiles = level.getEntitiesOfClass(Monster.class, self.getBoundingBox().inflate(22),
                m -> TacticalCombatEngine.isAutoEngageableMonster(self, owner, m));
            // Null only when no hostile is within 22 blocks and there was no initial threat, which
            // makes tick finish the task.
            if (hostiles.isEmpty() && initialThreat == null) return null;

            BlockPos best = null; double bestScore = -1e9;
            int bx = self.getBlockX(), by = self.getBlockY(), bz = self.getBlockZ();
            for (int sector = 0; sector < 8; sector++) {
                double rad = sector * (Math.PI / 4.0);
                double ux = Math.cos(rad), uz = Math.sin(rad);
                // Tries the full distance first and falls back to 65% of it only when no standable
                // cell exists at full range.
                for (double r : new double[]{dist, dist * 0.65}) {
                    int tx = bx + (int)Math.round(ux * r);
                    int tz = bz + (int)Math.round(uz * r);
                    BlockPos cand = findStandableNearY(level, self, tx, by, tz);
                    if (cand == null) continue;
                    double score = 0;
                    if (!hostiles.isEmpty()) {
                        double minHostileDist = Double.MAX_VALUE;
                        for (Monster m : hostiles) {
                            double d = Math.sqrt(cand.distSqr(m.blockPosition()));
                            minHostileDist = Math.min(minHostileDist, d);
                            score += Math.min(20.0, d) * 3.5;
                        }
                        // Example: a single hostile 12 blocks from the candidate scores 12 × 3.5 +
                        // 12 × 8 = 138. Nearness to the closest hostile weighs most.
                        score += minHostileDist * 8.0;
                    } else if (initialThreat != null) {
                        score += Math.sqrt(cand.distSqr(initialThreat)) * 10.0;
                    }

                    // Penalize cells the learning engine rates as costly.
                    score -= self.getLearning().getSpatialCostDelta(cand.getX(), cand.getY(), cand.getZ()) * 1.5;
                    // A healthy owner (10 health or more) between 4 and 28 blocks away adds 24 −
                    // 0.5d, for example +19 at 10 blocks. Otherwise a home within 64 blocks adds a
                    // flat 16.
                    if (owner != null && owner.level() == level && owner.getHealth() >= 10f) {
                        double dOwner = Math.sqrt(cand.distSqr(owner.blockPosition()));
                        if (dOwner >= 4.0 && dOwner <= 28.0) score += 24.0 - dOwner * 0.5;
                    } else if (self.getHomePos() != null) {
                        double dHome = Math.sqrt(cand.distSqr(self.getHomePos()));
                        if (dHome < 64.0) score += 16.0;
                    }
                    if (score > bestScore) { bestScore = score; best = cand; }
                    // Stops at the first radius that produced a candidate. Since bestScore starts
                    // at −1e9, any candidate beats the empty start.
                    break;
                }
            }
            return best;
        }

        private static BlockPos findStandableNearY(ServerLevel level, LanrerexEntity self, int x, int baseY, int z) {
            // Tries from 3 above to 4 below, highest first. An unloaded cell ends the search for
            // the whole column.
            for (int dy = 3; dy >= -4; dy--) {
                BlockPos p = new BlockPos(x, baseY + dy, z);
                if (!level.isLoaded(p)) return null;
                if (!ModdedWorldAdapter.canStandOn(level, p.below(), self)) continue;
                if (!ModdedWorldAdapter.canStandAt(level, p, self)) continue;
                if (ModdedWorldAdapter.isScorchingFluid(level, p)) continue;
                if (ModdedWorldAdapter.isScorchingFluid(level, p.below())) continue;
                if (ModdedWorldAdapter.isHazardBlock(level, p, level.getBlockState(p), self)) continue;
                return p;
            }
            return null;
        }
    }
}
