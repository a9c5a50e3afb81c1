package com.lanrerex.entity;
import com.lanrerex.ai.BotUtils;
import com.lanrerex.ai.MobilityFormationEngine;
import com.lanrerex.ai.MorphAbilityEngine;
import com.lanrerex.ai.SurvivalParityLogic;
import com.lanrerex.inventory.BotInventoryMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import org.jetbrains.annotations.Nullable;

public class LanrerexEntity extends PathfinderMob {
    /** Backing inventory. */
    private final List<ItemStack> botInventory = new ArrayList<>();

    /** True while the player has the bot inventory GUI open. */
    private boolean inventoryMenuOpen = false;

    /** The active BotInventoryMenu instance, null when no GUI is open. */
    @Nullable private BotInventoryMenu activeInventoryMenu = null;
    private final Random rng = new Random();

    // ====================================================================
    //  INVENTORY SERVER-SIDE HELPERS
    // ====================================================================

    /** Counts how many entries of {@link #botInventory} are backing worn/offhand items. */
    public int countBackedArmorAndOffhandSlots() {
        if (botInventory.isEmpty())
            return 0;
        // Each inventory entry may back only one equipped slot. Example: an identical helmet and
        // offhand item with one matching entry count as 1, not 2.
        boolean[] used = new boolean[botInventory.size()];
        int backedCount = 0;
        for (var slot : new EquipmentSlot[] { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET, EquipmentSlot.OFFHAND }) {
            ItemStack eq = getItemBySlot(slot);
            if (eq.isEmpty())
                continue;
            // A temporary wingman elytra is never stored in the inventory, so it backs no entry.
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
        int totalNonEmpty = 0;
        for (ItemStack s : botInventory) {
            if (!s.isEmpty())
                totalNonEmpty++;
        }
        // Worn and offhand items are also in the list, so they are subtracted to count only
        // backpack stacks.
        return Math.max(0, totalNonEmpty - countBackedArmorAndOffhandSlots());
    }

    /** Returns how many items of the given stack could be inserted into the backpack. */
    public int getInsertableCount(ItemStack incoming) {
        if (incoming == null || incoming.isEmpty())
            return 0;
        if (MobilityFormationEngine.isTempWingmanElytra(incoming))
            return 0;
        // Push pending GUI edits into the list first, so the counts match what the open menu
        // shows.
        if (activeInventoryMenu != null && !level().isClientSide()) {
            activeInventoryMenu.syncToBot();
        }
        int rem = incoming.getCount();
        // Partial stacks of the same item are filled first. Example: 20 incoming against a 60/64
        // stack leaves 16.
        for (ItemStack s : botInventory) {
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, incoming))
                continue;
            if (s.getCount() < s.getMaxStackSize()) {
                rem -= Math.min(rem, s.getMaxStackSize() - s.getCount());
            }
        }
        if (rem <= 0)
            return incoming.getCount();
        int nonArmorOffhandStacks = countNonArmorOffhandStacks();
        int freeSlots = SurvivalParityLogic.computeFreeBackpackSlots(nonArmorOffhandStacks,
                isSurvivalPlayerMode());
        // Each free slot takes one full stack of the incoming item. Example: 16 left and one free
        // 64-slot leaves 0.
        if (freeSlots > 0) {
            int extraCap = freeSlots * incoming.getMaxStackSize();
            rem = Math.max(0, rem - extraCap);
        }
        // The result is between 0 and the incoming count, because rem never goes below zero.
        return incoming.getCount() - rem;
    }

    // ====================================================================
    //  MOVEMENT
    // ====================================================================
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        // No fall damage while gliding.
        if (isFallFlying())
            return false;
        String morph = getMobMorphId();
        // Morph fall immunity applies only with AI flag 256 set. Names are matched by substring,
        // so any id containing these words qualifies.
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
        // Jump exhaustion applies only server-side in survival mode: 0.2 sprinting, 0.05
        // otherwise.
        if (!level().isClientSide() && isSurvivalPlayerMode()) {
            addFoodExhaustion(isSprinting() ? 0.2f : 0.05f);
        }
    }



    // ====================================================================
    //  COMBAT
    // ====================================================================
    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // The passed level is ignored; the overload reads level() itself.
        return doHurtTarget(target, 0.0F);
    }

    public boolean doHurtTarget(Entity target) {
        return doHurtTarget(target, 0.0F);
    }

    /**
     * Performs a melee attack with damage accuracy and vanilla feedback.
     * @param extraCreativeDamage Optional additive damage used as crit stand-in in creative mode.
     */
    public boolean doHurtTarget(Entity target, float extraCreativeDamage) {
        // Off the server no attack is made.
        if (!(level() instanceof ServerLevel sl))
            return false;
        DamageSource src = damageSources().mobAttack(this);
        ItemStack weapon = getMainHandItem();

        // Creative mob: default behavior unless extra damage is given.
        if (!isSurvivalPlayerMode()) {
            // With no extra damage, creative attacks use the default behaviour.
            if (extraCreativeDamage <= 0.0F) {
                return super.doHurtTarget(sl, target);
            }
            // Extra damage is added before enchantment scaling, so enchantments modify the sum.
            float baseDmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) + extraCreativeDamage;
            float totalCreativeDmg = EnchantmentHelper.modifyDamage(sl, weapon, target, src, baseDmg);
            float knockback = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK);
            knockback = EnchantmentHelper.modifyKnockback(sl, weapon, target, src, knockback);

            int fireAspect = BotUtils.getEnchantLevel(weapon, Enchantments.FIRE_ASPECT);
            if (fireAspect > 0 && !target.isOnFire()) {
                // Burn time is 4 seconds per Fire Aspect level. It is set before the hit is
                // resolved, so a blocked hit can still ignite, and a burning target is not
                // re-ignited.
                target.igniteForSeconds(fireAspect * 4);
            }

            boolean hit = target.hurtServer(sl, src, totalCreativeDmg);
            if (hit) {
                // Knockback is applied at half strength along the attacker's yaw. The attacker
                // then keeps 60% horizontal speed and stops sprinting, so the sprint bonus lasts
                // only one hit.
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
        // The enchantment bonus is kept apart as the difference over base damage, so the 1.5x crit
        // below scales only the base. Example: base 7 and modified 9 give a bonus of 2; a crit
        // gives 10.5 + 2 = 12.5. Non-living targets get no bonus.
        float enchantDmg = 0.0F;
        if (target instanceof LivingEntity) {
            enchantDmg = Math.max(0.0F,
                    EnchantmentHelper.modifyDamage(sl, weapon, target, src, baseDmg) - baseDmg);
        }

        float knockback = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK);
        knockback = EnchantmentHelper.modifyKnockback(sl, weapon, target, src, knockback);
        boolean sprintKnockback = isSprinting();
        // Sprinting adds one level of knockback.
        if (sprintKnockback)
            knockback += 1.0F;

        // A crit needs a real downward fall and excludes sprinting, so a hit is either a crit or a
        // sprint knockback, never both.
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
            // Each landed survival hit adds 0.1 exhaustion.
            addFoodExhaustion(0.1f);
            // Wear and possibly break the held weapon.
            damageHeldWeaponSurvival();
        } else {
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
        // Digger tools wear twice as fast when used as weapons.
        int cost = BotUtils.isDiggerTool(main) ? 2 : 1;
        int unbreaking = BotUtils.getEnchantLevel(main, Enchantments.UNBREAKING);
        int effectiveDmg = 0;
        // Each durability point is rolled separately and lands with chance 1/(unbreaking+1).
        // Example: Unbreaking 3 means 25% per point, so a digger tool (cost 2) loses 0, 1 or 2.
        for (int i = 0; i < cost; i++) {
            if (unbreaking <= 0 || rng.nextInt(unbreaking + 1) == 0)
                effectiveDmg++;
        }
        if (effectiveDmg <= 0)
            return;

        // Keep GUI backing list canonical before mutating durability/removal.
        if (activeInventoryMenu != null)
            activeInventoryMenu.syncToBot();
        ItemStack matched = null;
        // The first matching entry is changed in place, so the inventory copy keeps the same
        // damage as the held item.
        for (ItemStack s : botInventory) {
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, main)) {
                matched = s;
                break;
            }
        }

        int nextDamage = main.getDamageValue() + effectiveDmg;
        // The weapon breaks once damage reaches its maximum. One item is taken from the backing
        // entry, and an emptied entry is removed.
        if (nextDamage >= main.getMaxDamage()) {
            playSound(SoundEvents.ITEM_BREAK.value(), 0.9F, 1.0F);
            if (matched != null) {
                matched.shrink(1);
                if (matched.isEmpty())
                    botInventory.remove(matched);
            }
            setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            // Re-equip only while the GUI is closed, so the hand does not change under the
            // player's edits.
            if (!inventoryMenuOpen)
                equipBestWeapon();
        } else {
            main.setDamageValue(nextDamage);
            setItemSlot(EquipmentSlot.MAINHAND, main);
            if (matched != null)
                matched.setDamageValue(nextDamage);
        }

        // Rebuild the open menu from the changed list so the GUI shows the new durability or
        // removal.
        if (activeInventoryMenu != null)
            activeInventoryMenu.refreshFromBot();
    }

    // ====================================================================
    //  SOUNDS
    // ====================================================================
    @Nullable
    private SoundEvent resolveMorphSound(String suffix) {
        String morph = getMobMorphId();
        // Morph sounds apply only with AI flag 128 set and a morph id that parses.
        if (morph.isEmpty() || !isAiFlagEnabled(128))
            return null;
        Identifier morphId = Identifier.tryParse(morph);
        if (morphId == null)
            return null;
        String path = morphId.getPath();
        // Fish and tadpole morphs skip the lookup, so their ambient sound falls back to the
        // default.
        if ("ambient".equals(suffix) && ("salmon".equals(path) || "cod".equals(path)
                || "tropical_fish".equals(path) || "pufferfish".equals(path) || "tadpole".equals(path)))
            return null;
        // Tries "<ns>:entity.<path>.<suffix>", then "<ns>:<path>.<suffix>". Example:
        // "minecraft:cow" with "hurt" looks up "minecraft:entity.cow.hurt" first.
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
        // Fallbacks are checked in order fire, drowning, freezing, then the plain hurt sound.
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

}
