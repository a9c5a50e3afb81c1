package com.lanrerex.entity;
import com.lanrerex.ai.AdaptiveLearningEngine;
import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.Cortex130IQ;
import com.lanrerex.ai.SurvivalParityLogic;
import com.lanrerex.event.RoamerEvents;
import com.lanrerex.inventory.BotInventoryMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.gamerules.GameRules;
import org.jetbrains.annotations.Nullable;

// Numeric math delegated to SurvivalParityLogic
public class LanrerexEntity extends PathfinderMob {

    /**
     * Synced to clients so level and XP are visible there. Both are written only on the server in
     * addXp.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_XP =
            SynchedEntityData.defineId(LanrerexEntity.class, EntityDataSerializers.INT);

    private final Cortex130IQ cortex                            = new Cortex130IQ();
    private final AdaptiveLearningEngine learning              = new AdaptiveLearningEngine();
    /**
     * Internal inventory. It also holds copies of equipped armor and shields, whose damage is
     * mirrored from the equipment slots.
     */
    private final List<ItemStack> botInventory                 = new ArrayList<>();
    @Nullable
    private BotInventoryMenu activeInventoryMenu               = null;
    private UUID ownerUUID                                     = null;
    /**
     * In ticks. Set to 6000 after a second wind without a totem.
     */
    private int secondWindCooldown = 0;

    /**
     * The bot's own shield cooldown tracker, used only in survival mode.
     */
    private final ItemCooldowns itemCooldowns = new ItemCooldowns();

    public enum Mood   { NEUTRAL, HAPPY, SAD, ANGRY, FURIOUS, DEPRESSED, IN_LOVE }
    public enum Trait  { FRIENDLY, BRAVE, GREEDY, HOT_HEAD, LOYAL, HEROIC, CAREFUL, GRUMPY }

@Override
    protected void dropCustomDeathLoot(ServerLevel sl, DamageSource source, boolean recentlyHit) {
        // 0. Shut down any open inventory menu instantly to prevent ghost UI duping
        if (!level().isClientSide()) {
            // These run before any item is dropped, so no open menu or pending eat can act on
            // items that are being dropped or cleared.
            cancelSurvivalEatingRefund();
            closeActiveInventoryViewer(); // Safely unlinks the menu before item destruction
            clearOccupiedBed(sl);
            // Equipment is cleared before super drops loot, so worn items drop only through
            // botInventory and not twice.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                setItemSlot(slot, ItemStack.EMPTY); // Un-equip entity model items so only main internal stack drops
            }
        }

        super.dropCustomDeathLoot(sl, source, recentlyHit);
        
        // Everything below is server-only. The client still runs super.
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
                // Orbs are already awarded here, so the standard death XP is not given a second
                // time.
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

        // Only reached outside survival, or in survival with keepInventory on.
        if (botInventory.isEmpty()) return;

