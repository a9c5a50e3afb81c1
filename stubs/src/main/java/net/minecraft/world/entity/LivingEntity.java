// Stand-in for Minecraft in this project: an entity with health, attributes, effects and equipment.
package net.minecraft.world.entity;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class LivingEntity extends Entity {
    /** Items are held in use until stopped (the longest use, like a raised shield or drawn bow). */
    private static final int USE_DURATION = 72000;
    protected static final EntityDimensions SLEEPING_DIMENSIONS = EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F);

    public record Fallsounds(SoundEvent small, SoundEvent big) {
    }

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    public float yBodyRot;
    public float yHeadRot;
    public float yBodyRotO;
    public float yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float oAttackAnim;
    public float attackAnim;
    public int hurtDuration = 10;
    private int fallFlyTicks;
    private int arrowCount;
    private int stingerCount;
    public float xxa;
    public float yya;
    public float zza;
    private float speed;
    protected boolean jumping;
    private int noJumpDelay;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public int hurtTime;
    public int deathTime;
    public int invulnerableTime;
    protected boolean dead;
    private float lastHurt;
    @Nullable private LivingEntity lastHurtByMob;
    @Nullable private Player lastHurtByPlayer;
    protected int lastHurtByPlayerMemoryTime;
    @Nullable private Entity lastHurtMob;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable private InteractionHand usedItemHand;
    @Nullable private BlockPos sleepingPos;
    private boolean skipDropExperience;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.EMPTY);
        }
        this.yBodyRot = getYRot();
        this.yHeadRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.GRAVITY)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER);
    }

    /**
     * Declares no synced data in this stub, and health is a plain field; in Minecraft, health and
     * the living-entity flags are synced entity data sent to clients.
     */
    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    // ---- attributes and health ----
    public AttributeMap getAttributes() {
        return attributes;
    }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    /** The attribute's value with the modifiers of the item in each equipment slot, as the game applies them. */
    public double getAttributeValue(Holder<Attribute> attribute) {
        // This stub applies each worn item's attribute modifiers on every read; Minecraft adds
        // them to the attribute map when equipment changes and reads the map directly.
        double value = attributes.getValue(attribute);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot); // null while the entity is made: its slots are not set yet
            if (stack != null && !stack.isEmpty()) {
                value = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY)
                        .compute(attribute, value, slot);
            }
        }
        return attribute.value().sanitizeValue(value);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0F, getMaxHealth());
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        float h = getHealth();
        if (h > 0.0F) {
            setHealth(h + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public int getArmorValue() {
        return Mth.floor(getAttributeValue(Attributes.ARMOR));
    }

    // ---- effects ----
    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectInstance existing = activeEffects.get(effect.getEffect());
        if (existing == null) {
            activeEffects.put(effect.getEffect(), effect);
            effect.getEffect().value().onEffectStarted(this, effect.getAmplifier());
            return true;
        }
        return existing.update(effect);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    protected void tickEffects() {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        for (Holder<MobEffect> key : new ArrayList<>(activeEffects.keySet())) {
            MobEffectInstance inst = activeEffects.get(key);
            if (inst != null && !inst.tickServer(sl, this)) {
                activeEffects.remove(key);
            }
        }
    }

    // ---- equipment ----
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** The slot an item is worn in: its equippable slot, else the main hand. */
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        var equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable != null ? equippable.slot() : EquipmentSlot.MAINHAND;
    }

    public boolean isEquippableInSlot(ItemStack stack, EquipmentSlot slot) {
        var equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable == null) {
            return slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND;
        }
        return slot == equippable.slot();
    }

    public abstract HumanoidArm getMainArm();

    // ---- using items ----
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            this.useItem = stack;
            // Every item gets the same long use time in this stub, so food is held until stopped;
            // Minecraft takes the use time from the item, so eating finishes on its own.
            this.useItemRemaining = USE_DURATION;
            this.usedItemHand = hand;
        }
    }

    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
        this.useItemRemaining = 0;
        this.usedItemHand = null;
    }

    public boolean isUsingItem() {
        return usedItemHand != null && !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand != null ? usedItemHand : InteractionHand.MAIN_HAND;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? USE_DURATION - useItemRemaining : 0;
    }

    protected void updatingUsingItem() {
        if (isUsingItem()) {
            if (getItemInHand(getUsedItemHand()).getItem() != useItem.getItem()) {
                stopUsingItem();
            } else if (useItemRemaining > 0) {
                useItemRemaining--;
            }
        }
    }

    public boolean isBlocking() {
        // Counts as blocking from the first tick of use in this stub; in Minecraft a raised shield
        // only starts blocking after a short raise delay.
        return isUsingItem() && useItem.getItem() instanceof ShieldItem;
    }

    /** Returns the damage a raised shield takes off this hit (all of it when facing the source); a block wears the shield by one. */
    public float applyItemBlocking(ServerLevel level, DamageSource source, float amount) {
        if (amount <= 0.0F || !isBlocking() || source.is(DamageTypeTags.BYPASSES_SHIELD)) {
            return 0.0F;
        }
        Vec3 from = source.getSourcePosition();
        if (from != null) {
            Vec3 view = calculateViewVector(0.0F, getYHeadRot());
            Vec3 to = from.subtract(position());
            Vec3 flat = new Vec3(to.x, 0.0, to.z);
            if (flat.lengthSqr() > 1.0E-7 && flat.normalize().dot(view) >= 0.0) {
                // Wear is always one point in this stub; in Minecraft a shield's wear grows with
                // the damage it blocks.
                useItem.hurtAndBreak(1, this, getUsedItemHand() == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
                return amount;
            }
            return 0.0F;
        }
        return 0.0F;
    }

    /**
     * Only sets the swing fields in this stub: updateSelf is ignored and nothing is sent to other
     * players, while Minecraft's server side broadcasts the swing animation.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
        this.swinging = true;
        this.swingTime = 0;
        this.swingingArm = hand;
    }

    /**
     * Empty in this stub; Minecraft's take sends the item-pickup animation to nearby players.
     */
    public void take(Entity entity, int amount) {
    }

    public void onItemPickup(ItemEntity item) {
    }

    // ---- combat ----
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) {
            return false;
        }
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) {
            return false;
        }
        if (amount < 0.0F) {
            amount = 0.0F;
        }
        // The loader's damage event may veto the hit.
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) {
            return false;
        }
        float blocked = applyItemBlocking(level, source, amount);
        amount -= blocked;
        boolean fullHit = true;
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (amount <= lastHurt) {
                return false;
            }
            actuallyHurt(level, source, amount - lastHurt);
            lastHurt = amount;
            fullHit = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(level, source, amount);
            hurtTime = 10;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
        }
        if (attacker instanceof Player player) {
            lastHurtByPlayer = player;
            lastHurtByPlayerMemoryTime = 100;
        }
        if (fullHit && blocked <= 0.0F && source.getDirectEntity() != null && !source.is(DamageTypeTags.IS_EXPLOSION)) {
            Entity direct = source.getDirectEntity();
            knockback(0.4, direct.getX() - getX(), direct.getZ() - getZ());
        }
        if (isDeadOrDying()) {
            die(source);
        }
        return !(blocked > 0.0F && amount <= 0.0F);
    }

    /** Armor, resistance, then the health loss itself. */
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        // This stub skips absorption hearts and the protection from armor enchantments, both of
        // which Minecraft applies before health is lost.
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            amount = CombatRules.getDamageAfterAbsorb(this, amount, source, getArmorValue(),
                    (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        }
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            amount = Math.max(0.0F, amount * (1.0F - 0.2F * (resistance.getAmplifier() + 1)));
        }
        if (amount > 0.0F) {
            setHealth(getHealth() - amount);
        }
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) {
            return;
        }
        Vec3 motion = getDeltaMovement();
        Vec3 dir = new Vec3(x, 0.0, z);
        if (dir.lengthSqr() < 1.0E-5) {
            return;
        }
        Vec3 push = dir.normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                motion.z / 2.0 - push.z);
        needsSync = true;
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        MobEffectInstance jump = getEffect(MobEffects.JUMP_BOOST);
        if (jump != null) {
            safe += jump.getAmplifier() + 1;
        }
        int damage = (int) Math.ceil((fallDistance - safe) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (damage <= 0 || !(level() instanceof ServerLevel sl)) {
            return false;
        }
        hurtServer(sl, source, damage);
        return true;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        dead = true;
        if (level() instanceof ServerLevel sl) {
            dropAllDeathLoot(sl, source);
            sl.broadcastEntityEvent(this, (byte) 3);
        }
        setPose(Pose.DYING);
        if (!level().isClientSide()) {
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // Drops no loot-table items or equipment in this stub; a death in Minecraft also drops the
        // entity's loot table and its equipment.
        boolean recentlyHit = lastHurtByPlayerMemoryTime > 0;
        dropCustomDeathLoot(level, source, recentlyHit);
        dropExperience(level, source.getEntity());
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected void dropExperience(ServerLevel level, @Nullable Entity killer) {
        if (!skipDropExperience && lastHurtByPlayer != null) {
            ExperienceOrb.award(level, position(), getExperienceReward(level, killer));
        }
    }

    public final int getExperienceReward(ServerLevel level, @Nullable Entity killer) {
        return getBaseExperienceReward(level);
    }

    protected int getBaseExperienceReward(ServerLevel level) {
        return 0;
    }

    public void skipDropExperience() {
        this.skipDropExperience = true;
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
    }

    @Nullable
    public LivingEntity getLastHurtMob() {
        return lastHurtMob instanceof LivingEntity l ? l : null;
    }

    public void setLastHurtMob(Entity entity) {
        this.lastHurtMob = entity;
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0) {
            return false;
        }
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType()
                == HitResult.Type.MISS;
    }

    // ---- sounds ----
    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        // All four sound getters return null in this stub; Minecraft's defaults are the generic
        // hurt, death, swim and splash sounds.
        return null;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        return null;
    }

    @Nullable
    protected SoundEvent getSwimSound() {
        return null;
    }

    @Nullable
    protected SoundEvent getSwimSplashSound() {
        return null;
    }

    public Fallsounds getFallSounds() {
        return new Fallsounds(SoundEvents.PLAYER_SMALL_FALL, SoundEvents.PLAYER_BIG_FALL);
    }

    // ---- size, pose, rotation ----
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return pose == Pose.SLEEPING ? SLEEPING_DIMENSIONS : getDefaultDimensions(pose);
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public boolean isFallFlying() {
        return getSharedFlag(FLAG_FALL_FLYING);
    }

    public int getFallFlyingTicks() {
        return fallFlyTicks;
    }

    /** Swing progress (0..1) between the last tick and this one. */
    public float getAttackAnim(float partialTick) {
        float delta = attackAnim - oAttackAnim;
        if (delta < 0.0F) {
            delta++;
        }
        return oAttackAnim + delta * partialTick;
    }

    // No riptide spin is simulated.
    public boolean isAutoSpinAttack() {
        return false;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public int getArrowCount() {
        return arrowCount;
    }

    public void setArrowCount(int count) {
        this.arrowCount = count;
    }

    public int getStingerCount() {
        return stingerCount;
    }

    public void setStingerCount(int count) {
        this.stingerCount = count;
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public void startSleeping(BlockPos pos) {
        if (isPassenger()) {
            stopRiding();
        }
        this.sleepingPos = pos.immutable();
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
    }

    public void stopSleeping() {
        if (sleepingPos != null) {
            BlockPos pos = sleepingPos;
            sleepingPos = null;
            setPose(Pose.STANDING);
            setPos(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5);
        }
    }

    // ---- movement ----
    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    protected float getJumpPower() {
        return (float) getAttributeValue(Attributes.JUMP_STRENGTH);
    }

    public void jumpFromGround() {
        float power = getJumpPower();
        MobEffectInstance boost = getEffect(MobEffects.JUMP_BOOST);
        if (boost != null) {
            power += 0.1F * (boost.getAmplifier() + 1);
        }
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x, Math.max(power, m.y), m.z);
        if (isSprinting()) {
            float rad = getYRot() * ((float) Math.PI / 180F);
            addDeltaMovement(new Vec3(-Mth.sin(rad) * 0.2, 0.0, Mth.cos(rad) * 0.2));
        }
        needsSync = true;
    }

    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        attackAnim = swinging ? swingTime / 6.0F : 0.0F;
        fallFlyTicks = isFallFlying() ? fallFlyTicks + 1 : 0;
        if (!isRemoved()) {
            aiStep();
        }
        // Limbs swing with the distance walked this tick.
        double dx = getX() - xo;
        double dz = getZ() - zo;
        float walked = (float) Math.sqrt(dx * dx + dz * dz);
        moveDist += walked;
        walkAnimation.update(Math.min(walked * 4.0F, 1.0F), 0.4F, 1.0F);
        yHeadRot = Mth.wrapDegrees(yHeadRot);
    }

    @Override
    public void baseTick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        oAttackAnim = attackAnim;
        super.baseTick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (lastHurtByPlayerMemoryTime > 0 && --lastHurtByPlayerMemoryTime == 0) {
            lastHurtByPlayer = null;
        }
        if (isAlive() && isUnderWater() && !hasEffect(MobEffects.WATER_BREATHING)) {
            setAirSupply(getAirSupply() - 1);
            if (getAirSupply() <= -20 && level() instanceof ServerLevel sl) {
                setAirSupply(0);
                hurtServer(sl, damageSources().drown(), 2.0F);
            }
        } else if (getAirSupply() < getMaxAirSupply()) {
            setAirSupply(Math.min(getMaxAirSupply(), getAirSupply() + 4));
        }
        if (isOnFire() && tickCount % 20 == 0 && level() instanceof ServerLevel sl) {
            hurtServer(sl, damageSources().onFire(), 1.0F);
        }
        tickEffects();
        if (isDeadOrDying()) {
            tickDeath();
        }
    }

    public void aiStep() {
        if (noJumpDelay > 0) {
            noJumpDelay--;
        }
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (!level().isClientSide()) {
            serverAiStep();
        }
        if (jumping && (isInWater() || isInLava())) {
            // Jumping in a fluid swims up.
            addDeltaMovement(new Vec3(0.0, 0.04, 0.0));
        } else if (jumping && onGround() && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        travel(new Vec3(xxa, yya, zza));
    }

    protected void serverAiStep() {
    }

    protected boolean isImmobile() {
        return isDeadOrDying() || isSleeping();
    }

    /** Plain walking physics: input acceleration, gravity, drag and block collisions; water and lava slow the mob. */
    public void travel(Vec3 input) {
        boolean water = isInWater();
        boolean lava = !water && isInLava();
        double gravity = getAttributeValue(Attributes.GRAVITY);
        if (getDeltaMovement().y <= 0.0 && hasEffect(MobEffects.SLOW_FALLING)) {
            gravity = Math.min(gravity, 0.01);
            resetFallDistance();
        }
        // Ground friction is fixed at 0.6 for every block in this stub; Minecraft uses the
        // friction of the block underfoot, so ice is slippery there and not here, and elytra
        // gliding is not handled.
        float friction = onGround() ? 0.6F * 0.91F : 0.91F;
        float accel = water || lava ? 0.02F : onGround() ? getSpeed() * (0.21600002F / (0.6F * 0.6F * 0.6F)) : 0.02F;
        moveRelative(accel, input);
        if (onClimbable()) {
            Vec3 m = getDeltaMovement();
            setDeltaMovement(Mth.clamp(m.x, -0.15, 0.15), Math.max(m.y, -0.15), Mth.clamp(m.z, -0.15, 0.15));
            resetFallDistance();
        }
        move(MoverType.SELF, getDeltaMovement());
        Vec3 m = getDeltaMovement();
        if ((horizontalCollision || jumping) && onClimbable()) {
            m = new Vec3(m.x, 0.2, m.z);
        }
        MobEffectInstance levitation = getEffect(MobEffects.LEVITATION);
        double y;
        if (levitation != null) {
            y = m.y + (0.05 * (levitation.getAmplifier() + 1) - m.y) * 0.2;
        } else if (water) {
            y = m.y * 0.8 - gravity / 4.0;
        } else if (lava) {
            y = m.y * 0.5 - gravity / 4.0;
        } else {
            y = (m.y - gravity) * 0.98;
        }
        float drag = water ? 0.8F : lava ? 0.5F : friction;
        setDeltaMovement(m.x * drag, y, m.z * drag);
    }

    public void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) {
            return;
        }
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(amount);
        float sin = Mth.sin(getYRot() * ((float) Math.PI / 180F));
        float cos = Mth.cos(getYRot() * ((float) Math.PI / 180F));
        addDeltaMovement(new Vec3(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin));
    }

    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator() && !onClimbable();
    }

    // ---- save / load ----
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // The saved layout is this stub's own (an item list plus a comma-joined string of slot
        // names, effects in a compound keyed by id); Minecraft stores these differently and also
        // saves attributes and absorption.
        output.putFloat("Health", health);
        output.putShort("HurtTime", (short) hurtTime);
        output.putShort("DeathTime", (short) deathTime);
        ValueOutput.TypedOutputList<ItemStack> gear = output.list("equipment", ItemStack.CODEC);
        List<String> slots = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = equipment.get(slot);
            if (!stack.isEmpty()) {
                gear.add(stack);
                slots.add(slot.getName());
            }
        }
        output.putString("equipment_slots", String.join(",", slots));
        CompoundTag effects = new CompoundTag();
        for (MobEffectInstance e : activeEffects.values()) {
            e.getEffect().unwrapKey().ifPresent(key -> {
                CompoundTag one = new CompoundTag();
                one.putInt("amplifier", e.getAmplifier());
                one.putInt("duration", e.getDuration());
                one.putBoolean("ambient", e.isAmbient());
                one.putBoolean("show_particles", e.isVisible());
                effects.put(key.identifier().toString(), one);
            });
        }
        output.store("active_effects", CompoundTag.CODEC, effects);
        if (sleepingPos != null) {
            output.putLong("sleeping_pos", sleepingPos.asLong());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        String[] slots = input.getStringOr("equipment_slots", "").split(",");
        int i = 0;
        for (ItemStack stack : input.listOrEmpty("equipment", ItemStack.CODEC)) {
            if (i < slots.length && !slots[i].isEmpty()) {
                setItemSlot(EquipmentSlot.byName(slots[i]), stack);
            }
            i++;
        }
        activeEffects.clear();
        CompoundTag effects = input.read("active_effects", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        for (String id : effects.keySet()) {
            Identifier rl = Identifier.tryParse(id);
            Optional<Holder.Reference<MobEffect>> effect = rl == null ? Optional.empty() : BuiltInRegistries.MOB_EFFECT.get(rl);
            if (effect.isPresent()) {
                CompoundTag one = effects.getCompoundOrEmpty(id);
                activeEffects.put(effect.get(), new MobEffectInstance(effect.get(), one.getIntOr("duration", 0),
                        one.getIntOr("amplifier", 0), one.getBooleanOr("ambient", false), one.getBooleanOr("show_particles", true)));
            }
        }
        hurtTime = input.getShortOr("HurtTime", (short) 0);
        deathTime = input.getShortOr("DeathTime", (short) 0);
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        long sleep = input.getLongOr("sleeping_pos", Long.MIN_VALUE);
        sleepingPos = sleep == Long.MIN_VALUE ? null : BlockPos.of(sleep);
    }
}
