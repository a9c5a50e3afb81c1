/*
 * Per-bot movement companion, ticked with the bot's level, that keeps a bot with its owner. When
 * the owner glides, it equips an elytra and steers the bot to a wing position, adding firework
 * effects. Outside survival player mode the elytra is a tagged temporary one; in survival it comes
 * from the inventory. When the owner rides, it boards the owner's vehicle or, for boats, spawns
 * and steers a tagged escort boat beside it. Between ticks the instance holds the escort boat, the
 * stashed chestplate, the temporary-elytra flag and the boost cooldown. The temporary elytra also
 * stores the chestplate it replaced in its custom data, so that chestplate can be recovered even
 * when the in-memory stash is empty.
 */
package com.lanrerex.ai;

import com.lanrerex.ai.tasks.BodyguardTask;
import com.lanrerex.ai.tasks.FollowTask;
import com.lanrerex.entity.LanrerexEntity;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

/**
 * Transport systems for Roamers:
 * - Boat escort (riding along with or sailing beside the owner's boat)
 * - Elytra wingman flight with firework boosts
 */
public final class MobilityFormationEngine {
    /**
     * Marks boats spawned here. tick ignores an owner vehicle that carries it, and
     * cleanupEscortBoat discards empty boats that carry it.
     */
    public static final String ESCORT_BOAT_TAG = "lanrerex_escort_boat";

    /**
     * Custom-data boolean that identifies elytra created by this class.
     */
    public static final String TAG_TEMP_WINGMAN_ELYTRA = "LanrerexTempWingman";
    /**
     * Custom-data key under which the replaced chestplate is serialized inside the temporary
     * elytra.
     */
    private static final String TAG_STASHED_CHESTPLATE = "StashedChestplate";

    /**
     * Null, empty, or untagged stacks give false; the flag is read from a copy of the custom data
     * and defaults to false.
     */
    public static boolean isTempWingmanElytra(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        net.minecraft.world.item.component.CustomData customData =
                stack.getOrDefault(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY);
        return !customData.isEmpty() && customData.copyTag().getBooleanOr(TAG_TEMP_WINGMAN_ELYTRA, false);
    }

