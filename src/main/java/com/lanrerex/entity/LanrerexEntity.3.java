package com.lanrerex.entity;
import com.lanrerex.ai.AdaptiveLearningEngine;
import com.lanrerex.ai.BotBrain;
import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.Cortex130IQ;
import com.lanrerex.ai.MobilityFormationEngine;
import com.lanrerex.ai.MorphAbilityEngine;
import com.lanrerex.ai.RoamerTask;
import com.lanrerex.ai.path.ApexMoveExecutor;
import com.lanrerex.ai.tasks.AttackTask;
import com.lanrerex.ai.tasks.BodyguardTask;
import com.lanrerex.ai.tasks.FollowTask;
import com.lanrerex.inventory.BotInventoryMenu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ConsumableListener;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class LanrerexEntity extends PathfinderMob {

    // ── Synced data ───────────────────────────────────────────────────────────
    private static final EntityDataAccessor<String>  DATA_TASK_NAME  =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_BUSY       =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    /** True when the bot uses player-like hunger (its player is in survival). */
    private static final EntityDataAccessor<Boolean> DATA_SURVIVAL_PLAYER_MODE =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> DATA_SPEECH_BUBBLE =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_EMOTE_ID =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);

    // ── Core state ────────────────────────────────────────────────────────────
    private RoamerTask             currentTask  = null;
    /** Task shelved while a higher-priority brain task runs, resumed afterwards, or {@code null}. */
    private RoamerTask             suspendedTask = null;
    /** Local move executor. */
    private ApexMoveExecutor       apexMover;
    /** When set, the next tick will {@link #giveTask} this if no task is running. */
    private RoamerTask             pendingRestoredTask = null;

    // Brain — proposes tasks each tick while enabled
    private final BotBrain         brain     = new BotBrain();
    private final Cortex130IQ      cortex    = new Cortex130IQ();
    private final AdaptiveLearningEngine learning = new AdaptiveLearningEngine();
    private final MorphAbilityEngine morphAbilities = new MorphAbilityEngine();
    private final MobilityFormationEngine mobilityEngine = new MobilityFormationEngine();

    // Task queue (executed after current task)
    private final Queue<RoamerTask> taskQueue = new LinkedList<>();

    // Backpack stacks
    private final List<ItemStack> botInventory = new ArrayList<>();

    /**
     * While true, periodic gear sync is skipped and no weapon is re-equipped after eating.
     */
    private boolean inventoryMenuOpen = false;

    /** Live menu while a player has the bot inventory UI open. */
    @Nullable
    private BotInventoryMenu activeInventoryMenu = null;

    // Tuning / timers
    private int   moodTimer  = 0;
    private int   foodTimer  = 0;
    private float foodSaturation = 5.0F;
    private float foodExhaustion = 0.0F;
    /** Server-side food consumption animation. */
    private ItemStack activeEatStack = ItemStack.EMPTY;
    private int activeEatTicks = 0;
    /** Remaining ticks of the crouch-nod greeting. */
    private int crouchGreetTicks = 0;
    private boolean wasCrouchGreeting = false;
    private boolean wasMirroringOwnerCrouch = false;
    private double lastExhaustX = Double.NaN;
    private double lastExhaustZ = Double.NaN;
    private int   equipSyncTimer = 0;
    private int   secondWindCooldown = 0;
    /** Counts down until the speaking state is cleared (see {@link #setVoiceSpeakingState}). */
    private int   speakingExpireTicks = 0;
    /** Server-side debounce for situational voice lines. */
    private int   situationalVoiceCooldown = 0;
    /** Ticks until the speech bubble text is cleared. */
    private int   speechBubbleExpireTicks = 0;
    /** Ticks until the active emote is cleared. */
    private int   emoteExpireTicks = 0;

    private final ItemCooldowns itemCooldowns = new ItemCooldowns();

    /** Brief delay between XP orb pickups. */
    private int takeXpDelay = 0;

    private int lowFoodAlertCooldown = 0;
    private int survivalGreetCooldown = 0;
    private int bagFullNoticeCooldown = 0;

    private final Random rng = new Random();

    public enum Mood { NEUTRAL, HAPPY, SAD, ANGRY, FURIOUS, DEPRESSED, IN_LOVE }

    // ── Tick ──────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        if (!level().isClientSide()) {
            if (isNoAi()) {
                setNoAi(false);
            }
            ServerLevel preLevel = (ServerLevel) level();
            Player ownerSync = getOwnerPlayer();
            if (ownerSync != null) {
                updateSurvivalPlayerMode(!ownerSync.isCreative() && !ownerSync.isSpectator());
            } else if (getOwnerUUID() == null && (tickCount % 20) == 1) {
                Player near = preLevel.getNearestPlayer(this, 32);
                if (near != null && !near.isSpectator()) {
                    updateSurvivalPlayerMode(!near.isCreative());
                }
            }
            // Sprinting needs either a sprint request from the Apex mover or real horizontal
            // speed. In survival mode it also needs food above 6, the same threshold a vanilla
            // player needs to sprint.
            boolean movingFast = (getApexMover().wantsSprint() || getDeltaMovement().horizontalDistanceSqr() > 0.012)
                    && !isCrouching() && !isCurrentlyEatingFood()
                    && (!isSurvivalPlayerMode() || getFood() > 6);
            setSprinting(movingFast);
        }
        // Sprinting and the no-AI flag are settled before super.tick(), so this tick's movement
        // already uses them.
        super.tick();

        if (!level().isClientSide()) {
            ServerLevel level = (ServerLevel) level();

            // Hand over a restored task once the entity is ticking
            if (pendingRestoredTask != null) {
                RoamerTask t = pendingRestoredTask;
                // The pending slot is cleared before the hand-over so the task is never handed
                // over twice. If a task is already running, the restored task is dropped.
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
            // Pre-decrement-and-test fires exactly once, on the tick the counter reaches zero. A
            // counter already at 0 means no timer is running.
            if (speakingExpireTicks > 0 && --speakingExpireTicks == 0) {
                setVoiceSpeakingState(false, "", 0);
            }
            if (speechBubbleExpireTicks > 0 && --speechBubbleExpireTicks == 0) {
                entityData.set(DATA_SPEECH_BUBBLE, "");
            }
            if (emoteExpireTicks > 0 && --emoteExpireTicks == 0) {
                entityData.set(DATA_EMOTE_ID, 0);
            }
            if (getActiveEmote() == 4
                    && (isAggressive() || getDeltaMovement().horizontalDistanceSqr() > 0.005)) {
                triggerEmote(0, 0);
            }
            // The offsets keep these periodic jobs apart. Any tick with tickCount % 40 == 7 has
            // tickCount % 20 == 7, so it never lands on the sleep-companion tick (13) or the
            // survival-mode scan (1).
            if (tickCount % 40 == 7) {
                tickCozyCampfireRest(level);
            }
            if (tickCount % 20 == 13) {
                tickOwnerSleepCompanion(level);
            }

            updateSurvivalSwimmingPose();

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
            // The flag is written only when it changes.
            if (isAggressive() != shouldAggro) setAggressive(shouldAggro);

            // ── Food + Regen ───────────────────────────────────────────────────────
            if (isSurvivalPlayerMode()) {
                tickSurvivalFoodAndRegen(level);
            } else {
                tickFood();
                // Non-survival regen heals every 60 ticks while food is at least 14. For example,
                // a bot at level 5 heals 0.5 + 5 × 0.1 = 1.0 health per 60 ticks.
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
            if (isBrainEnabled()) {
                RoamerTask bt = brain.tick(level, this);
                if (bt != null) {
                    // Emergency, flee, eat and combat tasks may interrupt the current task
                    boolean isEmergencyMove  = bt instanceof BotBrain.EmergencyMoveTask;
                    boolean isFlee           = bt instanceof BotBrain.FleeTask;
                    // An eat task never replaces a running eat task, so eating does not restart
                    // itself every tick.
                    boolean isEat            = bt instanceof BotBrain.EatTask && !(currentTask instanceof BotBrain.EatTask);
                    boolean isCombatPreempt  = bt instanceof AttackTask && !(currentTask instanceof AttackTask)
                            && !(currentTask instanceof BodyguardTask) && !brain.isManualOverrideActive();

                    // A flee does not interrupt an emergency move. Eat and combat pre-emption give
                    // way to a manual override, and combat never pre-empts a bodyguard task.
                    boolean interrupt = (isEmergencyMove && !(currentTask instanceof BotBrain.EmergencyMoveTask))
                            || (isFlee && !(currentTask instanceof BotBrain.FleeTask)
                                && !(currentTask instanceof BotBrain.EmergencyMoveTask))
                            || (isEat && !brain.isManualOverrideActive())
                            || isCombatPreempt;

                    if (currentTask == null || interrupt) {
                        if (currentTask != null) {
                            // There is only one suspended slot. If it is occupied, or the current
                            // task cannot be resumed, the current task is cancelled outright.
                            if (isResumableTask(currentTask) && suspendedTask == null) {
                                suspendedTask = currentTask;
                                suspendedTask.onSuspend(level, this);
                            } else {
                                currentTask.cancel(this);
                            }
                        }
                        // A brain proposal that neither finds the bot idle nor interrupts is
                        // discarded, not queued.
                        currentTask = bt;
                        currentTask.start(level, this);
                    }
                }
            }

            // ── Active task ───────────────────────────────────────────────────
            if (currentTask != null) {
                entityData.set(DATA_BUSY, true);
                entityData.set(DATA_TASK_NAME, currentTask.getName());
                currentTask.tick(level, this);
                // The entity may have been removed during the task tick; nothing further may touch
                // it.
                if (isRemoved()) return; // removed during tick

                // Re-check currentTask for null (the task tick may have cleared it)
                if (currentTask != null && currentTask.isDone()) {
                    RoamerTask done = currentTask;
                    // currentTask is cleared before onComplete runs, so the bot has no active task
                    // during the callback.
                    currentTask = null;
                    done.onComplete(level, this);

                    // A suspended task takes precedence over the queue. If it finished while
                    // suspended, it is dropped and the queue is used instead.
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
                            entityData.set(DATA_BUSY, false);
                            entityData.set(DATA_TASK_NAME, isBrainEnabled() ? "brain" : "idle");
                            // The manual override ends only once the bot has nothing left to run.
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
            // A successful eat at 6 or below returns early and skips the sad mood. At exactly 6
            // with nothing to eat, the mood does not change either.
            if (toFood <= 6 && consumeOneEdible()) return;
            if (toFood <= 5) setMood(Mood.SAD, 600);
        }
    }

    public boolean isSurvivalPlayerMode() {
        // Returns false while entityData is still null.
        return entityData != null && entityData.get(DATA_SURVIVAL_PLAYER_MODE);
    }

    public void updateSurvivalPlayerMode(boolean survival) {
        if (entityData == null) return;
        boolean prev = isSurvivalPlayerMode();
        // The side effects below run only on a real switch between modes.
        if (prev == survival) return;
        entityData.set(DATA_SURVIVAL_PLAYER_MODE, survival);
        if (!level().isClientSide()) {
            closeActiveInventoryViewer();
            if (survival) {
                if (MobilityFormationEngine.isTempWingmanElytra(getItemBySlot(EquipmentSlot.CHEST))) {
                    mobilityEngine.stopElytraWingman(this);
                }
                setCustomNameVisible(true);
            } else {
                // Leaving survival mode puts the food being chewed back into the backpack.
                cancelSurvivalEatingRefund();
                setCustomNameVisible(getRawNameTagMode() != 2);
            }
            applyEffectiveAttributes();
            // Attributes may have just lowered max health, so current health is clamped to it.
            if (getHealth() > getMaxHealth()) {
                setHealth(getMaxHealth());
            }
        }
        refreshDimensions();
    }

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
        // Exhaustion is capped at 40. For example, 39.5 + 2 gives 40.
        foodExhaustion = Math.min(foodExhaustion + amount, 40F);
    }

    private void tickSurvivalMovementExhaustion() {
        if (!isSurvivalPlayerMode()) {
            // Outside survival mode the position is still tracked, so switching into survival does
            // not charge for distance travelled in the other mode.
            lastExhaustX = getX();
            lastExhaustZ = getZ();
            return;
        }
        // NaN means no position has been recorded yet; the first tick only records one.
        if (!Double.isNaN(lastExhaustX)) {
            double dx = getX() - lastExhaustX;
            double dz = getZ() - lastExhaustZ;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Sub-0.01 jitter and position jumps of 8 blocks or more between ticks add no
            // exhaustion, and neither does riding.
            if (dist > 0.01 && dist < 8.0 && !isPassenger()) {
                if (isSwimming() || isInWater()) {
                    addFoodExhaustion((float) dist * 0.01F);
                } else if (isSprinting() && onGround()) {
                    // Sprinting on the ground costs ten times the water rate: 0.1 per block
                    // against 0.01. For example, a 0.28-block sprint step adds 0.028.
                    addFoodExhaustion((float) dist * 0.1F);
                }
            }
        }
        lastExhaustX = getX();
        lastExhaustZ = getZ();
    }

    private void updateSurvivalSwimmingPose() {
        boolean shouldSwim = isInWater() && !isPassenger() && !isCrouching()
                && !isSleeping()
                && !isFallFlying()
                && (isSprinting() || isUnderWater() || apexMover != null && apexMover.isSwimmingPath());
        // The swimming flag is kept current even while sleeping, gliding or crouching, but the
        // pose is then left alone.
        if (isSwimming() != shouldSwim) setSwimming(shouldSwim);
        if (isSleeping() || isFallFlying() || isCrouching()) {
            return;
        }
        Pose desiredPose = shouldSwim ? Pose.SWIMMING : Pose.STANDING;
        if (getPose() != desiredPose) {
            setPose(desiredPose);
            // The hitbox is recomputed after a pose change.
            refreshDimensions();
        }
    }

    public ItemCooldowns getCooldowns() {
        return itemCooldowns;
    }

    /** False during the short delay after an XP orb pickup. */
    public boolean canTakeXpOrb() {
        return takeXpDelay <= 0;
    }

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
            // The pose flips every 3 ticks. Remaining counts 5, 4 and 3 give (n / 3) % 2 == 1, so
            // the bot crouches; 2, 1 and 0 give 0, so it stands.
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
        if (!isSurvivalPlayerMode()) {
            if (wasMirroringOwnerCrouch) {
                wasMirroringOwnerCrouch = false;
                this.setCrouching(false);
            }
            return;
        }
        // This returns without clearing wasMirroringOwnerCrouch, so mirroring state survives the
        // mover's override.
        if (apexMover != null && apexMover.isForceCrouching()) {
            // The Apex mover owns the crouch pose this tick.
            return;
        }
        boolean fighting = currentTask instanceof AttackTask
                || (getTarget() != null && getTarget().isAlive());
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
        // 100 is 10 blocks squared; mirroring stops beyond 10 blocks from the owner.
        if (owner == null || owner.level() != level() || !owner.isAlive() || distanceToSqr(owner) > 100D) {
            if (wasMirroringOwnerCrouch) {
                wasMirroringOwnerCrouch = false;
                this.setCrouching(false);
            }
            return;
        }
        boolean wantSneak = owner.isShiftKeyDown() && !owner.isFallFlying() && !owner.isPassenger();
        // This records whether the bot is crouching because of the owner, so later branches know
        // to stand it back up.
        wasMirroringOwnerCrouch = wantSneak;
        if (isCrouching() != wantSneak) {
            this.setCrouching(wantSneak);
        }
    }

    private void tickActiveEating(ServerLevel level) {
        if (activeEatTicks <= 0 || activeEatStack.isEmpty()) return;
        // Any change to the main hand mid-eat is undone by re-equipping a copy of the food.
        if (!ItemStack.isSameItemSameComponents(getMainHandItem(), activeEatStack)) {
            setItemSlot(EquipmentSlot.MAINHAND, activeEatStack.copy());
        }
        if (!isUsingItem() || getUsedItemHand() != InteractionHand.MAIN_HAND) {
            startUsingItem(InteractionHand.MAIN_HAND);
        }
        // Particles and sound come every 4 ticks. Volume is 0.5 or 1.0, and pitch lies in 0.8–1.2.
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
            // The stack is detached before effects run, so isCurrentlyEatingFood() is already
            // false during them.
            activeEatStack = ItemStack.EMPTY;
            activeEatTicks = 0;
            stopUsingItem();
            FoodProperties fp = finishedFood.get(DataComponents.FOOD);
            // Food without a FOOD component falls back to 4 nutrition and 3.2 saturation.
            int nutrition = fp != null ? fp.nutrition() : 4;
            float satGain = fp != null ? fp.saturation() : 3.2f;
            setFood(Math.min(20, getFood() + nutrition));
            // Saturation may not exceed food. For example, food 18 with 16 + 3.2 saturation gives
            // 18.
            foodSaturation = Math.min(getFood(), foodSaturation + satGain);
            applyFoodConsumableEffects(finishedFood, true);
            playSound(SoundEvents.PLAYER_BURP, 0.5f, rng.nextFloat() * 0.1f + 0.9f);
            reconcileEquippedInternal();
            // While the inventory menu is open the weapon is not re-equipped; the open menu is
            // refreshed instead.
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
                        // FoodProperties is skipped here because nutrition and saturation were
                        // already applied by hand.
                        if (!(l instanceof FoodProperties)) l.onConsume(level(), this, foodStack, finCons);
                    });
            if (!level().isClientSide()) {
                for (var ce : finCons.onConsumeEffects()) {
                    ce.apply(level(), foodStack, this);
                }
            }
        }
        if (foodStack.is(Items.HONEY_BOTTLE)) {
            this.removeEffect(MobEffects.POISON);
        }
        if (refundRemainder) {
            var rem = foodStack.get(DataComponents.USE_REMAINDER);
            // The refund looks first at the use-remainder component, then gives a bowl for the
            // listed stews and a glass bottle for honey. Otherwise nothing is refunded.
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

    private void cancelSurvivalEatingRefund() {
        if (activeEatStack.isEmpty()) return;
        // A copy is refunded, since activeEatStack is about to be replaced.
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
        // A call made mid-eat reports success without taking another item.
        if (isCurrentlyEatingFood()) {
            return true;
        }
        if (!level().isClientSide() && activeInventoryMenu != null) {
            // The open menu's contents are pushed into the backpack before searching, so items
            // moved in the UI are counted.
            activeInventoryMenu.syncToBot();
        }
        Iterator<ItemStack> it = botInventory.iterator();
        while (it.hasNext()) {
            ItemStack s = it.next();
            // Only stacks of the requested item that carry a FOOD component qualify.
            if (!s.isEmpty() && s.is(targetItem) && s.has(DataComponents.FOOD)) {
                ItemStack one = s.copy();
                one.setCount(1);
                // Exactly one item is split off; an emptied stack is removed through the iterator.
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
}
