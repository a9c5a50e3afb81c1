package com.lanrerex.entity;
import com.lanrerex.ai.AdaptiveLearningEngine;
import com.lanrerex.ai.BotBrain;
import com.lanrerex.ai.Cortex130IQ;
import com.lanrerex.ai.MobilityFormationEngine;
import com.lanrerex.ai.MorphAbilityEngine;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.path.ApexMoveExecutor;
import com.lanrerex.ai.tasks.BeatGameTask;
import com.lanrerex.ai.tasks.BodyguardTask;
import com.lanrerex.ai.tasks.ChefSmeltTask;
import com.lanrerex.ai.tasks.FarmerTask;
import com.lanrerex.ai.tasks.FishTask;
import com.lanrerex.ai.tasks.FollowTask;
import com.lanrerex.ai.tasks.GotoTask;
import com.lanrerex.ai.tasks.LumberjackTask;
import com.lanrerex.ai.tasks.MineTask;
import com.lanrerex.ai.tasks.PatrolTask;
import com.lanrerex.ai.tasks.Tasks;
import com.lanrerex.ai.tasks.TorchCaverTask;
import com.lanrerex.ai.tasks.WanderTask;
import com.lanrerex.core.NumericGuard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LanrerexEntity extends PathfinderMob {

    // ═══ SYNCED DATA ══════════════════════════════════════════════════════
    private static final EntityDataAccessor<String>  DATA_OWNER_UUID   =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String>  DATA_PROFILE_UUID =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String>  DATA_TASK_NAME    =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_MOOD         =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TRAIT        =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_LEVEL        =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_XP           =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_BUSY         =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_CROUCHING    =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_BRAIN_ENABLED =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SURVIVAL_PLAYER_MODE =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);

    // ═══ ENUMS ════════════════════════════════════════════════════════════
    public enum Mood  { NEUTRAL, HAPPY, SAD, ANGRY, FURIOUS, DEPRESSED, IN_LOVE }
    /**
     * Mood, Trait, CombatStyle and SquadRole are saved by ordinal. New constants must go at the
     * end, because reordering or removing one changes what existing saves mean.
     */
    public enum Trait { FRIENDLY, BRAVE, GREEDY, HOT_HEAD, LOYAL, HEROIC, CAREFUL, GRUMPY }
    /** Per-bot combat style. */
    public enum CombatStyle { PRO_HYBRID, MELEE_BERSERKER, BOW_SNIPER, SHIELD_TANK, PASSIVE }
    /** Squad role of the bot. */
    public enum SquadRole { AUTO_FLEX, BODYGUARD, MINER, BUILDER, LUMBER_FARMER }

    // ═══ FIELDS ═══════════════════════════════════════════════════════════
    private RoamerTask currentTask           = null;
    private RoamerTask suspendedTask         = null;
    private RoamerTask pendingRestoredTask   = null;  // loaded from NBT, not yet active

    private ApexMoveExecutor              apexMover;
    private final BotBrain                brain     = new BotBrain();
    private final Cortex130IQ             cortex    = new Cortex130IQ();
    private final AdaptiveLearningEngine  learning  = new AdaptiveLearningEngine();

    private final MorphAbilityEngine morphAbilities = new MorphAbilityEngine();
    public MorphAbilityEngine getMorphAbilities() { return morphAbilities; }
    private final MobilityFormationEngine mobilityEngine = new MobilityFormationEngine();
    public MobilityFormationEngine getMobilityEngine() { return mobilityEngine; }
    private final Queue<RoamerTask>         taskQueue = new LinkedList<>();
    private final List<ItemStack>           botInventory = new ArrayList<>();
    private final Set<UUID>                 trustedPlayers = new HashSet<>();
    private boolean inventoryMenuOpen = false;
    public boolean isInventoryMenuOpen() { return inventoryMenuOpen; }
    public void setInventoryMenuOpen(boolean open) { this.inventoryMenuOpen = open; }

    private BlockPos homePos = null;

    // Food Mechanics: Tracks hunger saturation and exhaustion
    private float foodSaturation = 5.0F;
    private float foodExhaustion = 0.0F;

    // Active Eating / Chugging state
    private ItemStack activeEatStack = ItemStack.EMPTY;

    /** Sets the fall-flying shared flag (bit 7) and updates the hitbox. */
    public void setElytraGliding(boolean gliding) {
        this.setSharedFlag(7, gliding);
        this.refreshDimensions();
    }

    public boolean isInSpecialMobility() {
        return this.isPassenger() || this.isFallFlying();
    }

    private int statKills = 0, statCrits = 0, statParries = 0, statArrows = 0;
    public String formatCombatStats() {
        // § followed by a character is a Minecraft legacy formatting code. Each label is gray, and
        // each count has its own colour.
        return "§7Kills: §c" + statKills + " §7| Crits: §e" + statCrits + " §7| Parries: §b" + statParries + " §7| Arrows: §a" + statArrows;
    }

    // ═══ CONVENIENCE ACCESSORS (non-synced helpers) ════════════════════════

    public BotBrain         getBotBrain()  { return brain; }
    public Cortex130IQ      getCortex()    { return cortex; }
    public AdaptiveLearningEngine getLearning() { return learning; }

    public String getSuspendedTaskName() { return suspendedTask != null ? suspendedTask.getName() : ""; }
    public int    getQueuedTaskCount()   { return taskQueue.size(); }
    public BlockPos getHomePos()         { return homePos; }
    public void   setHomePos(BlockPos p) { this.homePos = p; }
    public boolean isBusy()              { return entityData.get(DATA_BUSY); }
    public String getTaskName()          { return entityData.get(DATA_TASK_NAME); }
    public RoamerTask getCurrentTask()   { return currentTask; }
    public boolean isCrouching()         { return entityData.get(DATA_CROUCHING); }
    /**
     * A crouching bot counts as discrete, the same way a sneaking player does.
     */
    @Override public boolean isDiscrete()  { return isCrouching(); }

    public void setCrouching(boolean b) {
        // On the server, while the mover forces a crouch, nothing else may clear the flag.
        if (!b && !level().isClientSide() && (apexMover != null && apexMover.isForceCrouching())) {
            b = true;
        }
        // The previous value is read before the write, so pose and hitbox only change on a real
        // transition.
        final boolean prev = isCrouching();
        entityData.set(DATA_CROUCHING, b);
        // Only change the pose on a real transition, and never while sleeping or gliding.
        if (prev != b) {
            if (!isSleeping() && !isFallFlying()) {
                setPose(b ? Pose.CROUCHING : (isSwimming() ? Pose.SWIMMING : Pose.STANDING));
            }
            refreshDimensions(); // re-derive collision box
        }
    }

    // ═══ OVERRIDES ════════════════════════════════════════════════════════
    @Override public HumanoidArm getMainArm()   { return HumanoidArm.RIGHT; }
    @Override public boolean isPushable()        { return true; }
    /**
     * Other entities do not treat the bot as a solid surface. It can still be pushed, because
     * isPushable returns true.
     */
    @Override public boolean canBeCollidedWith(@Nullable Entity entity) { return false; }
    /**
     * The bot is never despawned because of its distance from players.
     */
    @Override public boolean removeWhenFarAway(double dist)            { return false; }

    // ═══ NBT ══════════════════════════════════════════════════════════════
    @Override
    protected void addAdditionalSaveData(@NotNull ValueOutput output) {
        super.addAdditionalSaveData(output);
        CompoundTag tag = new CompoundTag();
        tag.putString ("OwnerUUID",           entityData.get(DATA_OWNER_UUID));
        tag.putString ("ProfileUUID",         entityData.get(DATA_PROFILE_UUID));
        tag.putInt    ("Mood",                getMood().ordinal());
        tag.putInt    ("Trait",               getTrait().ordinal());
        tag.putInt    ("Relationship",        getRelationship());
        tag.putInt    ("Food",                getFood());
        tag.putFloat  ("FoodSaturation",      foodSaturation);
        tag.putFloat  ("FoodExhaustion",      foodExhaustion);
        tag.putBoolean("SurvivalPlayerMode",  isSurvivalPlayerMode());
        tag.putInt    ("BotLevel",            getBotLevel());
        tag.putInt    ("BotXp",              getXp());
        tag.putBoolean("BrainEnabled",        isBrainEnabled());
        tag.putString ("SkinTarget",          getSkinTarget());
        tag.putInt    ("SkinPreset",          getSkinPreset());
        tag.putInt    ("ArmModelMode",        getArmModelMode());
        // Stored as a byte. The load default 0x7F sets the low seven bits.
        tag.putByte   ("SkinPartsMask",       getSkinPartsMask());
        // Derived from the mode (mode 0 maps to true) and kept beside NameTagMode, so saves that
        // only carry this boolean can still be read.
        tag.putBoolean("PlayerStyleNameTag",  getRawNameTagMode() == 0);
        tag.putInt    ("NameTagMode",         getRawNameTagMode());
        tag.putString ("MobMorphId",          getRawMobMorphId());
        tag.putFloat  ("CustomScale",         getRawCustomScale());
        tag.putBoolean("MatchMobHitbox",      isRawMatchMobHitbox());
        tag.putFloat  ("MoveSpeedMult",       getRawMoveSpeedMultiplier());
        tag.putFloat  ("FollowDist",          getFollowDistance());
        tag.putInt    ("CombatStyle",         getCombatStyle().ordinal());
        tag.putInt    ("AiFlags",             getAiFlags());
        // Always written as true, so the next load skips the legacy upgrade that ORs 0x700 into
        // the flags.
        tag.putBoolean("AiFlagsV2",           true);
        tag.putInt    ("SquadRole",           getSquadRole().ordinal());
        tag.putInt    ("SkillTier",           getSkillTierSetting().ordinal());
        {
            CompoundTag s = new CompoundTag();
            s.putInt("Kills",   statKills); s.putInt("Crits",   statCrits);
            s.putInt("Parries", statParries); s.putInt("Arrows", statArrows);
            tag.put("CombatStats", s);
        }
        tag.put      ("LearningData",         learning.saveToNbt());

        // Save the active task if it is not done (so bot can resume next session)
        if (currentTask != null && !currentTask.isDone()) {
            if (currentTask instanceof FollowTask) {
                tag.putString("SavedTaskType", "FOLLOW");
            } else if (currentTask instanceof BodyguardTask) {
                tag.putString("SavedTaskType", "GUARD");
            } else if (currentTask instanceof WanderTask) {
                tag.putString("SavedTaskType", "WANDER");
            } else if (currentTask instanceof GotoTask gt) {
                tag.putString("SavedTaskType", "GOTO");
                tag.putInt("SavedTaskX",       gt.getDestination().getX());
                tag.putInt("SavedTaskY",       gt.getDestination().getY());
                tag.putInt("SavedTaskZ",       gt.getDestination().getZ());
                tag.putBoolean("SavedTaskSurface",   gt.isSurfaceResolveY());
                tag.putBoolean("SavedTaskTerraform", gt.isAllowTerraform());
            } else if (currentTask instanceof MineTask mt) {
                tag.putString ("SavedTaskType",   "MINE");
                // The ore is stored by constant name. An unknown name on load falls back to ANY.
                tag.putString ("SavedTaskOre",    mt.getTargetOre().name());
                tag.putInt    ("SavedTaskCount",  mt.getRemainingCount());
                tag.putBoolean("SavedTaskDeliver", mt.isDeliverToOwner());
            } else if (currentTask instanceof LumberjackTask lt) {
                tag.putString("SavedTaskType",  "CHOP");
                tag.putInt   ("SavedTaskCount",  lt.getRemainingCount());
            } else if (currentTask instanceof FarmerTask ft) {
                tag.putString("SavedTaskType",  "FARM");
                tag.putInt   ("SavedTaskCount",  ft.getRemainingCount());
            } else if (currentTask instanceof FishTask fst) {
                tag.putString("SavedTaskType",  "FISH");
                tag.putInt   ("SavedTaskCount",  fst.getRemainingCount());
            } else if (currentTask instanceof TorchCaverTask tct) {
                tag.putString("SavedTaskType",  "LIGHT_UP");
                tag.putInt   ("SavedTaskCount",  tct.getRemainingCount());
            } else if (currentTask instanceof ChefSmeltTask) {
                tag.putString("SavedTaskType",  "COOK");
            } else if (currentTask instanceof PatrolTask pt) {
                tag.putString("SavedTaskType",  "PATROL");
                // PatrolTask has no count, so the radius uses the SavedTaskCount key. The load
                // side reads it back as a radius.
                tag.putInt   ("SavedTaskCount",  pt.getRadius());  // radius stored in count slot
            } else if (currentTask instanceof BeatGameTask bgt) {
                // Persist the current workflow phase so the bot resumes at that step.
                tag.putString("SavedTaskType",  "BEAT_GAME");
                // The phase is stored by constant name. If a Phase constant is renamed, old saves
                // restart at CHOP_WOOD, because valueOf fails below.
                tag.putString("SavedBeatPhase", bgt.getPhase().name());
            }
        }

        // Home & trusted players
        if (homePos != null) {
            tag.putInt("HomeX", homePos.getX());
            tag.putInt("HomeY", homePos.getY());
            tag.putInt("HomeZ", homePos.getZ());
        }
        // No key is written when the set is empty. On load, the set is then left as it is, because
        // clear only runs when the key exists.
        if (!trustedPlayers.isEmpty()) {
            ListTag trustList = new ListTag();
            for (UUID tid : trustedPlayers)
                trustList.add(StringTag.valueOf(tid.toString()));
            tag.put("TrustedPlayers", trustList);
        }
        // All bot-specific state lives in this single compound. The inventory is stored beside it
        // under its own key.
        output.store("LanrerexData", CompoundTag.CODEC, tag);

        // Empty stacks are skipped, so the saved list is compacted. Slot positions are not kept
        // across a reload.
        ValueOutput.TypedOutputList<ItemStack> invOut = output.list("BotInventory", ItemStack.CODEC);
        for (ItemStack stack : botInventory) {
            if (!stack.isEmpty()) invOut.add(stack);
        }
        
        // The item being eaten is stored as an ordinary inventory entry. On load it comes back
        // inside botInventory, and activeEatStack keeps its default.
        if (!activeEatStack.isEmpty()) {
            invOut.add(activeEatStack);
        }
    }

    @Override
    protected void readAdditionalSaveData(@NotNull ValueInput input) {
        super.readAdditionalSaveData(input);
        // When the compound is absent, an empty tag is used. Every contains check then fails, and
        // all fields keep their current values.
        CompoundTag tag = input.read("LanrerexData", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        if (tag.contains("OwnerUUID"))   entityData.set(DATA_OWNER_UUID,   tag.getStringOr("OwnerUUID", ""));
        if (tag.contains("ProfileUUID")) entityData.set(DATA_PROFILE_UUID, tag.getStringOr("ProfileUUID", ""));
        if (tag.contains("Mood"))        entityData.set(DATA_MOOD,         tag.getIntOr("Mood", 0));
        if (tag.contains("Trait"))       entityData.set(DATA_TRAIT,        tag.getIntOr("Trait", 0));
        // Missing values are never reached here, because of the contains guard. The defaults 10
        // and 20 only apply if the stored tag has the wrong type.
        if (tag.contains("Relationship")) setRelationship(tag.getIntOr("Relationship", 10));
        if (tag.contains("Food"))        setFood(tag.getIntOr("Food", 20));
        // Saturation is bounded to 0–20 and exhaustion to 0–40. The fallbacks match the field
        // initializers, 5 and 0.
        if (tag.contains("FoodSaturation")) foodSaturation = NumericGuard.clampFinite(tag.getFloatOr("FoodSaturation", 5.0F), 0.0F, 20.0F, 5.0F);
        if (tag.contains("FoodExhaustion")) foodExhaustion = NumericGuard.clampFinite(tag.getFloatOr("FoodExhaustion", 0.0F), 0.0F, 40.0F, 0.0F);
        if (tag.contains("SurvivalPlayerMode")) entityData.set(DATA_SURVIVAL_PLAYER_MODE, tag.getBooleanOr("SurvivalPlayerMode", false));
        // The level is kept at 1 or higher, even when the saved value is zero or negative.
        if (tag.contains("BotLevel"))    { int lvl = Math.max(1, tag.getIntOr("BotLevel", 1)); entityData.set(DATA_LEVEL, lvl); }
        if (tag.contains("BotXp"))       entityData.set(DATA_XP,           tag.getIntOr("BotXp", 0));
        if (tag.contains("BrainEnabled"))entityData.set(DATA_BRAIN_ENABLED,tag.getBooleanOr("BrainEnabled", true));
        if (tag.contains("SkinTarget"))  setSkinTarget(tag.getStringOr("SkinTarget", "OWNER"));
        if (tag.contains("SkinPreset"))  setSkinPreset(tag.getIntOr("SkinPreset", 0));
        if (tag.contains("ArmModelMode")) setArmModelMode(tag.getIntOr("ArmModelMode", 0));
        if (tag.contains("SkinPartsMask")) setSkinPartsMask(tag.getByteOr("SkinPartsMask", (byte) 0x7F));
        if (tag.contains("PlayerStyleNameTag")) setPlayerStyleNameTag(tag.getBooleanOr("PlayerStyleNameTag", true));
        // This runs after setPlayerStyleNameTag, so the saved mode wins whenever both keys are
        // present. Swapping the two lines would change which value is kept.
        if (tag.contains("NameTagMode")) setNameTagMode(tag.getIntOr("NameTagMode", 0));
        if (tag.contains("MobMorphId")) setMobMorphId(tag.getStringOr("MobMorphId", ""));
        if (tag.contains("CustomScale")) setCustomScale(tag.getFloatOr("CustomScale", 1.0f));
        if (tag.contains("MatchMobHitbox")) setMatchMobHitbox(tag.getBooleanOr("MatchMobHitbox", false));
        if (tag.contains("MoveSpeedMult")) setMoveSpeedMultiplier(tag.getFloatOr("MoveSpeedMult", 1.0f));
        if (tag.contains("FollowDist"))  setFollowDistance(tag.getFloatOr("FollowDist", 3.5f));
        if (tag.contains("CombatStyle")) setCombatStyle(tag.getIntOr("CombatStyle", 0));
        if (tag.contains("AiFlags")) {
            // The fallback 2047 is 0x7FF, which sets bits 0 through 10, so every flag is on.
            int loadedFlags = tag.getIntOr("AiFlags", 2047);
            // Saves from before AiFlagsV2 get bits 8-10 switched on
            if (!tag.contains("AiFlagsV2")) {
                // The V2 marker is written on every save, so this upgrade runs once per old save
                // and never re-enables bits a player later cleared.
                loadedFlags |= 0x700;
            }
            setAiFlags(loadedFlags);
        }
        if (tag.contains("SquadRole")) setSquadRole(tag.getIntOr("SquadRole", 0));
        if (tag.contains("SkillTier")) setSkillTier(tag.getIntOr("SkillTier", 0));
        if (tag.contains("CombatStats")) { CompoundTag s = tag.getCompoundOrEmpty("CombatStats");
            statKills = s.getIntOr("Kills", 0); statCrits = s.getIntOr("Crits",0);
            statParries = s.getIntOr("Parries",0); statArrows = s.getIntOr("Arrows",0); }
        if (tag.contains("LearningData"))learning.loadFromNbt(tag.getCompoundOrEmpty("LearningData"));

        // Restore previous session task. It is staged in pendingRestoredTask, not
        // currentTask, so the bot does not jump straight back into it on load.
        if (tag.contains("SavedTaskType")) {
            String tType = tag.getStringOr("SavedTaskType", "");
            switch (tType) {
                case "FOLLOW" -> pendingRestoredTask = Tasks.follow();
                case "GUARD"  -> pendingRestoredTask = Tasks.guard();
                case "WANDER" -> pendingRestoredTask = Tasks.wander();
                // A missing Y defaults to 64, and terraforming defaults to allowed.
                case "GOTO"   -> pendingRestoredTask = Tasks.gotoPos(
                        new BlockPos(
                                tag.getIntOr("SavedTaskX", 0),
                                tag.getIntOr("SavedTaskY", 64),
                                tag.getIntOr("SavedTaskZ", 0)),
                        tag.getBooleanOr("SavedTaskSurface", false),
                        tag.getBooleanOr("SavedTaskTerraform", true));
                case "MINE"   -> {
                    MineTask.TargetOre ore = MineTask.TargetOre.ANY;
                    // valueOf throws on names that are not constants. The catch keeps the ANY
                    // default instead of failing the whole load.
                    try { ore = MineTask.TargetOre.valueOf(tag.getStringOr("SavedTaskOre","ANY")); }
                    catch (Exception ignored) {}
                    // Counts are raised to at least 1, so a restored task always has work left.
                    // The same applies to the CHOP, FARM, FISH and LIGHT_UP cases.
                    int   cnt     = Math.max(1, tag.getIntOr("SavedTaskCount", 1));
                    // A missing key means deliver, the same as an explicit true.
                    boolean deliver = !tag.contains("SavedTaskDeliver")
                            || tag.getBooleanOr("SavedTaskDeliver", true);
                    pendingRestoredTask = new MineTask(ore, cnt, deliver);
                }
                case "CHOP"     -> pendingRestoredTask = Tasks.chop(Math.max(1, tag.getIntOr("SavedTaskCount", 1)));
                case "FARM"     -> pendingRestoredTask = Tasks.farm(Math.max(1, tag.getIntOr("SavedTaskCount", 1)));
                case "FISH"     -> pendingRestoredTask = Tasks.fish(Math.max(1, tag.getIntOr("SavedTaskCount", 1)));
                case "LIGHT_UP" -> pendingRestoredTask = Tasks.lightArea(Math.max(1, tag.getIntOr("SavedTaskCount", 1)));
                case "COOK"     -> pendingRestoredTask = Tasks.cook();
                // The radius is raised to at least 8. It defaults to 20 when the key is absent.
                case "PATROL"   -> pendingRestoredTask = Tasks.patrol(Math.max(8, tag.getIntOr("SavedTaskCount", 20)));
                case "BEAT_GAME"-> {
                    BeatGameTask.Phase ph =
                            BeatGameTask.Phase.CHOP_WOOD;
                    try { ph = BeatGameTask.Phase.valueOf(
                            tag.getStringOr("SavedBeatPhase", "CHOP_WOOD")); }
                    catch (Exception ignored) {}
                    pendingRestoredTask = new BeatGameTask(ph);
                }
                // An unknown type leaves pendingRestoredTask unchanged, so nothing is restored.
                default -> {}
            }
        }
        // Restore home & trusted players
        if (tag.contains("HomeX")) homePos = new BlockPos(
                tag.getIntOr("HomeX", 0), tag.getIntOr("HomeY", 64), tag.getIntOr("HomeZ", 0));
        if (tag.contains("TrustedPlayers")) {
            trustedPlayers.clear();
            ListTag trustList = tag.getListOrEmpty("TrustedPlayers");
            for (int i = 0; i < trustList.size(); i++) {
                // Blank or malformed entries are skipped one at a time, so a single bad UUID does
                // not drop the rest.
                try { String s = trustList.getStringOr(i, ""); if (!s.isEmpty()) trustedPlayers.add(UUID.fromString(s)); }
                catch (Exception ignored) {}
            }
        }

        ValueInput.TypedInputList<ItemStack> invIn = input.listOrEmpty("BotInventory", ItemStack.CODEC);
        // A save with no stored items leaves botInventory as it is. Only a non-empty list replaces
        // its contents.
        if (!invIn.isEmpty()) {
            botInventory.clear();
            for (ItemStack itemstack : invIn) {
                if (!itemstack.isEmpty()) {
                    // Each stack is copied, so botInventory holds its own instances rather than
                    // the decoded ones.
                    botInventory.add(itemstack.copy());
                }
            }
            syncArmorAndOffhand();
        }

        // This runs after every setting above has been applied, so attributes are computed from
        // the loaded state.
        applyEffectiveAttributes();
        // The clamp has to come after applyEffectiveAttributes, because the maximum health may
        // change there.
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        // The hitbox is re-derived last, after the scale, morph and hitbox settings are loaded.
        refreshDimensions();
    }

}
