package com.lanrerex.entity;

import com.mojang.authlib.GameProfile;
import com.lanrerex.ai.AdaptiveLearningEngine;
import com.lanrerex.ai.BotBrain;
import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.Cortex130IQ;
import com.lanrerex.ai.MobilityFormationEngine;
import com.lanrerex.ai.MorphAbilityEngine;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.SkillTier;
import com.lanrerex.ai.path.ApexBotNavigation;
import com.lanrerex.ai.path.ApexMoveControl;
import com.lanrerex.ai.path.ApexMoveExecutor;
import com.lanrerex.ai.path.ModdedWorldAdapter;
import com.lanrerex.inventory.BotInventoryMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class LanrerexEntity extends PathfinderMob {

    /**
     * Mood, Trait, CombatStyle and SquadRole are stored in synced data as ordinals. Reordering or
     * inserting constants changes what existing ints mean.
     */
    public enum Mood {NEUTRAL, HAPPY, SAD, ANGRY, FURIOUS, DEPRESSED, IN_LOVE}

    public enum Trait {FRIENDLY, BRAVE, GREEDY, HOT_HEAD, LOYAL, HEROIC, CAREFUL, GRUMPY}

    public enum CombatStyle {PRO_HYBRID, MELEE_BERSERKER, BOW_SNIPER, SHIELD_TANK, PASSIVE}

    public enum SquadRole {AUTO_FLEX, BODYGUARD, MINER, BUILDER, LUMBER_FARMER}

    private static final EntityDimensions PLAYER_STANDING_DIMS = EntityDimensions.scalable(0.6F, 1.8F);
    private static final EntityDimensions PLAYER_CROUCHING_DIMS = EntityDimensions.scalable(0.6F, 1.5F);
    private static final EntityDimensions PLAYER_SWIMMING_DIMS = EntityDimensions.scalable(0.6F, 0.6F);

    private static final EntityDataAccessor<String> DATA_OWNER_UUID = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_PROFILE_UUID = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_TASK_NAME = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_MOOD = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TRAIT = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_RELATIONSHIP = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FOOD = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_LEVEL = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_XP = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_BUSY = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_CROUCHING = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_BRAIN_ENABLED = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);

    // Skin sync
    private static final EntityDataAccessor<String> DATA_SKIN_TARGET = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_SKIN_PRESET = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ARM_MODEL = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_SKIN_PARTS = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BYTE); // player skin parts bitmask
    private static final EntityDataAccessor<Boolean> DATA_PLAYER_NAME_STYLE = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);

    // Morph system
    private static final EntityDataAccessor<String> DATA_MOB_MORPH = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> DATA_CUSTOM_SCALE = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_MATCH_MOB_HITBOX = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_MOVE_SPEED_MULT = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_FOLLOW_DIST = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_COMBAT_STYLE = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_AI_FLAGS = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_NAMETAG_MODE = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SQUAD_ROLE = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SKILL_TIER = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_SURVIVAL_PLAYER_MODE = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    /* Client-synced voice cue. */
    private static final EntityDataAccessor<Boolean> DATA_VOICE_SPEAKING = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> DATA_VOICE_EMOTION = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    /** Last spoken line for the speech bubble. */
    private static final EntityDataAccessor<String> DATA_SPEECH_BUBBLE = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    /** Active emote, one of the EMOTE_ constants. */
    private static final EntityDataAccessor<Integer> DATA_EMOTE_ID = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);

    /**
     * Values stored in DATA_EMOTE_ID.
     */
    public static final int EMOTE_NONE = 0;
    public static final int EMOTE_WAVE = 1;
    public static final int EMOTE_CHEER = 2;
    public static final int EMOTE_SALUTE = 3;
    public static final int EMOTE_SIT = 4;

    public static final byte SKIN_CAPE = 0x01;
    public static final byte SKIN_JACKET = 0x02;
    public static final byte SKIN_LEFT_SLEEVE = 0x04;
    public static final byte SKIN_RIGHT_SLEEVE = 0x08;
    public static final byte SKIN_LEFT_PANTS = 0x10;
    public static final byte SKIN_RIGHT_PANTS = 0x20;
    public static final byte SKIN_HAT = 0x40;
    /**
     * 0x7F sets all seven skin-part bits above.
     */
    public static final byte SKIN_ALL_PARTS = (byte) 0x7F;

    public static final int AI_ALLOW_PARKOUR = 1;
    public static final int AI_ALLOW_BREAK = 1 << 1;
    public static final int AI_ALLOW_PLACE = 1 << 2;
    public static final int AI_ALLOW_DOORS = 1 << 3;
    public static final int AI_ALLOW_MLG = 1 << 4;
    public static final int AI_AUTO_CRAFT = 1 << 5;
    public static final int AI_AUTO_TORCH = 1 << 6;
    public static final int AI_MOB_SOUNDS = 1 << 7;
    public static final int AI_MORPH_ABILITIES = 1 << 8;
    public static final int AI_SHOW_PATH = 1 << 9;
    public static final int AI_MOUNT_SYNC = 1 << 10;
    public static final int AI_SHARE_COOP = 1 << 11;
    /**
     * Every flag except AI_SHARE_COOP is on by default.
     */
    public static final int AI_ALL_DEFAULT = AI_ALLOW_PARKOUR | AI_ALLOW_BREAK | AI_ALLOW_PLACE | AI_ALLOW_DOORS
            | AI_ALLOW_MLG | AI_AUTO_CRAFT | AI_AUTO_TORCH | AI_MOB_SOUNDS | AI_MORPH_ABILITIES | AI_SHOW_PATH
            | AI_MOUNT_SYNC;

    // ── Task state ────────────────────────────────────────────────────────────
    private RoamerTask currentTask = null;
    private RoamerTask suspendedTask = null;
    private RoamerTask pendingRestoredTask = null;
    private ApexMoveExecutor apexMover;
    private final BotBrain brain = new BotBrain();
    private final Cortex130IQ cortex = new Cortex130IQ();
    private final AdaptiveLearningEngine learning = new AdaptiveLearningEngine();
    private final MorphAbilityEngine morphAbilities = new MorphAbilityEngine();
    private final MobilityFormationEngine mobilityEngine = new MobilityFormationEngine();
    private final Queue<RoamerTask> taskQueue = new LinkedList<>();
    private final List<ItemStack> botInventory = new ArrayList<>();
    private final Set<UUID> trustedPlayers = new HashSet<>();

    // ── Inventory menu state ─────────────────────────────────────────────────
    private boolean inventoryMenuOpen = false;
    @Nullable private BotInventoryMenu activeInventoryMenu = null;
    @Nullable
    private UUID activeInventoryViewer = null;

    // ── Identity ──────────────────────────────────────────────────────────────
    private GameProfile cachedProfile = null;
    private UUID ownerUUID = null;

    private BlockPos homePos = null;
    private int moodTimer = 0;
    private int foodTimer = 0;
    private float foodSaturation = 5.0f;
    private float foodExhaustion = 0.0f;
    private int regenTickTimer = 0;
    private ItemStack activeEatStack = ItemStack.EMPTY;
    private int activeEatTicks = 0;
    private int crouchGreetTicks = 0;
    private boolean wasCrouchGreeting = false;
    private boolean wasMirroringOwnerCrouch = false;
    private double lastExhaustX = Double.NaN;
    private double lastExhaustZ = Double.NaN;
    private int equipSyncTimer = 0;
    private int secondWindCooldown = 0;
    private int speakingExpireTicks = 0;
    private int situationalVoiceCooldown = 0;
    private int speechBubbleExpireTicks = 0;
    private int emoteExpireTicks = 0;
    private boolean wasCoSleepingWithOwner = false;
    /** Bed head position this bot occupies. */
    @Nullable
    private BlockPos occupiedBedHeadPos = null;
    private final ItemCooldowns itemCooldowns = new ItemCooldowns();
    private int takeXpDelay = 0;
    private int lowFoodAlertCooldown = 0;
    private int survivalGreetCooldown = 0;
    private int bagFullNoticeCooldown = 0;
    private final Random rng = new Random();

    public LanrerexEntity(EntityType<? extends LanrerexEntity> type, Level level) {
        super(type, level);
        this.moveControl = new ApexMoveControl(this);
        this.setCustomNameVisible(true);
        this.setCustomName(Component.literal("Lanrerex"));
        // Persistence keeps the bot from despawning, and loot pickup enables pickUpItem below.
        this.setPersistenceRequired();
        this.setCanPickUpLoot(true);

        assignRandomTrait();

        // A zero drop chance on every slot keeps equipment from dropping through the slot-drop
        // mechanism.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.setDropChance(slot, 0.0F);
        }
    }

    /**
     * Attributes mirror a player's base health and step height, with a 128-block follow range.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.29D)
                .add(Attributes.ATTACK_DAMAGE, 4.5D)
                .add(Attributes.ATTACK_SPEED, 4.0D)
                .add(Attributes.FOLLOW_RANGE, 128.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.STEP_HEIGHT, 0.6D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_OWNER_UUID, "");
        // Each newly constructed entity starts with its own random profile id.
        builder.define(DATA_PROFILE_UUID, java.util.UUID.randomUUID().toString());
        builder.define(DATA_TASK_NAME, "idle");
        builder.define(DATA_MOOD, Mood.NEUTRAL.ordinal());
        builder.define(DATA_TRAIT, Trait.FRIENDLY.ordinal());
        builder.define(DATA_RELATIONSHIP, 10);
        builder.define(DATA_FOOD, 20);
        builder.define(DATA_LEVEL, 1);
        builder.define(DATA_XP, 0);
        builder.define(DATA_BUSY, false);
        builder.define(DATA_CROUCHING, false);
        builder.define(DATA_BRAIN_ENABLED, true);
        builder.define(DATA_SKIN_TARGET, "OWNER");
        builder.define(DATA_SKIN_PRESET, 0);
        builder.define(DATA_ARM_MODEL, 0);
        builder.define(DATA_SKIN_PARTS, SKIN_ALL_PARTS);
        builder.define(DATA_PLAYER_NAME_STYLE, true);
        builder.define(DATA_MOB_MORPH, "");
        builder.define(DATA_CUSTOM_SCALE, 1.0F);
        builder.define(DATA_MATCH_MOB_HITBOX, false);
        builder.define(DATA_MOVE_SPEED_MULT, 1.0f);
        builder.define(DATA_FOLLOW_DIST, 3.5f);
        builder.define(DATA_COMBAT_STYLE, CombatStyle.PRO_HYBRID.ordinal());
        builder.define(DATA_AI_FLAGS, AI_ALL_DEFAULT);
        builder.define(DATA_NAMETAG_MODE, 0);
        builder.define(DATA_SQUAD_ROLE, SquadRole.AUTO_FLEX.ordinal());
        builder.define(DATA_SKILL_TIER, SkillTier.DEFAULT.ordinal());
        builder.define(DATA_SURVIVAL_PLAYER_MODE, false);
        builder.define(DATA_VOICE_SPEAKING, false);
        builder.define(DATA_VOICE_EMOTION, "");
        builder.define(DATA_SPEECH_BUBBLE, "");
        builder.define(DATA_EMOTE_ID, EMOTE_NONE);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // A crouch change resets the pose unless sleeping or fall-flying, so those poses are not
        // overwritten. Dimensions are refreshed either way.
        if (DATA_CROUCHING.equals(key)) {
            if (!this.isSleeping() && !this.isFallFlying()) {
                this.setPose(this.isCrouching() ? Pose.CROUCHING
                        : this.isSwimming() ? Pose.SWIMMING : Pose.STANDING);
            }
            this.refreshDimensions();
        } else if (DATA_MOB_MORPH.equals(key)
                || DATA_CUSTOM_SCALE.equals(key)
                || DATA_MATCH_MOB_HITBOX.equals(key)
                || DATA_SURVIVAL_PLAYER_MODE.equals(key)) {
            this.refreshDimensions();
        }
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        if (pose == Pose.SLEEPING) {
            return SLEEPING_DIMENSIONS;
        }
        // Synched data is not yet assigned when this runs during construction, so fall back to the
        // plain standing player box with the usual 1.62 eye height.
        if (this.entityData == null) {
            return PLAYER_STANDING_DIMS.withEyeHeight(1.62F);
        }
        float scale = getCustomScale();
        String morph = getMobMorphId();
        // The morph box is used only when a morph id is set, hitbox matching is on, the id parses,
        // and it names a registered type other than this one. Otherwise the player-sized boxes
        // below apply.
        if (!morph.isEmpty() && isMatchMobHitbox()) {
            Identifier rl = Identifier.tryParse(morph);
            if (rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) {
                EntityType<?> mType = BuiltInRegistries.ENTITY_TYPE.getValue(rl);
                if (mType != null && mType != this.getType()) {
                    EntityDimensions raw = mType.getDimensions();
                    // Clamping keeps the bot between 0.35 and 2.2 wide and between 0.45 and 3.2
                    // tall, whatever the morph's real size. For example, a raw 0.9×1.4 mob
                    // crouching becomes 0.9×1.176, and at custom scale 1.5 that is 1.35×1.764.
                    float w = Mth.clamp(raw.width(), 0.35F, 2.2F);
                    float h = Mth.clamp(raw.height(), 0.45F, 3.2F);
                    // The crouch flag is checked as well as the pose, so the box shrinks as soon
                    // as the synced flag changes, even before the pose follows.
                    if (pose == Pose.CROUCHING || (!this.isSleeping()
                            && !this.isSwimming() && !this.isFallFlying() && this.isCrouching())) {
                        h *= 0.84F;
                    }
                    EntityDimensions morphed = EntityDimensions.scalable(w, h).scale(scale);
                    return morphed.withEyeHeight(this.getStandingEyeHeight(pose, morphed));
                }
            }
        }
        EntityDimensions base;
        // Swimming and fall-flying share the 0.6-tall box, matching the player.
        if (pose == Pose.SWIMMING || pose == Pose.FALL_FLYING) {
            base = PLAYER_SWIMMING_DIMS.scale(scale);
        } else if (pose == Pose.CROUCHING || this.isCrouching()) {
            base = PLAYER_CROUCHING_DIMS.scale(scale);
        } else {
            base = PLAYER_STANDING_DIMS.scale(scale);
        }
        return base.withEyeHeight(this.getStandingEyeHeight(pose, base));
    }

    /**
     * With the default scale, the ratios reproduce the player eye heights: 1.8×0.9 = 1.62,
     * 1.5×0.846 ≈ 1.27, and 0.6×0.66 ≈ 0.40. The floors matter only at small scales. At scale 0.2,
     * standing gives 0.36×0.9 = 0.324, which is raised to 0.35.
     */
    protected float getStandingEyeHeight(Pose pose, EntityDimensions dimensions) {
        if (pose == Pose.SLEEPING) {
            return 0.2F;
        }
        // Survival player mode pins the fixed player eye heights, ignoring the given dimensions.
        // Custom scale and morph then have no effect on the eye.
        if (this.entityData != null && this.isSurvivalPlayerMode()) {
            if (pose == Pose.SWIMMING || pose == Pose.FALL_FLYING || pose == Pose.SPIN_ATTACK) {
                return 0.4F;
            }
            if (pose == Pose.CROUCHING || this.isCrouching()) {
                return 1.27F;
            }
            return 1.62F;
        }
        if (pose == Pose.SWIMMING || pose == Pose.FALL_FLYING) {
            return Math.max(0.25F, dimensions.height() * 0.66F);
        }
        if (pose == Pose.CROUCHING || this.isCrouching()) {
            return Math.max(0.3F, dimensions.height() * 0.846F);
        }
        return Math.max(0.35F, dimensions.height() * 0.9F);
    }

    public double getMyRidingOffset() {
        return -0.35D;
    }

    @Override
    protected void registerGoals() {
        // Floating is skipped while the mover follows a swimming path.
        this.goalSelector.addGoal(0, new FloatGoal(this) {
            @Override
            public boolean canUse() {
                if (apexMover != null && apexMover.isSwimmingPath()) {
                    return false;
                }
                return super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                if (apexMover != null && apexMover.isSwimmingPath()) {
                    return false;
                }
                return super.canContinueToUse();
            }
        });
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new ApexBotNavigation(this, level);
    }

    /**
     * Created lazily on first use. The float goal checks for null because it may run before
     * anything has asked for the mover.
     */
    public ApexMoveExecutor getApexMover() {
        if (apexMover == null) {
            apexMover = new ApexMoveExecutor(this);
        }
        return apexMover;
    }

    public void haltMovement() {
        // Without the custom move control, the movement inputs and speed are zeroed directly.
        if (moveControl instanceof ApexMoveControl amc) {
            amc.halt();
        } else {
            setZza(0.0F);
            setXxa(0.0F);
            setSpeed(0.0F);
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
    }

    /**
     * Picks up only as much of the stack as fits into the bot's bag, and
     * re-equips gear when a combat-relevant item was taken.
     */
    @Override
    protected void pickUpItem(ServerLevel serverLevel, ItemEntity itemEntity) {
        // Pickup runs only on the server, and only for a live item entity whose pickup delay has
        // expired.
        if (level().isClientSide() || itemEntity == null || itemEntity.isRemoved() || itemEntity.hasPickUpDelay()) {
            return;
        }
        ItemStack stack = itemEntity.getItem();
        // A temporary wingman elytra is never taken into the bag.
        if (stack.isEmpty() || MobilityFormationEngine.isTempWingmanElytra(stack)) {
            return;
        }
        // Only the part that fits is taken. With 64 on the ground and room for 20, 20 go into the
        // bag and 44 stay behind.
        int fitCount = getInsertableCount(stack);
        if (fitCount <= 0) {
            return;
        }
        // The copy is made before the shrink below. Otherwise the bag would receive the shrunken
        // remainder instead of the taken amount.
        ItemStack taken = stack.copy();
        taken.setCount(fitCount);
        this.onItemPickup(itemEntity);
        this.take(itemEntity, fitCount);
        this.addToInventory(taken);
        // This mutates the ground item's stack. The remainder is written back with setItem, and an
        // emptied stack removes the entity.
        stack.shrink(fitCount);
        if (stack.isEmpty()) {
            itemEntity.discard();
        } else {
            itemEntity.setItem(stack);
        }
        // Gear is not rearranged while the inventory menu is open, so slots do not change under a
        // viewing player.
        if (!isInventoryMenuOpen()) {
            Item item = taken.getItem();
            if (BotUtils.isArmor(taken) || item instanceof ShieldItem || BotUtils.isTieredToolOrWeapon(taken)
                    || item instanceof TridentItem || item instanceof BowItem || item instanceof CrossbowItem
                    || taken.is(Items.TOTEM_OF_UNDYING)
                    || ModdedWorldAdapter.getWeaponScore(taken) > 0.0) {
                syncArmorAndOffhand();
                // A weapon is chosen only when the bot is idle and its main hand is empty, so a
                // held tool or task item is not replaced.
                if (currentTask == null && this.getMainHandItem().isEmpty()) {
                    equipBestWeapon();
                }
            }
        }
    }
}
