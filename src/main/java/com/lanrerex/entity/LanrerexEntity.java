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
import com.lanrerex.ai.SurvivalParityLogic;
import com.lanrerex.ai.path.ApexBotNavigation;
import com.lanrerex.ai.path.ApexMoveControl;
import com.lanrerex.ai.path.ApexMoveExecutor;
import com.lanrerex.ai.path.ApexPathfinder;
import com.lanrerex.ai.path.ContinentalPathPlanner;
import com.lanrerex.ai.path.ModdedWorldAdapter;
import com.lanrerex.ai.tasks.AttackTask;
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
import com.lanrerex.core.CompanionAccessPolicy;
import com.lanrerex.core.NumericGuard;
import com.lanrerex.event.RoamerEvents;
import com.lanrerex.inventory.BotInventoryMenu;
import com.lanrerex.network.LanrerexNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ConsumableListener;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends PathfinderMob rather than Player, so every player-like behaviour here (sprinting, crouch
 * pose, hunger, crits, shield blocking, totems) is rebuilt by hand on top of mob mechanics, and
 * vanilla equipment drops are disabled in favour of dropping the bag.
 */
public class LanrerexEntity extends PathfinderMob {

    /**
     * Stored in DATA_MOOD as an ordinal; getMood clamps any out-of-range integer to a valid
     * constant, and the tick resets the mood to NEUTRAL when moodTimer runs out.
     */
    public enum Mood {NEUTRAL, HAPPY, SAD, ANGRY, FURIOUS, DEPRESSED, IN_LOVE}

    /**
     * Picked at random in the constructor and then overwritten on load; FRIENDLY adds 5 to
     * positive relationship changes, GRUMPY halves them, and HOT_HEAD turns a player hit into
     * FURIOUS instead of ANGRY.
     */
    public enum Trait {FRIENDLY, BRAVE, GREEDY, HOT_HEAD, LOYAL, HEROIC, CAREFUL, GRUMPY}

    /**
     * Stored as an ordinal in DATA_COMBAT_STYLE; the getter and setter both clamp into the
     * constant range so a bad value never indexes past the array.
     */
    public enum CombatStyle {PRO_HYBRID, MELEE_BERSERKER, BOW_SNIPER, SHIELD_TANK, PASSIVE}

    /**
     * Stored as an ordinal in DATA_SQUAD_ROLE with the same clamping as CombatStyle; its name is
     * sent to the client when the bag screen opens.
     */
    public enum SquadRole {AUTO_FLEX, BODYGUARD, MINER, BUILDER, LUMBER_FARMER}

    /**
     * Player-sized boxes (0.6 wide, 1.8 standing, 1.5 crouching, 0.6 swimming) that
     * getDefaultDimensions scales by the custom scale whenever no morph hitbox applies.
     */
    private static final EntityDimensions PLAYER_STANDING_DIMS = EntityDimensions.scalable(0.6F, 1.8F);
    private static final EntityDimensions PLAYER_CROUCHING_DIMS = EntityDimensions.scalable(0.6F, 1.5F);
    private static final EntityDimensions PLAYER_SWIMMING_DIMS = EntityDimensions.scalable(0.6F, 0.6F);