        // If the owner is online and alive, transfer items directly to their inventory.
        if (owner != null && owner.isAlive()) {
            int rescued = 0;
            for (ItemStack stack : botInventory) {
                if (stack.isEmpty()) continue;
                net.minecraft.world.item.ItemStack copy = stack.copy();
                // A stack that does not fit is dropped at the owner instead. It still counts as
                // rescued.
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

    private boolean consumeHeldTotemSurvival() {
        boolean inMain = getMainHandItem().is(Items.TOTEM_OF_UNDYING);
        boolean inOff  = getOffhandItem().is(Items.TOTEM_OF_UNDYING);
        if (!inMain && !inOff) return false;
        // Runs only if a totem is actually held. consumeOneItem is tried first, and a hand stack
        // is shrunk only when it returns false. The offhand is used before the main hand.
        if (consumeOneItem(Items.TOTEM_OF_UNDYING)) return true;
        if (inOff) {
            // The stack is shrunk on a copy and the slot is reassigned, so an emptied hand becomes
            // ItemStack.EMPTY.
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
        // Client side, non-survival mode and non-positive damage cause no armor wear.
        if (level().isClientSide() || !isSurvivalPlayerMode() || damage <= 0.0F) return;

        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) {
            return;
        }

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
            // Pieces with a DAMAGE_RESISTANT component covering this source take no wear.
            if (dr != null && dr.isResistantTo(source)) continue;

            // Keep internal bot inventory synced with equipped armor damages
            ItemStack prevSnapshot = armor.copy();
            // Snapshot before wearing the piece: durability is a data component, so once it
            // changes the piece no longer matches its copy in botInventory and the sync below
            // could not find it.
            armor.hurtAndBreak(dmg, this, slot);
            syncDamagedEquipToInventory(prevSnapshot, armor);

            if (armor.isEmpty()) setItemSlot(slot, ItemStack.EMPTY);
            changed = true;
        }
        
        if (changed) {
            reconcileEquippedInternal();
            if (activeInventoryMenu != null) {
                // Push the worn or broken state back out so the open menu shows the new
                // durability.
                activeInventoryMenu.refreshFromBot(); // Prevents out-of-sync duplication overwrites
            }
        }
    }

    private void syncDamagedEquipToInventory(ItemStack beforeSnapshot, ItemStack afterStack) {
        for (int i = 0; i < botInventory.size(); i++) {
            ItemStack inv = botInventory.get(i);
            // Only the first internal stack matching the pre-hit snapshot is updated, and nothing
            // changes when none matches. A broken piece is removed from botInventory; otherwise
            // only its damage value is copied over.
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
        // A survival shield on cooldown does not block, even while it is raised.
        if (isSurvivalPlayerMode() && isUsingItem() && !getUseItem().isEmpty()
                && itemCooldowns.isOnCooldown(getUseItem())) return false;
        return super.isBlocking();
    }

    /** 100-tick shield cooldown after a breach by an axe or shield-disabling weapon. */
    public void disableShieldSurvival() {
        if (level().isClientSide() || !isSurvivalPlayerMode()) return;
        ItemStack off = getOffhandItem();
        if (off.getItem() instanceof net.minecraft.world.item.ShieldItem) {
            // 100 ticks is 5 seconds at 20 ticks per second. The pitch is randomized between 0.8
            // and 1.2.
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

            // Bots sharing the same non-null owner never damage each other.
            if (attacker instanceof LanrerexEntity ally && (myOwner != null && myOwner.equals(ally.getOwnerUUID()))) {
                return false; // Cancel allied friendly fire damage
            }
            // A trusted player's hit is ignored unless the player is sneaking, which lets an owner
            // strike deliberately.
            if (attacker instanceof net.minecraft.world.entity.player.Player p && (isTrustedBy(p) && !p.isShiftKeyDown())) {
                return false; // Cancel entity attack hits from trusted owner/player allies
            }
        }

        ItemStack offShield = getOffhandItem();
        // The cooldown only matters in survival. In other modes a held shield is always ready.
        boolean shieldReady = offShield.getItem() instanceof net.minecraft.world.item.ShieldItem
                && (!isSurvivalPlayerMode() || !itemCooldowns.isOnCooldown(offShield));

        // 2. Survival Shield Block / Parry
        if (!level().isClientSide() && amt > 0.0f && !src.is(DamageTypeTags.BYPASSES_SHIELD) && shieldReady && (isBlocking() || cortex.isActivelyParrying())) {
            net.minecraft.world.phys.Vec3 srcPos = src.getSourcePosition();

            // An active parry blocks from any direction. Otherwise the source must lie in front:
            // the horizontal dot product greater than 0 means within 90 degrees of facing.
            boolean frontBlocked = cortex.isActivelyParrying();
            if (!frontBlocked && srcPos != null) {
                net.minecraft.world.phys.Vec3 view = getViewVector(1.0F);
                net.minecraft.world.phys.Vec3 fromTarget = srcPos.subtract(position());
                net.minecraft.world.phys.Vec3 horiz = new net.minecraft.world.phys.Vec3(fromTarget.x, 0, fromTarget.z);
                // Skips normalizing a near-zero vector when the source is directly above, below or
                // inside the bot. A null source position blocks nothing unless parrying.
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

                // Only direct melee attackers are knocked back, never projectiles. A blocked hit
                // always deals no damage.
                if (!src.is(DamageTypeTags.IS_PROJECTILE) && src.getDirectEntity() instanceof LivingEntity attacker) {
                    attacker.knockback(0.45, getX() - attacker.getX(), getZ() - attacker.getZ());
                }
                return false;
            }
        }

        // Fatal-hit check. Damage that bypasses invulnerability cannot be saved by a totem or a
        // second wind.
        if (!level().isClientSide() && getHealth() - amt <= 0.0f && !src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            
            if (isSurvivalPlayerMode()) {
                if (consumeHeldTotemSurvival()) {
                    learning.onDamaged(this, src, amt, true);
                    // Survival totem: 1 HP, Regeneration II for 45 s, Absorption II for 5 s, Fire
                    // Resistance for 40 s.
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
                // A carried totem is consumed before a second wind is considered. The 6000-tick (5
                // minute) cooldown is only set when the second wind alone saves the bot.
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
        boolean flag = super.hurtServer(serverLevel, src, amt);
        if (flag && !level().isClientSide()) {
            // Only a hit that landed costs food or feeds learning. Health of 5 or less is reported
            // as critical.
            if (isSurvivalPlayerMode()) addFoodExhaustion(0.1f);
            learning.onDamaged(this, src, amt, getHealth() <= 5.0f);
        }

        // 3. - RELATIONSHIP UPDATE
        if (flag && src.getEntity() instanceof net.minecraft.world.entity.player.Player p) {
            // Any player other than the owner costs 20 relationship; the owner costs 5. A null
            // ownerUUID never matches, so every player counts as a non-owner.
            if (!p.getUUID().equals(ownerUUID)) {
                changeRelationship(-20);
            } else {
                changeRelationship(-5);
            }
            setMood(getTrait() == Trait.HOT_HEAD ? Mood.FURIOUS : Mood.ANGRY, 600);
        }

        return flag;
    }

    public void addXp(int amount) {
        if (amount <= 0 || level().isClientSide()) return;
        int curLevel = getBotLevel();
        if (curLevel >= 50) return;
        int totalXp = getXp() + amount;
        // Leftover XP carries into the next level. Example: level 1 with 60 XP gains 100, giving
        // 160; 160 - 65 = 95 at level 2; 95 - 90 = 5 at level 3, where 115 is needed, so 5 XP is
        // stored. Levels stop at 50, and any remainder left at the cap is still stored.
        while (curLevel < 50 && totalXp >= getXpNeededFor(curLevel)) {
            totalXp -= getXpNeededFor(curLevel);
            curLevel++;
            entityData.set(DATA_LEVEL, curLevel);
            applyLevelAttributes(curLevel);
            if (!isSurvivalPlayerMode()) {
                setHealth(getMaxHealth());
                playSound(SoundEvents.PLAYER_LEVELUP, 1f, 1f);
                if (level() instanceof net.minecraft.server.level.ServerLevel sl2) {
                    sl2.sendParticles(net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING,
                            getX(), getY() + 1.2, getZ(), 25, 0.4, 0.6, 0.4, 0.15);
                }
                msgOwner("§6Level Up! Now Level " + curLevel + "!");
            }
            setMood(Mood.HAPPY, 1200);
        }
        entityData.set(DATA_XP, totalXp);
    }

    /**
     * Cost to go from a level to the next one. Level 1 needs 65 and level 10 needs 290.
     */
    public static int getXpNeededFor(int level) { return 40 + level * 25; }

    public void applyEffectiveAttributes() {
        // In survival mode the level is ignored and fixed player-like base values are used
        // instead.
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
        // Clamped to 1 so a level of 0 cannot give negative increments. Level 1 gives 20 HP, 4.5
        // attack, 0 armor and 0.29 speed. The caps are reached at level 21 for HP (60), level 25
        // for attack (15), and level 41 for both armor (12) and speed (0.35).
        int level = Math.max(1, getBotLevel());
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
    private void applyLevelAttributes(int level) {
        applyEffectiveAttributes();
    }
}