    /**
     * Returns a copy of the in-memory stash when it is non-empty. Otherwise it decodes the stack
     * stored in a temporary elytra worn in the chest slot. A decode failure or an absent key gives
     * EMPTY.
     */
    public ItemStack peekStashedChestplate(LanrerexEntity bot) {
        if (!stashedChestplate.isEmpty()) return stashedChestplate.copy();
        ItemStack curChest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (isTempWingmanElytra(curChest)) {
            net.minecraft.world.item.component.CustomData customData =
                    curChest.getOrDefault(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY);
            CompoundTag tag = customData.copyTag();
            if (tag.contains(TAG_STASHED_CHESTPLATE)) {
                return tag.read(TAG_STASHED_CHESTPLATE, ItemStack.CODEC, bot.registryAccess().createSerializationContext(NbtOps.INSTANCE))
                        .orElse(ItemStack.EMPTY);
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Null, empty, or temporary-elytra input clears the stash, and any other stack is copied. If a
     * temporary elytra is worn, its stored copy is updated to match, so both restore paths in
     * stopElytraWingman agree.
     */
    public void updateStashedChestplate(LanrerexEntity bot, ItemStack newChest) {
        ItemStack clean = (newChest == null || newChest.isEmpty() || isTempWingmanElytra(newChest))
                ? ItemStack.EMPTY : newChest.copy();
        this.stashedChestplate = clean;
        ItemStack curChest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (isTempWingmanElytra(curChest)) {
            net.minecraft.world.item.component.CustomData.update(DataComponents.CUSTOM_DATA, curChest, tag -> {
                // Removing the key makes a later restore leave the chest slot empty.
                if (clean.isEmpty()) tag.remove(TAG_STASHED_CHESTPLATE);
                else tag.store(TAG_STASHED_CHESTPLATE, ItemStack.CODEC, bot.registryAccess().createSerializationContext(NbtOps.INSTANCE), clean);
            });
        }
    }

    /**
     * Null whenever this instance has no escort boat.
     */
    private AbstractBoat activeEscortBoat = null;
    private ItemStack stashedChestplate = ItemStack.EMPTY;
    private boolean temporaryElytraEquipped = false;
    /**
     * Ticks left before another firework boost may fire; it counts down at the start of every
     * tick, even while the feature is off.
     */
    private int fireworkBoostCooldown = 0;

    public void tick(ServerLevel level, LanrerexEntity bot) {
        if (fireworkBoostCooldown > 0) fireworkBoostCooldown--;

        // AI flag 1024 enables escort and wingman behaviour
        if (!bot.isAiFlagEnabled(1024)) {
            // With the feature off, both behaviours are torn down on every tick. Each teardown
            // acts only when there is state to undo.
            cleanupEscortBoat(bot);
            stopElytraWingman(bot);
            return;
        }

        Player owner = bot.getOwnerPlayer();
        // An owner in another level, or a dead owner, is treated like no owner.
        if (owner == null || owner.level() != level || !owner.isAlive()) {
            cleanupEscortBoat(bot);
            stopElytraWingman(bot);
            return;
        }

        // --- Elytra Wingman Flight ---
        if (owner.isFallFlying()) {
            // Gliding takes precedence over riding, so the bot leaves any vehicle and drops its
            // escort boat before flying.
            cleanupEscortBoat(bot);
            if (bot.isPassenger()) bot.stopRiding();
            tickElytraWingmanFlight(level, bot, owner);
            return;
        } else {
            // Once the owner lands, the elytra is removed only if the bot is gliding or still
            // wears the temporary one.
            if (bot.isFallFlying() || temporaryElytraEquipped) {
                stopElytraWingman(bot);
            }
        }

        // --- Boat Escort / Riding Logic ---
        if (!owner.isPassenger()) {
            if (bot.isPassenger()) bot.stopRiding();
            cleanupEscortBoat(bot);
            return;
        }

        Entity ownerVehicle = owner.getVehicle();
        // An owner sitting in an escort boat is skipped, so a bot never chases a boat spawned for
        // escorting.
        if (ownerVehicle == null || !ownerVehicle.isAlive() || ownerVehicle.entityTags().contains(ESCORT_BOAT_TAG)) {
            return;
        }

        if (bot.getVehicle() == ownerVehicle) {
            // Already sharing the owner's vehicle, the bot drops any escort boat and faces a spot
            // four blocks ahead in the owner's facing direction.
            cleanupEscortBoat(bot);
            BotUtils.facePos(bot, owner.blockPosition().relative(owner.getDirection(), 4));
            return;
        }

        // Squared distance, so the thresholds below are squared too: 24 blocks is 576 and 6 blocks
        // is 36.
        double distSq = bot.distanceToSqr(ownerVehicle);

        if (distSq <= 24.0 * 24.0) {
            // The inner re-check of the upper bound always holds here. Between 5 and 24 blocks the
            // bot paths toward the vehicle, but only while escorting.
            if (distSq > 5.0 * 5.0 && distSq <= 24.0 * 24.0 && isEscortingOwner(bot)) {
                bot.getNavigation().moveTo(ownerVehicle, 1.38);
            }
            // Within 6 blocks a mount is attempted, so at about 5.5 blocks (distSq 30) the bot
            // both paths and tries to board. A successful mount removes any escort boat.
            if (distSq <= 6.0 * 6.0 && bot.startRiding(ownerVehicle, false, true)) {
                cleanupEscortBoat(bot);
                bot.getNavigation().stop();
                return;
            }
        }

        // A separate escort boat is used only outside survival player mode, only for boats, and
        // only while the bot is in water or riding its escort boat, which clears its in-water state.
        if (!bot.isSurvivalPlayerMode() && ownerVehicle instanceof AbstractBoat
                && (bot.isInWater() || (activeEscortBoat != null && bot.getVehicle() == activeEscortBoat))
                && isEscortingOwner(bot)) {
            tickEscortBoat(level, bot, ownerVehicle);
        }
    }

    /**
     * A bot with no task counts as escorting, and so does the bodyguard squad role whatever the
     * current task is.
     */
    private static boolean isEscortingOwner(LanrerexEntity bot) {
        RoamerTask task = bot.getCurrentTask();
        return task == null
                || task instanceof FollowTask
                || task instanceof BodyguardTask
                || bot.getSquadRole() == LanrerexEntity.SquadRole.BODYGUARD;
    }

    private void tickEscortBoat(ServerLevel level, LanrerexEntity bot, Entity ownerBoat) {
        if (activeEscortBoat == null || !activeEscortBoat.isAlive()) {
            // Creation may return null, in which case nothing happens this tick.
            Boat boat = EntityType.OAK_BOAT.create(level, EntitySpawnReason.MOB_SUMMONED);
            if (boat == null) return;
            // The new boat appears 0.2 above the bot, tagged and facing the owner's yaw, and the
            // bot mounts it with both flags true.
            boat.setPos(bot.getX(), bot.getY() + 0.2, bot.getZ());
            boat.addTag(ESCORT_BOAT_TAG);
            boat.setYRot(ownerBoat.getYRot());
            level.addFreshEntity(boat);
            bot.startRiding(boat, true, true);
            activeEscortBoat = boat;
        } else if (bot.getVehicle() != activeEscortBoat) {
            // Remounts the existing escort boat if the bot has left it.
            bot.startRiding(activeEscortBoat, true, true);
        }

        // Forward comes from yaw alone (pitch 0), and right is forward turned a quarter in the
        // horizontal plane. For an owner at the origin with yaw 0, forward is (0,0,1), right is
        // (-1,0,0), and the target is (-3, y, -1.5): 1.5 behind and 3 to the side.
        Vec3 ownerFwd = Vec3.directionFromRotation(0, ownerBoat.getYRot());
        Vec3 right = new Vec3(-ownerFwd.z, 0, ownerFwd.x);
        Vec3 targetSpot = ownerBoat.position().subtract(ownerFwd.scale(1.5)).add(right.scale(3.0));

        Vec3 delta = targetSpot.subtract(activeEscortBoat.position());
        // Horizontal distance only; the boat keeps its own vertical velocity.
        double hDist = Math.sqrt(delta.x * delta.x + delta.z * delta.z);

        // Beyond 42 blocks the boat jumps to the target at the owner boat's height.
        if (hDist > 42.0) {
            activeEscortBoat.teleportTo(targetSpot.x, ownerBoat.getY(), targetSpot.z);
        } else if (hDist > 0.6) {
            // Speed is 0.14 per block, clamped to [0.08, 0.55]. A distance of 2 gives 0.28, and 10
            // gives 1.4, clamped to 0.55. At or below 0.6 blocks no steering is applied.
            double speed = Mth.clamp(hDist * 0.14, 0.08, 0.55);
            Vec3 vel = new Vec3(delta.x / hDist * speed, activeEscortBoat.getDeltaMovement().y, delta.z / hDist * speed);
            activeEscortBoat.setDeltaMovement(vel);
            // Converts the atan2 angle in radians to degrees (about 57.3 per radian) and subtracts
            // 90 to get the game's yaw.
            float yaw = (float) (Mth.atan2(vel.z, vel.x) * 57.2957763671875) - 90.0F;
            activeEscortBoat.setYRot(yaw);
            bot.setYRot(yaw);
            bot.setYHeadRot(yaw);
        }
    }

    public void cleanupEscortBoat(LanrerexEntity bot) {
        if (activeEscortBoat != null) {
            // The bot dismounts before the boat is discarded.
            if (bot.getVehicle() == activeEscortBoat) bot.stopRiding();
            if (activeEscortBoat.isAlive()) activeEscortBoat.discard();
            activeEscortBoat = null;
        }
        // Every 40 ticks, on ticks when cleanup runs, empty tagged boats within 16 blocks are
        // discarded, which catches escort boats this instance no longer references.
        if (bot.level() instanceof ServerLevel serverLevel && (bot.tickCount % 40 == 0)) {
            serverLevel.getEntitiesOfClass(AbstractBoat.class, bot.getBoundingBox().inflate(16.0),
                        b -> b.isAlive() && b.entityTags().contains(ESCORT_BOAT_TAG) && b.getPassengers().isEmpty())
                    .forEach(Entity::discard);
        }
    }

    private void tickElytraWingmanFlight(ServerLevel level, LanrerexEntity bot, Player owner) {
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (bot.isSurvivalPlayerMode()) {
            // Survival player mode never keeps the temporary elytra; it is swapped back and flight
            // is skipped this tick.
            if (isTempWingmanElytra(chest)) {
                stopElytraWingman(bot);
                return;
            }
            if (!BotUtils.isGliderUsable(chest)) {
                // Takes the first usable glider from the bot inventory and puts a copy of count
                // one in the chest slot.
                ItemStack realElytra = bot.getBotInventory().stream()
                        .filter(BotUtils::isGliderUsable)
                        .findFirst()
                        .orElse(ItemStack.EMPTY);
                if (realElytra.isEmpty()) {
                    // Without any usable glider, gliding stops and the bot does not fly.
                    if (bot.isFallFlying()) {
                        bot.setElytraGliding(false);
                    }
                    return;
                }
                ItemStack single = realElytra.copy();
                single.setCount(1);
                bot.setItemSlot(EquipmentSlot.CHEST, single);
                chest = single;
            }
        } else if (!BotUtils.isGlider(chest)) {
            // The replaced chestplate is kept both in the stash field and inside the new elytra's
            // custom data.
            stashedChestplate = chest.copy();
            ItemStack tempElytra = new ItemStack(Items.ELYTRA);
            ItemStack prevChest = chest.copy();
            net.minecraft.world.item.component.CustomData.update(DataComponents.CUSTOM_DATA, tempElytra, tag -> {
                tag.putBoolean(TAG_TEMP_WINGMAN_ELYTRA, true);
                if (!prevChest.isEmpty()) {
                    tag.store(TAG_STASHED_CHESTPLATE, ItemStack.CODEC, bot.registryAccess().createSerializationContext(NbtOps.INSTANCE), prevChest);
                }
            });
            bot.setItemSlot(EquipmentSlot.CHEST, tempElytra);
            temporaryElytraEquipped = true;
        }
        bot.getNavigation().stop();
        bot.resetFallDistance();
        double distSq = bot.distanceToSqr(owner);

        // Outside survival player mode, a bot more than 64 blocks away is teleported 4 blocks
        // behind the owner's look direction and 1.5 up.
        if (!bot.isSurvivalPlayerMode() && distSq > 64.0 * 64.0) {
            Vec3 back = owner.position().subtract(owner.getLookAngle().scale(4.0)).add(0, 1.5, 0);
            bot.teleportTo(back.x, back.y, back.z);
        }

        // --- Initial Boost Launch (Taking off from Ground) ---
        if (bot.onGround()) {
            // In survival player mode a boost needs one firework rocket. A boosted launch gives
            // 0.85 upward velocity and a plain one 0.42, and the cooldown is set to 25 either way.
            boolean canBoost = !bot.isSurvivalPlayerMode() || bot.consumeOneItem(Items.FIREWORK_ROCKET);
            bot.setDeltaMovement(bot.getDeltaMovement().x, canBoost ? 0.85 : 0.42, bot.getDeltaMovement().z);
            bot.needsSync = true;
            if (canBoost) triggerFireworkFX(level, bot);
            fireworkBoostCooldown = 25;
        }

        bot.setElytraGliding(true);

        Vec3 ownerLook = owner.getLookAngle();
        // Look crossed with up gives the owner's right: a look of (0,0,1) yields (-1,0,0). When
        // looking nearly straight up or down the vector stays short and unnormalized, so the wing
        // spot collapses toward the point behind the owner.
        Vec3 right = ownerLook.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() > 0.001) right = right.normalize();

        // 3.2 back along the full look vector (including its vertical part), 2.4 to the right and
        // 0.8 up.
        Vec3 wingSpot = owner.position()
                .subtract(ownerLook.scale(3.2))
                .add(right.scale(2.4))
                .add(0, 0.8, 0);

        Vec3 toWing = wingSpot.subtract(bot.position());
        double dist = toWing.length();

        // Accelerate to catch up with or maintain formation near player
        Vec3 desiredVel = owner.getDeltaMovement();
        // Beyond 0.4 blocks the desired velocity is 0.55 of the owner's velocity plus a push
        // toward the spot at 0.22 per block, clamped to [0.35, 1.85]. At 5 blocks that push is
        // 1.1, and at 10 it is 2.2, clamped to 1.85. Closer than that, the bot simply matches the
        // owner's velocity.
        if (dist > 0.4) {
            double catchupSpeed = Mth.clamp(dist * 0.22, 0.35, 1.85);
            desiredVel = desiredVel.scale(0.55).add(toWing.scale(catchupSpeed / dist));
        }

        // Smooth velocity transition
        Vec3 curVel = bot.getDeltaMovement();
        // Moves 32% of the way toward the desired velocity each tick.
        Vec3 blended = curVel.lerp(desiredVel, 0.32);
        bot.setDeltaMovement(blended);

        // Rotation is updated only when horizontal speed exceeds about 0.045, since the angle is
        // unstable near zero; pitch turns negative while climbing.
        if (blended.horizontalDistanceSqr() > 0.002) {
            float yaw = (float) (Mth.atan2(blended.z, blended.x) * 57.2957763671875) - 90.0F;
            float pitch = (float) (-Mth.atan2(blended.y, blended.horizontalDistance()) * 57.2957763671875);
            bot.setYRot(yaw);
            bot.yBodyRot = yaw;
            bot.setYHeadRot(yaw);
            bot.setXRot(pitch);
        }

        // --- Periodic Firework Boosts ---
        if (fireworkBoostCooldown <= 0 && (dist > 7.5 || blended.y > 0.15)) {
            boolean canBoost = !bot.isSurvivalPlayerMode() || bot.consumeOneItem(Items.FIREWORK_ROCKET);
            if (!canBoost) {
                fireworkBoostCooldown = 20;
            } else {
                fireworkBoostCooldown = 36;
                triggerFireworkFX(level, bot);
            }
        } else if (!bot.isSurvivalPlayerMode() && (bot.tickCount % 3 == 0)) {
            // Subtle thruster wake trail
            level.sendParticles(ParticleTypes.FIREWORK, bot.getX(), bot.getY() + 0.4, bot.getZ(), 1, 0.05, 0.05, 0.05, 0.01);
        }
    }

    private void triggerFireworkFX(ServerLevel level, LanrerexEntity bot) {
        // Play launch sound
        level.playSound(null, bot.blockPosition(), SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1.0f, 1.05f);
        // Spawn particle explosion burst
        level.sendParticles(ParticleTypes.FIREWORK, bot.getX(), bot.getY() + 0.5, bot.getZ(), 10, 0.15, 0.15, 0.15, 0.06);
    }

    /**
     * Acts only while the temporary flag is set or a temporary elytra is worn, so a real elytra in
     * survival stays equipped. The in-memory stash is preferred, with the copy stored in the
     * elytra's tag as the fallback, and an empty slot results when neither holds anything.
     */
    public void stopElytraWingman(LanrerexEntity bot) {
        bot.resetFallDistance();
        if (bot.isFallFlying()) {
            bot.setElytraGliding(false);
        }
        ItemStack curChest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (temporaryElytraEquipped || isTempWingmanElytra(curChest)) {
            temporaryElytraEquipped = false;
            ItemStack restored = stashedChestplate.copy();
            if (restored.isEmpty() && isTempWingmanElytra(curChest)) {
                net.minecraft.world.item.component.CustomData customData =
                        curChest.getOrDefault(DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY);
                CompoundTag tag = customData.copyTag();
                if (tag.contains(TAG_STASHED_CHESTPLATE)) {
                    restored = tag.read(TAG_STASHED_CHESTPLATE, ItemStack.CODEC, bot.registryAccess().createSerializationContext(NbtOps.INSTANCE))
                            .orElse(ItemStack.EMPTY);
                }
            }
            bot.setItemSlot(EquipmentSlot.CHEST, restored);
            stashedChestplate = ItemStack.EMPTY;
            bot.syncArmorAndOffhand();
        }
    }
}