    /**
     * Holds the owner UUID as a string, with an empty string meaning no owner; getOwnerUUID parses
     * it once and caches the result in ownerUUID.
     */
    private static final EntityDataAccessor<String> DATA_OWNER_UUID = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    /**
     * Starts as a fresh random UUID for every constructed entity and is replaced with the owner's
     * UUID by setOwner; getGameProfile builds the rendering profile from it.
     */
    private static final EntityDataAccessor<String> DATA_PROFILE_UUID = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    /**
     * Label shown to clients for the running task; the tick writes the current task name and falls
     * back to "brain" or "idle" when nothing is left to run.
     */
    private static final EntityDataAccessor<String> DATA_TASK_NAME = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    /**
     * Mood ordinal; set together with moodTimer by setMood.
     */
    private static final EntityDataAccessor<Integer> DATA_MOOD = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    /**
     * Trait ordinal; getTrait clamps it into range.
     */
    private static final EntityDataAccessor<Integer> DATA_TRAIT = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    /**
     * Relationship score kept between -100 and 100 by changeRelationship; the raw setter itself
     * does not clamp.
     */
    private static final EntityDataAccessor<Integer> DATA_RELATIONSHIP = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    /**
     * Food points from 0 to 20; setFood clamps every write into that range.
     */
    private static final EntityDataAccessor<Integer> DATA_FOOD = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    /**
     * Bot level, read back with a floor of 1 and capped at 50 by addXp.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    /**
     * Experience carried toward the next level; addXp subtracts the cost of each level gained and
     * stores the remainder here.
     */
    private static final EntityDataAccessor<Integer> DATA_XP = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    /**
     * True while a task is running; the tick sets it before ticking the task and clears it when
     * the task and queue run out.
     */
    private static final EntityDataAccessor<Boolean> DATA_BUSY = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The bot's own crouch flag, separate from the vanilla shift-key flag; isCrouching reads it
     * and onSyncedDataUpdated derives the pose and box from it on both sides.
     */
    private static final EntityDataAccessor<Boolean> DATA_CROUCHING = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * When false the brain is not ticked, and setBrainEnabled(false) also stops non-manual tasks.
     */
    private static final EntityDataAccessor<Boolean> DATA_BRAIN_ENABLED = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);

    // Skin sync
    private static final EntityDataAccessor<String> DATA_SKIN_TARGET = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    /**
     * Index of a built-in skin, clamped to 0..9 on both read and write.
     */
    private static final EntityDataAccessor<Integer> DATA_SKIN_PRESET = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    /**
     * Arm model choice, clamped to 0..2 on both read and write.
     */
    private static final EntityDataAccessor<Integer> DATA_ARM_MODEL = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_SKIN_PARTS = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BYTE); // player skin parts bitmask
    /**
     * Mirrors whether the name tag mode is 0; both setters for the name tag write this flag
     * together with DATA_NAMETAG_MODE.
     */
    private static final EntityDataAccessor<Boolean> DATA_PLAYER_NAME_STYLE = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);

    // Morph system
    private static final EntityDataAccessor<String> DATA_MOB_MORPH = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    /**
     * Custom size multiplier, bounded to 0.4..2.5 with 1.0 as the fallback on every read and
     * write; survival player mode ignores it.
     */
    private static final EntityDataAccessor<Float> DATA_CUSTOM_SCALE = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.FLOAT);
    /**
     * When true, a creative morph also takes the morphed entity type's hitbox; survival player
     * mode ignores it.
     */
    private static final EntityDataAccessor<Boolean> DATA_MATCH_MOB_HITBOX = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Creative movement multiplier bounded to 0.5..1.8; getMoveSpeedMultiplier returns 1.0 in
     * survival player mode.
     */
    private static final EntityDataAccessor<Float> DATA_MOVE_SPEED_MULT = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Distance the bot keeps from its owner while following, bounded to 1.5..12.0 with 3.5 as
     * fallback.
     */
    private static final EntityDataAccessor<Float> DATA_FOLLOW_DIST = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_COMBAT_STYLE = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    /**
     * Bitmask of the AI_ flags below; setAiFlags keeps only the low 16 bits.
     */
    private static final EntityDataAccessor<Integer> DATA_AI_FLAGS = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    /**
     * Name tag mode 0, 1 or 2; 0 is the player-style tag and 2 hides the custom name outside
     * survival player mode.
     */
    private static final EntityDataAccessor<Integer> DATA_NAMETAG_MODE = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SQUAD_ROLE = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    /**
     * Skill tier setting ordinal; setSkillTier round-trips it through SkillTier.byOrdinal before
     * storing.
     */
    private static final EntityDataAccessor<Integer> DATA_SKILL_TIER = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    /**
     * The main switch between player-like survival rules and the creative rule set; changing it
     * through updateSurvivalPlayerMode also resets attributes, health cap and dimensions.
     */
    private static final EntityDataAccessor<Boolean> DATA_SURVIVAL_PLAYER_MODE = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    /* Client-synced voice cue. */
    private static final EntityDataAccessor<Boolean> DATA_VOICE_SPEAKING = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Emotion tag sent alongside the speaking flag; it is cleared to an empty string whenever
     * speaking is false.
     */
    private static final EntityDataAccessor<String> DATA_VOICE_EMOTION = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    /** Last spoken line for the speech bubble. */
    private static final EntityDataAccessor<String> DATA_SPEECH_BUBBLE = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    /** Active emote, one of the EMOTE_ constants. */
    private static final EntityDataAccessor<Integer> DATA_EMOTE_ID = SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);

    /**
     * Emote ids stored in DATA_EMOTE_ID; triggerEmote clamps any id into 0..4, and the tick
     * cancels EMOTE_SIT as soon as the bot turns aggressive or starts moving.
     */
    public static final int EMOTE_NONE = 0;
    public static final int EMOTE_WAVE = 1;
    public static final int EMOTE_CHEER = 2;
    public static final int EMOTE_SALUTE = 3;
    public static final int EMOTE_SIT = 4;

    /**
     * One bit per model layer of a player skin; isSkinPartShown tests a single bit against the
     * synced mask.
     */
    public static final byte SKIN_CAPE = 0x01;
    public static final byte SKIN_JACKET = 0x02;
    public static final byte SKIN_LEFT_SLEEVE = 0x04;
    public static final byte SKIN_RIGHT_SLEEVE = 0x08;
    public static final byte SKIN_LEFT_PANTS = 0x10;
    public static final byte SKIN_RIGHT_PANTS = 0x20;
    public static final byte SKIN_HAT = 0x40;
    /**
     * All seven low bits set (0x7F), the default mask, so every skin layer is shown until
     * something clears a bit.
     */
    public static final byte SKIN_ALL_PARTS = (byte) 0x7F;

    /**
     * AI option bits; the literal 128, 256, 2048 and 0x800 used elsewhere in this class equal
     * AI_MOB_SOUNDS, AI_MORPH_ABILITIES and AI_SHARE_COOP respectively.
     */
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
     * Bits 0 through 10 set, which is 2047, so every option except AI_SHARE_COOP starts enabled.
     */
    public static final int AI_ALL_DEFAULT = AI_ALLOW_PARKOUR | AI_ALLOW_BREAK | AI_ALLOW_PLACE | AI_ALLOW_DOORS
            | AI_ALLOW_MLG | AI_AUTO_CRAFT | AI_AUTO_TORCH | AI_MOB_SOUNDS | AI_MORPH_ABILITIES | AI_SHOW_PATH
            | AI_MOUNT_SYNC;

    // ── Task state ────────────────────────────────────────────────────────────
    private RoamerTask currentTask = null;
    /**
     * Single slot for a task parked by a brain interrupt; a second interrupt while the slot is
     * full cancels the interrupted task instead of parking it.
     */
    private RoamerTask suspendedTask = null;
    /**
     * Task rebuilt from saved data and held back until the first server tick, which starts it only
     * if nothing else has been given meanwhile.
     */
    private RoamerTask pendingRestoredTask = null;
    /**
     * Created lazily by getApexMover; code that only needs to query it checks for null so it does
     * not force creation.
     */
    private ApexMoveExecutor apexMover;
    /**
     * The engines below are created once per entity and ticked every server tick in a fixed order
     * after the move executor.
     */
    private final BotBrain brain = new BotBrain();
    private final Cortex130IQ cortex = new Cortex130IQ();
    private final AdaptiveLearningEngine learning = new AdaptiveLearningEngine();
    private final MorphAbilityEngine morphAbilities = new MorphAbilityEngine();
    private final MobilityFormationEngine mobilityEngine = new MobilityFormationEngine();
    /**
     * FIFO of tasks queued behind the current one; polled only when the current task finishes and
     * nothing was suspended, and cleared by giveTask and stopAllTasks.
     */
    private final Queue<RoamerTask> taskQueue = new LinkedList<>();
    /**
     * The bag itself: each entry is a stack of at most its max stack size, and every equipped slot
     * holds a one-item copy that must match a bag entry or reconcileEquippedInternal clears it.
     */
    private final List<ItemStack> botInventory = new ArrayList<>();
    /**
     * Players granted inventory trust by toggleTrustedPlayer, persisted as a list of UUID strings.
     */
    private final Set<UUID> trustedPlayers = new HashSet<>();

    // ── Inventory menu state ─────────────────────────────────────────────────
    private boolean inventoryMenuOpen = false;
    /**
     * The open bag menu, if any: syncToBot copies menu edits into botInventory and refreshFromBot
     * pushes the bag back into the menu, so bag mutations are bracketed by these two calls.
     */
    @Nullable private BotInventoryMenu activeInventoryMenu = null;
    @Nullable
    private UUID activeInventoryViewer = null;

    // ── Identity ──────────────────────────────────────────────────────────────
    private GameProfile cachedProfile = null;
    /**
     * Parsed cache of DATA_OWNER_UUID; it stays null while the synced string is empty or
     * malformed.
     */
    private UUID ownerUUID = null;

    /**
     * Home position, kept across dimension transfer and saved as HomeX, HomeY and HomeZ.
     */
    private BlockPos homePos = null;
    /**
     * Ticks left before the mood returns to NEUTRAL; 0 means no reset is pending.
     */
    private int moodTimer = 0;
    /**
     * Counts up to 1200 ticks for the non-survival hunger drop in tickFood.
     */
    private int foodTimer = 0;
    /**
     * Saturation buffer used only by survival hunger; eating caps it at the new food level and
     * loading bounds it to 0..20.
     */
    private float foodSaturation = 5.0f;
    /**
     * Survival exhaustion, capped at 40; every full 4 points drains one saturation point, or one
     * food point when saturation is empty.
     */
    private float foodExhaustion = 0.0f;
    /**
     * Shared by three survival timers (saturation regen every 10 ticks, food regen every 80,
     * starvation every 80), so switching between those states restarts the count.
     */
    private int regenTickTimer = 0;
    /**
     * One-item copy of the food being chewed; it has already left the bag, which is why saving,
     * mode changes and death return it.
     */
    private ItemStack activeEatStack = ItemStack.EMPTY;
    /**
     * Chewing ticks left; eating is active only while this is positive and activeEatStack is
     * non-empty.
     */
    private int activeEatTicks = 0;
    /**
     * Ticks left on the crouch-nod greeting; mobInteract sets 14 when the customize screen opens.
     */
    private int crouchGreetTicks = 0;
    /**
     * Set while the greeting owns the crouch flag so the flag is released exactly once when the
     * nod ends.
     */
    private boolean wasCrouchGreeting = false;
    /**
     * Set while the owner-mirroring code owns the crouch flag, so only crouches it started are
     * later cleared.
     */
    private boolean wasMirroringOwnerCrouch = false;
    /**
     * Last position used for survival movement exhaustion; NaN until the first tick so no distance
     * is charged for the spawn position.
     */
    private double lastExhaustX = Double.NaN;
    private double lastExhaustZ = Double.NaN;
    /**
     * Counts to 40 between periodic gear resyncs.
     */
    private int equipSyncTimer = 0;
    /**
     * Ticks before Second Wind can save the bot again; set to 6000 when it fires without a totem.
     */
    private int secondWindCooldown = 0;
    /**
     * Ticks until the speaking flag clears itself; 0 means no expiry pending.
     */
    private int speakingExpireTicks = 0;
    /**
     * Ticks before another situational voice request may be sent to the owner.
     */
    private int situationalVoiceCooldown = 0;
    /**
     * Ticks until the speech bubble text is cleared.
     */
    private int speechBubbleExpireTicks = 0;
    /**
     * Ticks until the active emote returns to none.
     */
    private int emoteExpireTicks = 0;
    /**
     * Set when the bot starts keeping the owner company at night so the good-morning handling runs
     * once afterwards.
     */
    private boolean wasCoSleepingWithOwner = false;
    /** Bed head position this bot occupies. */
    @Nullable
    private BlockPos occupiedBedHeadPos = null;
    /**
     * Per-item cooldowns for this bot, used to stop a disabled shield from blocking; ticked every
     * server tick.
     */
    private final ItemCooldowns itemCooldowns = new ItemCooldowns();
    /**
     * Short delay between experience orb pickups.
     */
    private int takeXpDelay = 0;
    /**
     * Ticks before the next "out of food" alert; reset to 600 after each alert.
     */
    private int lowFoodAlertCooldown = 0;
    /**
     * Ticks before a plain right-click greeting can raise relationship again; reset to 120.
     */
    private int survivalGreetCooldown = 0;
    /**
     * Ticks before the next "bag full" notice; reset to 200.
     */
    private int bagFullNoticeCooldown = 0;
    /**
     * Used for trait rolls, unbreaking checks and sound variation.
     */
    private final Random rng = new Random();

    /**
     * Swaps in ApexMoveControl, shows the name, marks the mob persistent and able to pick up loot,
     * rolls a trait, and sets every slot's drop chance to zero because equipped items are copies
     * and death drops come from the bag instead.
     */
    public LanrerexEntity(EntityType<? extends LanrerexEntity> type, Level level) {
        super(type, level);
        this.moveControl = new ApexMoveControl(this);
        this.setCustomNameVisible(true);
        this.setCustomName(Component.literal("Lanrerex"));
        this.setPersistenceRequired();
        this.setCanPickUpLoot(true);

        assignRandomTrait();

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.setDropChance(slot, 0.0F);
        }
    }

    /**
     * Baseline attributes for registration; applyEffectiveAttributes later overwrites the base
     * values of max health, attack damage, armor and movement speed to match the mode and level.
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
        if (DATA_CROUCHING.equals(key)) {
            // Sleeping and elytra poses are left alone so a crouch toggle cannot pull the bot out
            // of a bed or a glide.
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
        // This method can run during super construction before synced data exists, so a fixed
        // standing player box with 1.62 eye height is returned then.
        if (this.entityData == null) {
            return PLAYER_STANDING_DIMS.withEyeHeight(1.62F);
        }
        float scale = getCustomScale();
        String morph = getMobMorphId();
        if (!morph.isEmpty() && isMatchMobHitbox()) {
            Identifier rl = Identifier.tryParse(morph);
            // Only a registered entity type other than this one's own type can supply a hitbox;
            // anything else falls through to the player boxes.
            if (rl != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) {
                EntityType<?> mType = BuiltInRegistries.ENTITY_TYPE.getValue(rl);
                if (mType != null && mType != this.getType()) {
                    EntityDimensions raw = mType.getDimensions();
                    // Borrowed sizes are clamped to 0.35..2.2 wide and 0.45..3.2 tall before
                    // scaling, so a raw 4.0 by 0.3 box becomes 2.2 by 0.45 and, at scale 2.0, 4.4
                    // by 0.9.
                    float w = Mth.clamp(raw.width(), 0.35F, 2.2F);
                    float h = Mth.clamp(raw.height(), 0.45F, 3.2F);
                    // A crouching morph shrinks to 84% of its height, mirroring the player crouch
                    // ratio more or less.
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
        // Swimming and gliding share the 0.6 tall box; crouching is chosen by the pose or by the
        // bot's own crouch flag, since the flag can change before the pose does.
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
     * In survival player mode eye heights are fixed player values; otherwise they scale with the
     * box, so scale 2.0 standing gives 3.6 tall and eyes at 3.24, and scale 1.0 crouching gives
     * 1.5 tall and eyes at 1.269.
     */
    protected float getStandingEyeHeight(Pose pose, EntityDimensions dimensions) {
        if (pose == Pose.SLEEPING) {
            return 0.2F;
        }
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

    /**
     * Seat offset used when riding another entity.
     */
    public double getMyRidingOffset() {
        return -0.35D;
    }

    @Override
    protected void registerGoals() {
        // Floating is skipped while the mover follows a swimming path.
        this.goalSelector.addGoal(0, new FloatGoal(this) {
            @Override
            public boolean canUse() {
                // Floating is disabled while the executor follows a swimming path, so surfacing
                // does not work against a route that goes under water.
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
     * Lazily builds the executor, so the first call, often from tick, creates it.
     */
    public ApexMoveExecutor getApexMover() {
        if (apexMover == null) {
            apexMover = new ApexMoveExecutor(this);
        }
        return apexMover;
    }

    /**
     * Uses the mod's halt when ApexMoveControl is in place, otherwise zeroes forward, strafe and
     * speed input directly.
     */
    public void haltMovement() {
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
        if (level().isClientSide() || itemEntity == null || itemEntity.isRemoved() || itemEntity.hasPickUpDelay()) {
            return;
        }
        ItemStack stack = itemEntity.getItem();
        if (stack.isEmpty() || MobilityFormationEngine.isTempWingmanElytra(stack)) {
            return;
        }
        // Example: a ground stack of 64 cobblestone with room for only 20 takes 20 into the bag
        // and leaves 44 on the ground.
        int fitCount = getInsertableCount(stack);
        if (fitCount <= 0) {
            return;
        }
        // The copy sized to fitCount goes into the bag and the ground stack is shrunk by the same
        // count, so nothing is duplicated or lost.
        ItemStack taken = stack.copy();
        taken.setCount(fitCount);
        this.onItemPickup(itemEntity);
        this.take(itemEntity, fitCount);
        this.addToInventory(taken);
        stack.shrink(fitCount);
        if (stack.isEmpty()) {
            itemEntity.discard();
        } else {
            itemEntity.setItem(stack);
        }
        // Gear is re-picked only when no menu is open, because the menu owns the bag while it is
        // shown; a weapon is equipped only when idle and empty-handed so task tools are not
        // swapped out.
        if (!isInventoryMenuOpen()) {
            Item item = taken.getItem();
            if (BotUtils.isArmor(taken) || item instanceof ShieldItem || BotUtils.isTieredToolOrWeapon(taken)
                    || item instanceof TridentItem || item instanceof BowItem || item instanceof CrossbowItem
                    || taken.is(Items.TOTEM_OF_UNDYING)
                    || ModdedWorldAdapter.getWeaponScore(taken) > 0.0) {
                syncArmorAndOffhand();
                if (currentTask == null && this.getMainHandItem().isEmpty()) {
                    equipBestWeapon();
                }
            }
        }
    }

    // ====================================================================
    //  INVENTORY SERVER-SIDE HELPERS
    // ====================================================================

    /** Counts how many entries of {@link #botInventory} are backing worn/offhand items. */
    public int countBackedArmorAndOffhandSlots() {
        // Matches each worn armor piece and the offhand item to a distinct bag entry, using the
        // used array so two identical helmets never claim the same entry; the temporary wingman
        // elytra has no bag entry and is skipped.
        if (botInventory.isEmpty())
            return 0;
        boolean[] used = new boolean[botInventory.size()];
        int backedCount = 0;
        for (var slot : new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET, EquipmentSlot.OFFHAND }) {
            ItemStack eq = getItemBySlot(slot);
            if (eq.isEmpty())
                continue;
            if (slot == EquipmentSlot.CHEST && MobilityFormationEngine.isTempWingmanElytra(eq))
                continue;
            for (int i = 0; i < botInventory.size(); i++) {
                if (!used[i] && !botInventory.get(i).isEmpty()
                        && ItemStack.isSameItemSameComponents(botInventory.get(i), eq)) {
                    used[i] = true;
                    backedCount++;
                    break;
                }
            }
        }
        return backedCount;
    }

    /** Returns the count of non-empty stacks excluding armor/offhand backing entries. */
    public int countNonArmorOffhandStacks() {
        // Example: 10 non-empty bag entries with 3 backing worn gear gives 7; the max keeps the
        // result from going negative.
        int totalNonEmpty = 0;
        for (ItemStack s : botInventory) {
            if (!s.isEmpty())
                totalNonEmpty++;
        }
        return Math.max(0, totalNonEmpty - countBackedArmorAndOffhandSlots());
    }

    /** Returns how many items of the given stack could be inserted into the backpack. */
    public int getInsertableCount(ItemStack incoming) {
        // First absorbs the incoming count into partial stacks of the same item, then allows free
        // backpack slots times the max stack size; the result is how many of the incoming items
        // fit.
        if (incoming == null || incoming.isEmpty())
            return 0;
        if (MobilityFormationEngine.isTempWingmanElytra(incoming))
            return 0;
        // Pulls any edits from an open menu first so counts reflect what the viewer sees.
        if (activeInventoryMenu != null && !level().isClientSide()) {
            activeInventoryMenu.syncToBot();
        }
        int rem = incoming.getCount();
        for (ItemStack s : botInventory) {
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, incoming))
                continue;
            if (s.getCount() < s.getMaxStackSize()) {
                rem -= Math.min(rem, s.getMaxStackSize() - s.getCount());
            }
        }
        // Example: 40 dirt with an existing dirt stack at 50/64 leaves 26 after the merge; with
        // one free slot (64 capacity) all 40 fit, with none only 14 fit.
        if (rem <= 0)
            return incoming.getCount();
        int nonArmorOffhandStacks = countNonArmorOffhandStacks();
        int freeSlots = SurvivalParityLogic.computeFreeBackpackSlots(nonArmorOffhandStacks,
                isSurvivalPlayerMode());
        if (freeSlots > 0) {
            int extraCap = freeSlots * incoming.getMaxStackSize();
            rem = Math.max(0, rem - extraCap);
        }
        return incoming.getCount() - rem;
    }

    // ====================================================================
    //  MOVEMENT
    // ====================================================================
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        if (isFallFlying())
            return false;
        String morph = getMobMorphId();
        // With morph abilities on, a flying morph or a morph id containing one of the listed
        // substrings skips fall damage; the match is on substrings of the lowercased id, and
        // getMobMorphId is empty in survival player mode.
        if (!morph.isEmpty() && isAiFlagEnabled(256)) {
            String lower = morph.toLowerCase(Locale.ROOT);
            if (MorphAbilityEngine.isFlyingMorph(lower) || lower.contains("cat")
                    || lower.contains("ocelot") || lower.contains("chicken")
                    || lower.contains("slime") || lower.contains("magma_cube")) {
                return false;
            }
        }
        return super.causeFallDamage(fallDistance, multiplier, source);
    }

    @Override
    public void jumpFromGround() {
        super.jumpFromGround();
        if (!level().isClientSide() && isSurvivalPlayerMode()) {
            addFoodExhaustion(isSprinting() ? 0.2f : 0.05f);
        }
    }



    // ====================================================================
    //  COMBAT
    // ====================================================================
    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return doHurtTarget(target, 0.0F);
    }

    /**
     * Convenience overload for callers without a level.
     */
    public boolean doHurtTarget(Entity target) {
        return doHurtTarget(target, 0.0F);
    }

    /**
     * Performs a melee attack with damage accuracy and vanilla feedback.
     * @param extraCreativeDamage Optional additive damage used as crit stand-in in creative mode.
     */
    public boolean doHurtTarget(Entity target, float extraCreativeDamage) {
        if (!(level() instanceof ServerLevel sl))
            return false;
        DamageSource src = damageSources().mobAttack(this);
        ItemStack weapon = getMainHandItem();

        // Creative mob: default behavior unless extra damage is given.
        if (!isSurvivalPlayerMode()) {
            if (extraCreativeDamage <= 0.0F) {
                return super.doHurtTarget(sl, target);
            }
            // Extra creative damage is added to the attack attribute before enchantments adjust
            // it.
            float baseDmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) + extraCreativeDamage;
            float totalCreativeDmg = EnchantmentHelper.modifyDamage(sl, weapon, target, src, baseDmg);
            float knockback = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK);
            knockback = EnchantmentHelper.modifyKnockback(sl, weapon, target, src, knockback);

            // Fire Aspect sets the target burning for 4 seconds per level, unless it is already on
            // fire.
            int fireAspect = BotUtils.getEnchantLevel(weapon, Enchantments.FIRE_ASPECT);
            if (fireAspect > 0 && !target.isOnFire()) {
                target.igniteForSeconds(fireAspect * 4);
            }

            boolean hit = target.hurtServer(sl, src, totalCreativeDmg);
            if (hit) {
                // Half the knockback value is applied along the bot's facing direction, and the
                // bot slows to 60% horizontal speed and stops sprinting, as a player does after a
                // knockback hit.
                if (knockback > 0.0F && target instanceof LivingEntity) {
                    ((LivingEntity) target).knockback(knockback * 0.5F,
                            Mth.sin(getYRot() * ((float) Math.PI / 180F)),
                            -Mth.cos(getYRot() * ((float) Math.PI / 180F)));
                    setDeltaMovement(getDeltaMovement().multiply(0.6, 1, 0.6));
                    setSprinting(false);
                }
                playSound(SoundEvents.PLAYER_ATTACK_CRIT, 0.9F, 1.0F);
                EnchantmentHelper.doPostAttackEffects(sl, target, src);
                setLastHurtMob(target);
            }
            return hit;
        }

        // Survival mob path: explicit vanilla-like attack calculation.
        float baseDmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float enchantDmg = 0.0F;
        if (target instanceof LivingEntity) {
            enchantDmg = Math.max(0.0F,
                    EnchantmentHelper.modifyDamage(sl, weapon, target, src, baseDmg) - baseDmg);
        }

        float knockback = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK);
        knockback = EnchantmentHelper.modifyKnockback(sl, weapon, target, src, knockback);
        boolean sprintKnockback = isSprinting();
        // Sprinting adds one knockback level and also rules out a critical hit.
        if (sprintKnockback)
            knockback += 1.0F;

        // A critical needs the bot to be falling with some fall distance, out of water, off
        // ladders, not blind, not riding, and attacking a living entity without sprint.
        boolean fallingCrit = !onGround() && fallDistance > 0.0
                && getDeltaMovement().y < -0.01
                && !isInWater()
                && !onClimbable()
                && !hasEffect(MobEffects.BLINDNESS)
                && !isPassenger()
                && target instanceof LivingEntity
                && !sprintKnockback;
        if (fallingCrit)
            baseDmg *= 1.5F;
        // Example: base 7 with enchantments raising it to 8.25 gives a bonus of 1.25; a critical
        // makes 7 into 10.5, for 11.75 total.
        float totalDmg = baseDmg + enchantDmg;

        int fireAspect = BotUtils.getEnchantLevel(weapon, Enchantments.FIRE_ASPECT);
        if (target instanceof LivingEntity && fireAspect > 0 && !target.isOnFire()) {
            target.igniteForSeconds(fireAspect * 4);
        }

        boolean hit = target.hurtServer(sl, src, totalDmg);

        if (hit) {
            if (knockback > 0.0F && target instanceof LivingEntity) {
                ((LivingEntity) target).knockback(knockback * 0.5F,
                        Mth.sin(getYRot() * ((float) Math.PI / 180F)),
                        -Mth.cos(getYRot() * ((float) Math.PI / 180F)));
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1, 0.6));
                setSprinting(false);
            }
            // The sound tells the kind of hit: critical, sprint knockback, or a plain strong hit.
            float pitch = 1.0F;
            if (fallingCrit) {
                playSound(SoundEvents.PLAYER_ATTACK_CRIT, 1.0F, pitch);
            } else if (sprintKnockback) {
                playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, pitch);
            } else {
                playSound(SoundEvents.PLAYER_ATTACK_STRONG, 1.0F, pitch);
            }

            EnchantmentHelper.doPostAttackEffects(sl, target, src);
            setLastHurtMob(target);
            // A landed survival hit costs 0.1 exhaustion.
            addFoodExhaustion(0.1f);
            // Wear and possibly break the held weapon.
            damageHeldWeaponSurvival();
        } else {
            // A hit the target did not accept plays the no-damage sound and causes no wear.
            playSound(SoundEvents.PLAYER_ATTACK_NODAMAGE, 1.0F, 1.0F);
        }

        return hit;
    }

    /** Damages and potentially breaks held weapon in survival mode. */
    private void damageHeldWeaponSurvival() {
        if (level().isClientSide())
            return;
        ItemStack main = getMainHandItem();
        if (main.isEmpty() || !main.isDamageableItem())
            return;
        int cost = BotUtils.isDiggerTool(main) ? 2 : 1;
        int unbreaking = BotUtils.getEnchantLevel(main, Enchantments.UNBREAKING);
        int effectiveDmg = 0;
        for (int i = 0; i < cost; i++) {
            if (unbreaking <= 0 || rng.nextInt(unbreaking + 1) == 0)
                effectiveDmg++;
        }
        // When every point was absorbed nothing changes and no menu sync happens.
        if (effectiveDmg <= 0)
            return;

        // Keep GUI backing list canonical before mutating durability/removal.
        if (activeInventoryMenu != null)
            activeInventoryMenu.syncToBot();
        ItemStack matched = null;
        // The first bag entry equal to the held copy is treated as its backer.
        for (ItemStack s : botInventory) {
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, main)) {
                matched = s;
                break;
            }
        }

        int nextDamage = main.getDamageValue() + effectiveDmg;
        // A break removes one item from the backer, empties the main hand and re-picks a weapon
        // when no menu is open.
        if (nextDamage >= main.getMaxDamage()) {
            playSound(SoundEvents.ITEM_BREAK.value(), 0.9F, 1.0F);
            if (matched != null) {
                matched.shrink(1);
                if (matched.isEmpty())
                    botInventory.remove(matched);
            }
            setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            if (!inventoryMenuOpen)
                equipBestWeapon();
        } else {
            // The held copy and its backer receive the same damage so they still compare equal;
            // reconcileEquippedInternal clears any equipped item that lacks an equal bag entry.
            main.setDamageValue(nextDamage);
            setItemSlot(EquipmentSlot.MAINHAND, main);
            if (matched != null)
                matched.setDamageValue(nextDamage);
        }

        if (activeInventoryMenu != null)
            activeInventoryMenu.refreshFromBot();
    }

    // ====================================================================
    //  SOUNDS
    // ====================================================================
    @Nullable
    private SoundEvent resolveMorphSound(String suffix) {
        String morph = getMobMorphId();
        if (morph.isEmpty() || !isAiFlagEnabled(128))
            return null;
        Identifier morphId = Identifier.tryParse(morph);
        if (morphId == null)
            return null;
        String path = morphId.getPath();
        // These water creatures get no ambient morph sound, so the caller falls back to the
        // default.
        if ("ambient".equals(suffix) && ("salmon".equals(path) || "cod".equals(path)
                || "tropical_fish".equals(path) || "pufferfish".equals(path) || "tadpole".equals(path)))
            return null;
        Identifier entityKey = Identifier.tryBuild(morphId.getNamespace(), "entity." + path + "." + suffix);
        if (entityKey != null && BuiltInRegistries.SOUND_EVENT.containsKey(entityKey))
            return BuiltInRegistries.SOUND_EVENT.getValue(entityKey);
        Identifier plainKey = Identifier.tryBuild(morphId.getNamespace(), path + "." + suffix);
        if (plainKey != null && BuiltInRegistries.SOUND_EVENT.containsKey(plainKey))
            return BuiltInRegistries.SOUND_EVENT.getValue(plainKey);
        return null;
    }

    @Nullable @Override
    protected SoundEvent getAmbientSound() {
        SoundEvent morphSound = resolveMorphSound("ambient");
        return morphSound != null ? morphSound : super.getAmbientSound();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        SoundEvent morphSound = resolveMorphSound("hurt");
        if (morphSound != null)
            return morphSound;
        if (source.is(DamageTypes.ON_FIRE) || source.is(DamageTypeTags.IS_FIRE))
            return SoundEvents.PLAYER_HURT_ON_FIRE;
        if (source.is(DamageTypes.DROWN) || source.is(DamageTypeTags.IS_DROWNING))
            return SoundEvents.PLAYER_HURT_DROWN;
        if (source.is(DamageTypes.FREEZE) || source.is(DamageTypeTags.IS_FREEZING))
            return SoundEvents.PLAYER_HURT_FREEZE;
        return SoundEvents.PLAYER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        SoundEvent morphSound = resolveMorphSound("death");
        return morphSound != null ? morphSound : SoundEvents.PLAYER_DEATH;
    }

    @Override
    protected SoundEvent getSwimSound() { return SoundEvents.PLAYER_SWIM; }

    @Override
    protected SoundEvent getSwimSplashSound() { return SoundEvents.PLAYER_SPLASH; }

    @Override
    public Fallsounds getFallSounds() {
        return new Fallsounds(SoundEvents.PLAYER_SMALL_FALL, SoundEvents.PLAYER_BIG_FALL);
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        if (!level().isClientSide()) {
            // AI is switched back on every server tick, so a no-AI flag set from outside never
            // persists.
            if (isNoAi()) {
                setNoAi(false);
            }
            ServerLevel preLevel = (ServerLevel) level();
            Player ownerSync = getOwnerPlayer();
            if (ownerSync != null) {
                // An owner in creative or spectator turns survival player mode off; any other game
                // mode turns it on.
                updateSurvivalPlayerMode(!ownerSync.isCreative() && !ownerSync.isSpectator());
            } else if (getOwnerUUID() == null && (tickCount % 20) == 1) {
                Player near = preLevel.getNearestPlayer(this, 32);
                if (near != null && !near.isSpectator()) {
                    updateSurvivalPlayerMode(!near.isCreative());
                }
            }
            // The bot sprints when the executor asks for it or it moves faster than about 0.11
            // blocks per tick, but not while crouching or chewing, and in survival not at 6 food
            // or below, matching the player sprint rule.
            boolean movingFast = (getApexMover().wantsSprint() || getDeltaMovement().horizontalDistanceSqr() > 0.012)
                    && !isCrouching() && !isCurrentlyEatingFood()
                    && (!isSurvivalPlayerMode() || getFood() > 6);
            setSprinting(movingFast);
        }
        super.tick();

        if (!level().isClientSide()) {
            ServerLevel level = (ServerLevel) level();

            // Hand over a restored task once the entity is ticking
            if (pendingRestoredTask != null) {
                RoamerTask t = pendingRestoredTask;
                pendingRestoredTask = null;
                if (currentTask == null) giveTask(t);
            }

            if (secondWindCooldown > 0) --secondWindCooldown;
            if (takeXpDelay > 0) --takeXpDelay;
            if (lowFoodAlertCooldown > 0) --lowFoodAlertCooldown;
            if (survivalGreetCooldown > 0) --survivalGreetCooldown;
            if (bagFullNoticeCooldown > 0) --bagFullNoticeCooldown;

            itemCooldowns.tick();
            if (situationalVoiceCooldown > 0) --situationalVoiceCooldown;
            // Each expiry counter clears its synced value on the tick it reaches zero, so a value
            // of N lasts N ticks.
            if (speakingExpireTicks > 0 && --speakingExpireTicks == 0) {
                setVoiceSpeakingState(false, "", 0);
            }
            if (speechBubbleExpireTicks > 0 && --speechBubbleExpireTicks == 0) {
                entityData.set(DATA_SPEECH_BUBBLE, "");
            }
            if (emoteExpireTicks > 0 && --emoteExpireTicks == 0) {
                entityData.set(DATA_EMOTE_ID, 0);
            }
            // Sitting ends as soon as the bot becomes aggressive or moves with horizontal speed
            // squared over 0.005.
            if (getActiveEmote() == 4
                    && (isAggressive() || getDeltaMovement().horizontalDistanceSqr() > 0.005)) {
                triggerEmote(0, 0);
            }
            // Campfire rest runs every 40 ticks and the sleep check every 20 ticks at different
            // offsets, which spreads their block scans across ticks.
            if (tickCount % 40 == 7) {
                tickCozyCampfireRest(level);
            }
            if (tickCount % 20 == 13) {
                tickOwnerSleepCompanion(level);
            }

            updateSurvivalSwimmingPose();

            // Living survival bots collect experience orbs within 6 blocks.
            if (this.isAlive() && isSurvivalPlayerMode()) {
                BotUtils.collectNearbyXpOrbs(level, this, 6.0);
            }

            tickActiveEating(level);
            tickSurvivalMovementExhaustion();
            tickCrouchGreetingAndMirror();

            // ── Tick the Apex local move executor ─────────────────────────────────────
            getApexMover().tick(level);

            // ── Tick continuous learning + Cortex observations ──────────────────────
            learning.tick(level, this);
            cortex.tick(level, this);
            morphAbilities.tick(level, this);
            mobilityEngine.tick(level, this);

            // ── Combat state sync ──────────────────────────────────────────────────
            // Drop a stale target (dead, or in another dimension).
            if (getTarget() != null && (!getTarget().isAlive() || getTarget().level() != level)) {
                setTarget(null);
            }
            // Combat posture is driven by the active task first, then the live target.
            // An attack task keeps us "aggressive" even before its target is set, and a
            // task that completes clears the flag on the same tick.
            boolean shouldAggro = (currentTask instanceof AttackTask)
                    || (getTarget() != null && getTarget().isAlive());
            // The aggressive flag is written only when it changes, which avoids resending the same
            // synced value every tick.
            if (isAggressive() != shouldAggro) setAggressive(shouldAggro);

            // ── Food + Regen ───────────────────────────────────────────────────────
            if (isSurvivalPlayerMode()) {
                tickSurvivalFoodAndRegen(level);
            } else {
                // Outside survival, food drops on its slow timer and the bot heals 0.5 plus 0.1
                // per level every 60 ticks while food is 14 or more, so a level 10 bot heals 1.5.
                tickFood();
                if (tickCount % 60 == 0 && getFood() >= 14 && getHealth() < getMaxHealth()) {
                    heal(0.5f + getBotLevel() * 0.1f);
                }
            }

            // ── Periodic gear resync ──────────────────────────────────────────────
            if (++equipSyncTimer >= 40) {
                equipSyncTimer = 0;
                // Don't reconcile gear while the inventory is open or mid-eat.
                if (!inventoryMenuOpen && !isCurrentlyEatingFood()) {
                    syncArmorAndOffhand();
                    if (currentTask == null) equipBestWeapon();
                }
            }

            if (moodTimer > 0 && --moodTimer == 0) setMood(Mood.NEUTRAL, 0);
            // Farmland trample guard
            if (fallDistance > 0 && fallDistance < 2.5) {
                BlockPos bp = blockPosition();
                if (level.getBlockState(bp).getBlock() instanceof FarmlandBlock
                        || level.getBlockState(bp.below()).getBlock() instanceof FarmlandBlock)
                    resetFallDistance();
            }

            // ── Brain ─────────────────────────────────────────────────────────
            if (isBrainEnabled() && this.isAlive()) {
                // The brain may return a task each tick; it only takes over when there is no
                // current task or one of the interrupt rules below holds.
                RoamerTask bt = brain.tick(level, this);
                if (bt != null) {
                    // Emergency, flee, eat and combat tasks may interrupt the current task
                    boolean isEmergencyMove  = bt instanceof BotBrain.EmergencyMoveTask;
                    boolean isFlee           = bt instanceof BotBrain.FleeTask;
                    boolean isEat            = bt instanceof BotBrain.EatTask && !(currentTask instanceof BotBrain.EatTask);
                    boolean isCombatPreempt  = bt instanceof AttackTask && !(currentTask instanceof AttackTask)
                            && !(currentTask instanceof BodyguardTask) && !brain.isManualOverrideActive();

                    // Emergency moves win unless one is already running; flee wins unless flee or
                    // an emergency is running; eating wins unless a manual override is active;
                    // combat wins unless already fighting, guarding or under manual override.
                    boolean interrupt = (isEmergencyMove && !(currentTask instanceof BotBrain.EmergencyMoveTask))
                            || (isFlee && !(currentTask instanceof BotBrain.FleeTask)
                                && !(currentTask instanceof BotBrain.EmergencyMoveTask))
                            || (isEat && !brain.isManualOverrideActive())
                            || isCombatPreempt;

                    if (currentTask == null || interrupt) {
                        if (currentTask != null) {
                            // An interrupted task is parked when it is resumable and the single
                            // suspend slot is free, otherwise cancelled; for example a mine task
                            // fleeing from danger is parked and resumes when the flee ends.
                            if (isResumableTask(currentTask) && suspendedTask == null) {
                                suspendedTask = currentTask;
                                suspendedTask.onSuspend(level, this);
                            } else {
                                currentTask.cancel(this);
                            }
                        }
                        currentTask = bt;
                        currentTask.start(level, this);
                    }
                }
            }

            // ── Active task ───────────────────────────────────────────────────
            if (currentTask != null && this.isAlive()) {
                // Busy and task name are written before the task ticks so clients see the task
                // even on its first tick.
                entityData.set(DATA_BUSY, true);
                entityData.set(DATA_TASK_NAME, currentTask.getName());
                currentTask.tick(level, this);
                // The task can remove the bot, in which case nothing else in this tick may touch
                // it.
                if (isRemoved()) return; // removed during tick

                // Re-check currentTask for null (the task tick may have cleared it)
                if (currentTask != null && currentTask.isDone()) {
                    RoamerTask done = currentTask;
                    // The current slot is cleared before onComplete so the finished task is no
                    // longer current while its completion code runs.
                    currentTask = null;
                    done.onComplete(level, this);

                    // A suspended task that is still unfinished is resumed ahead of anything in
                    // the queue.
                    if (suspendedTask != null && !suspendedTask.isDone()) {
                        currentTask = suspendedTask;
                        suspendedTask = null;
                        currentTask.onResume(level, this);
                        entityData.set(DATA_TASK_NAME, currentTask.getName());
                    } else {
                        suspendedTask = null;
                        if (!taskQueue.isEmpty()) {
                            currentTask = taskQueue.poll();
                            currentTask.start(level, this);
                        } else {
                            // With nothing left the bot is marked idle, the manual override is
                            // lifted so the brain can choose tasks again, and the owner hears "All
                            // tasks done!" only when the brain is off.
                            entityData.set(DATA_BUSY, false);
                            entityData.set(DATA_TASK_NAME, isBrainEnabled() ? "brain" : "idle");
                            brain.clearManualOverride();
                            if (!isBrainEnabled()) msgOwner("All tasks done!");
                        }
                    }
                }
            }
        }
    }

    // ── Food system ───────────────────────────────────────────────────────────

    private void tickFood() {
        // Lose one food point every 1200 ticks
        if (++foodTimer >= 1200) {
            foodTimer = 0;
            int toFood = Math.max(0, getFood() - 1);
            setFood(toFood);
            if (toFood <= 6 && consumeOneEdible()) return;
            if (toFood <= 5) setMood(Mood.SAD, 600);
        }
    }

    /**
     * Guards against the call during construction, when getDefaultDimensions runs before synced
     * data exists.
     */
    public boolean isSurvivalPlayerMode() {
        return entityData != null && entityData.get(DATA_SURVIVAL_PLAYER_MODE);
    }

    /**
     * Switches rule sets only on a real change; the server closes any bag viewer because access
     * rules differ by mode, then resets attributes and clamps health.
     */
    public void updateSurvivalPlayerMode(boolean survival) {
        if (entityData == null) return;
        boolean prev = isSurvivalPlayerMode();
        if (prev == survival) return;
        entityData.set(DATA_SURVIVAL_PLAYER_MODE, survival);
        if (!level().isClientSide()) {
            closeActiveInventoryViewer();
            // Entering survival removes the temporary wingman elytra and forces the name visible.
            if (survival) {
                if (MobilityFormationEngine.isTempWingmanElytra(getItemBySlot(EquipmentSlot.CHEST))) {
                    mobilityEngine.stopElytraWingman(this);
                }
                setCustomNameVisible(true);
            } else {
                // Leaving survival returns the food being chewed to the bag and restores name
                // visibility from the raw mode, which hides it only for mode 2.
                cancelSurvivalEatingRefund();
                setCustomNameVisible(getRawNameTagMode() != 2);
            }
            applyEffectiveAttributes();
            // Example: a level 20 creative bot has 58 max health; switching to survival sets 20,
            // so its health is clamped to 20.
            if (getHealth() > getMaxHealth()) {
                setHealth(getMaxHealth());
            }
        }
        // Scale, morph and hitbox getters depend on the mode, so the box is recomputed on both
        // sides.
        refreshDimensions();
    }

    /**
     * True only while a one-item food copy is being chewed.
     */
    public boolean isCurrentlyEatingFood() {
        return activeEatTicks > 0 && !activeEatStack.isEmpty();
    }

    /** Food saturation buffer (capped at the current food level). */
    public float getFoodSaturation() {
        return foodSaturation;
    }

    /**
     * Adds exhaustion like vanilla {@link Player#causeFoodExhaustion(float)}, capped at 40;
     * only in survival mode and outside peaceful difficulty.
     */
    public void addFoodExhaustion(float amount) {
        if (amount <= 0F || !isSurvivalPlayerMode() || level().getDifficulty() == Difficulty.PEACEFUL) {
            return;
        }
        foodExhaustion = Math.min(foodExhaustion + amount, 40F);
    }

    /**
     * Charges exhaustion from horizontal distance moved since last tick; outside survival it only
     * records the position so a later switch does not charge for earlier travel.
     */
    private void tickSurvivalMovementExhaustion() {
        if (!isSurvivalPlayerMode()) {
            lastExhaustX = getX();
            lastExhaustZ = getZ();
            return;
        }
        if (!Double.isNaN(lastExhaustX)) {
            double dx = getX() - lastExhaustX;
            double dz = getZ() - lastExhaustZ;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Moves under 0.01 blocks and jumps of 8 or more (teleports) are ignored, as is
            // riding; swimming costs 0.01 per block and sprinting on the ground 0.1 per block,
            // while walking costs nothing.
            if (dist > 0.01 && dist < 8.0 && !isPassenger()) {
                if (isSwimming() || isInWater()) {
                    addFoodExhaustion((float) dist * 0.01F);
                } else if (isSprinting() && onGround()) {
                    addFoodExhaustion((float) dist * 0.1F);
                }
            }
        }
        lastExhaustX = getX();
        lastExhaustZ = getZ();
    }

    /**
     * Runs in both modes: the bot swims when in water and sprinting, fully underwater, or
     * following a swimming path, but not while riding, crouching, sleeping or gliding.
     */
    private void updateSurvivalSwimmingPose() {
        boolean shouldSwim = isInWater() && !isPassenger() && !isCrouching()
                && !isSleeping()
                && !isFallFlying()
                && (isSprinting() || isUnderWater() || apexMover != null && apexMover.isSwimmingPath());
        if (isSwimming() != shouldSwim) setSwimming(shouldSwim);
        // Sleeping, gliding and crouching own the pose, so only the swim flag is updated in those
        // states.
        if (isSleeping() || isFallFlying() || isCrouching()) {
            return;
        }
        Pose desiredPose = shouldSwim ? Pose.SWIMMING : Pose.STANDING;
        if (getPose() != desiredPose) {
            setPose(desiredPose);
            refreshDimensions();
        }
    }

    /**
     * Cooldown tracker used by shield disabling and blocking checks.
     */
    public ItemCooldowns getCooldowns() {
        return itemCooldowns;
    }

    /** False during the short delay after an XP orb pickup. */
    public boolean canTakeXpOrb() {
        return takeXpDelay <= 0;
    }

    /**
     * Blocks the next orb pickup for 2 ticks.
     */
    public void onXpOrbCollected() {
        takeXpDelay = 2;
    }

    /**
     * Crouch-nod greeting while {@link #crouchGreetTicks} runs; otherwise, in survival mode,
     * mirrors the owner's sneaking when idle, following or guarding.
     */
    private void tickCrouchGreetingAndMirror() {
        if (isSleeping()) {
            if (wasCrouchGreeting || wasMirroringOwnerCrouch) {
                crouchGreetTicks = 0;
                wasCrouchGreeting = false;
                wasMirroringOwnerCrouch = false;
                setCrouching(false);
            }
            return;
        }
        if (crouchGreetTicks > 0) {
            wasCrouchGreeting = true;
            --crouchGreetTicks;
            // With 14 ticks the nod runs stand, crouch, stand, crouch, stand in three-tick steps,
            // since the crouch is on whenever the remaining ticks divided by 3 is odd.
            boolean nodDown = (crouchGreetTicks / 3) % 2 == 1;
            this.setCrouching(nodDown);
            if (crouchGreetTicks == 0) {
                wasCrouchGreeting = false;
                this.setCrouching(false);
            }
            return;
        }
        if (wasCrouchGreeting) {
            wasCrouchGreeting = false;
            this.setCrouching(false);
        }
        // Mirroring happens only in survival player mode; leaving it releases a crouch that
        // mirroring started.
        if (!isSurvivalPlayerMode()) {
            if (wasMirroringOwnerCrouch) {
                wasMirroringOwnerCrouch = false;
                this.setCrouching(false);
            }
            return;
        }
        // The executor's forced crouch takes priority, and setCrouching would refuse to clear it
        // anyway.
        if (apexMover != null && apexMover.isForceCrouching()) {
            // The Apex mover owns the crouch pose this tick.
            return;
        }
        boolean fighting = currentTask instanceof AttackTask
                || (getTarget() != null && getTarget().isAlive());
        // Mirroring is allowed only while idle, following or guarding and not fighting.
        boolean canMirror = !fighting
                && (currentTask == null
                || currentTask instanceof FollowTask
                || currentTask instanceof BodyguardTask);
        if (!canMirror) {
            if (wasMirroringOwnerCrouch) {
                wasMirroringOwnerCrouch = false;
                this.setCrouching(false);
            }
            return;
        }
        Player owner = getOwnerPlayer();
        // The owner must be alive, in the same level and within 10 blocks (100 squared).
        if (owner == null || owner.level() != level() || !owner.isAlive() || distanceToSqr(owner) > 100D) {
            if (wasMirroringOwnerCrouch) {
                wasMirroringOwnerCrouch = false;
                this.setCrouching(false);
            }
            return;
        }
        // Sneaking while gliding or riding is not copied.
        boolean wantSneak = owner.isShiftKeyDown() && !owner.isFallFlying() && !owner.isPassenger();
        wasMirroringOwnerCrouch = wantSneak;
        if (isCrouching() != wantSneak) {
            this.setCrouching(wantSneak);
        }
    }

    /**
     * Each tick puts the food copy back in the main hand and restarts the use animation if
     * something else changed them.
     */
    private void tickActiveEating(ServerLevel level) {
        if (activeEatTicks <= 0 || activeEatStack.isEmpty()) return;
        if (!ItemStack.isSameItemSameComponents(getMainHandItem(), activeEatStack)) {
            setItemSlot(EquipmentSlot.MAINHAND, activeEatStack.copy());
        }
        if (!isUsingItem() || getUsedItemHand() != InteractionHand.MAIN_HAND) {
            startUsingItem(InteractionHand.MAIN_HAND);
        }
        // Every fourth tick shows crumb particles in front of the face and plays the food's own
        // eat sound, at volume 0.5 or 1.0.
        if (activeEatTicks % 4 == 0) {
            Vec3 look = getLookAngle();
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, activeEatStack.getItem()),
                    getX() + look.x * 0.35, getEyeY() - 0.16, getZ() + look.z * 0.35,
                    4, 0.08, 0.08, 0.08, 0.04);
            var eatCons = activeEatStack.get(DataComponents.CONSUMABLE);
            SoundEvent eatSound = eatCons != null ? eatCons.sound().value() : SoundEvents.GENERIC_EAT.value();
            playSound(eatSound, 0.5f + 0.5f * rng.nextInt(2),
                    (rng.nextFloat() - rng.nextFloat()) * 0.2f + 1.0f);
        }
        --activeEatTicks;
        if (activeEatTicks <= 0) {
            ItemStack finishedFood = activeEatStack;
            activeEatStack = ItemStack.EMPTY;
            activeEatTicks = 0;
            stopUsingItem();
            FoodProperties fp = finishedFood.get(DataComponents.FOOD);
            // Food without a food component counts as 4 nutrition and 3.2 saturation; saturation
            // is capped at the new food level, so 6 nutrition and 7.2 saturation at food 15 and
            // saturation 1 gives food 20 and saturation 8.2.
            int nutrition = fp != null ? fp.nutrition() : 4;
            float satGain = fp != null ? fp.saturation() : 3.2f;
            setFood(Math.min(20, getFood() + nutrition));
            foodSaturation = Math.min(getFood(), foodSaturation + satGain);
            applyFoodConsumableEffects(finishedFood, true);
            playSound(SoundEvents.PLAYER_BURP, 0.5f, rng.nextFloat() * 0.1f + 0.9f);
            // The food is no longer skipped, so reconciliation clears the main-hand copy unless
            // the bag still has the same food, and a weapon is then re-picked or the open menu
            // refreshed.
            reconcileEquippedInternal();
            if (!inventoryMenuOpen) {
                equipBestWeapon();
            } else if (activeInventoryMenu != null) {
                activeInventoryMenu.refreshFromBot();
            }
        }
    }

    /**
     * Runs the food's consume listeners and consume effects, clears poison for honey, and
     * optionally refunds the leftover container (use remainder, bowl or glass bottle).
     */
    private void applyFoodConsumableEffects(ItemStack foodStack, boolean refundRemainder) {
        var finCons = foodStack.get(DataComponents.CONSUMABLE);
        if (finCons != null) {
            foodStack.getAllOfType(ConsumableListener.class)
                    .forEach(l -> {
                        if (!(l instanceof FoodProperties)) l.onConsume(level(), this, foodStack, finCons);
                    });
            // Consume effects such as potion effects apply only on the server.
            if (!level().isClientSide()) {
                for (var ce : finCons.onConsumeEffects()) {
                    ce.apply(level(), foodStack, this);
                }
            }
        }
        if (foodStack.is(Items.HONEY_BOTTLE)) {
            this.removeEffect(MobEffects.POISON);
        }
        // The container comes from the use-remainder component first, then a bowl for stews and
        // soups, then a glass bottle for honey.
        if (refundRemainder) {
            var rem = foodStack.get(DataComponents.USE_REMAINDER);
            ItemStack remStack = rem != null ? rem.convertInto().create() : ItemStack.EMPTY;
            if (!remStack.isEmpty()) {
                addToInventory(remStack);
            } else if (foodStack.is(Items.MUSHROOM_STEW) || foodStack.is(Items.RABBIT_STEW)
                    || foodStack.is(Items.BEETROOT_SOUP) || foodStack.is(Items.SUSPICIOUS_STEW)) {
                addToInventory(new ItemStack(Items.BOWL));
            } else if (foodStack.is(Items.HONEY_BOTTLE)) {
                addToInventory(new ItemStack(Items.GLASS_BOTTLE));
            }
        }
    }

    /**
     * Puts the item being chewed back into the bag, since chewing removed it; called on leaving
     * survival and on death so the food is not lost.
     */
    private void cancelSurvivalEatingRefund() {
        if (activeEatStack.isEmpty()) return;
        ItemStack refund = activeEatStack.copy();
        activeEatStack = ItemStack.EMPTY;
        activeEatTicks = 0;
        if (isUsingItem() && getUsedItemHand() == InteractionHand.MAIN_HAND) {
            stopUsingItem();
        }
        addToInventory(refund);
        reconcileEquippedInternal();
    }

    /**
     * Takes one matching food item out of the backpack and starts chewing it.
     * Returns true when already eating or when eating started, false when no such food was found.
     */
    public boolean startSurvivalEatItem(Item targetItem) {
        if (isCurrentlyEatingFood()) {
            return true;
        }
        if (!level().isClientSide() && activeInventoryMenu != null) {
            activeInventoryMenu.syncToBot();
        }
        Iterator<ItemStack> it = botInventory.iterator();
        while (it.hasNext()) {
            ItemStack s = it.next();
            if (!s.isEmpty() && s.is(targetItem) && s.has(DataComponents.FOOD)) {
                ItemStack one = s.copy();
                one.setCount(1);
                s.shrink(1);
                if (s.isEmpty()) {
                    it.remove();
                }
                if (activeInventoryMenu != null && !level().isClientSide()) {
                    activeInventoryMenu.refreshFromBot();
                }
                beginAnimatedChewing(one);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a short server-driven eating animation (one item per call).
     */
    private void beginAnimatedChewing(ItemStack singleFood) {
        this.activeEatStack = singleFood.copy();
        this.activeEatStack.setCount(1);
        Consumable cons = this.activeEatStack.get(DataComponents.CONSUMABLE);
        this.activeEatTicks = cons != null ? Math.max(8, cons.consumeTicks()) : 32;
        this.setItemSlot(EquipmentSlot.MAINHAND, this.activeEatStack.copy());
        this.startUsingItem(InteractionHand.MAIN_HAND);
    }

    /**
     * Vanilla-like food ticking: exhaustion → saturation → hunger, peaceful/normal/hard starvation,
     * natural regen with saturation, and a low-food alert when nothing edible is left.
     */
    private void tickSurvivalFoodAndRegen(ServerLevel level) {
        Difficulty difficulty = level.getDifficulty();
        // Every 4 exhaustion costs a saturation point first and a food point only when saturation
        // is empty, and never food on peaceful.
        if (this.foodExhaustion > 4.0F) {
            this.foodExhaustion -= 4.0F;
            if (this.foodSaturation > 0.0F) {
                this.foodSaturation = Math.max(this.foodSaturation - 1.0F, 0.0F);
            } else if (difficulty != Difficulty.PEACEFUL) {
                this.setFood(Math.max(this.getFood() - 1, 0));
            }
        }
        // Peaceful restores one food point and, with natural regeneration on, one health point
        // every 20 ticks.
        if (difficulty == Difficulty.PEACEFUL && this.tickCount % 20 == 0) {
            if (this.getFood() < 20) {
                this.setFood(Math.min(20, this.getFood() + 1));
            }
            if (this.getHealth() > 0.0F && this.getHealth() < this.getMaxHealth()
                    && level.getGameRules().get(GameRules.NATURAL_HEALTH_REGENERATION)) {
                this.heal(1.0F);
            }
        }
        boolean natRegen = level.getGameRules().get(GameRules.NATURAL_HEALTH_REGENERATION);
        // At full food with saturation left, every 10 ticks the bot heals a sixth of up to 6
        // saturation and pays that amount as exhaustion, so saturation 3 heals 0.5 and costs 3.
        if (natRegen && this.foodSaturation > 0.0F && this.getHealth() > 0.0F
                && this.getHealth() < this.getMaxHealth() && this.getFood() >= 20) {
            this.regenTickTimer++;
            if (this.regenTickTimer >= 10) {
                float amt = Math.min(this.foodSaturation, 6.0F);
                this.heal(amt / 6.0F);
                this.addFoodExhaustion(amt);
                this.regenTickTimer = 0;
            }
        } else if (natRegen && this.getFood() >= 18 && this.getHealth() > 0.0F
                && this.getHealth() < this.getMaxHealth()) {
            this.regenTickTimer++;
            if (this.regenTickTimer >= 80) {
                this.heal(1.0F);
                this.addFoodExhaustion(6.0F);
                this.regenTickTimer = 0;
            }
        } else if (this.getFood() <= 0) {
            this.regenTickTimer++;
            if (this.regenTickTimer >= 80) {
                if (this.getHealth() > 10.0F || difficulty == Difficulty.HARD
                        || (this.getHealth() > 1.0F && difficulty == Difficulty.NORMAL)) {
                    this.hurtServer(level, this.damageSources().starve(), 1.0F);
                }
                this.regenTickTimer = 0;
            }
        } else {
            this.regenTickTimer = 0;
        }

        // Once per second the bot eats when food is 14 or less or when it is missing more than 1
        // health and food is not full.
        if (!this.isCurrentlyEatingFood() && this.tickCount % 20 == 5) {
            boolean needHunger = this.getFood() <= 14;
            boolean needHealTopUp = this.getFood() < 20 && this.getHealth() < this.getMaxHealth() - 1.0F;
            if (needHunger || needHealTopUp) {
                boolean ate = this.consumeBestEdible();
                if (!ate) {
                    boolean hasEdible = this.botInventory.stream().anyMatch(s -> !s.isEmpty() && s.has(DataComponents.FOOD));
                    // SurvivalParityLogic decides on the alert; the 600-tick cooldown limits it to
                    // once every 30 seconds.
                    if (SurvivalParityLogic.shouldSendLowFoodAlert(true, this.getFood(), hasEdible, this.lowFoodAlertCooldown)) {
                        this.lowFoodAlertCooldown = 600;
                        this.msgOwner("I'm hungry and out of food! (Food " + this.getFood() + "/20)");
                        this.setSpeechBubble("Hungry! Need food (" + this.getFood() + "/20)", 100);
                    }
                }
            }
        }
    }

    /**
     * These task kinds are never parked; an interrupt cancels them instead.
     */
    private static boolean isResumableTask(RoamerTask task) {
        return !(task instanceof BotBrain.EmergencyMoveTask)
                && !(task instanceof BotBrain.FleeTask)
                && !(task instanceof BotBrain.EatTask)
                && !(task instanceof BotBrain.ExploreTask)
                && !(task instanceof AttackTask);
    }

    /**
     * Consumes one edible item for the companion.
     *
     * @return true on success, false if no edible food was found.
     */
    public boolean consumeOneEdible() {
        return consumeBestEdible();
    }

    /**
     * Picks the best-scoring food in the backpack and eats one of it. In survival player mode this
     * starts the chewing animation; otherwise the food is applied at once.
     */
    public boolean consumeBestEdible() {
        // While chewing in survival a new meal is not started but the call still reports success.
        if (isSurvivalPlayerMode() && isCurrentlyEatingFood()) {
            return true;
        }
        if (!level().isClientSide() && activeInventoryMenu != null) {
            activeInventoryMenu.syncToBot();
        }
        ItemStack bestStack = null;
        double bestScore = -1000.0;
        for (ItemStack stack : botInventory) {
            if (stack.isEmpty() || !stack.has(DataComponents.FOOD)) continue;
            FoodProperties props = stack.get(DataComponents.FOOD);
            // At full food in survival only always-edible food is considered.
            if (isSurvivalPlayerMode() && getFood() >= 20 && (props == null || !props.canAlwaysEat())) {
                continue;
            }
            int nut = props != null ? props.nutrition() : 4;
            float satPts = props != null ? props.saturation() : 3.2F;
            // Score is nutrition plus saturation, so 8 nutrition and 12.8 saturation scores 20.8.
            double score = (double) nut + satPts;
            // Save golden apples for when health is low.
            if (stack.is(Items.GOLDEN_APPLE) || stack.is(Items.ENCHANTED_GOLDEN_APPLE)) {
                // Golden apples lose 50 above 9 health and gain 25 at or below it.
                if (getHealth() > 9.0F) {
                    score -= 50.0;
                } else {
                    score += 25.0;
                }
            }
            // Harmful food only when nearly starving.
            if (stack.is(Items.ROTTEN_FLESH) || stack.is(Items.SPIDER_EYE) || stack.is(Items.POISONOUS_POTATO)
                    || stack.is(Items.PUFFERFISH)) {
                // Harmful foods are skipped above 3 food and otherwise lose 100, so they are
                // picked only when nothing else is edible.
                if (getFood() > 3) continue;
                score -= 100.0;
            }
            if (score > bestScore) {
                bestScore = score;
                bestStack = stack;
            }
        }
        if (bestStack == null) {
            return false;
        }
        // Survival removes one item and starts chewing; the nutrition arrives when chewing ends.
        if (isSurvivalPlayerMode()) {
            ItemStack one = bestStack.copy();
            one.setCount(1);
            bestStack.shrink(1);
            if (bestStack.isEmpty()) botInventory.remove(bestStack);
            if (activeInventoryMenu != null && !level().isClientSide()) {
                activeInventoryMenu.refreshFromBot();
            }
            beginAnimatedChewing(one);
            return true;
        }
        FoodProperties props = bestStack.get(DataComponents.FOOD);
        // The creative path applies at once: at least 4 food, 3 health and a burp, after removing
        // the item and reconciling gear.
        int nutrition = props != null ? Math.max(4, props.nutrition()) : 6;
        this.swingMainHand();
        bestStack.shrink(1);
        if (bestStack.isEmpty()) botInventory.remove(bestStack);
        reconcileEquippedInternal();
        if (activeInventoryMenu != null && !level().isClientSide()) {
            activeInventoryMenu.refreshFromBot();
        } else if (getMainHandItem().isEmpty()) {
            equipBestWeapon();
        }
        this.setFood(Math.min(20, this.getFood() + nutrition));
        this.heal(3.0F);
        this.playSound(SoundEvents.PLAYER_BURP, 0.8F, 1.0F);
        return true;
    }

    /**
     * Consumes exactly one item of the given kind from the companion backpack.
     * Returns true if an item was consumed, false if none matched.
     */
    public boolean consumeOneItem(Item item) {
        if (!level().isClientSide() && activeInventoryMenu != null) {
            activeInventoryMenu.syncToBot();
        }
        Iterator<ItemStack> it = botInventory.iterator();
        while (it.hasNext()) {
            ItemStack stack = it.next();
            if (!stack.isEmpty() && stack.is(item)) {
                stack.shrink(1);
                if (stack.isEmpty()) it.remove();
                reconcileEquippedInternal();
                if (activeInventoryMenu != null && !level().isClientSide()) {
                    activeInventoryMenu.refreshFromBot();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Drops any equipped slot whose item no longer has a backing {@link ItemStack} in
     * {@link #botInventory}. Uses {@link ItemStack#isSameItemSameComponents} so a stack that is
     * fully consumed but still equipped gets cleared. Skips the eating mainhand and
     * leaves items with matching inventory backers equipped.
     *
     * <p>No-ops while the inventory menu is open.
     */
    public void reconcileEquippedWithInventory() {
        if (inventoryMenuOpen) return;
        reconcileEquippedInternal();
    }

    /**
     * Unlike countBackedArmorAndOffhandSlots, a single bag entry may back several equipped slots
     * here.
     */
    private void reconcileEquippedInternal() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // The main hand holds food that has already left the bag while chewing, so it must not
            // be cleared.
            if (slot == EquipmentSlot.MAINHAND && isCurrentlyEatingFood()) continue;
            ItemStack eq = this.getItemBySlot(slot);
            if (eq.isEmpty()) continue;
            // A glider stays on while flying; a temporary wingman elytra is removed otherwise.
            if (slot == EquipmentSlot.CHEST && BotUtils.isGlider(eq)) {
                if (isFallFlying()) continue;
                if (MobilityFormationEngine.isTempWingmanElytra(eq)) {
                    this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                    continue;
                }
            }
            boolean backed = false;
            for (ItemStack invStack : botInventory) {
                if (!invStack.isEmpty() && ItemStack.isSameItemSameComponents(invStack, eq)) {
                    backed = true;
                    break;
                }
            }
            if (!backed) {
                this.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Only main-hand clicks count, and every handled branch returns a success result so the click
     * is consumed on both sides.
     */
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

        // A bot owned by someone else refuses anyone without trust.
        if (this.getOwnerUUID() != null && !isTrustedBy(player)) {
            if (!level().isClientSide()) {
                player.sendOverlayMessage(Component.literal("§cThis companion belongs to another player."));
            }
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        ItemStack stack = player.getItemInHand(hand);

        // Survival handling applies when the bot is in survival player mode or the clicking player
        // is in survival or adventure.
        boolean survivalInteraction = isSurvivalPlayerMode()
                || (!player.isCreative() && !player.isSpectator());

        if (survivalInteraction) {
            // Crouch+RMB with item → deposit into backpack.
            if (player.isShiftKeyDown()) {
                if (!stack.isEmpty()) {
                    if (!level().isClientSide()) {
                        // The first player to hand over an item claims an unowned bot.
                        if (this.getOwnerUUID() == null) this.setOwner(player);
                        int fit = getInsertableCount(stack);
                        if (fit <= 0) {
                            player.sendOverlayMessage(Component.literal("§e" + this.getName().getString() + "'s inventory is full!"));
                        } else {
                            ItemStack handed = stack.copy();
                            handed.setCount(fit);
                            addToInventory(handed);
                            // Players in instant-build mode keep their stack.
                            if (!player.getAbilities().instabuild) {
                                stack.shrink(fit);
                            }
                            player.swing(InteractionHand.MAIN_HAND, true);
                            this.swingMainHand();
                            this.playSound(SoundEvents.ITEM_PICKUP, 0.7F, (this.rng.nextFloat() - this.rng.nextFloat()) * 0.7F + 1.0F);
                            if (!isInventoryMenuOpen()) {
                                syncArmorAndOffhand();
                                if (!isCurrentlyEatingFood() && getMainHandItem().isEmpty()) {
                                    equipBestWeapon();
                                }
                            }
                            // The overlay reports bag usage against the mode's slot limit from
                            // CompanionAccessPolicy.
                            int usedSlots = countNonArmorOffhandStacks();
                            int maxSlots = CompanionAccessPolicy.maxBackpackSlots(isSurvivalPlayerMode());
                            player.sendOverlayMessage(Component.literal("§aHanded " + fit + "x " + handed.getHoverName().getString()
                                    + " §7(" + usedSlots + "/" + maxSlots + " slots)"));
                            // Valuable items and gear ask for a voice reaction, which
                            // triggerSituationalVoice rate-limits.
                            if (handed.is(Items.DIAMOND) || handed.is(Items.EMERALD) || handed.is(Items.NETHERITE_INGOT)
                                    || handed.is(Items.TOTEM_OF_UNDYING)
                                    || BotUtils.isArmor(handed) || BotUtils.isTieredToolOrWeapon(handed)) {
                                this.triggerSituationalVoice(player.getName().getString() + " just handed you "
                                        + handed.getCount() + "x " + handed.getHoverName().getString() + "!");
                            }
                        }
                    }
                    return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
                }
                // Empty hand + crouch: open the customize screen.
                if (!level().isClientSide() && player instanceof ServerPlayer sp) {
                    if (this.getOwnerUUID() == null) this.setOwner(player);
                    // Opening the customize screen also starts the 14-tick crouch-nod greeting.
                    this.crouchGreetTicks = 14;
                    LanrerexNetwork.openCustomizeGui(sp, this);
                }
                return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
            }

            if (stack.has(DataComponents.FOOD)) {
                FoodProperties props = stack.get(DataComponents.FOOD);
                // Hand-feeding needs the bot not to be chewing already, and food below 20 unless
                // the food is always edible.
                boolean canEatNow = !this.isCurrentlyEatingFood()
                        && (this.getFood() < 20 || (props != null && props.canAlwaysEat()));
                if (canEatNow) {
                    if (!level().isClientSide()) {
                        if (this.getOwnerUUID() == null) this.setOwner(player);
                        ItemStack one = stack.copy();
                        one.setCount(1);
                        if (!player.getAbilities().instabuild) {
                            stack.shrink(1);
                        }
                        // Relationship rises by 6 before the trait adjustment, so a FRIENDLY bot
                        // gains 11 and a GRUMPY one 3.
                        this.changeRelationship(6);
                        this.setMood(Mood.HAPPY, 400);
                        this.beginAnimatedChewing(one);
                        this.triggerSituationalVoice(player.getName().getString() + " just gave you "
                                + one.getHoverName().getString() + " to eat!");
                    }
                    return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
                }
            }

            // Plain RMB: greet and show a status summary; the menu is crouch+RMB.
            if (!level().isClientSide() && player instanceof ServerPlayer sp) {
                if (this.getOwnerUUID() == null) this.setOwner(player);
                BotUtils.faceEntity(this, sp);
                // A plain click waves for 45 ticks and raises relationship by 1 at most once every
                // 120 ticks.
                this.triggerEmote(1, 45);
                this.swingMainHand();
                if (survivalGreetCooldown <= 0) {
                    survivalGreetCooldown = 120;
                    this.changeRelationship(1);
                }
                int usedSlots = countNonArmorOffhandStacks();
                int maxSlots = CompanionAccessPolicy.maxBackpackSlots(isSurvivalPlayerMode());
                String summary = SurvivalParityLogic.formatSurvivalStatusSummary(
                        getName().getString(),
                        getHealth(),
                        getMaxHealth(),
                        getFood(),
                        getArmorValue(),
                        usedSlots,
                        maxSlots,
                        getTaskName()
                );
                sp.sendOverlayMessage(Component.literal("§f" + summary));
                setSpeechBubble(
                        "HP " + (int) Math.ceil(getHealth()) + "/" + (int) Math.ceil(getMaxHealth())
                                + " | Bag " + usedSlots + "/" + maxSlots,
                        70);
            }
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        // Creative handling starts here: a sneaking click opens the customize screen.
        if (player.isShiftKeyDown()) {
            if (!level().isClientSide() && player instanceof ServerPlayer sp) {
                if (this.getOwnerUUID() == null) this.setOwner(player);
                LanrerexNetwork.openCustomizeGui(sp, this);
            }
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        FoodProperties creativeFoodProps = stack.get(DataComponents.FOOD);
        // Creative feeding also works on a full bot when it is hurt, and applies at once: at least
        // 4 food, 4 health, 8 relationship and 5 experience.
        if (creativeFoodProps != null && (creativeFoodProps.canAlwaysEat()
                || this.getFood() < 20 || this.getHealth() < this.getMaxHealth())) {
            if (!level().isClientSide()) {
                ItemStack singleFed = stack.copyWithCount(1);
                int gain = Math.max(4, creativeFoodProps.nutrition());
                this.changeRelationship(8);
                this.setMood(Mood.HAPPY, 600);
                this.setFood(Math.min(20, this.getFood() + gain));
                this.heal(4.0F);
                // The container is not refunded in this branch.
                this.applyFoodConsumableEffects(singleFed, false);
                this.addXp(5);
                this.playSound(SoundEvents.PLAYER_BURP, 0.9F, 1.0F);
                ((ServerLevel) level()).sendParticles(ParticleTypes.HEART, this.getX(), this.getEyeY() + 0.3, this.getZ(), 4, 0.3, 0.2, 0.3, 0.02);
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                this.msgOwner("Thanks for the food! (" + (int) this.getHealth() + "/" + (int) this.getMaxHealth() + " HP)");
                this.triggerSituationalVoice(player.getName().getString() + " just fed you delicious food!");
            }
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        // Diamonds and emeralds give 25 relationship, 25 experience and IN_LOVE for 1200 ticks.
        if (stack.is(Items.DIAMOND) || stack.is(Items.EMERALD)) {
            if (!level().isClientSide()) {
                this.changeRelationship(25);
                this.setMood(Mood.IN_LOVE, 1200);
                this.addXp(25);
                this.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F, 1.2F);
                ((ServerLevel) level()).sendParticles(ParticleTypes.HAPPY_VILLAGER, this.getX(), this.getEyeY(), this.getZ(), 10, 0.4, 0.4, 0.4, 0.05);
                // Read the name before shrinking: a stack of one becomes empty.
                String giftName = stack.getHoverName().getString();
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                this.msgOwner("Thanks! Loyalty +25 & +25 XP!");
                this.triggerSituationalVoice(player.getName().getString() + " just gifted you a precious " + giftName + "!");
            }
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        Item item = stack.getItem();
        boolean moddedWeapon = !stack.isEmpty() && ModdedWorldAdapter.getWeaponScore(stack) > 0.0;
        // Gear, weapons, water buckets and totems add one item to the bag and re-pick gear when no
        // menu is open; unlike the crouch and fallback branches, these creative branches do not
        // claim an unowned bot.
        if (BotUtils.isTieredToolOrWeapon(stack) || BotUtils.isArmor(stack)
                || item instanceof ShieldItem || item instanceof BowItem || item instanceof CrossbowItem || moddedWeapon
                || stack.is(Items.WATER_BUCKET) || stack.is(Items.TOTEM_OF_UNDYING)) {
            if (!level().isClientSide()) {
                ItemStack gift = stack.copy();
                gift.setCount(1);
                addToInventory(gift);
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                if (!isInventoryMenuOpen()) {
                    syncArmorAndOffhand();
                    equipBestWeapon();
                }
                this.changeRelationship(6);
                this.setMood(Mood.HAPPY, 400);
                this.playSound(SoundEvents.ARMOR_EQUIP_DIAMOND.value(), 1.0F, 1.0F);
                this.msgOwner("Equipped 1x " + gift.getHoverName().getString() + "!");
            }
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }

        // Any other click opens the customize screen.
        if (!level().isClientSide() && player instanceof ServerPlayer sp) {
            if (this.getOwnerUUID() == null) this.setOwner(player);
            LanrerexNetwork.openCustomizeGui(sp, this);
        }
        return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected boolean considersEntityAsAlly(Entity other) {
        if (other == null) return false;
        if (other == this) return true;
        if (other instanceof Player p && isTrustedBy(p)) {
            return true;
        }

        UUID myOwner = this.getOwnerUUID();
        if (myOwner != null) {
            if (myOwner.equals(other.getUUID())) return true;
            if (other instanceof LanrerexEntity otherBot && myOwner.equals(otherBot.getOwnerUUID())) {
                return true;
            }
            if (other instanceof TamableAnimal pet
                    && pet.getOwnerReference() != null
                    && myOwner.equals(pet.getOwnerReference().getUUID())) {
                return true;
            }
        }

        return super.considersEntityAsAlly(other);
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel sl) {
        if (this.isSurvivalPlayerMode()) {
            boolean keepInv = sl.getGameRules().get(GameRules.KEEP_INVENTORY);
            return SurvivalParityLogic.computePlayerStyleExperienceReward(this.getBotLevel(), this.getXp(), keepInv);
        }
        return super.getBaseExperienceReward(sl);
    }

@Override
    protected void dropCustomDeathLoot(ServerLevel sl, DamageSource source, boolean recentlyHit) {
        // 0. Shut down any open inventory menu instantly to prevent ghost UI duping
        if (!level().isClientSide()) {
            cancelSurvivalEatingRefund();
            closeActiveInventoryViewer(); // Safely unlinks the menu before item destruction
            clearOccupiedBed(sl);
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                setItemSlot(slot, ItemStack.EMPTY); // Un-equip entity model items so only main internal stack drops
            }
        }

        super.dropCustomDeathLoot(sl, source, recentlyHit);
        
        if (level().isClientSide()) return;

        net.minecraft.world.entity.player.Player owner = getOwnerPlayer();
        GameRules gr = sl.getGameRules();

        // Survival mode with keepInventory false: drop all loot and record a death beacon
        // so it can be recovered later with /lanrerex recover.
        if (isSurvivalPlayerMode() && !gr.get(net.minecraft.world.level.gamerules.GameRules.KEEP_INVENTORY)) {
            int droppedStacks = 0;
            int totalItems = 0;
            for (ItemStack s : botInventory) {
                if (!s.isEmpty()) {
                    droppedStacks++;
                    totalItems += s.getCount();
                    spawnAtLocation(sl, s.copy());
                }
            }
            botInventory.clear();

            // Award survival XP as orbs at the death position
            int xpAward = getBaseExperienceReward(sl);
            if (xpAward > 0) {
                net.minecraft.world.entity.ExperienceOrb.award(sl, position(), xpAward);
                skipDropExperience();
            }

            if (owner != null) {
                String dimId = sl.dimension().identifier().toString();
                net.minecraft.nbt.CompoundTag pData = RoamerEvents.getPlayerPersistedData(owner);
                pData.putInt("LanrerexDeathX", getBlockX());
                pData.putInt("LanrerexDeathY", getBlockY());
                pData.putInt("LanrerexDeathZ", getBlockZ());
                pData.putString("LanrerexDeathDim", dimId);
                pData.putString("LanrerexDeathName", getName().getString());
                pData.putInt("LanrerexDeathLootCount", totalItems);
                RoamerEvents.savePlayerPersistedData(owner, pData);

                // Interactive beacon notification with a clickable "Recover Loot" button
                String alertPrefix = SurvivalParityLogic.formatDeathBeaconAlert(
                        getName().getString(), dimId, getBlockX(), getBlockY(), getBlockZ(), droppedStacks, totalItems);

                // The message ends with a clickable part that runs the recover command.
                net.minecraft.network.chat.MutableComponent deathMsg = net.minecraft.network.chat.Component.literal(alertPrefix)
                        .append(net.minecraft.network.chat.Component.literal("§e[⚰ Recover Loot]")
                                .withStyle(net.minecraft.network.chat.Style.EMPTY
                                        .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/lanrerex recover"))
                                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                                                net.minecraft.network.chat.Component.literal("§eSend active companion to recover dropped death loot!")
                                        ))
                                ));

                owner.sendSystemMessage(deathMsg);
            }
            return;
        }

        // Other cases with an empty bag drop nothing further.
        if (botInventory.isEmpty()) return;

        // If the owner is online and alive, transfer items directly to their inventory.
        if (owner != null && owner.isAlive()) {
            int rescued = 0;
            for (ItemStack stack : botInventory) {
                if (stack.isEmpty()) continue;
                net.minecraft.world.item.ItemStack copy = stack.copy();
                if (!owner.getInventory().add(copy)) {
                    owner.drop(copy, false);
                }
                rescued++;
            }
            botInventory.clear();
            if (rescued > 0) {
                owner.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                        "§6✦ [Soul Rescue]§r Saved §e" + rescued + "§r item stack(s) from §b" + getName().getString() + "§r directly to you!"));
            }
        } else {
            // Fallback standard death drops
            for (ItemStack s : botInventory) {
                if (!s.isEmpty()) spawnAtLocation(sl, s.copy());
            }
            botInventory.clear();
        }
    }

    /**
     * Uses a totem only when one is held; a bag totem is consumed first so reconciliation clears
     * the slot, and only when none is found is the held copy shrunk directly.
     */
    private boolean consumeHeldTotemSurvival() {
        boolean inMain = getMainHandItem().is(Items.TOTEM_OF_UNDYING);
        boolean inOff  = getOffhandItem().is(Items.TOTEM_OF_UNDYING);
        if (!inMain && !inOff) return false;
        if (consumeOneItem(Items.TOTEM_OF_UNDYING)) return true;
        if (inOff) {
            ItemStack off = getOffhandItem().copy();
            off.shrink(1);
            setItemSlot(EquipmentSlot.OFFHAND, off.isEmpty() ? ItemStack.EMPTY : off);
            return true;
        }
        ItemStack main = getMainHandItem().copy();
        main.shrink(1);
        setItemSlot(EquipmentSlot.MAINHAND, main.isEmpty() ? ItemStack.EMPTY : main);
        return true;
    }

    /**
     * When a Lanrerex bot is in survival mode it wears real armor.
     * This method erodes item durability for each worn armor piece and breaks them when durability
     * reaches zero, if the item is not resistant to the damage source and the source is not fire
     * that is being blocked by fire resistance.
     */
    public void hurtArmor(DamageSource source, float damage) {
        // Applies only on the server, in survival player mode, for positive damage, and not for
        // fire while the bot has fire resistance.
        if (level().isClientSide() || !isSurvivalPlayerMode() || damage <= 0.0F) return;

        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) {
            return;
        }

        // The per-hit durability cost comes from SurvivalParityLogic; zero means no wear.
        int dmg = SurvivalParityLogic.computeArmorDamagePerHit(damage);
        if (dmg <= 0) return;

        // Ensure we read latest armor/internal data into the current active menu first
        if (activeInventoryMenu != null) activeInventoryMenu.syncToBot();

        boolean changed = false;
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            ItemStack armor = getItemBySlot(slot);
            if (armor.isEmpty() || !BotUtils.isArmor(armor)) continue;
            net.minecraft.world.item.component.DamageResistant dr =
                    armor.get(net.minecraft.core.component.DataComponents.DAMAGE_RESISTANT);
            // Pieces with a damage-resistance component matching the source take no wear.
            if (dr != null && dr.isResistantTo(source)) continue;

            // Keep internal bot inventory synced with equipped armor damages
            ItemStack prevSnapshot = armor.copy();
            armor.hurtAndBreak(dmg, this, slot);
            syncDamagedEquipToInventory(prevSnapshot, armor);

            if (armor.isEmpty()) setItemSlot(slot, ItemStack.EMPTY);
            changed = true;
        }
        
        if (changed) {
            reconcileEquippedInternal();
            if (activeInventoryMenu != null) {
                activeInventoryMenu.refreshFromBot(); // Prevents out-of-sync duplication overwrites
            }
        }
    }

    /**
     * Finds the first bag entry equal to the snapshot and either removes it, when the equipped
     * item broke, or copies the new damage value onto it.
     */
    private void syncDamagedEquipToInventory(ItemStack beforeSnapshot, ItemStack afterStack) {
        for (int i = 0; i < botInventory.size(); i++) {
            ItemStack inv = botInventory.get(i);
            if (!inv.isEmpty() && ItemStack.isSameItemSameComponents(inv, beforeSnapshot)) {
                if (afterStack.isEmpty()) botInventory.remove(i);
                else inv.setDamageValue(afterStack.getDamageValue());
                return;
            }
        }
    }

    // Disable shield on cooldown
    @Override
    public boolean isBlocking() {
        if (isSurvivalPlayerMode() && isUsingItem() && !getUseItem().isEmpty()
                && itemCooldowns.isOnCooldown(getUseItem())) return false;
        return super.isBlocking();
    }

    /** 100-tick shield cooldown after a breach by an axe or shield-disabling weapon. */
    public void disableShieldSurvival() {
        if (level().isClientSide() || !isSurvivalPlayerMode()) return;
        ItemStack off = getOffhandItem();
        if (off.getItem() instanceof net.minecraft.world.item.ShieldItem) {
            itemCooldowns.addCooldown(off, 100);
            stopUsingItem();
            level().broadcastEntityEvent(this, (byte) 30);
            playSound(SoundEvents.SHIELD_BREAK.value(), 0.8f, 0.8f + getRandom().nextFloat() * 0.4f);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel serverLevel, DamageSource src, float amt) {
        // 1. IFF Friendly Fire Protection: Ignore hits from friendly entities or owner
        if (!level().isClientSide() && src.getEntity() != null) {
            net.minecraft.world.entity.Entity attacker = src.getEntity();
            java.util.UUID myOwner = getOwnerUUID();

            // Bots with the same owner cannot hurt this one; an unowned bot has no such
            // protection.
            if (attacker instanceof LanrerexEntity ally && (myOwner != null && myOwner.equals(ally.getOwnerUUID()))) {
                return false; // Cancel allied friendly fire damage
            }
            // Trusted players can hurt the bot only while sneaking.
            if (attacker instanceof net.minecraft.world.entity.player.Player p && (isTrustedBy(p) && !p.isShiftKeyDown())) {
                return false; // Cancel entity attack hits from trusted owner/player allies
            }
        }

        ItemStack offShield = getOffhandItem();
        // Outside survival a shield is always ready; in survival it must be off cooldown.
        boolean shieldReady = offShield.getItem() instanceof net.minecraft.world.item.ShieldItem
                && (!isSurvivalPlayerMode() || !itemCooldowns.isOnCooldown(offShield));

        // 2. Survival Shield Block / Parry
        if (!level().isClientSide() && amt > 0.0f && !src.is(DamageTypeTags.BYPASSES_SHIELD) && shieldReady && (isBlocking() || cortex.isActivelyParrying())) {
            net.minecraft.world.phys.Vec3 srcPos = src.getSourcePosition();

            // An active parry blocks from any direction; otherwise the source must lie in front,
            // with a positive horizontal dot product against the view, so a hit from straight
            // behind gives -1 and is not blocked.
            boolean frontBlocked = cortex.isActivelyParrying();
            if (!frontBlocked && srcPos != null) {
                net.minecraft.world.phys.Vec3 view = getViewVector(1.0F);
                net.minecraft.world.phys.Vec3 fromTarget = srcPos.subtract(position());
                net.minecraft.world.phys.Vec3 horiz = new net.minecraft.world.phys.Vec3(fromTarget.x, 0, fromTarget.z);
                if (horiz.lengthSqr() > 0.001
                        && horiz.normalize().dot(new net.minecraft.world.phys.Vec3(view.x, 0, view.z).normalize()) > 0.0) {
                    frontBlocked = true;
                }
            }

            if (frontBlocked) {
                recordParry();
                net.minecraft.world.entity.Entity atk = src.getEntity();
                learning.onParrySuccess(atk instanceof LivingEntity le ? le : null);

                playSound(SoundEvents.SHIELD_BLOCK.value(), 1.0f, 0.9f + getRandom().nextFloat() * 0.2f);

                // In survival an axe or a weapon that disables blocking puts the shield on
                // cooldown, and the block costs shield durability.
                if (isSurvivalPlayerMode()) {
                    // Shield disable on axe or "stun weapon" hit in front
                    if (src.getDirectEntity() instanceof LivingEntity attacker) {
                        net.minecraft.world.item.ItemStack atkHeld = attacker.getMainHandItem();
                        net.minecraft.world.item.component.Weapon w = atkHeld.get(net.minecraft.core.component.DataComponents.WEAPON);
                        if ((w != null && w.disableBlockingForSeconds() > 0.0F) || atkHeld.getItem() instanceof net.minecraft.world.item.AxeItem) {
                            disableShieldSurvival();
                        }
                    }
                    
                    // Drain shield durability on block
                    int shieldDmg = SurvivalParityLogic.computeShieldDurabilityDamage(amt);
                    if (shieldDmg > 0) {
                        ItemStack shieldBefore = offShield.copy();
                        offShield.hurtAndBreak(shieldDmg, this, EquipmentSlot.OFFHAND);
                        syncDamagedEquipToInventory(shieldBefore, offShield);
                        if (offShield.isEmpty()) setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                    }
                }

                // Melee attackers are pushed back 0.45; projectiles are not.
                if (!src.is(DamageTypeTags.IS_PROJECTILE) && src.getDirectEntity() instanceof LivingEntity attacker) {
                    attacker.knockback(0.45, getX() - attacker.getX(), getZ() - attacker.getZ());
                }
                // A blocked hit deals no damage.
                return false;
            }
        }

        // The lethal test uses damage after armor unless the source bypasses armor.
        float fatalAmt = src.is(DamageTypeTags.BYPASSES_ARMOR) ? amt
                : CombatRules.getDamageAfterAbsorb(this, amt, src, getArmorValue(),
                        (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        if (!level().isClientSide() && getHealth() - fatalAmt <= 0.0f && !src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            
            // Survival needs a held totem and leaves the bot at 1 health with regeneration,
            // absorption and fire resistance.
            if (isSurvivalPlayerMode()) {
                if (consumeHeldTotemSurvival()) {
                    learning.onDamaged(this, src, amt, true);
                    setHealth(1.0f);
                    removeAllEffects();
                    addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1));
                    addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
                    addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0));
                    level().broadcastEntityEvent(this, (byte) 35);
                    playSound(net.minecraft.sounds.SoundEvents.TOTEM_USE, 1f, 1f);
                    serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING,
                            getX(), getY() + 1.0, getZ(), 40, 0.5, 0.8, 0.5, 0.25);
                    triggerSituationalVoice("You just survived a fatal strike thanks to a Totem of Undying!");
                    return false;
                }
            } else {
                // Outside survival a bag totem is used first; without one, Second Wind needs level
                // 10 and an expired cooldown, after which it waits 6000 ticks, about 5 minutes,
                // and both leave the bot at 8 health.
                boolean hasTotem = consumeOneItem(Items.TOTEM_OF_UNDYING);
                boolean canSecondWind = getBotLevel() >= 10 && secondWindCooldown <= 0;
                if (hasTotem || canSecondWind) {
                    learning.onDamaged(this, src, amt, true);
                    if (!hasTotem) secondWindCooldown = 6000;
                    setHealth(8.0f);
                    removeAllEffects();
                    addEffect(new MobEffectInstance(MobEffects.REGENERATION, 400, 1));
                    addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, 1));
                    addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 600, 0));
                    playSound(net.minecraft.sounds.SoundEvents.TOTEM_USE, 1f, 1f);
                    serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING,
                            getX(), getY() + 1.0, getZ(), 40, 0.5, 0.8, 0.5, 0.25);
                    msgOwner("§6Second Wind saved me from a fatal hit!");
                    triggerSituationalVoice("You narrowly survived a fatal hit in combat thanks to Second Wind!");
                    return false;
                }
            }
        }
        // A hit that landed costs 0.1 exhaustion in survival and tells the learning engine whether
        // health fell to 5 or below.
        boolean hurt = super.hurtServer(serverLevel, src, amt);
        if (hurt && !level().isClientSide()) {
            if (isSurvivalPlayerMode()) addFoodExhaustion(0.1f);
            learning.onDamaged(this, src, amt, getHealth() <= 5.0f);
        }

        // 3. - RELATIONSHIP UPDATE
        if (hurt && src.getEntity() instanceof net.minecraft.world.entity.player.Player p) {
            // Any player other than the owner costs 20 relationship; the owner costs 5. A bot with
            // no owner (getOwnerUUID() null) matches no player, so every player counts as a non-owner.
            if (!p.getUUID().equals(getOwnerUUID())) {
                changeRelationship(-20);
            } else {
                changeRelationship(-5);
            }
            setMood(getTrait() == Trait.HOT_HEAD ? Mood.FURIOUS : Mood.ANGRY, 600);
        }

        return hurt;
    }

    /**
     * Levels are gained in a loop, so one large award can cross several levels; example: level 1
     * with 0 experience given 200 pays 65 and then 90 and ends at level 3 with 45.
     */
    public void addXp(int amount) {
        if (amount <= 0 || level().isClientSide()) return;
        int curLevel = getBotLevel();
        // Level 50 is the cap; no experience is added past it.
        if (curLevel >= 50) return;
        int totalXp = getXp() + amount;
        while (curLevel < 50 && totalXp >= getXpNeededFor(curLevel)) {
            totalXp -= getXpNeededFor(curLevel);
            curLevel++;
            entityData.set(DATA_LEVEL, curLevel);
            applyLevelAttributes(curLevel);
            // Outside survival each level-up fully heals, plays the sound, shows particles and
            // messages the owner.
            if (!isSurvivalPlayerMode()) {
                setHealth(getMaxHealth());
                playSound(SoundEvents.PLAYER_LEVELUP, 1f, 1f);
                if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING,
                            getX(), getY() + 1.2, getZ(), 25, 0.4, 0.6, 0.4, 0.15);
                }
                msgOwner("§6Level Up! Now Level " + curLevel + "!");
            }
            setMood(Mood.HAPPY, 1200);
        }
        entityData.set(DATA_XP, totalXp);
    }

    /**
     * Cost of the next level is 40 plus 25 per level, so 65 at level 1 and 1265 at level 49.
     */
    public static int getXpNeededFor(int level) { return 40 + level * 25; }

    public void applyEffectiveAttributes() {
        // Survival uses fixed player values: 20 health, 1 attack, no armor, 0.29 speed.
        if (isSurvivalPlayerMode()) {
            net.minecraft.world.entity.ai.attributes.AttributeInstance hp =
                    this.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
            if (hp != null) hp.setBaseValue(20.0);
            net.minecraft.world.entity.ai.attributes.AttributeInstance atk =
                    this.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
            if (atk != null) atk.setBaseValue(1.0);
            net.minecraft.world.entity.ai.attributes.AttributeInstance armor =
                    this.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR);
            if (armor != null) armor.setBaseValue(0.0);
            net.minecraft.world.entity.ai.attributes.AttributeInstance spd =
                    this.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
            if (spd != null) spd.setBaseValue(0.29);
            return;
        }
        int level = Math.max(1, getBotLevel());
        // Outside survival stats grow per level with caps; level 11 gives 40 health, 9.0 attack,
        // 3.0 armor and 0.305 speed, health caps at level 21 and armor and speed at level 41.
        double maxHp = Math.min(60.0, 20.0 + ((level - 1) * 2.0));
        double atk   = Math.min(15.0, 4.5 + ((level - 1) * 0.45));
        double armor = Math.min(12.0, (level - 1) * 0.3);
        double speed  = Math.min(0.35, 0.29 + ((level - 1) * 0.0015));
 
        net.minecraft.world.entity.ai.attributes.AttributeInstance hp =
                this.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
        if (hp != null) hp.setBaseValue(maxHp);
 
        net.minecraft.world.entity.ai.attributes.AttributeInstance atkAttr =
                this.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        if (atkAttr != null) atkAttr.setBaseValue(atk);
 
        net.minecraft.world.entity.ai.attributes.AttributeInstance armorAttr =
                this.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR);
        if (armorAttr != null) armorAttr.setBaseValue(armor);
 
        net.minecraft.world.entity.ai.attributes.AttributeInstance spd =
                this.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        if (spd != null) spd.setBaseValue(speed);
    }

    /**
     * The argument is not used; the level is read back from synced data, which addXp sets just
     * before this call.
     */
    private void applyLevelAttributes(int level) {
        applyEffectiveAttributes();
    }

    /**
     * Reconciles first, then picks the best armor per slot by armorScore, then Nether gold, then
     * the offhand.
     */
    public void syncArmorAndOffhand() {
        reconcileEquippedInternal();
        if (!this.isFallFlying() && MobilityFormationEngine.isTempWingmanElytra(this.getItemBySlot(EquipmentSlot.CHEST))) {
            this.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        }

        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // The chest is left alone while gliding or wearing a glider.
            if (slot == EquipmentSlot.CHEST && (this.isFallFlying() || BotUtils.isGlider(this.getItemBySlot(EquipmentSlot.CHEST)))) continue;
            ItemStack best = this.botInventory.stream()
                    .filter(s -> BotUtils.isArmorForSlot(s, slot))
                    .max(Comparator.comparingDouble(this::armorScore))
                    .orElse(ItemStack.EMPTY);
            if (!best.isEmpty()) {
                ItemStack single = best.copy();
                single.setCount(1);
                this.setItemSlot(slot, single);
            } else {
                // A slot with no armor for it in the bag is emptied.
                this.setItemSlot(slot, ItemStack.EMPTY);
            }
        }

        // Nether rule: wear one matching gold armor piece (feet > head > legs > chest priority) — slot-safe vs Elytra
        if (this.level().dimension() == Level.NETHER && this.getHealth() > 7.5f && !this.isWearingAnyGoldArmor()) {
            for (EquipmentSlot goldPref : new EquipmentSlot[]{ EquipmentSlot.FEET, EquipmentSlot.HEAD, EquipmentSlot.LEGS, EquipmentSlot.CHEST }) {
                if (goldPref == EquipmentSlot.CHEST && this.isFallFlying()) {
                    continue;
                }
                ItemStack goldPiece = this.botInventory.stream()
                        .filter(s -> BotUtils.isArmorForSlot(s, goldPref) && this.isGoldArmorStack(s))
                        .findFirst()
                        .orElse(ItemStack.EMPTY);
                if (!goldPiece.isEmpty()) {
                    ItemStack singleGold = goldPiece.copy();
                    singleGold.setCount(1);
                    this.setItemSlot(goldPref, singleGold);
                    break;
                }
            }
        }

        // Offhand priority: totem > torch (survival dark) > shield > torch
        if (this.getHealth() <= 8.5f) {
            ItemStack totem = this.botInventory.stream()
                    .filter(s -> s.is(Items.TOTEM_OF_UNDYING))
                    .findFirst()
                    .orElse(ItemStack.EMPTY);
            if (!totem.isEmpty()) {
                this.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING));
                return;
            }
        }

        ItemStack torch = this.botInventory.stream()
                .filter(s -> s.is(Items.TORCH))
                .findFirst()
                .orElse(ItemStack.EMPTY);
        boolean hasTarget = this.getTarget() != null && this.getTarget().isAlive();
        int rawLight = this.level().getMaxLocalRawBrightness(this.blockPosition());

        // SurvivalParityLogic decides whether a torch should replace the shield in the dark from
        // mode, aggression, target, health, light and torch availability.
        if (SurvivalParityLogic.shouldPreferOffhandTorchInDark(this.isSurvivalPlayerMode(), this.isAggressive(), hasTarget, this.getHealth(), rawLight, !torch.isEmpty())) {
            ItemStack single = torch.copy();
            single.setCount(1);
            this.setItemSlot(EquipmentSlot.OFFHAND, single);
            return;
        }

        ItemStack shield = this.botInventory.stream()
                .filter(s -> s.getItem() instanceof ShieldItem)
                .findFirst()
                .orElse(ItemStack.EMPTY);
        if (!shield.isEmpty()) {
            this.setItemSlot(EquipmentSlot.OFFHAND, shield.copy());
        } else if (!torch.isEmpty()) {
            ItemStack single = torch.copy();
            single.setCount(1);
            this.setItemSlot(EquipmentSlot.OFFHAND, single);
        } else {
            this.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
    }

    /**
     * Gold armor is the four golden pieces or anything tagged as piglin-safe armor.
     */
    private boolean isGoldArmorStack(ItemStack stack) {
        return stack.is(Items.GOLDEN_HELMET) || stack.is(Items.GOLDEN_CHESTPLATE)
                || stack.is(Items.GOLDEN_LEGGINGS) || stack.is(Items.GOLDEN_BOOTS)
                || stack.is(ItemTags.PIGLIN_SAFE_ARMOR);
    }

    /**
     * True when any of the four armor slots already holds gold.
     */
    private boolean isWearingAnyGoldArmor() {
        for (EquipmentSlot slot : new EquipmentSlot[]{ EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            ItemStack eq = this.getItemBySlot(slot);
            if (!eq.isEmpty() && isGoldArmorStack(eq)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: defense 6, toughness 2 and Protection IV score 12 + 3 + 4.4 = 19.4; items with no
     * armor slot score 0.
     */
    private double armorScore(ItemStack stack) {
        EquipmentSlot slot = BotUtils.getArmorSlot(stack);
        if (slot == null) return 0.0;
        double score = 0.0;
        score += BotUtils.getArmorDefense(stack, slot) * 2.0;
        score += BotUtils.getArmorToughness(stack, slot) * 1.5;
        score += BotUtils.getArmorKnockbackResistance(stack, slot) * 4.0;

        score += BotUtils.getEnchantLevel(stack, Enchantments.PROTECTION) * 1.1;
        score += BotUtils.getEnchantLevel(stack, Enchantments.FEATHER_FALLING) * 0.6;
        score += BotUtils.getEnchantLevel(stack, Enchantments.FIRE_PROTECTION) * 0.5;
        score += BotUtils.getEnchantLevel(stack, Enchantments.PROJECTILE_PROTECTION) * 0.5;
        score += BotUtils.getEnchantLevel(stack, Enchantments.BLAST_PROTECTION) * 0.5;
        return score;
    }

    /**
     * Picks the bag stack with the highest positive weaponScore; nothing changes while chewing or
     * when no weapon exists.
     */
    public void equipBestWeapon() {
        if (isCurrentlyEatingFood()) return;
        ItemStack bestWeapon = this.botInventory.stream()
                .filter(s -> !s.isEmpty())
                .filter(s -> weaponScore(s) > 0.0)
                .max(Comparator.comparingDouble(this::weaponScore))
                .orElse(ItemStack.EMPTY);

        if (!bestWeapon.isEmpty()) {
            ItemStack cur = this.getMainHandItem();
            // The same single item already held is kept, which avoids re-setting the slot every
            // resync.
            if (!cur.isEmpty() && cur.getCount() == 1 && ItemStack.isSameItemSameComponents(cur, bestWeapon)) {
                return;
            }
            ItemStack copy = bestWeapon.copy();
            copy.setCount(1);
            this.setItemSlot(EquipmentSlot.MAINHAND, copy);
        }
    }

    /**
     * Swords start at 4, tridents at 8.5 plus 1 per Impaling level, axes at 2.5, each adding a
     * share of the modded score; other items use the modded score alone, and 0 or less means not a
     * weapon.
     */
    private double weaponScore(ItemStack stack) {
        if (BotUtils.isSword(stack)) {
            return 4.0 + BotUtils.computeItemAttackDamageBonus(stack) + ModdedWorldAdapter.getWeaponScore(stack) * 0.25;
        }
        if (stack.getItem() instanceof TridentItem) {
            return 8.5 + ModdedWorldAdapter.getWeaponScore(stack) * 0.25 + BotUtils.getEnchantLevel(stack, Enchantments.IMPALING) * 1.0;
        }
        if (stack.getItem() instanceof AxeItem) {
            return 2.5 + BotUtils.computeItemAttackDamageBonus(stack) + ModdedWorldAdapter.getWeaponScore(stack) * 0.2;
        }
        return ModdedWorldAdapter.getWeaponScore(stack);
    }

    /**
     * Holds the best tool for the block while not chewing.
     */
    public void equipToolForBlock(BlockState state) {
        if (isCurrentlyEatingFood()) return;
        ItemStack best = ModdedWorldAdapter.bestToolFor(this, state);
        if (!best.isEmpty()) equipMainHandVisual(best);
    }

    /**
     * Puts a one-item copy in the main hand without touching the bag; reconciliation clears it
     * later unless an equal bag entry exists.
     */
    public void equipMainHandVisual(ItemStack stack) {
        if (isCurrentlyEatingFood()) return;
        if (!stack.isEmpty()) {
            ItemStack visual = stack.copy();
            visual.setCount(1);
            this.setItemSlot(EquipmentSlot.MAINHAND, visual);
        }
    }

    /**
     * A manual task replaces everything: current and suspended tasks are cancelled and the queue
     * is cleared; the task only starts on the server.
     */
    public void giveTask(RoamerTask task) {
        this.setNoAi(false);
        this.brain.notifyManualTask();
        if (this.currentTask != null) this.currentTask.cancel(this);
        if (this.suspendedTask != null) { this.suspendedTask.cancel(this); this.suspendedTask = null; }
        this.taskQueue.clear();
        this.currentTask = task;
        if (this.level() instanceof ServerLevel serverlevel) {
            task.start(serverlevel, this);
            this.entityData.set(DATA_TASK_NAME, task.getName());
            this.entityData.set(DATA_BUSY, true);
        }
    }

    /**
     * Starts the task at once when idle, otherwise queues it and reports its queue position.
     */
    public void enqueueTask(RoamerTask task) {
        if (this.currentTask == null) { giveTask(task); } else {
            this.taskQueue.offer(task);
            msgOwner("Queued task: " + task.getName() + " (#" + taskQueue.size() + ")");
        }
    }

    /**
     * Resets tasks, movement, target, aggression, boat and elytra helpers, bed and crouch states
     * to idle.
     */
    public void stopAllTasks() {
        if (this.currentTask != null) { this.currentTask.cancel(this); this.currentTask = null; }
        if (this.suspendedTask != null) { this.suspendedTask.cancel(this); this.suspendedTask = null; }
        this.taskQueue.clear();
        this.brain.clearManualOverride();
        this.getNavigation().stop();
        this.haltMovement();
        this.setTarget(null);
        this.setAggressive(false);
        this.mobilityEngine.cleanupEscortBoat(this);
        this.mobilityEngine.stopElytraWingman(this);
        if (level() instanceof ServerLevel sl) { clearOccupiedBed(sl); }
        this.entityData.set(DATA_BUSY, false);
        this.entityData.set(DATA_TASK_NAME, "idle");
        this.crouchGreetTicks = 0;
        this.wasCrouchGreeting = false;
        this.wasMirroringOwnerCrouch = false;
        this.setCrouching(false);
    }

    /**
     * Releases the menu viewer, bed, executor, route and boat on any removal; the wingman elytra
     * is stopped only for removal reasons that destroy the entity.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!this.level().isClientSide()) {
            closeActiveInventoryViewer();
            if (this.level() instanceof ServerLevel sl) {
                clearOccupiedBed(sl);
            }
        }
        if (this.apexMover != null) {
            this.apexMover.stop();
        }
        ContinentalPathPlanner.clearBotRoute(this.getId());
        this.mobilityEngine.cleanupEscortBoat(this);
        if (reason.shouldDestroy()) {
            this.mobilityEngine.stopElytraWingman(this);
        }
        super.remove(reason);
    }

    /**
     * Refuses other dimensions; an unowned bot needs the player within 18 blocks, an owned bot
     * needs trust, and CompanionAccessPolicy makes the final decision from mode, game mode and
     * distance.
     */
    public boolean openRealInventory(ServerPlayer sp) {
        if (sp == null || this.level().isClientSide()) return false;
        if (this.level() != sp.level()) {
            sp.sendOverlayMessage(Component.literal("§e" + this.getName().getString() + " is in another dimension!"));
            return false;
        }
        double distSqr = sp.distanceToSqr(this);
        boolean trustedOrNearbyUnowned = this.getOwnerUUID() == null
                ? distSqr <= 18.0D * 18.0D
                : this.isTrustedBy(sp);
        boolean allowed = CompanionAccessPolicy.canOpenInventory(
                this.isSurvivalPlayerMode(),
                sp.isCreative(),
                sp.isSpectator(),
                trustedOrNearbyUnowned,
                distSqr);

        // The refusal message names the most likely reason in order: survival bag rules, another
        // owner, missing creative mode, distance.
        if (!allowed) {
            if (this.isSurvivalPlayerMode()) {
                sp.sendOverlayMessage(Component.literal("§e" + this.getName().getString() + " manages their own Survival inventory — Shift+Right-Click to hand items or say 'give'."));
            } else if (this.getOwnerUUID() != null && !this.isTrustedBy(sp)) {
                sp.sendOverlayMessage(Component.literal("§cThis companion belongs to another player."));
            } else if (!sp.isCreative() && !sp.isSpectator()) {
                sp.sendOverlayMessage(Component.literal("§eDirect companion bag editing requires Creative Mode."));
            } else {
                sp.sendOverlayMessage(Component.literal("§eMove closer to open this companion's bag."));
            }
            return false;
        }

        // Only one viewer at a time; the same viewer with this bot's menu still open just gets a
        // refresh.
        ServerPlayer currentViewer = getActiveInventoryViewerPlayer();
        if (currentViewer != null && currentViewer != sp) {
            sp.sendOverlayMessage(Component.literal("§e" + currentViewer.getName().getString() + " is currently organizing " + this.getName().getString() + "'s inventory!"));
            return false;
        }
        if (currentViewer == sp && sp.containerMenu instanceof BotInventoryMenu existingMenu && existingMenu.getBot() == this) {
            existingMenu.refreshFromBot();
            return true;
        }

        // The mode is captured at open time and sent with the screen data.
        final boolean survivalMode = this.isSurvivalPlayerMode();
        sp.openMenu(new ExtendedMenuProvider<LanrerexNetwork.OpenBotInvPayload>() {
            @Override
            public LanrerexNetwork.OpenBotInvPayload getScreenOpeningData(ServerPlayer player) {
                return LanrerexEntity.writeOpenInventoryScreenData(
                        LanrerexEntity.this.getId(),
                        LanrerexEntity.this.getName().getString(),
                        LanrerexEntity.this.getBotLevel(),
                        LanrerexEntity.this.getSquadRole().name(),
                        (int) Math.ceil(LanrerexEntity.this.getHealth()),
                        (int) Math.ceil(LanrerexEntity.this.getMaxHealth()),
                        LanrerexEntity.this.getArmorValue(),
                        LanrerexEntity.this.getFood(),
                        LanrerexEntity.this.isSharedCoop(),
                        survivalMode);
            }
            @Override public Component getDisplayName() { return LanrerexEntity.this.getDisplayName(); }
            @Override public AbstractContainerMenu createMenu(int syncId, Inventory inv, Player p) {
                return new BotInventoryMenu(syncId, inv, LanrerexEntity.this);
            }
        });
        return true;
    }

    /**
     * Builds the screen-opening payload through the packet policy.
     */
    public static LanrerexNetwork.OpenBotInvPayload writeOpenInventoryScreenData(
            int entityId,
            String botName,
            int botLevel,
            String roleName,
            int hp,
            int maxHp,
            int armor,
            int food,
            boolean sharedCoop,
            boolean survivalMode
    ) {
        return LanrerexNetwork.PacketPolicy.createOpenInventoryPayload(
                entityId,
                botName,
                botLevel,
                roleName,
                hp,
                maxHp,
                armor,
                food,
                sharedCoop,
                survivalMode);
    }

    /**
     * Writes the same fields into a buffer through the packet policy.
     */
    public static void writeOpenInventoryScreenData(
            FriendlyByteBuf buf,
            int entityId,
            String botName,
            int botLevel,
            String roleName,
            int hp,
            int maxHp,
            int armor,
            int food,
            boolean sharedCoop,
            boolean survivalMode) {
        LanrerexNetwork.PacketPolicy.writeOpenInventoryScreenData(
                buf,
                entityId,
                botName,
                botLevel,
                roleName,
                hp,
                maxHp,
                armor,
                food,
                sharedCoop,
                survivalMode);
    }

    /**
     * Resolves the viewer and checks they are online, alive and still viewing this bot's menu;
     * otherwise clears the viewer, menu and open flag so stale state does not linger.
     */
    @Nullable
    private ServerPlayer getActiveInventoryViewerPlayer() {
        if (this.activeInventoryViewer == null || !(this.level() instanceof ServerLevel sl) || sl.getServer() == null) {
            return null;
        }

        ServerPlayer viewer = sl.getServer().getPlayerList().getPlayer(this.activeInventoryViewer);
        if (viewer == null || !viewer.isAlive() || !(viewer.containerMenu instanceof BotInventoryMenu menu) || menu.getBot() != this) {
            this.activeInventoryViewer = null;
            this.activeInventoryMenu = null;
            this.inventoryMenuOpen = false;
            return null;
        }
        return viewer;
    }

    /**
     * Records the viewer and menu; a null menu marks the bag closed.
     */
    public void attachActiveInventoryMenu(@Nullable Player player, @Nullable BotInventoryMenu menu) {
        this.activeInventoryViewer = player != null ? player.getUUID() : null;
        this.activeInventoryMenu = menu;
        this.inventoryMenuOpen = menu != null;
    }

    /**
     * Detaches only when the given menu is the active one or the player is the recorded viewer, so
     * a late close from an old menu cannot detach a newer viewer.
     */
    public void detachActiveInventoryMenu(@Nullable Player player, @Nullable BotInventoryMenu menu) {
        if (this.activeInventoryMenu == menu || (player != null && player.getUUID().equals(this.activeInventoryViewer))) {
            this.activeInventoryViewer = null;
            this.activeInventoryMenu = null;
            this.inventoryMenuOpen = false;
        }
    }

    /**
     * Closes the viewer's screen when they are still valid and always clears the viewer state.
     */
    public void closeActiveInventoryViewer() {
        ServerPlayer viewer = getActiveInventoryViewerPlayer();
        if (viewer != null) {
            viewer.closeContainer();
        }
        this.activeInventoryViewer = null;
        this.activeInventoryMenu = null;
        this.inventoryMenuOpen = false;
    }

    /**
     * Pushes menu edits into the bag unless the menu is already in the middle of that sync.
     */
    public void flushOpenInventoryMenu() {
        if (this.level().isClientSide() || this.activeInventoryMenu == null || this.activeInventoryMenu.isSyncingToBot()) {
            return;
        }
        this.activeInventoryMenu.syncToBot();
    }

    /**
     * Pushes the bag into the menu unless the menu is in the middle of syncing.
     */
    public void refreshOpenInventoryMenu() {
        if (this.level().isClientSide() || this.activeInventoryMenu == null || this.activeInventoryMenu.isSyncingToBot()) {
            return;
        }
        this.activeInventoryMenu.refreshFromBot();
    }

    /**
     * Within one level this is a plain teleport; across levels the tasks and home are taken off
     * this entity before teleporting and put on the entity that arrives.
     */
    public LanrerexEntity transferToDimension(ServerLevel targetLevel, double destX, double destY, double destZ, float yaw) {
        if (targetLevel == null) return this;

        if (this.level() == targetLevel) {
            if (this.isPassenger()) this.stopRiding();
            this.teleportTo(destX, destY, destZ);
            this.getNavigation().stop();
            this.haltMovement();
            return this;
        }

        if (this.isPassenger()) this.stopRiding();
        this.closeActiveInventoryViewer();
        this.mobilityEngine.cleanupEscortBoat(this);
        this.mobilityEngine.stopElytraWingman(this);
        this.getNavigation().stop();
        this.haltMovement();

        RoamerTask liveTask = this.currentTask;
        RoamerTask liveSuspended = this.suspendedTask;
        List<RoamerTask> liveQueue = new ArrayList<>(this.taskQueue);
        boolean wasManual = this.brain.isManualOverrideActive();
        BlockPos savedHome = this.homePos;

        // Task fields are emptied before the move and the tasks are set back without calling
        // start, so they continue where they were.
        this.currentTask = null;
        this.suspendedTask = null;
        this.taskQueue.clear();

        Entity moved = this.teleport(new TeleportTransition(
                targetLevel,
                new Vec3(destX, destY, destZ),
                Vec3.ZERO,
                yaw,
                this.getXRot(),
                TeleportTransition.DO_NOTHING
        ));

        if (moved instanceof LanrerexEntity newBot) {
            // Any task staged while the arriving entity was built is dropped in favour of the live
            // task objects.
            newBot.pendingRestoredTask = null;
            newBot.setHomePos(savedHome);
            if (wasManual) newBot.getBotBrain().notifyManualTask();

            newBot.currentTask = liveTask;
            newBot.suspendedTask = liveSuspended;
            newBot.taskQueue.clear();
            newBot.taskQueue.addAll(liveQueue);
            if (liveTask != null) {
                newBot.entityData.set(DATA_BUSY, true);
                newBot.entityData.set(DATA_TASK_NAME, liveTask.getName());
            }
            return newBot;
        }

        // When no new bot came back, the tasks are restored onto this entity.
        this.currentTask = liveTask;
        this.suspendedTask = liveSuspended;
        this.taskQueue.addAll(liveQueue);
        return this;
    }

    /**
     * Moves to a spot near the owner found by BotUtils, keeping the owner's yaw.
     */
    public LanrerexEntity teleportToOwnerCrossDim(ServerPlayer owner) {
        if (owner == null || !owner.isAlive()) return this;
        ServerLevel targetLevel = owner.level();
        Vec3 safeSpot = BotUtils.findSafeTeleportPos(targetLevel, this, owner);
        return transferToDimension(targetLevel, safeSpot.x, safeSpot.y, safeSpot.z, owner.getYRot());
    }

    /**
     * Appends a stack to the bag, merging into existing stacks first.
     * In Survival mode (outside a GUI sync) the backpack slot cap applies and overflow is dropped.
     */
    public void addToInventory(ItemStack stack) {
        // Null, empty stacks and the wingman elytra are ignored.
        if (stack == null || stack.isEmpty() || MobilityFormationEngine.isTempWingmanElytra(stack)) return;
        // With a menu open and not syncing, the stack goes into the menu so the viewer's screen
        // stays authoritative.
        if (!level().isClientSide() && activeInventoryMenu != null && !activeInventoryMenu.isSyncingToBot()) {
            activeInventoryMenu.insertExternalStack(stack);
            return;
        }
        ItemStack toAdd = stack.copy();
        // Example: 100 arrows with a 50/64 arrow stack present fill it with 14, then add new
        // stacks of 64 and 22.
        for (ItemStack existing : botInventory) {
            if (ItemStack.isSameItemSameComponents(existing, toAdd)
                    && existing.getCount() < existing.getMaxStackSize()) {
                int space    = existing.getMaxStackSize() - existing.getCount();
                int transfer = Math.min(space, toAdd.getCount());
                existing.grow(transfer);
                toAdd.shrink(transfer);
                if (toAdd.isEmpty()) return;
            }
        }
        // Add as new stacks of at most maxStackSize
        boolean enforceSurvivalCap = isSurvivalPlayerMode()
                && (activeInventoryMenu == null || !activeInventoryMenu.isSyncingToBot());
        while (!toAdd.isEmpty()) {
            if (enforceSurvivalCap
                    && !SurvivalParityLogic.canAcceptNewBackpackStack(countNonArmorOffhandStacks(), true)) {
                if (level() instanceof ServerLevel sl) {
                    // Overflow drops at the bot, with a notice at most once every 200 ticks.
                    spawnAtLocation(sl, toAdd);
                    if (bagFullNoticeCooldown <= 0) {
                        bagFullNoticeCooldown = 200;
                        msgOwner("My 36-slot Survival backpack is full — dropped overflow!");
                    }
                }
                return;
            }
            int take = Math.min(toAdd.getCount(), toAdd.getMaxStackSize());
            ItemStack chunk = toAdd.split(take);
            botInventory.add(chunk);
        }
    }

    /** Throws a copy of the stack from just below eye height toward the player. */
    private void tossStackTowardPlayer(Player player, ItemStack stack) {
        if (stack.isEmpty() || level().isClientSide()) return;
        double sx = getX();
        double sy = getEyeY() - 0.3;
        double sz = getZ();
        ItemEntity ie = new ItemEntity(level(), sx, sy, sz, stack.copy());
        ie.setPickUpDelay(10);
        Vec3 toPlayer = new Vec3(
                player.getX() - sx,
                (player.getY() + 0.65) - sy,
                player.getZ() - sz);
        double len = toPlayer.length();
        if (len > 0.05) {
            Vec3 v = toPlayer.scale(1.0 / len);
            ie.setDeltaMovement(v.x * 0.32, Math.max(0.10, v.y * 0.25 + 0.12), v.z * 0.32);
        }
        level().addFreshEntity(ie);
    }

    /** Give bot inventory items to the player, keeping its own gear unless that is all it has. */
    public void giveInventoryToPlayer(Player player) {
        if (player == null) return;
        if (isSurvivalPlayerMode()) {
            boolean inRange = player.level() == level()
                    && CompanionAccessPolicy.canAcceptRemoteItemTransfer(true, distanceToSqr(player));
            if (!inRange) {
                msgOwner("Come within 6 blocks (same dimension) so I can hand items to you!");
                return;
            }
        }
        if (!level().isClientSide() && activeInventoryMenu != null) {
            activeInventoryMenu.syncToBot();
        }
        if (botInventory.isEmpty()) { msgOwner("My inventory is empty!"); return; }
        boolean physicalToss = isSurvivalPlayerMode() && !level().isClientSide();
        int given = 0;
        List<ItemStack> keptWorn = new ArrayList<>();
        boolean hasSword = false;
        boolean hasPickaxe = false;
        boolean hasAxe = false;
        for (ItemStack stack : botInventory) {
            if (stack.isEmpty()) continue;
            // Keep one sword + one pickaxe + one axe + armor/shield, give the rest.
            if (!hasSword && BotUtils.isSword(stack)) {
                hasSword = true;
                keptWorn.add(stack);
                continue;
            }
            if (!hasPickaxe && BotUtils.isPickaxe(stack)) {
                hasPickaxe = true;
                keptWorn.add(stack);
                continue;
            }
            if (!hasAxe && stack.getItem() instanceof AxeItem) {
                hasAxe = true;
                keptWorn.add(stack);
                continue;
            }
            if (BotUtils.isArmor(stack) || stack.getItem() instanceof ShieldItem) {
                keptWorn.add(stack);
                continue;
            }
            if (physicalToss) {
                tossStackTowardPlayer(player, stack);
            } else {
                if (!player.getInventory().add(stack)) player.drop(stack, false);
            }
            given++;
        }
        // When only gear remains, all of it is handed over and every slot is emptied.
        if (given == 0 && !keptWorn.isEmpty()) {
            // If everything is keep-worn gear, hand it over as the actual transfer.
            for (ItemStack stack : keptWorn) {
                if (physicalToss) {
                    tossStackTowardPlayer(player, stack);
                } else {
                    if (!player.getInventory().add(stack)) player.drop(stack, false);
                }
                given++;
            }
            keptWorn.clear();
            for (EquipmentSlot s : EquipmentSlot.values()) setItemSlot(s, ItemStack.EMPTY);
        }
        botInventory.clear();
        botInventory.addAll(keptWorn);
        // Re-gear mainhand/offhand/armor from whatever gear remains.
        reconcileEquippedInternal();
        if (!level().isClientSide() && activeInventoryMenu != null) {
            activeInventoryMenu.refreshFromBot();
        }
        if (physicalToss) swingMainHand();
        playSound(SoundEvents.ITEM_PICKUP, 1.0F, 1.1F);
        msgOwner("Here you go! Gave you " + given + " item stack(s).");
    }

    /** Direct view of the bag contents. */
    public List<ItemStack> getBotInventory() { return botInventory; }

    /** Sends a chat message to the owner, or to all players in the level when there is no owner. */
    public void msgOwner(String msg) {
        if (!(level() instanceof ServerLevel sl)) return;
        String n = getCustomName() != null ? getCustomName().getString() : "Lanrerex";
        String clean = msg == null ? "" : msg.trim();
        boolean survival = isSurvivalPlayerMode();
        // Creative with a non-player-style tag gets a bracketed level prefix, otherwise chat style
        // with the name.
        Component line = !survival && !isPlayerStyleNameTag()
                ? Component.literal("§8[§c" + n + " §6Lv." + getBotLevel() + "§8]§r " + clean)
                : Component.literal("<" + n + "> " + clean);

        Player owner = getOwnerPlayer();
        if (owner instanceof ServerPlayer sp) {
            // An online owner in creative gets a toast and sees chat only for major messages;
            // survival or a player-style tag makes every message major.
            if (!survival) LanrerexNetwork.sendCompanionToast(sp, n, getBotLevel(), clean);
            boolean major = survival || isPlayerStyleNameTag() || clean.contains("✔") || clean.contains("★")
                    || clean.contains("⚡") || clean.contains("Arrived") || clean.contains("complete")
                    || clean.contains("Level") || clean.contains("Saved");
            if (major) sp.sendSystemMessage(line);
        } else if (owner != null) {
            owner.sendSystemMessage(line);
        } else {
            // With no owner online, and getOwnerPlayer returns null for an offline owner, every
            // player in this level receives the message.
            sl.players().forEach(p -> p.sendSystemMessage(line));
        }
    }

    /**
     * The profile UUID becomes the owner's, so skin lookups follow the owner, and the mode follows
     * the owner's game mode.
     */
    public void setOwner(Player player) {
        ownerUUID = player.getUUID();
        entityData.set(DATA_OWNER_UUID, ownerUUID.toString());
        entityData.set(DATA_PROFILE_UUID, ownerUUID.toString());
        cachedProfile = new GameProfile(ownerUUID, player.getName().getString());
        updateSurvivalPlayerMode(!player.isCreative() && !player.isSpectator());
    }

    /**
     * Parses the synced string on first use and caches it; a malformed string leaves null.
     */
    public UUID getOwnerUUID() {
        if (ownerUUID == null) {
            String s = entityData.get(DATA_OWNER_UUID);
            if (!s.isEmpty()) {
                try { ownerUUID = UUID.fromString(s); }
                catch (Exception ignored) {}
            }
        }
        return ownerUUID;
    }

    /**
     * Searches this level first, then the whole server, so an owner in another dimension is still
     * found; clients always get null.
     */
    public Player getOwnerPlayer() {
        UUID id = getOwnerUUID();
        if (id == null) return null;
        if (level() instanceof ServerLevel sl) {
            Player p = sl.getPlayerByUUID(id);
            if (p != null) return p;
            if (sl.getServer() != null) {
                return sl.getServer().getPlayerList().getPlayer(id);
            }
        }
        return null;
    }

    /**
     * Returns the profile used for player-model rendering.
     * Uses the synced profile UUID if set, otherwise a random one.
     */
    public GameProfile getGameProfile() {
        if (cachedProfile == null) {
            try {
                String uuidStr = entityData.get(DATA_PROFILE_UUID);
                UUID uuid = uuidStr.isEmpty() ? UUID.randomUUID() : UUID.fromString(uuidStr);
                cachedProfile = new GameProfile(uuid,
                        getCustomName() != null ? getCustomName().getString() : "Lanrerex");
            } catch (Exception e) {
                cachedProfile = new GameProfile(UUID.randomUUID(), "Lanrerex");
            }
        }
        return cachedProfile;
    }

    /**
     * Swings with broadcasting so clients see the animation.
     */
    public void swingMainHand() {
        swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Each trait has the same chance.
     */
    private void assignRandomTrait() {
        Trait[] vals = Trait.values();
        setTrait(vals[rng.nextInt(vals.length)]);
    }

    /**
     * Example: +6 becomes +11 for FRIENDLY and +3 for GRUMPY, and +1 stays 1 for GRUMPY because of
     * the floor; negative changes are never adjusted, and the result is clamped to -100..100.
     */
    public void changeRelationship(int delta) {
        // FRIENDLY traits gain affection faster
        if (getTrait() == Trait.FRIENDLY && delta > 0) delta += 5;
        // GRUMPY traits gain slowly
        if (getTrait() == Trait.GRUMPY && delta > 0) delta = Math.max(1, delta / 2);
        setRelationship(Math.max(-100, Math.min(100, getRelationship() + delta)));
    }

    /**
     * Clamps the stored ordinal so bad saved data cannot index past the enum.
     */
    public Mood getMood() {
        return Mood.values()[Math.min(Math.max(0, entityData.get(DATA_MOOD)),
                Mood.values().length - 1)];
    }

    /**
     * A duration of 0 leaves the mood until the next change.
     */
    public void setMood(Mood m, int d) { entityData.set(DATA_MOOD, m.ordinal()); moodTimer = d; }

    public boolean isVoiceSpeaking() {
        return entityData != null && entityData.get(DATA_VOICE_SPEAKING);
    }

    public String getVoiceEmotion() {
        return entityData != null ? entityData.get(DATA_VOICE_EMOTION) : "";
    }

    /** Server-side: syncs the speaking state and emotion to clients. */
    public void setVoiceSpeakingState(boolean speaking, String emotion, int maxTicks) {
        if (entityData == null) return;
        entityData.set(DATA_VOICE_SPEAKING, speaking);
        entityData.set(DATA_VOICE_EMOTION, speaking && emotion != null ? emotion : "");
        speakingExpireTicks = speaking ? Mth.clamp(maxTicks, 10, 600) : 0;
    }

    public String getSpeechBubbleText() {
        return entityData != null ? entityData.get(DATA_SPEECH_BUBBLE) : "";
    }

    /**
     * Whitespace runs collapse to single spaces and text over 140 characters is cut to 137 plus
     * "...", keeping 140; the display time is clamped to 40..260 ticks and empty text sets no
     * timer.
     */
    public void setSpeechBubble(String text, int durationTicks) {
        if (entityData == null) return;
        String clean = text == null ? "" : text.replaceAll("\\s+", " ").trim();
        if (clean.length() > 140) clean = clean.substring(0, 137) + "...";
        entityData.set(DATA_SPEECH_BUBBLE, clean);
        speechBubbleExpireTicks = clean.isEmpty() ? 0 : Mth.clamp(durationTicks, 40, 260);
    }

    public int getActiveEmote() {
        return entityData != null ? entityData.get(DATA_EMOTE_ID) : 0;
    }

    /**
     * Server-side: trigger a client-replicated emote pose (sit, wave, cheer, etc.).
     * {@code emoteId} 0 = none, 1 = wave, 2 = cheer, 3 = salute, 4 = sit.
     */
    public void triggerEmote(int emoteId, int durationTicks) {
        if (entityData == null) return;
        // Ids outside 0..4 clamp, so 9 becomes sit; the duration is clamped to 20..600 ticks and
        // emote 0 sets no timer.
        int clamped = Mth.clamp(emoteId, 0, 4);
        entityData.set(DATA_EMOTE_ID, clamped);
        emoteExpireTicks = clamped == 0 ? 0 : Mth.clamp(durationTicks, 20, 600);
    }

    /** Parse name strings such as "WAVE", "CHEER", "SIT" into emotes. */
    public void triggerEmoteByName(String emoteName) {
        if (emoteName == null || emoteName.isBlank()) {
            return;
        }
        // Matching is case-insensitive after trimming; unknown names are ignored.
        switch (emoteName.trim().toUpperCase(Locale.ROOT)) {
            case "WAVE", "HELLO", "GREET" -> triggerEmote(1, 60);
            case "CHEER", "DANCE", "VICTORY", "CELEBRATE" -> triggerEmote(2, 75);
            case "SALUTE", "SIR" -> triggerEmote(3, 55);
            case "SIT", "REST", "RELAX" -> triggerEmote(4, 240);
            case "STOP", "NONE" -> triggerEmote(0, 0);
            default -> {
            }
        }
    }

    /** Idle rest near a lit campfire: sit, heal outside Survival, and roast raw food. */
    private void tickCozyCampfireRest(ServerLevel level) {
        if (isAggressive() || isCurrentlyEatingFood() || isPassenger() || isInWater()) return;
        if (currentTask != null && !(currentTask instanceof FollowTask)) return;
        if (getDeltaMovement().horizontalDistanceSqr() > 0.002) return;
        BlockPos center = blockPosition();
        // Scans a 9 by 3 by 9 block area around the bot and stops at the first lit campfire found.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos p = center.offset(dx, dy, dz);
                    BlockState st = level.getBlockState(p);
                    if (st.getBlock() instanceof CampfireBlock
                            && st.hasProperty(CampfireBlock.LIT)
                            && st.getValue(CampfireBlock.LIT)) {
                        if (getActiveEmote() == 0) {
                            triggerEmote(4, 90);
                        }
                        // Campfire healing only applies outside Survival mode.
                        if (!isSurvivalPlayerMode() && getHealth() < getMaxHealth()) {
                            heal(1F);
                            level.sendParticles(ParticleTypes.HEART, getX(), getEyeY() + 0.25, getZ(), 1, 0.15, 0.1, 0.15, 0.01);
                        }
                        tryRoastOneRawFoodOnCampfire(level, p);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Cook one raw food / kelp on a lit campfire: consume the raw item from inventory, add the cooked
     * output and play a short crackle / smoke effect.
     */
    private void tryRoastOneRawFoodOnCampfire(ServerLevel level, BlockPos campfirePos) {
        for (Item[] pair : new Item[][] {
                {Items.BEEF, Items.COOKED_BEEF},
                {Items.PORKCHOP, Items.COOKED_PORKCHOP},
                {Items.CHICKEN, Items.COOKED_CHICKEN},
                {Items.MUTTON, Items.COOKED_MUTTON},
                {Items.RABBIT, Items.COOKED_RABBIT},
                {Items.SALMON, Items.COOKED_SALMON},
                {Items.COD, Items.COOKED_COD},
                {Items.POTATO, Items.BAKED_POTATO},
                {Items.KELP, Items.DRIED_KELP},
        }) {
            if (consumeOneItem(pair[0])) {
                addToInventory(new ItemStack(pair[1], 1));
                swingMainHand();
                level.playSound(null, campfirePos, SoundEvents.CAMPFIRE_CRACKLE, SoundSource.BLOCKS, 0.85F, 1.1F);
                level.sendParticles(ParticleTypes.SMOKE, campfirePos.getX() + 0.5, campfirePos.getY() + 0.65, campfirePos.getZ() + 0.5,
                        5, 0.18, 0.12, 0.18, 0.01);
                return;
            }
        }
    }

    /** Clears {@code OCCUPIED} on our bed head and exits sleep pose. */
    private void clearOccupiedBed(ServerLevel level) {
        if (occupiedBedHeadPos != null) {
            if (level != null && level.isLoaded(occupiedBedHeadPos)) {
                BlockState bs = level.getBlockState(occupiedBedHeadPos);
                if (bs.getBlock() instanceof BedBlock
                        && bs.hasProperty(BedBlock.OCCUPIED)
                        && bs.getValue(BedBlock.OCCUPIED)) {
                    // UPDATE_ALL notifies neighbours and sends the change to clients.
                    level.setBlock(occupiedBedHeadPos, bs.setValue(BedBlock.OCCUPIED, false), Block.UPDATE_ALL);
                }
            }
            occupiedBedHeadPos = null;
        }
        if (isSleeping()) {
            stopSleeping();
            refreshDimensions();
        }
    }

    /**
     * Returns the bed head we already occupy, if still valid, otherwise the nearest unoccupied
     * bed head found by a spiral search.
     */
    @Nullable
    private BlockPos findNearbyUnoccupiedBedHead(ServerLevel level) {
        if (occupiedBedHeadPos != null && level.isLoaded(occupiedBedHeadPos)) {
            BlockState cur = level.getBlockState(occupiedBedHeadPos);
            if (cur.getBlock() instanceof BedBlock && cur.hasProperty(BedBlock.PART)
                    && cur.getValue(BedBlock.PART) == BedPart.HEAD) {
                return occupiedBedHeadPos;
            }
        }
        return BotUtils.findBlockSpiral(level, this, 8, 3,
                st -> st.getBlock() instanceof BedBlock
                        && st.hasProperty(BedBlock.PART)
                        && st.getValue(BedBlock.PART) == BedPart.HEAD
                        && st.hasProperty(BedBlock.OCCUPIED)
                        && !st.getValue(BedBlock.OCCUPIED));
    }

    /**
     * Runs once per second; the owner must be sleeping in the same level within 20 blocks (400
     * squared) and the bot not aggressive.
     */
    private void tickOwnerSleepCompanion(ServerLevel level) {
        Player owner = getOwnerPlayer();
        if (owner != null && owner.level() == level && owner.isAlive()
                && owner.isSleeping() && !isAggressive()) {
            double dSq = distanceToSqr(owner);
            if (dSq <= 400) {
                // Survival: pathfind to a nearby bed and sleep in it.
                if (isSurvivalPlayerMode()) {
                    BlockPos bed = findNearbyUnoccupiedBedHead(level);
                    if (bed != null) {
                        double dSleepSq = distanceToSqr(Vec3.atCenterOf(bed));
                        // The bot walks until within 2.5 blocks of the bed, then lies down and
                        // marks the bed occupied.
                        if (dSleepSq > 6.25) { // ~2.5 blocks (squared)
                            getApexMover().moveTo(level, bed, 2.0, 1.15,
                                    ApexPathfinder.PathOptions.fromBot(this, 2.0, false, false, false));
                        } else {
                            getNavigation().stop();
                            getApexMover().stop();
                            setCrouching(false);
                            if (!isSleeping()) {
                                startSleeping(bed);
                                refreshDimensions();
                            }
                            BlockState bs = level.getBlockState(bed);
                            if (bs.getBlock() instanceof BedBlock && bs.hasProperty(BedBlock.OCCUPIED)
                                    && !bs.getValue(BedBlock.OCCUPIED)) {
                                level.setBlock(bed, bs.setValue(BedBlock.OCCUPIED, true), Block.UPDATE_ALL);
                            }
                            occupiedBedHeadPos = bed.immutable();
                            if (!wasCoSleepingWithOwner) {
                                wasCoSleepingWithOwner = true;
                                setSpeechBubble("🌙 Sleeping until morning...", 80);
                            }
                        }
                        return;
                    }
                }
                // Without a bed, or outside survival, it walks within 3.5 blocks of the owner and
                // sits; repeating every 20 ticks with 55-tick emotes keeps it seated.
                if (dSq > 12.25) {
                    getApexMover().moveToEntity(level, owner, 2.6, 1.12, false);
                } else {
                    getNavigation().stop();
                    getApexMover().stop();
                    triggerEmote(4, 55);
                    if (!wasCoSleepingWithOwner) {
                        wasCoSleepingWithOwner = true;
                        setSpeechBubble("🌙 Keeping night watch while you sleep!", 95);
                    }
                }
                return;
            }
        }
        // When the owner wakes or leaves, the bed is freed; in daylight the bot greets the morning
        // and, outside survival, heals 3.
        if (wasCoSleepingWithOwner || isSleeping()) {
            clearOccupiedBed(level);
            wasCoSleepingWithOwner = false;
            if (level.isBrightOutside() && !isAggressive()) {
                if (!isSurvivalPlayerMode()) {
                    heal(3F);
                }
                setMood(Mood.HAPPY, 600);
                triggerEmote(1, 60);
                setSpeechBubble("☀ Good morning! Ready for adventure!", 110);
            }
        }
    }

    /**
     * Combat counters saved under CombatStats.
     */
    private int statKills = 0;

    private int statCrits = 0;

    private int statParries = 0;

    private int statArrows = 0;

    /**
     * Happy emotions last 800 ticks and add 1 relationship; angry, sad and worried last 400.
     */
    public void applyEmotionToMood(String emotion) {
        if (emotion == null || emotion.isEmpty()) return;
        switch (emotion.toUpperCase(Locale.ROOT)) {
            case "JOYFUL", "HAPPY", "EXCITED", "LAUGHING", "PROUD" -> { setMood(Mood.HAPPY, 20 * 40); changeRelationship(1); }
            case "ANGRY", "FIERCE", "URGENT" -> { setMood(Mood.ANGRY, 20 * 20); }
            case "SAD", "WORRIED" -> { setMood(Mood.SAD, 20 * 20); }
            default -> { }
        }
    }

    /**
     * Builds a one-line summary; hostiles are counted within 18 blocks of the bot's box.
     */
    public String buildLiveAiContextSummary(ServerLevel level) {
        String mode = isSurvivalPlayerMode() ? "Survival 1:1 Player" : "Creative Studio";
        String held = getMainHandItem().isEmpty() ? "Empty Hand" : getMainHandItem().getHoverName().getString();
        String biome = level.getBiome(blockPosition()).unwrapKey().map(k -> k.identifier().getPath()).orElse("plains");
        String weather = level.isThundering() ? "Thunderstorm" : level.isRaining() ? "Raining" : "Clear";
        String timeOfDay = level.isBrightOutside() ? "Day" : "Night";
        int hostiles = level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(18.0), e -> e instanceof Enemy && e.isAlive()).size();
        return String.format(Locale.ROOT, "Mode=%s | HP=%.0f/%.0f | Food=%d/20 | Lv=%d | Trait=%s | Mood=%s | Task=%s | Holding=%s | Pos=(%d,%d,%d) | Biome=%s | %s (%s) | NearbyHostiles=%d",
            mode, getHealth(), getMaxHealth(), getFood(), getBotLevel(), getTrait().name(), getMood().name(), getTaskName(), held, getBlockX(), getBlockY(), getBlockZ(), biome, timeOfDay, weather, hostiles);
    }

    /**
     * The 900-tick cooldown starts only when a request is actually sent; the owner must be in this
     * level within 48 blocks with reactive voice enabled.
     */
    public void triggerSituationalVoice(String momentDescription) {
        if (level().isClientSide() || momentDescription == null || momentDescription.isBlank()) return;
        if (situationalVoiceCooldown > 0) return;
        if (getOwnerPlayer() instanceof ServerPlayer sp && sp.isAlive() && sp.level() == level() && sp.distanceToSqr(this) <= 48*48 && RoamerEvents.isPlayerReactiveVoiceEnabled(sp)) {
            situationalVoiceCooldown = 900; // 45 seconds cooldown
            LanrerexNetwork.sendAiContextToOwner(sp, this, momentDescription, true);
        }
    }

    // ===================== CORE AI SYSTEM GETTERS/SETTERS =====================

    public Trait getTrait() {
        int traitOrdinal = Math.max(0, entityData.get(DATA_TRAIT));
        return Trait.values()[Math.min(traitOrdinal, Trait.values().length - 1)];
    }

    public void setTrait(Trait t) {
        entityData.set(DATA_TRAIT, t.ordinal());
    }

    public int getRelationship() {
        return entityData.get(DATA_RELATIONSHIP);
    }

    public void setRelationship(int r) {
        entityData.set(DATA_RELATIONSHIP, r);
    }

    public int getFood() {
        return entityData.get(DATA_FOOD);
    }

    /**
     * Every write is clamped to 0..20.
     */
    public void setFood(int f) {
        entityData.set(DATA_FOOD, Math.max(0, Math.min(20, f)));
    }

    /**
     * Never reports less than 1.
     */
    public int getBotLevel() {
        return Math.max(1, entityData.get(DATA_LEVEL));
    }

    /**
     * Never reports less than 0.
     */
    public int getXp() {
        return Math.max(0, entityData.get(DATA_XP));
    }

    // ===================== BRAIN, VISUALS, SKIN SYNC =====================

    public boolean isBrainEnabled() {
        return entityData.get(DATA_BRAIN_ENABLED);
    }

    /**
     * Disabling the brain stops running tasks unless a manual task is in control.
     */
    public void setBrainEnabled(boolean enabled) {
        entityData.set(DATA_BRAIN_ENABLED, enabled);
        if (!enabled && currentTask != null && !brain.isManualOverrideActive()) {
            stopAllTasks();
        }
    }

    public String getSkinTarget() {
        return entityData.get(DATA_SKIN_TARGET);
    }

    /**
     * A null target is stored as an empty string.
     */
    public void setSkinTarget(String target) {
        entityData.set(DATA_SKIN_TARGET, target == null ? "" : target);
    }

    /**
     * Reads clamp to 0..9 even if the stored value was set another way.
     */
    public int getSkinPreset() {
        return Math.max(0, Math.min(9, entityData.get(DATA_SKIN_PRESET)));
    }

    public void setSkinPreset(int idx) {
        entityData.set(DATA_SKIN_PRESET, Math.max(0, Math.min(9, idx)));
    }

    public int getArmModelMode() {
        return Math.max(0, Math.min(2, entityData.get(DATA_ARM_MODEL)));
    }

    /**
     * Writes clamp to 0..2.
     */
    public void setArmModelMode(int mode) {
        entityData.set(DATA_ARM_MODEL, Math.max(0, Math.min(2, mode)));
    }

    public byte getSkinPartsMask() {
        return entityData.get(DATA_SKIN_PARTS);
    }

    public void setSkinPartsMask(byte mask) {
        entityData.set(DATA_SKIN_PARTS, mask);
    }

    /**
     * Example: with the default mask 0x7F, SKIN_HAT is shown.
     */
    public boolean isSkinPartShown(byte flag) {
        return (getSkinPartsMask() & flag) != 0;
    }

    // -- Visual & Morph Preferences --
    public boolean isPlayerStyleNameTag() {
        return getNameTagMode() == 0;
    }

    /**
     * Chooses mode 0 or 1; mode 2 is only reached through setNameTagMode.
     */
    public void setPlayerStyleNameTag(boolean v) {
        entityData.set(DATA_PLAYER_NAME_STYLE, v);
        entityData.set(DATA_NAMETAG_MODE, v ? 0 : 1);
    }

    public int getRawNameTagMode() {
        return Mth.clamp(entityData.get(DATA_NAMETAG_MODE), 0, 2);
    }

    /**
     * Survival player mode always reports 0.
     */
    public int getNameTagMode() {
        // Survival player mode always uses the player-style name tag.
        if (isSurvivalPlayerMode()) return 0;
        return getRawNameTagMode();
    }

    /**
     * The name stays visible in survival player mode even with mode 2.
     */
    public void setNameTagMode(int mode) {
        int clamped = Mth.clamp(mode, 0, 2);
        // Mode 2 hides the custom name, except in survival player mode.
        entityData.set(DATA_NAMETAG_MODE, clamped);
        entityData.set(DATA_PLAYER_NAME_STYLE, clamped == 0);
        this.setCustomNameVisible(isSurvivalPlayerMode() || clamped != 2);
    }

    /**
     * The stored morph id, ignoring mode.
     */
    public String getRawMobMorphId() {
        String val = entityData.get(DATA_MOB_MORPH);
        return val == null ? "" : val;
    }

    /**
     * Empty in survival player mode.
     */
    public String getMobMorphId() {
        // Custom morphs apply only outside survival player mode.
        if (isSurvivalPlayerMode()) return "";
        return getRawMobMorphId();
    }

    /**
     * The id is normalized before it is stored and the box recomputed.
     */
    public void setMobMorphId(String morphId) {
        String clean = SurvivalParityLogic.normalizeMobMorphId(morphId);
        entityData.set(DATA_MOB_MORPH, clean);
        refreshDimensions();
    }

    /**
     * Reads the stored scale through NumericGuard with bounds 0.4 and 2.5 and 1.0 as the fallback
     * argument.
     */
    public float getRawCustomScale() {
        return NumericGuard.clampFinite(entityData.get(DATA_CUSTOM_SCALE), 0.4f, 2.5f, 1.0f);
    }

    /**
     * Survival player mode always uses 1.0.
     */
    public float getCustomScale() {
        if (isSurvivalPlayerMode()) return 1.0f;
        return getRawCustomScale();
    }

    /**
     * Writes through the same bounds and recomputes the box.
     */
    public void setCustomScale(float scale) {
        entityData.set(DATA_CUSTOM_SCALE, NumericGuard.clampFinite(scale, 0.4f, 2.5f, 1.0f));
        refreshDimensions();
    }

    /**
     * The stored hitbox choice, ignoring mode.
     */
    public boolean isRawMatchMobHitbox() {
        return entityData.get(DATA_MATCH_MOB_HITBOX);
    }

    public boolean isMatchMobHitbox() {
        // Creative custom morphs may adopt the morphed mob's hitbox; survival player mode never does.
        if (isSurvivalPlayerMode()) return false;
        return isRawMatchMobHitbox();
    }

    public void setMatchMobHitbox(boolean match) {
        entityData.set(DATA_MATCH_MOB_HITBOX, match);
        refreshDimensions(); // Trigger physically visual bounding box updates
    }

    /**
     * Stored multiplier read with bounds 0.5 and 1.8 and fallback 1.0.
     */
    public float getRawMoveSpeedMultiplier() {
        return NumericGuard.clampFinite(entityData.get(DATA_MOVE_SPEED_MULT), 0.5f, 1.8f, 1.0f);
    }

    public float getMoveSpeedMultiplier() {
        // Survival player mode ignores the creative speed multiplier.
        if (isSurvivalPlayerMode()) return 1.0f;
        return getRawMoveSpeedMultiplier();
    }

    public void setMoveSpeedMultiplier(float mult) {
        entityData.set(DATA_MOVE_SPEED_MULT, NumericGuard.clampFinite(mult, 0.5f, 1.8f, 1.0f));
    }

    // -- Functional Creative Attribute Getters & Setters --
    public float getFollowDistance() {
        return NumericGuard.clampFinite(entityData.get(DATA_FOLLOW_DIST), 1.5f, 12.0f, 3.5f);
    }

    public void setFollowDistance(float dist) {
        entityData.set(DATA_FOLLOW_DIST, NumericGuard.clampFinite(dist, 1.5f, 12.0f, 3.5f));
    }

    /**
     * Clamps the stored ordinal into the enum.
     */
    public CombatStyle getCombatStyle() {
        CombatStyle[] values = CombatStyle.values();
        return values[Mth.clamp(entityData.get(DATA_COMBAT_STYLE), 0, values.length - 1)];
    }

    public void setCombatStyle(int ordinal) {
        CombatStyle[] values = CombatStyle.values();
        entityData.set(DATA_COMBAT_STYLE, Mth.clamp(ordinal, 0, values.length - 1));
    }

    public int getAiFlags() {
        return entityData.get(DATA_AI_FLAGS);
    }

    /**
     * Only the low 16 bits are kept.
     */
    public void setAiFlags(int flags) {
        entityData.set(DATA_AI_FLAGS, flags & 0xFFFF); // 16 supported bit states
    }

    /**
     * Survival player mode reports the morph-abilities (256) and mob-sounds (128) bits as off
     * whatever is stored.
     */
    public boolean isAiFlagEnabled(int flag) {
        // Flags 256 and 128 are always off in survival player mode.
        if (isSurvivalPlayerMode() && (flag == 256 || flag == 128)) return false;
        return (getAiFlags() & flag) != 0;
    }

    /** Shared Inventory grants inventory trust to every player. */
    public boolean isSharedCoop() {
        return isAiFlagEnabled(2048);
    }

    /**
     * Turning sharing off closes the screen of a viewer who was only allowed in through sharing.
     */
    public void setSharedCoop(boolean shared) {
        int flags = getAiFlags();
        setAiFlags(shared ? flags | 0x800
            : flags & ~0x800);
        if (!shared && !level().isClientSide()) {
            ServerPlayer viewer = getActiveInventoryViewerPlayer();
            if (viewer != null && getOwnerUUID() != null && !isTrustedBy(viewer)) viewer.closeContainer();
        }
    }

    /** Toggles one explicit companion-inventory trust grant and reports the new state. */
    public boolean toggleTrustedPlayer(UUID uuid) {
        if (uuid == null) return false;
        if (trustedPlayers.contains(uuid)) {
            trustedPlayers.remove(uuid);
            if (!level().isClientSide()) {
                ServerPlayer viewer = getActiveInventoryViewerPlayer();
                if (viewer != null && uuid.equals(viewer.getUUID()) && getOwnerUUID() != null && !isTrustedBy(viewer)) viewer.closeContainer();
            }
            return false;
        }
        trustedPlayers.add(uuid);
        return true;
    }

    /** Read-only view of the explicitly trusted players. */
    public Set<UUID> getTrustedPlayers() {
        return Collections.unmodifiableSet(trustedPlayers);
    }

    /**
     * The owner, explicitly trusted players, every player while Shared Inventory is on, and
     * gamemasters may view and edit the inventory.
     */
    public boolean isTrustedBy(@Nullable Player player) {
        if (player == null) return false;
        UUID pid = player.getUUID();
        return pid.equals(getOwnerUUID()) || trustedPlayers.contains(pid) || isSharedCoop()
            || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Distributes surplus stacks to nearby players, keeping essential gear. */
    public int shareLootWithNearbyPlayers(Player requester) {
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return 0;
        if (activeInventoryMenu != null) activeInventoryMenu.syncToBot();

        boolean survivalMode = isSurvivalPlayerMode();
        List<Player> recipients = new ArrayList<>();
        for (Player p : sl.players()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            if (survivalMode) {
                if (p.level() == level()
                    && CompanionAccessPolicy.canAcceptRemoteItemTransfer(true, p.distanceToSqr(this))) {
                    recipients.add(p);
                }
            } else {
                // Players within 28 blocks of the bot or the requester, excluding the requester.
                boolean authorized = p.distanceToSqr(this) <= 28.0 * 28.0
                    || (requester != null && p.distanceToSqr(requester) <= 28.0 * 28.0);
                if (authorized && (requester == null || !p.getUUID().equals(requester.getUUID()))) recipients.add(p);
            }
        }
        if (!survivalMode && recipients.isEmpty() && requester != null && requester.isAlive()) recipients.add(requester);
        if (recipients.isEmpty()) {
            if (survivalMode) msgOwner("§eNo teammates within 6 blocks to share loot with!");
            return 0;
        }

        List<ItemStack> kept = new ArrayList<>();
        List<ItemStack> toShare = new ArrayList<>();
        boolean keptWeapon = false, keptPick = false, keptAxe = false;
        int keptFoodItems = 0;

        for (ItemStack stack : botInventory) {
            if (stack.isEmpty()) continue;
            Item item = stack.getItem();

            // Kept are the first sword or trident, pickaxe and axe, every armor piece, shield and
            // totem, and the first 8 food items in total.
            if (!keptWeapon && (BotUtils.isSword(stack) || item instanceof TridentItem)) {
                keptWeapon = true; kept.add(stack); continue;
            }
            if (!keptPick && BotUtils.isPickaxe(stack)) {
                keptPick = true; kept.add(stack); continue;
            }
            if (!keptAxe && item instanceof AxeItem) {
                keptAxe = true; kept.add(stack); continue;
            }
            if (BotUtils.isArmor(stack) || item instanceof ShieldItem || stack.is(Items.TOTEM_OF_UNDYING)) {
                kept.add(stack); continue;
            }
            if (stack.has(DataComponents.FOOD)) {
                if (keptFoodItems < 8) {
                    // Example: 20 bread as the first food keeps 8 and shares 12.
                    int keepAmt = Math.min(stack.getCount(), 8 - keptFoodItems);
                    ItemStack kCopy = stack.copy(); kCopy.setCount(keepAmt); kept.add(kCopy);
                    keptFoodItems += keepAmt;
                    int remAmt = stack.getCount() - keepAmt;
                    if (remAmt > 0) { ItemStack sCopy = stack.copy(); sCopy.setCount(remAmt); toShare.add(sCopy); }
                    continue;
                }
            }

            toShare.add(stack.copy());
        }

        if (toShare.isEmpty()) {
            msgOwner("§eNo surplus loot to share right now (essential gear preserved).");
            return 0;
        }

        // The bag is rebuilt from the kept copies before gifts go out.
        botInventory.clear();
        botInventory.addAll(kept);
        reconcileEquippedInternal();
        if (activeInventoryMenu != null) activeInventoryMenu.refreshFromBot();

        int sharedCount = 0;
        for (int i = 0; i < toShare.size(); i++) {
            // Stacks go round-robin, so 5 stacks among 2 players gives 3 and 2.
            Player recipient = recipients.get(i % recipients.size());
            ItemStack gift = toShare.get(i);
            if (survivalMode) {
                tossStackTowardPlayer(recipient, gift);
            } else if (!recipient.getInventory().add(gift)) {
                recipient.drop(gift, false);
            }
            sharedCount++;
        }

        this.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f, 1.15f);
        sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getEyeY(), getZ(), 10, 0.4, 0.4, 0.4, 0.05);
        msgOwner("§d✦ Shared " + sharedCount + " surplus stack(s) with " + recipients.size() + " player(s)!");
        return sharedCount;
    }

    public SquadRole getSquadRole() {
        SquadRole[] values = SquadRole.values();
        return values[Mth.clamp(entityData.get(DATA_SQUAD_ROLE), 0, values.length - 1)];
    }

    public void setSquadRole(int ordinal) {
        SquadRole[] values = SquadRole.values();
        entityData.set(DATA_SQUAD_ROLE, Mth.clamp(ordinal, 0, values.length - 1));
    }

    /**
     * Decodes the stored ordinal through SkillTier.byOrdinal.
     */
    public SkillTier getSkillTierSetting() {
        return SkillTier.byOrdinal(entityData.get(DATA_SKILL_TIER));
    }

    /**
     * The effective tier is resolved from the setting and the bot level.
     */
    public SkillTier getSkill() {
        return getSkillTierSetting().resolve(getBotLevel());
    }

    /**
     * Stores only an ordinal that SkillTier.byOrdinal accepts.
     */
    public void setSkillTier(int ordinal) {
        entityData.set(DATA_SKILL_TIER, SkillTier.byOrdinal(ordinal).ordinal());
    }

    // -- Statistics Tracking --
    public void recordKill()   { statKills++; }

    public void recordCrit()   { statCrits++; }

    public void recordParry()  { statParries++; }

    public void recordArrow()  { statArrows++; }

    public MorphAbilityEngine getMorphAbilities() { return morphAbilities; }

    public MobilityFormationEngine getMobilityEngine() { return mobilityEngine; }

    public boolean isInventoryMenuOpen() { return inventoryMenuOpen; }

    /**
     * Changes only the flag; the menu and viewer fields stay as they were.
     */
    public void setInventoryMenuOpen(boolean open) { this.inventoryMenuOpen = open; }

    /** Sets the fall-flying shared flag (bit 7) and updates the hitbox. */
    public void setElytraGliding(boolean gliding) {
        this.setSharedFlag(7, gliding);
        this.refreshDimensions();
    }

    /**
     * True while riding or gliding.
     */
    public boolean isInSpecialMobility() {
        return this.isPassenger() || this.isFallFlying();
    }

    /**
     * Formats the four counters for chat.
     */
    public String formatCombatStats() {
        return "§7Kills: §c" + statKills + " §7| Crits: §e" + statCrits + " §7| Parries: §b" + statParries + " §7| Arrows: §a" + statArrows;
    }

    // ═══ CONVENIENCE ACCESSORS (non-synced helpers) ════════════════════════

    public BotBrain         getBotBrain()  { return brain; }

    public Cortex130IQ      getCortex()    { return cortex; }

    public AdaptiveLearningEngine getLearning() { return learning; }

    /**
     * Empty when nothing is suspended.
     */
    public String getSuspendedTaskName() { return suspendedTask != null ? suspendedTask.getName() : ""; }

    public int    getQueuedTaskCount()   { return taskQueue.size(); }

    public BlockPos getHomePos()         { return homePos; }

    public void   setHomePos(BlockPos p) { this.homePos = p; }

    /**
     * Reads the synced flag, so it also works on clients.
     */
    public boolean isBusy()              { return entityData.get(DATA_BUSY); }

    public String getTaskName()          { return entityData.get(DATA_TASK_NAME); }

    public RoamerTask getCurrentTask()   { return currentTask; }

    /**
     * Reads the bot's own synced crouch flag.
     */
    public boolean isCrouching()         { return entityData.get(DATA_CROUCHING); }

    /**
     * Reports crouching as discrete, the state vanilla uses for sneaking players.
     */
    @Override public boolean isDiscrete()  { return isCrouching(); }

    /**
     * On the server a forced crouch from the executor cannot be cleared here; pose and box change
     * only when the flag really changes, and never while sleeping or gliding.
     */
    public void setCrouching(boolean b) {
        // On the server, while the mover forces a crouch, nothing else may clear the flag.
        if (!b && !level().isClientSide() && (apexMover != null && apexMover.isForceCrouching())) {
            b = true;
        }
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

    /**
     * Other entities can push the bot.
     */
    @Override public boolean isPushable()        { return true; }

    /**
     * Other entities never treat the bot as solid.
     */
    @Override public boolean canBeCollidedWith(@Nullable Entity entity) { return false; }

    /**
     * The bot never despawns from distance.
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
        tag.putByte   ("SkinPartsMask",       getSkinPartsMask());
        tag.putBoolean("PlayerStyleNameTag",  getRawNameTagMode() == 0);
        tag.putInt    ("NameTagMode",         getRawNameTagMode());
        tag.putString ("MobMorphId",          getRawMobMorphId());
        tag.putFloat  ("CustomScale",         getRawCustomScale());
        tag.putBoolean("MatchMobHitbox",      isRawMatchMobHitbox());
        tag.putFloat  ("MoveSpeedMult",       getRawMoveSpeedMultiplier());
        tag.putFloat  ("FollowDist",          getFollowDistance());
        tag.putInt    ("CombatStyle",         getCombatStyle().ordinal());
        tag.putInt    ("AiFlags",             getAiFlags());
        // Marks saves whose flags already include bits 8 to 10.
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
                // The patrol radius reuses the count key.
                tag.putInt   ("SavedTaskCount",  pt.getRadius());  // radius stored in count slot
            } else if (currentTask instanceof BeatGameTask bgt) {
                // Persist the current workflow phase so the bot resumes at that step.
                tag.putString("SavedTaskType",  "BEAT_GAME");
                tag.putString("SavedBeatPhase", bgt.getPhase().name());
            }
        }

        // Home & trusted players
        if (homePos != null) {
            tag.putInt("HomeX", homePos.getX());
            tag.putInt("HomeY", homePos.getY());
            tag.putInt("HomeZ", homePos.getZ());
        }
        if (!trustedPlayers.isEmpty()) {
            ListTag trustList = new ListTag();
            for (UUID tid : trustedPlayers)
                trustList.add(StringTag.valueOf(tid.toString()));
            tag.put("TrustedPlayers", trustList);
        }
        output.store("LanrerexData", CompoundTag.CODEC, tag);

        // The bag is stored as its own item list, skipping empty entries.
        ValueOutput.TypedOutputList<ItemStack> invOut = output.list("BotInventory", ItemStack.CODEC);
        for (ItemStack stack : botInventory) {
            if (!stack.isEmpty()) invOut.add(stack);
        }
        
        // Food being chewed has left the bag, so it is appended here and returns to the bag on
        // load.
        if (!activeEatStack.isEmpty()) {
            invOut.add(activeEatStack);
        }
    }

    @Override
    protected void readAdditionalSaveData(@NotNull ValueInput input) {
        super.readAdditionalSaveData(input);
        CompoundTag tag = input.read("LanrerexData", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        if (tag.contains("OwnerUUID"))   entityData.set(DATA_OWNER_UUID,   tag.getStringOr("OwnerUUID", ""));
        if (tag.contains("ProfileUUID")) entityData.set(DATA_PROFILE_UUID, tag.getStringOr("ProfileUUID", ""));
        if (tag.contains("Mood"))        entityData.set(DATA_MOOD,         tag.getIntOr("Mood", 0));
        if (tag.contains("Trait"))       entityData.set(DATA_TRAIT,        tag.getIntOr("Trait", 0));
        if (tag.contains("Relationship")) setRelationship(tag.getIntOr("Relationship", 10));
        if (tag.contains("Food"))        setFood(tag.getIntOr("Food", 20));
        if (tag.contains("FoodSaturation")) foodSaturation = NumericGuard.clampFinite(tag.getFloatOr("FoodSaturation", 5.0F), 0.0F, 20.0F, 5.0F);
        if (tag.contains("FoodExhaustion")) foodExhaustion = NumericGuard.clampFinite(tag.getFloatOr("FoodExhaustion", 0.0F), 0.0F, 40.0F, 0.0F);
        // The mode is set directly rather than through updateSurvivalPlayerMode, so loading does
        // not close menus or refund food.
        if (tag.contains("SurvivalPlayerMode")) entityData.set(DATA_SURVIVAL_PLAYER_MODE, tag.getBooleanOr("SurvivalPlayerMode", false));
        if (tag.contains("BotLevel"))    { int lvl = Math.max(1, tag.getIntOr("BotLevel", 1)); entityData.set(DATA_LEVEL, lvl); }
        if (tag.contains("BotXp"))       entityData.set(DATA_XP,           tag.getIntOr("BotXp", 0));
        if (tag.contains("BrainEnabled"))entityData.set(DATA_BRAIN_ENABLED,tag.getBooleanOr("BrainEnabled", true));
        if (tag.contains("SkinTarget"))  setSkinTarget(tag.getStringOr("SkinTarget", "OWNER"));
        if (tag.contains("SkinPreset"))  setSkinPreset(tag.getIntOr("SkinPreset", 0));
        if (tag.contains("ArmModelMode")) setArmModelMode(tag.getIntOr("ArmModelMode", 0));
        if (tag.contains("SkinPartsMask")) setSkinPartsMask(tag.getByteOr("SkinPartsMask", (byte) 0x7F));
        if (tag.contains("PlayerStyleNameTag")) setPlayerStyleNameTag(tag.getBooleanOr("PlayerStyleNameTag", true));
        // NameTagMode is applied after PlayerStyleNameTag and therefore wins when both are
        // present.
        if (tag.contains("NameTagMode")) setNameTagMode(tag.getIntOr("NameTagMode", 0));
        if (tag.contains("MobMorphId")) setMobMorphId(tag.getStringOr("MobMorphId", ""));
        if (tag.contains("CustomScale")) setCustomScale(tag.getFloatOr("CustomScale", 1.0f));
        if (tag.contains("MatchMobHitbox")) setMatchMobHitbox(tag.getBooleanOr("MatchMobHitbox", false));
        if (tag.contains("MoveSpeedMult")) setMoveSpeedMultiplier(tag.getFloatOr("MoveSpeedMult", 1.0f));
        if (tag.contains("FollowDist"))  setFollowDistance(tag.getFloatOr("FollowDist", 3.5f));
        if (tag.contains("CombatStyle")) setCombatStyle(tag.getIntOr("CombatStyle", 0));
        if (tag.contains("AiFlags")) {
            // Example: an older save holding 0x0FF without the V2 marker loads as 0x7FF.
            int loadedFlags = tag.getIntOr("AiFlags", 2047);
            // Saves from before AiFlagsV2 get bits 8-10 switched on
            if (!tag.contains("AiFlagsV2")) {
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
                case "GOTO"   -> pendingRestoredTask = Tasks.gotoPos(
                        new BlockPos(
                                tag.getIntOr("SavedTaskX", 0),
                                tag.getIntOr("SavedTaskY", 64),
                                tag.getIntOr("SavedTaskZ", 0)),
                        tag.getBooleanOr("SavedTaskSurface", false),
                        tag.getBooleanOr("SavedTaskTerraform", true));
                case "MINE"   -> {
                    MineTask.TargetOre ore = MineTask.TargetOre.ANY;
                    try { ore = MineTask.TargetOre.valueOf(tag.getStringOr("SavedTaskOre","ANY")); }
                    catch (Exception ignored) {}
                    int   cnt     = Math.max(1, tag.getIntOr("SavedTaskCount", 1));
                    // A mine task saved without the delivery key delivers to the owner.
                    boolean deliver = !tag.contains("SavedTaskDeliver")
                            || tag.getBooleanOr("SavedTaskDeliver", true);
                    pendingRestoredTask = new MineTask(ore, cnt, deliver);
                }
                case "CHOP"     -> pendingRestoredTask = Tasks.chop(Math.max(1, tag.getIntOr("SavedTaskCount", 1)));
                case "FARM"     -> pendingRestoredTask = Tasks.farm(Math.max(1, tag.getIntOr("SavedTaskCount", 1)));
                case "FISH"     -> pendingRestoredTask = Tasks.fish(Math.max(1, tag.getIntOr("SavedTaskCount", 1)));
                case "LIGHT_UP" -> pendingRestoredTask = Tasks.lightArea(Math.max(1, tag.getIntOr("SavedTaskCount", 1)));
                case "COOK"     -> pendingRestoredTask = Tasks.cook();
                // A restored patrol has a radius of at least 8, defaulting to 20.
                case "PATROL"   -> pendingRestoredTask = Tasks.patrol(Math.max(8, tag.getIntOr("SavedTaskCount", 20)));
                case "BEAT_GAME"-> {
                    BeatGameTask.Phase ph =
                            BeatGameTask.Phase.CHOP_WOOD;
                    try { ph = BeatGameTask.Phase.valueOf(
                            tag.getStringOr("SavedBeatPhase", "CHOP_WOOD")); }
                    catch (Exception ignored) {}
                    pendingRestoredTask = new BeatGameTask(ph);
                }
                default -> {}
            }
        }
        // Restore home & trusted players
        if (tag.contains("HomeX")) homePos = new BlockPos(
                tag.getIntOr("HomeX", 0), tag.getIntOr("HomeY", 64), tag.getIntOr("HomeZ", 0));
        if (tag.contains("TrustedPlayers")) {
            // Unreadable UUID strings are skipped rather than failing the load.
            trustedPlayers.clear();
            ListTag trustList = tag.getListOrEmpty("TrustedPlayers");
            for (int i = 0; i < trustList.size(); i++) {
                try { String s = trustList.getStringOr(i, ""); if (!s.isEmpty()) trustedPlayers.add(UUID.fromString(s)); }
                catch (Exception ignored) {}
            }
        }

        ValueInput.TypedInputList<ItemStack> invIn = input.listOrEmpty("BotInventory", ItemStack.CODEC);
        // An empty or missing saved bag leaves the current bag unchanged; a non-empty one replaces
        // it and then gear is re-picked.
        if (!invIn.isEmpty()) {
            botInventory.clear();
            for (ItemStack itemstack : invIn) {
                if (!itemstack.isEmpty()) {
                    botInventory.add(itemstack.copy());
                }
            }
            syncArmorAndOffhand();
        }

        // Attributes follow the loaded mode and level, health is clamped to the new maximum, and
        // the box is recomputed.
        applyEffectiveAttributes();
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        refreshDimensions();
    }
}
