/*
 * Keeps the bot's learned state for one world and turns it into pathing costs, combat hints and a
 * status report. It holds a hazard map and a visit-count trail map keyed by packed block
 * positions, alpha/beta reliability stats for each move action, per-entity-type enemy profiles,
 * and a model of the owner's speed and current work block. Pathfinding reports outcomes through
 * recordNodeSuccess and recordNodeFailure, then reads getSpatialCostDelta and
 * getActionCostMultiplier; combat hooks fill the profiles read by getDangerRating and its helpers.
 * tick must run every bot tick so hazards decay and the owner is sampled, and saveToNbt and
 * loadFromNbt round-trip everything except the owner model.
 */
package com.lanrerex.ai;

import com.lanrerex.ai.path.ApexPathNode;
import com.lanrerex.entity.LanrerexEntity;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2FloatMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Self-learning brain for Lanrerex.
 *
 * <p>Remembers what worked in <b>this world</b> (paths, danger, foes) and persists it via NBT.</p>
 *
 * <p>Systems:</p>
 * <ul>
 *   <li><b>Spatial memory</b> — hazard / trail map keyed by {@link BlockPos#asLong()}.</li>
 *   <li><b>Action bandits</b> — alpha/beta reliability per {@link ApexPathNode.MoveAction} that scales
 *       the path cost of parkour, digging and other non-basic moves.</li>
 *   <li><b>Enemy profiles</b> — rolling threat / damage dealt & taken / parry outcomes per mob type.</li>
 *   <li><b>Owner playstyle</b> — follow-speed model and working (mining/building) pattern detection.</li>
 * </ul>
 */
public final class AdaptiveLearningEngine {

    /**
     * Soft caps: a prune runs only when a key not yet in the map is about to be added at or above
     * the cap. loadFromNbt also reads at most this many entries.
     */
    private static final int MAX_SPATIAL_HAZARDS = 2048;
    private static final int MAX_TRUSTED_TRAILS = 2048;
    private static final int MAX_ENEMY_PROFILES = 128;

    /**
     * Hazard penalty per packed position, never above 160. The constructor sets the default return
     * to 0, so a position with no entry reads as safe without needing a containsKey check.
     */
    private final Long2FloatOpenHashMap spatialHazards = new Long2FloatOpenHashMap(256);
    /**
     * Successful visit count per packed position, saturating at 16. addSpatialHazard deletes a
     * position's entry here, so a newly penalised block stops counting as a trusted trail.
     */
    private final Long2ByteOpenHashMap trustedTrails = new Long2ByteOpenHashMap(256);

    /**
     * Holds one stat for every MoveAction, refilled in the constructor and in reset. The starting
     * alpha 6, beta 1 gives reliability 6/7 ≈ 0.857, which sits in the neutral band of
     * getActionCostMultiplier, so an untried action costs ×1.0.
     */
    private final EnumMap<ApexPathNode.MoveAction, BanditStat> actionBandits = new EnumMap<>(ApexPathNode.MoveAction.class);

    /** LRU-style bounded profile map (access-order iteration for eviction). */
    private final LinkedHashMap<String, EnemyProfile> enemyProfiles = new LinkedHashMap<>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, EnemyProfile> eldest) {
            // With access order, every get, put or computeIfAbsent moves an entry to the end.
            // Query methods therefore keep a type alive too, and the insert that pushes the size
            // to 129 evicts the least recently touched type.
            return size() > MAX_ENEMY_PROFILES;
        }
    };

    /**
     * Parry lead in ticks. It starts at the ceiling of 13, drops 0.45 per projectile hit with a
     * floor of 8, and rises 0.08 per parry.
     */
    private float archerParryLeadTicks = 13.0f;

    private int totalSuccessfulNodes = 0;
    private int totalFailedNodes = 0;
    private int totalSituationsResolved = 0;
    /**
     * Incremented on every getSpatialCostDelta lookup that lands on a hazard, so it counts cost
     * queries rather than distinct detours.
     */
    private int totalTrapsAvoided = 0;

    /**
     * Exponential moving average of the owner's blocks per tick, sampled every 5 ticks with weight
     * 0.15 for the new sample.
     */
    private double ownerSpeedEma = 0.12;
    private Vec3 lastOwnerPos = null;
    private BlockPos activeOwnerWorkBlock = null;
    /**
     * Countdown that keeps activeOwnerWorkBlock valid. A detection sets it to 25 and each
     * non-working sample subtracts 5, so the block expires after five samples, or 25 ticks,
     * without work.
     */
    private int ownerWorkingTicks = 0;

    public AdaptiveLearningEngine() {
        // The checks hazard > 0 and trail >= 2 depend on these zero defaults for positions that
        // have no entry.
        spatialHazards.defaultReturnValue(0.0f);
        trustedTrails.defaultReturnValue((byte) 0);
        for (ApexPathNode.MoveAction action : ApexPathNode.MoveAction.values()) {
            actionBandits.put(action, new BanditStat(6.0f, 1.0f));
        }
    }

    // ------------------------------------------------------------------
    // Tick
    // ------------------------------------------------------------------

    public void tick(ServerLevel level, LanrerexEntity bot) {
        // decaySpatialHazards multiplies every hazard by 0.94 here, so even a hazard at the 160
        // cap is forgotten after 76 decays, about 45,600 ticks.
        if (bot.tickCount % 600 == 0) {
            decaySpatialHazards();
        }
        // The 5-tick period is assumed in observeOwnerBehavior, which divides distance by 5.0 and
        // counts the work timer down by 5.
        if (bot.tickCount % 5 == 0) {
            observeOwnerBehavior(level, bot);
        }
    }

    // ------------------------------------------------------------------
    // Spatial / movement memory
    // ------------------------------------------------------------------

    public void recordNodeSuccess(BlockPos pos, ApexPathNode.MoveAction action) {
        if (pos == null) {
            return;
        }
        totalSuccessfulNodes++;

        // A success on a hazardous block shrinks the hazard rather than crediting a trail. For
        // example, 40 falls to 20, then 9, then 2.95, and the fourth success gives -0.38, so the
        // entry is removed. Only hazard-free blocks gain trail visits.
        long key = pos.asLong();
        float prevHazard = spatialHazards.get(key);
        if (prevHazard > 0.0f) {
            float next = prevHazard * 0.55f - 2.0f;
            if (next <= 0.5f) {
                spatialHazards.remove(key);
            } else {
                spatialHazards.put(key, next);
            }
        } else {
            // A prune happens only when this key is new, so revisiting a known trail at the cap
            // never evicts anything.
            if (trustedTrails.size() >= MAX_TRUSTED_TRAILS && !trustedTrails.containsKey(key)) {
                pruneTrustedTrails();
            }
            byte visits = trustedTrails.get(key);
            // Visits stop at 16, which keeps the byte far from overflow and matches the cap
            // applied in loadFromNbt.
            if (visits < 16) {
                trustedTrails.put(key, (byte) (visits + 1));
            }
        }

        // EnumMap.get returns null for a null action, so a success without an action still updates
        // the spatial maps but skips the bandit.
        BanditStat stat = actionBandits.get(action);
        if (stat != null) {
            stat.recordSuccess(1.0f);
        }
    }

    public void recordNodeFailure(BlockPos pos, ApexPathNode.MoveAction action, float severity) {
        if (pos == null) {
            return;
        }
        totalFailedNodes++;
        // The hazard uses severity clamped to 6..120, while the bandit weight divides the raw
        // severity by 18 and clamps to 0.5..3. For example, severity 36 adds hazard 36 and failure
        // weight 2.0, and severity 200 adds hazard 120 and weight 3.0.
        addSpatialHazard(pos, Mth.clamp(severity, 6.0f, 120.0f));

        BanditStat stat = actionBandits.get(action);
        if (stat != null) {
            stat.recordFailure(Mth.clamp(severity / 18.0f, 0.5f, 3.0f));
        }
    }

    public void addSpatialHazard(BlockPos pos, float penalty) {
        if (pos == null || penalty <= 0.0f) {
            return;
        }
        long key = pos.asLong();
        // Clearing the trail first means a block cannot keep its preferred-trail discount once it
        // has been penalised through this method.
        trustedTrails.remove(key);
        if (spatialHazards.size() >= MAX_SPATIAL_HAZARDS && !spatialHazards.containsKey(key)) {
            pruneSpatialHazards();
        }
        // Penalties accumulate and saturate, so an existing 150 plus a new 35 is stored as 160.
        float merged = Math.min(160.0f, spatialHazards.get(key) + penalty);
        spatialHazards.put(key, merged);
    }

    /** @return cost delta (positive = avoid, negative = prefer trusted trail) */
    public double getSpatialCostDelta(int x, int y, int z) {
        // Any hazard wins outright and is returned as its raw penalty, which dwarfs the trail
        // discount. Trails need at least two visits: 2 visits give -0.024, 11 give -0.132, and 12
        // or more hit the -0.14 floor.
        long key = BlockPos.asLong(x, y, z);
        float hazard = spatialHazards.get(key);
        if (hazard > 0.0f) {
            totalTrapsAvoided++;
            return hazard;
        }
        byte trail = trustedTrails.get(key);
        if (trail >= 2) {
            return -Math.min(0.14, trail * 0.012);
        }
        return 0.0;
    }

    public double getActionCostMultiplier(ApexPathNode.MoveAction action) {
        // Basic moves still have their bandit stats updated, but they never scale path cost.
        if (action == ApexPathNode.MoveAction.START || action == ApexPathNode.MoveAction.WALK || action == ApexPathNode.MoveAction.STEP_UP) {
            return 1.0;
        }
        BanditStat stat = actionBandits.get(action);
        if (stat == null) {
            return 1.0;
        }
        float reliability = stat.reliability();
        // The curve has three bands. For example, reliability 0.99 gives 0.901, 0.5 gives 1.4125,
        // and 0.2 would give 1.9075 but is clamped to 1.85. Anything from 0.75 up to 0.88 stays at
        // 1.0.
        if (reliability >= 0.88f) {
            return Mth.clamp(1.0 - (reliability - 0.88f) * 0.9, 0.88, 1.0);
        }
        if (reliability < 0.75f) {
            return Mth.clamp(1.0 + (0.75f - reliability) * 1.65, 1.0, 1.85);
        }
        return 1.0;
    }

    public void recordSituationResolved() {
        totalSituationsResolved++;
    }

    // ------------------------------------------------------------------
    // Combat / enemy learning
    // ------------------------------------------------------------------

    public void onDamaged(LanrerexEntity bot, DamageSource source, float amount, boolean nearFatal) {
        if (amount <= 0.0f || source == null) {
            return;
        }
        BlockPos feet = bot.blockPosition();
        // Fall damage is charged to DROP_DOWN at the current feet position with severity 18 + 6 ×
        // amount, capped at 95. For example, 4 damage gives severity 42, a hazard of 42 and a
        // bandit weight of about 2.33.
        if (source.is(DamageTypes.FALL)) {
            recordNodeFailure(feet, ApexPathNode.MoveAction.DROP_DOWN, Math.min(95.0f, 18.0f + amount * 6.0f));
            return;
        }
        // These environmental types only add a hazard of 35 + 8 × amount, capped at 140 (for
        // example, 2 damage gives 51), and leave the bandits untouched. Both branches return
        // early, so no enemy profile is credited for them.
        if (source.is(DamageTypes.LAVA) || source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.HOT_FLOOR)
                || source.is(DamageTypes.CACTUS) || source.is(DamageTypes.SWEET_BERRY_BUSH)
                || source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.FREEZE)) {
            addSpatialHazard(feet, Math.min(140.0f, 35.0f + amount * 8.0f));
            return;
        }

        // getEntity is the responsible entity, for example a shooter, while getDirectEntity below
        // is the thing that hit. damageTaken grows here without touching encounters, which
        // onEngageEnemy and onDealtDamage set.
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity livingAttacker && livingAttacker != bot) {
            EnemyProfile profile = getOrCreateProfile(livingAttacker);
            profile.damageTaken += amount;
            if (nearFatal) {
                profile.nearDeaths++;
            }
            if (source.getDirectEntity() instanceof Projectile) {
                profile.projectilesTaken++;
                // Projectile hits shorten the learned parry lead (floor of 8 ticks).
                archerParryLeadTicks = Math.max(8.0f, archerParryLeadTicks - 0.45f);
            }
        }
    }

    public void onParrySuccess(LivingEntity sourceEntity) {
        totalSituationsResolved++;
        if (sourceEntity != null) {
            EnemyProfile p = getOrCreateProfile(sourceEntity);
            p.parries++;
        }
        // Recovery is much slower than the 0.45 penalty for a projectile hit: about six parries
        // undo one hit.
        archerParryLeadTicks = Math.min(13.0f, archerParryLeadTicks + 0.08f);
    }

    public void onDealtDamage(LivingEntity target, float amount, boolean killed) {
        if (target == null) {
            return;
        }
        EnemyProfile p = getOrCreateProfile(target);
        // The first contact sets encounters to 1 so averages have a divisor, and a kill then adds
        // one more. A type first met through a kill therefore ends with encounters 2.
        if (p.encounters == 0) {
            p.encounters = 1;
        }
        // The amount is floored at 0.5, so even a zero-damage hit on a profile still registers as
        // damage dealt.
        p.damageDealt += Math.max(0.5f, amount);
        if (killed) {
            p.kills++;
            p.encounters++;
        }
    }

    public void onEngageEnemy(LivingEntity target) {
        if (target == null) {
            return;
        }
        EnemyProfile p = getOrCreateProfile(target);
        if (p.encounters == 0) {
            p.encounters = 1;
        }
    }

    public double getDangerRating(LivingEntity target) {
        if (target == null) {
            return 0.5;
        }
        // This get refreshes the type's place in the access order, which protects it from
        // eviction.
        EnemyProfile p = enemyProfiles.get(typeKeyOf(target));
        if (p == null) {
            // Unknown foe type: treat large max-HP pool as dangerous until learned.
            return target.getMaxHealth() >= 40.0f ? 1.4 : 0.5;
        }
        // Worked example: 30 damage taken over 3 encounters, 1 near-death and 20 max HP gives 10 ×
        // 0.14 + 0.85 + 0 = 2.25, inside the 0.15..3.0 clamp.
        double avgTaken = p.damageTaken / Math.max(1, (double) p.encounters);
        double nearDeathWeight = p.nearDeaths * 0.85;
        double hpFactor = target.getMaxHealth() >= 50.0f ? 0.65 : 0.0;
        return Mth.clamp(avgTaken * 0.14 + nearDeathWeight + hpFactor, 0.15, 3.0);
    }

    public boolean shouldPreferKitingOrRanged(LivingEntity target) {
        if (target == null) {
            return false;
        }
        EnemyProfile p = enemyProfiles.get(typeKeyOf(target));
        if (p == null) {
            return false;
        }
        float avgTaken = p.damageTaken / Math.max(1, (float) p.encounters);
        // Kiting is preferred once this type has nearly killed the bot, or when its average hit is
        // at least 7.5 and none of that damage came from projectiles.
        return p.nearDeaths >= 1 || (avgTaken >= 7.5f && p.projectilesTaken == 0);
    }

    public float getExtraHealThreshold(LivingEntity target) {
        if (target == null) {
            return 0.0f;
        }
        double danger = getDangerRating(target);
        // Danger 2.25 yields an extra 0.1125. The 0.18 cap is reached exactly at the maximum
        // danger of 3.0, and an unknown type with 40 or more max HP (danger 1.4) adds 0.036.
        return danger > 1.0 ? (float) Math.min(0.18, (danger - 1.0) * 0.09) : 0.0f;
    }

    // ------------------------------------------------------------------
    // Owner behaviour learning
    // ------------------------------------------------------------------

    private void observeOwnerBehavior(ServerLevel level, LanrerexEntity bot) {
        Player owner = bot.getOwnerPlayer();
        // Clearing lastOwnerPos prevents a bogus speed sample when the owner comes back after
        // dying or changing dimension.
        if (owner == null || owner.level() != level || !owner.isAlive()) {
            activeOwnerWorkBlock = null;
            ownerWorkingTicks = 0;
            lastOwnerPos = null;
            return;
        }

        Vec3 now = owner.position();
        if (lastOwnerPos != null) {
            double stepPerTick = now.distanceTo(lastOwnerPos) / 5.0;
            // Samples of 2.5 blocks per tick or more, meaning 12.5 or more blocks in five ticks,
            // are ignored so a single jump cannot swamp the average. For example, a sample of 0.3
            // moves 0.12 to 0.147.
            if (stepPerTick < 2.5) {
                ownerSpeedEma = ownerSpeedEma * 0.85 + stepPerTick * 0.15;
            }
        }
        lastOwnerPos = now;

        ItemStack main = owner.getMainHandItem();
        ItemStack off = owner.getOffhandItem();
        boolean holdingWorkItem = BotUtils.isDiggerTool(main)
                || main.getItem() instanceof BlockItem
                || off.getItem() instanceof BlockItem;

        // A squared horizontal speed of 0.025 is about 0.158 blocks per tick.
        boolean stationaryOrSlow = owner.getDeltaMovement().horizontalDistanceSqr() < 0.025;
        if (holdingWorkItem && (owner.swinging || stationaryOrSlow)) {
            Vec3 eye = owner.getEyePosition();
            Vec3 end = eye.add(owner.getLookAngle().scale(5.0));
            // The ray reaches 5 blocks along the look direction, hits block outlines and passes
            // through fluids. A hit refreshes the countdown to 25 and returns early, so the
            // decrement below is skipped on working samples.
            BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, owner));
            if (hit.getType() == HitResult.Type.BLOCK) {
                activeOwnerWorkBlock = hit.getBlockPos().immutable();
                ownerWorkingTicks = 25;
                return;
            }
        }

        if (ownerWorkingTicks > 0) {
            ownerWorkingTicks = Math.max(0, ownerWorkingTicks - 5);
            if (ownerWorkingTicks == 0) {
                activeOwnerWorkBlock = null;
            }
        }
    }

    public BlockPos getActiveOwnerWorkBlock() {
        return ownerWorkingTicks > 0 ? activeOwnerWorkBlock : null;
    }

    public double getLearnedFollowSpeed(double baseSpeed) {
        // This is the only place the speed model feeds back. A fast owner (EMA above 0.24) raises
        // the follow speed to at least 1.34, and a slow one (below 0.05) caps it at 1.08.
        if (ownerSpeedEma > 0.24) {
            return Math.max(baseSpeed, 1.34);
        }
        if (ownerSpeedEma < 0.05) {
            return Math.min(baseSpeed, 1.08);
        }
        return baseSpeed;
    }

    public String getOwnerPlaystyleLabel() {
        // Working takes priority over the speed model when choosing the label.
        if (ownerWorkingTicks > 0) {
            return "Builder / Miner (Yielding Sightline)";
        }
        if (ownerSpeedEma > 0.23) {
            return "Fast Explorer / Sprinter";
        }
        return "Balanced Tactical";
    }

    // ------------------------------------------------------------------
    // Aggregates / capacity
    // ------------------------------------------------------------------

    /** 0..1 — how much the bot has actually used and learned in this world. */
    public float getMasteryRatio() {
        // Each part saturates on its own, at 1800 nodes, 45 situations and 12 profiles. For
        // example, 900, 15 and 6 give 0.225 + 0.117 + 0.1 ≈ 0.442, which getLearnedIqBonus rounds
        // to +10 IQ.
        float pathExp = Math.min(1.0f, totalSuccessfulNodes / 1800.0f);
        float sitExp = Math.min(1.0f, totalSituationsResolved / 45.0f);
        float mobExp = Math.min(1.0f, enemyProfiles.size() / 12.0f);
        return Mth.clamp(pathExp * 0.45f + sitExp * 0.35f + mobExp * 0.2f, 0.0f, 1.0f);
    }

    public int getLearnedIqBonus() {
        return Math.round(getMasteryRatio() * 22.0f);
    }

    public int getHazardCount() {
        return spatialHazards.size();
    }

    public int getTrustedTrailCount() {
        return trustedTrails.size();
    }

    /**
     * This clears learned world data, bandits, parry lead and counters; the owner-model fields
     * keep their values.
     */
    public void reset() {
        spatialHazards.clear();
        trustedTrails.clear();
        enemyProfiles.clear();
        for (ApexPathNode.MoveAction action : ApexPathNode.MoveAction.values()) {
            actionBandits.put(action, new BanditStat(6.0f, 1.0f));
        }
        archerParryLeadTicks = 13.0f;
        totalSuccessfulNodes = 0;
        totalFailedNodes = 0;
        totalSituationsResolved = 0;
        totalTrapsAvoided = 0;
    }

    public String formatReport(LanrerexEntity bot) {
        int masteryPct = Math.round(getMasteryRatio() * 100.0f);
        // These lookups cannot return null because the constructor and reset fill every action.
        int parkourRel = Math.round(actionBandits.get(ApexPathNode.MoveAction.PARKOUR_JUMP).reliability() * 100.0f);
        int digRel = Math.round(actionBandits.get(ApexPathNode.MoveAction.DIG_MOVE).reliability() * 100.0f);
        int swimRel = Math.round(actionBandits.get(ApexPathNode.MoveAction.SWIM).reliability() * 100.0f);

        List<Map.Entry<String, EnemyProfile>> topMobs = new ArrayList<>(enemyProfiles.entrySet());
        // Foes are ranked by damage taken plus 4 per kill, in descending order, and the loop below
        // shows the top three.
        topMobs.sort(Comparator.comparingDouble((Map.Entry<String, EnemyProfile> e) ->
                e.getValue().damageTaken + e.getValue().kills * 4.0f).reversed());

        StringBuilder mobSummary = new StringBuilder();
        int shown = 0;
        for (Map.Entry<String, EnemyProfile> entry : topMobs) {
            if (shown >= 3) {
                break;
            }
            if (shown > 0) {
                mobSummary.append("§8, ");
            }
            EnemyProfile p = entry.getValue();
            // Only the part after the first colon of the registry key is shown, and a key without
            // a colon is shown whole.
            String shortId = entry.getKey().contains(":") ? entry.getKey().substring(entry.getKey().indexOf(':') + 1) : entry.getKey();
            float avgDmg = p.damageTaken / Math.max(1, p.encounters);
            mobSummary.append("§e").append(shortId)
                    .append("§7(K:").append(p.kills)
                    .append(", AvgHit:").append(String.format(Locale.ROOT, "%.1f", avgDmg))
                    .append(")");
            shown++;
        }
        if (shown == 0) {
            mobSummary.append("§7Observing world...");
        }

        // The § sequences are Minecraft chat formatting codes. The total IQ comes from the bot's
        // brain, which is outside this class.
        return "§6=== Lanrerex Adaptive Learning Matrix ===\n"
                + "§7Mastery Progress: §a§l" + masteryPct + "%§r §7(Learned Bonus: §d+" + getLearnedIqBonus() + " IQ§7 -> Total §d" + bot.getBotBrain().getEffectiveIq(bot) + " IQ§7)\n"
                + "§7Spatial Graph: §a" + trustedTrails.size() + " safe trails§7 | §c" + spatialHazards.size() + " avoided snags/traps§7 (§e" + totalTrapsAvoided + "§7 detours)\n"
                + "§7Action Bandits: §bParkour " + parkourRel + "%§7 | §bTunnel " + digRel + "%§7 | §bSwim " + swimRel + "%§7 | §bSteps " + totalSuccessfulNodes + "\n"
                + "§7Combat Adaptation: §eParry Lead " + getLearnedArcherParryTicks() + "t§7 | Situations Solved: §a" + totalSituationsResolved + "\n"
                + "§7Learned Foe Profiles (" + enemyProfiles.size() + "): " + mobSummary + "\n"
                + "§7Owner Model: §b" + getOwnerPlaystyleLabel();
    }

    public int getLearnedArcherParryTicks() {
        return Mth.clamp(Math.round(archerParryLeadTicks), 8, 13);
    }

    // ------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------

    public CompoundTag saveToNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("ArcherParryLead", archerParryLeadTicks);
        tag.putInt("SuccNodes", totalSuccessfulNodes);
        tag.putInt("FailNodes", totalFailedNodes);
        tag.putInt("Situations", totalSituationsResolved);
        tag.putInt("TrapsAvoided", totalTrapsAvoided);

        ListTag hazardList = new ListTag();
        // Only the 512 strongest hazards are saved, so a map at the 2048 cap loses its weakest
        // entries on a save and reload.
        spatialHazards.long2FloatEntrySet().stream()
                .sorted((a, b) -> Float.compare(b.getFloatValue(), a.getFloatValue()))
                .limit(512)
                .forEach(e -> {
                    CompoundTag h = new CompoundTag();
                    h.putLong("P", e.getLongKey());
                    h.putFloat("V", e.getFloatValue());
                    hazardList.add(h);
                });
        tag.put("Hazards", hazardList);

        ListTag trailList = new ListTag();
        // The trails likewise keep only their 512 most-visited positions.
        trustedTrails.long2ByteEntrySet().stream()
                .sorted((a, b) -> Byte.compare(b.getByteValue(), a.getByteValue()))
                .limit(512)
                .forEach(e -> {
                    CompoundTag t = new CompoundTag();
                    t.putLong("P", e.getLongKey());
                    t.putByte("C", e.getByteValue());
                    trailList.add(t);
                });
        tag.put("Trails", trailList);

        CompoundTag bandits = new CompoundTag();
        for (Map.Entry<ApexPathNode.MoveAction, BanditStat> entry : actionBandits.entrySet()) {
            CompoundTag b = new CompoundTag();
            b.putFloat("A", entry.getValue().alpha);
            b.putFloat("B", entry.getValue().beta);
            // Bandits are keyed by constant name; loadFromNbt iterates the current constants, so
            // stored names that match none are ignored.
            bandits.put(entry.getKey().name(), b);
        }
        tag.put("Bandits", bandits);

        ListTag enemies = new ListTag();
        // The access-ordered map iterates from least to most recently used. Because loading puts
        // entries back in list order, the eviction order survives a round trip.
        for (Map.Entry<String, EnemyProfile> entry : enemyProfiles.entrySet()) {
            EnemyProfile p = entry.getValue();
            CompoundTag ep = new CompoundTag();
            ep.putString("Id", entry.getKey());
            ep.putInt("E", p.encounters);
            ep.putInt("K", p.kills);
            ep.putFloat("DT", p.damageTaken);
            ep.putFloat("DD", p.damageDealt);
            ep.putInt("PT", p.projectilesTaken);
            ep.putInt("PA", p.parries);
            ep.putInt("ND", p.nearDeaths);
            enemies.add(ep);
        }
        tag.put("Enemies", enemies);
        return tag;
    }

    public void loadFromNbt(CompoundTag tag) {
        // A null or empty tag leaves the current state untouched; any other tag replaces the maps
        // below wholesale.
        if (tag == null || tag.isEmpty()) {
            return;
        }
        if (tag.contains("ArcherParryLead")) {
            // The lead is overwritten only when the key exists, and it is clamped back into the
            // 8..13 range that the update methods maintain.
            archerParryLeadTicks = Mth.clamp(tag.getFloatOr("ArcherParryLead", 10.5f), 8.0f, 13.0f);
        }
        totalSuccessfulNodes = Math.max(0, tag.getIntOr("SuccNodes", 0));
        totalFailedNodes = Math.max(0, tag.getIntOr("FailNodes", 0));
        totalSituationsResolved = Math.max(0, tag.getIntOr("Situations", 0));
        totalTrapsAvoided = Math.max(0, tag.getIntOr("TrapsAvoided", 0));

        spatialHazards.clear();
        ListTag hazardList = tag.getListOrEmpty("Hazards");
        for (int i = 0; i < Math.min(MAX_SPATIAL_HAZARDS, hazardList.size()); i++) {
            CompoundTag h = hazardList.getCompoundOrEmpty(i);
            float v = h.getFloatOr("V", 0.0f);
            // Entries at or below 0.5 are dropped, the same removal threshold recordNodeSuccess
            // applies, and values are capped at the 160 limit.
            if (v > 0.5f) {
                spatialHazards.put(h.getLongOr("P", 0L), Math.min(160.0f, v));
            }
        }

        trustedTrails.clear();
        ListTag trailList = tag.getListOrEmpty("Trails");
        for (int i = 0; i < Math.min(MAX_TRUSTED_TRAILS, trailList.size()); i++) {
            CompoundTag t = trailList.getCompoundOrEmpty(i);
            byte c = t.getByteOr("C", (byte) 0);
            if (c > 0) {
                trustedTrails.put(t.getLongOr("P", 0L), (byte) Math.min(16, c));
            }
        }

        if (tag.contains("Bandits")) {
            CompoundTag bandits = tag.getCompoundOrEmpty("Bandits");
            // Only actions present in the tag are overwritten; the others keep their current
            // stats. The floors 1.0 and 0.5 match those BanditStat enforces.
            for (ApexPathNode.MoveAction action : ApexPathNode.MoveAction.values()) {
                if (bandits.contains(action.name())) {
                    CompoundTag b = bandits.getCompoundOrEmpty(action.name());
                    actionBandits.put(action, new BanditStat(
                            Math.max(1.0f, b.getFloatOr("A", 1.0f)),
                            Math.max(0.5f, b.getFloatOr("B", 1.0f))
                    ));
                }
            }
        }

        enemyProfiles.clear();
        ListTag enemies = tag.getListOrEmpty("Enemies");
        for (int i = 0; i < Math.min(MAX_ENEMY_PROFILES, enemies.size()); i++) {
            CompoundTag ep = enemies.getCompoundOrEmpty(i);
            String id = ep.getStringOr("Id", "");
            if (id.isEmpty()) {
                continue;
            }
            EnemyProfile p = new EnemyProfile();
            // Encounters are floored at 1 so the restored averages never divide by zero, and
            // profiles with an empty id are skipped.
            p.encounters = Math.max(1, ep.getIntOr("E", 1));
            p.kills = Math.max(0, ep.getIntOr("K", 0));
            p.damageTaken = Math.max(0.0f, ep.getFloatOr("DT", 0.0f));
            p.damageDealt = Math.max(0.0f, ep.getFloatOr("DD", 0.0f));
            p.projectilesTaken = Math.max(0, ep.getIntOr("PT", 0));
            p.parries = Math.max(0, ep.getIntOr("PA", 0));
            p.nearDeaths = Math.max(0, ep.getIntOr("ND", 0));
            enemyProfiles.put(id, p);
        }
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    private void decaySpatialHazards() {
        ObjectIterator<Long2FloatMap.Entry> iter = spatialHazards.long2FloatEntrySet().fastIterator();
        while (iter.hasNext()) {
            Long2FloatMap.Entry entry = iter.next();
            // Hazards multiply by 0.94 and are dropped below 1.5, a stricter cut than the 0.5 used
            // on success and load.
            float decayed = entry.getFloatValue() * 0.94f;
            if (decayed < 1.5f) {
                iter.remove();
            } else {
                entry.setValue(decayed);
            }
        }
    }

    private void pruneSpatialHazards() {
        ObjectIterator<Long2FloatMap.Entry> iter = spatialHazards.long2FloatEntrySet().fastIterator();
        int removed = 0;
        // This removes up to 512 hazards weaker than 25, in hash-iteration order, leaving the
        // stronger ones in place.
        while (iter.hasNext() && removed < 512) {
            Long2FloatMap.Entry entry = iter.next();
            if (entry.getFloatValue() < 25.0f) {
                iter.remove();
                removed++;
            }
        }
        while (iter.hasNext() && removed < 256) {
            iter.next();
            iter.remove();
            removed++;
        }
    }

    private void pruneTrustedTrails() {
        ObjectIterator<Long2ByteMap.Entry> iter = trustedTrails.long2ByteEntrySet().fastIterator();
        int removed = 0;
        // This removes up to 512 trails with three or fewer visits, in hash-iteration order.
        while (iter.hasNext() && removed < 512) {
            Long2ByteMap.Entry entry = iter.next();
            if (entry.getByteValue() <= 3) {
                iter.remove();
                removed++;
            }
        }
        while (iter.hasNext() && removed < 256) {
            iter.next();
            iter.remove();
            removed++;
        }
    }

    private EnemyProfile getOrCreateProfile(LivingEntity entity) {
        // computeIfAbsent counts as an access and an insertion, so creating a profile can evict
        // the least recently used type.
        return enemyProfiles.computeIfAbsent(typeKeyOf(entity), k -> new EnemyProfile());
    }

    private static String typeKeyOf(LivingEntity entity) {
        // The key is the registry id in namespace:path form; the short type string is used only
        // when the registry has no key.
        Identifier rl = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return rl != null ? rl.toString() : entity.getType().toShortString();
    }

    /**
     * Holds success and failure pseudo-counts with forgetting. A success scales both counts by
     * 0.985, adds its weight to alpha (cap 80) and keeps beta at least 0.5. A failure scales by
     * 0.96, adds its weight to beta (cap 40) and keeps alpha at least 1, so failures fade faster.
     * For example, from 6/1 a failure of weight 2 gives 5.76/2.96, reliability ≈ 0.66, and a cost
     * multiplier of ≈ 1.148.
     */
    private static final class BanditStat {
        float alpha;
        float beta;

        BanditStat(float alpha, float beta) {
            this.alpha = alpha;
            this.beta = beta;
        }

        void recordSuccess(float weight) {
            alpha = Math.min(80.0f, alpha * 0.985f + weight);
            beta = Math.max(0.5f, beta * 0.985f);
        }

        void recordFailure(float weight) {
            alpha = Math.max(1.0f, alpha * 0.96f);
            beta = Math.min(40.0f, beta * 0.96f + weight);
        }

        float reliability() {
            return alpha / Math.max(1.0f, alpha + beta);
        }
    }

    /**
     * Plain counters that the engine writes directly. encounters stays 0 until onEngageEnemy or
     * onDealtDamage runs, which is why each average divides by at least 1.
     */
    private static final class EnemyProfile {
        int encounters = 0;
        int kills = 0;
        float damageTaken = 0.0f;
        float damageDealt = 0.0f;
        int projectilesTaken = 0;
        int parries = 0;
        int nearDeaths = 0;
    }
}
