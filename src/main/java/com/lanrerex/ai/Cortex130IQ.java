/*
 * Runs a per-tick reflex layer for one bot entity. Each reflex handles one survival or support
 * concern: suffocation and traps, warden stealth and hazard dodging, fire dousing, fireball and
 * shield parries, emergency healing, water-bucket refills, aid drops to the owner, and a workshop
 * pass every 60 ticks that crafts, smelts and upgrades gear from inventory. The tick method steps
 * down the shared cooldown counters first, clears any temporary douse block, and then calls each
 * reflex in a fixed order. Several reflexes write lastReflexAction, so after a tick it holds
 * whichever one ran last. The temporary water or powder-snow position is shared between the douse
 * placers and the cleanup step.
 */
package com.lanrerex.ai;

import com.lanrerex.ai.path.ModdedWorldAdapter;
import com.lanrerex.ai.tasks.BuildHouseTask;
import com.lanrerex.ai.tasks.BuildSchemTask;
import com.lanrerex.ai.tasks.LumberjackTask;
import com.lanrerex.ai.tasks.Tasks;
import com.lanrerex.entity.LanrerexEntity;

import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Reflex layer: self-defense, entity-driven blocking, emergency healing,
 * owner aid drops, and workshop automation.
 */
public final class Cortex130IQ {
    /**
     * Scoreboard-style tag added to each item entity tossed to the owner, so the dropped stack can
     * be told apart from ordinary drops.
     */
    public static final String OWNER_GIFT_TAG = "lanrerex_gift_for_owner";

    /**
     * Single slot for the one temporary water or powder-snow block placed by a douse. While it is
     * set, tickFireDouseReflex places nothing new, so at most one such block exists at a time.
     */
    private BlockPos tempDouseWaterPos = null;
    /**
     * Ticks left before tickWaterScoopCleanup takes the douse block back. Each placer sets it to
     * 3.
     */
    private int tempDouseTimer = 0;
    /**
     * Remaining ticks to keep the offhand shield raised. A detected threat raises it to the
     * threat's hold length, and it counts down once no threat is seen. isActivelyParrying reports
     * it as non-zero.
     */
    private int shieldHoldTicks = 0;
    /**
     * Set to 360 ticks after each aid toss, so the owner gets at most one gift per 360 ticks.
     */
    private int ownerAidCooldown = 0;
    /**
     * Shared by honey, milk and the low-health heal: 35 ticks after a cure, 50 after a heal.
     */
    private int combatEatCooldown = 0;
    private int workshopTimer = 0;
    private int waterScoopCooldown = 0;
    /**
     * Human-readable label of the most recent reflex that fired. Reflexes overwrite it freely, so
     * it reflects whichever ran last in the tick.
     */
    private String lastReflexAction = "Standby";
    /**
     * Counts every item crafted by the workshop upgrade paths (shield, bucket, golden apple,
     * tools, armor).
     */
    private int craftUpgradeCount = 0;
    /**
     * parryRollTimer and parryRollOk form a shared dice roll. Every 10 ticks one random draw
     * decides whether all parries and blocks are allowed for that whole window.
     */
    private int parryRollTimer = 0;
    private boolean parryRollOk = true;
    private int potionCooldown = 0;
    /**
     * Ticks of forced crouching left after a warden was last seen. A scan refills it to 12.
     */
    private int wardenStealthTicks = 0;

    /**
     * Cooldowns are stepped before any reflex reads them. The douse cleanup runs before the
     * reflexes, so a block placed this tick survives until a later one. The workshop runs once
     * every 60 calls.
     */
    public void tick(ServerLevel level, LanrerexEntity bot) {
        if (ownerAidCooldown > 0) ownerAidCooldown--;
        if (combatEatCooldown > 0) combatEatCooldown--;
        if (waterScoopCooldown > 0) waterScoopCooldown--;
        if (potionCooldown > 0) potionCooldown--;

        // Pre-decrement makes the roll happen on the first call and then every 10th. For example,
        // with parryChance 0.6, about six in ten 10-tick windows permit parrying, and the rest
        // suppress both the fireball swat and the shield block.
        if (--parryRollTimer <= 0) {
            parryRollTimer = 10;
            parryRollOk = level.getRandom().nextFloat() < bot.getSkill().parryChance();
        }

        // Runs before the fire reflex so that a finished douse frees tempDouseWaterPos in time for
        // a new one in the same tick.
        tickWaterScoopCleanup(level, bot);

        // Survival reflexes
        tickSuffocationAndDrownReflex(level, bot);
        tickWardenStealthAndHazardSidestep(level, bot);

        tickFireDouseReflex(level, bot);
        tickProjectileAndBlastParry(level, bot);
        tickEmergencyCombatTriage(level, bot);
        tickOpportunisticWaterBucketFill(level, bot);
        tickOwnerSynergy(level, bot);

        if (++workshopTimer >= 60) {
            workshopTimer = 0;
            tickAutonomousWorkshop(level, bot);
        }
    }

    /**
     * True while shieldHoldTicks is positive, which covers the whole hold window after a block
     * began, even on ticks with no fresh threat.
     */
    public boolean isActivelyParrying() {
        return shieldHoldTicks > 0;
    }

    public String getLastReflexAction() {
        return lastReflexAction;
    }

    public int getCraftUpgradeCount() {
        return craftUpgradeCount;
    }

    /**
     * Takes back the temporary douse block once tempDouseTimer reaches zero. A placer sets the
     * timer to 3, and each tick decrements it first, so the block is collected on the third tick
     * after placement. The block is picked up through BucketPickup when possible, and an empty
     * bucket is turned back into a filled one. The position is cleared in every case, even when
     * the block was already gone or no bucket was left.
     */
    private void tickWaterScoopCleanup(ServerLevel level, LanrerexEntity bot) {
        if (tempDouseWaterPos == null) return;
        // Decrements before testing, so a timer of 3 reaches 0 on the third call.
        if (--tempDouseTimer > 0) return;
        var st = level.getBlockState(tempDouseWaterPos);
        if (st.getBlock() instanceof net.minecraft.world.level.block.BucketPickup pickup) {
            // A null player is passed because the bot is not a Player. The returned filled bucket
            // is only kept if an empty bucket could be consumed to pay for it.
            ItemStack filled = pickup.pickupBlock(null, level, tempDouseWaterPos, st);
            if (!filled.isEmpty() && bot.consumeOneItem(net.minecraft.world.item.Items.BUCKET)) {
                bot.addToInventory(filled);
            }
        } else if (st.is(Blocks.WATER)) {
            // UPDATE_ALL updates neighbours and sends the change to clients.
            level.setBlock(tempDouseWaterPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            if (bot.consumeOneItem(net.minecraft.world.item.Items.BUCKET)) {
                bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.WATER_BUCKET));
            }
        }
        // Cleared in every branch, so a douse block that was broken or replaced is simply
        // forgotten rather than retried.
        tempDouseWaterPos = null;
    }

    /**
     * Three independent checks run in one tick, and none returns early. A block at eye height is
     * broken when the bot is inside a wall. A cobweb or powder snow at the feet, or failing that
     * at the head, is harvested and freezing is reset. In water with low air, upward velocity is
     * added.
     */
    private void tickSuffocationAndDrownReflex(ServerLevel level, LanrerexEntity bot) {
        // 1. Smother/Suffocation Reflex
        if (bot.isInWall()) {
            // Uses the eye height rather than the feet, because isInWall concerns the head being
            // inside a block.
            BlockPos eyePos = BlockPos.containing(bot.getX(), bot.getEyeY(), bot.getZ());
            if (BotUtils.isBreakable(level, eyePos)) {
                BotUtils.harvestBlockToInventory(level, bot, eyePos);
                bot.swingMainHand();
                lastReflexAction = "Broke suffocating block";
            }
        }

        // 2. Web/Powder-Snow trap free reflex
        BlockPos feet = bot.blockPosition();
        BlockState feetState = level.getBlockState(feet);
        BlockState headState = level.getBlockState(feet.above());
        // The feet are checked first, and the head only when the feet are clear. That frees one
        // block per tick, so a bot stuck in both clears them over two ticks.
        if (feetState.is(Blocks.COBWEB) || feetState.is(Blocks.POWDER_SNOW)) {
            BotUtils.harvestBlockToInventory(level, bot, feet);
            bot.swingMainHand();
            bot.setTicksFrozen(0);
            lastReflexAction = "Escaped Cobweb/PowderSnow";
        } else if (headState.is(Blocks.COBWEB) || headState.is(Blocks.POWDER_SNOW)) {
            BotUtils.harvestBlockToInventory(level, bot, feet.above());
            bot.swingMainHand();
            bot.setTicksFrozen(0);
            lastReflexAction = "Escaped Cobweb/PowderSnow";
        }

        // 3. Oxygen Reflex
        if (bot.getAirSupply() <= 75 && bot.isInWater()) {
            Vec3 vel = bot.getDeltaMovement();
            bot.setDeltaMovement(vel.x, Math.max(vel.y, 0.14), vel.z);
            lastReflexAction = "Surfacing for oxygen";
        }
    }

    /**
     * Runs three reflexes in priority order. Warden crouching never ends the method. A cloud dodge
     * returns, so a hazard sidestep never competes with it in the same tick.
     */
    private void tickWardenStealthAndHazardSidestep(ServerLevel level, LanrerexEntity bot) {
        // 1. Warden silence stealth crouch
        if (bot.tickCount % 5 == 0) {
            List<Warden> wardens = level.getEntitiesOfClass(Warden.class,
                    bot.getBoundingBox().inflate(20), w -> w.isAlive() && w.getTarget() != bot);
            if (!wardens.isEmpty()) wardenStealthTicks = 12;
        }
        if (wardenStealthTicks > 0) {
            wardenStealthTicks--;
            bot.setCrouching(true);
            lastReflexAction = "Stealth Crouching (Warden)";
            // Crouching is released only on the tick the counter hits zero, and only if the mover
            // is not forcing a crouch itself.
            if (wardenStealthTicks == 0 && !bot.getApexMover().isForceCrouching()) {
                bot.setCrouching(false);
            }
        }

        // 2. Dragon Breath / Lingering Cloud Sidestep
        if (bot.tickCount % 3 == 0) {
            List<AreaEffectCloud> clouds = level.getEntitiesOfClass(AreaEffectCloud.class,
                    bot.getBoundingBox().inflate(1.2), c -> c.isAlive() && c.getOwner() != bot && isHarmfulCloud(c));
            if (!clouds.isEmpty()) {
                AreaEffectCloud cloud = clouds.get(0);
                double dx = bot.getX() - cloud.getX();
                double dz = bot.getZ() - cloud.getZ();
                double len = Math.hypot(dx, dz);
                double ux = len > 0.05 ? dx / len : 1.0;
                double uz = len > 0.05 ? dz / len : 0.0;
                double rad = cloud.getRadius() + 1.8;
                bot.getMoveControl().setWantedPosition(cloud.getX() + ux * rad, bot.getY(), cloud.getZ() + uz * rad, 1.35);
                lastReflexAction = "Dodging Lingering Cloud";
                bot.getLearning().recordSituationResolved();
                return;
            }
        }

        // 3. Spatial hazard sidestep
        if (bot.tickCount % 4 == 0 && !bot.isInSpecialMobility()) {
            BlockPos feet = bot.blockPosition();
            BlockState feetState = level.getBlockState(feet);
            BlockState floorState = level.getBlockState(feet.below());
            boolean onHazard = ModdedWorldAdapter.isHazardBlock(level, feet, feetState, bot)
                    || (floorState.is(Blocks.MAGMA_BLOCK) && !bot.isCrouching() && !bot.hasEffect(MobEffects.FIRE_RESISTANCE))
                    || ModdedWorldAdapter.isHazardBlock(level, feet.below(), floorState, bot);
            if (onHazard) {
                bot.getLearning().addSpatialHazard(feet, 35.0f);
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    BlockPos adj = feet.relative(d);
                    if (ModdedWorldAdapter.canStandOn(level, adj.below(), bot) && ModdedWorldAdapter.canStandAt(level, adj, bot)) {
                        if (!ModdedWorldAdapter.isHazardBlock(level, adj, level.getBlockState(adj), bot)
                                && !level.getBlockState(adj.below()).is(Blocks.MAGMA_BLOCK)) {
                            bot.getMoveControl().setWantedPosition(adj.getX() + 0.5, adj.getY(), adj.getZ() + 0.5, 1.25);
                            lastReflexAction = "Sidestepped Ground Hazard";
                            bot.getLearning().recordSituationResolved();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * A cloud is harmful if it carries dragon-breath particles, belongs to an Enemy, or has any
     * harmful-category effect in its potion contents. The contents are read by saving the cloud to
     * a tag and decoding the "potion_contents" entry. A decode failure falls back to empty
     * contents, which counts as harmless.
     */
    private static boolean isHarmfulCloud(AreaEffectCloud cloud) {
        if (cloud.getParticle().getType() == ParticleTypes.DRAGON_BREATH) return true;
        if (cloud.getOwner() instanceof Enemy) return true;
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, cloud.registryAccess());
        cloud.saveWithoutId(out);
        CompoundTag tag = out.buildResult();
        if (tag.contains("potion_contents")) {
            PotionContents contents = PotionContents.CODEC.parse(cloud.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag.get("potion_contents"))
                    .result()
                    .orElse(PotionContents.EMPTY);
            for (MobEffectInstance inst : contents.getAllEffects()) {
                if (inst.getEffect().value().getCategory() == net.minecraft.world.effect.MobEffectCategory.HARMFUL) return true;
            }
        }
        return false;
    }

    /**
     * Priority runs as follows. Drinking fire resistance comes first. In ultra-warm levels, powder
     * snow is used on the bot or the owner and the method always returns there, so the water path
     * is never reached. Elsewhere, water then powder snow at the bot's feet, then water at the
     * owner's feet. The owner is helped only within 5 blocks (distance squared 25), in the same
     * level, not in lava and without fire resistance.
     */
    private void tickFireDouseReflex(ServerLevel level, LanrerexEntity bot) {
        if (bot.isOnFire() || bot.isInLava()) {
            // Tried even in lava, unlike the douse paths, since placing a block there cannot help.
            if (!bot.hasEffect(MobEffects.FIRE_RESISTANCE) && tryDrinkPotion(bot, MobEffects.FIRE_RESISTANCE)) {
                bot.clearFire();
                bot.getLearning().recordSituationResolved();
                lastReflexAction = "Drank Fire Resistance";
                return;
            }
        }
        // Only one temporary douse block may be pending. While one exists, no douse of the bot or
        // owner is attempted, but the potion above still can be.
        if (tempDouseWaterPos != null) return;

        if (BotUtils.isUltraWarm(level)) {
            if (bot.isOnFire() && !bot.isInLava() && !bot.hasEffect(MobEffects.FIRE_RESISTANCE)) {
                if (deployTemporaryPowderSnow(level, bot, bot.blockPosition())) {
                    bot.clearFire();
                    bot.getLearning().recordSituationResolved();
                    lastReflexAction = "Nether Powder-Snow Douse";
                    return;
                }
            }
            Player netherOwner = bot.getOwnerPlayer();
            if (netherOwner != null && netherOwner.level() == level && netherOwner.isOnFire() && !netherOwner.isInLava()
                    && !netherOwner.hasEffect(MobEffects.FIRE_RESISTANCE)
                    && bot.distanceToSqr(netherOwner) <= 25.0) {
                if (deployTemporaryPowderSnow(level, bot, netherOwner.blockPosition())) {
                    netherOwner.clearFire();
                    bot.getLearning().recordSituationResolved();
                    lastReflexAction = "Nether-Extinguished Owner";
                    bot.msgOwner("§b❄ Extinguished Nether flames on you with Powder Snow!");
                }
            }
            return;
        }

        if (bot.isOnFire() && !bot.isInLava() && !bot.hasEffect(MobEffects.FIRE_RESISTANCE)) {
            BlockPos feet = bot.blockPosition();
            // Water is preferred, and powder snow is the fallback when no water bucket is held or
            // water cannot be placed.
            if (deployTemporaryWater(level, bot, feet) || deployTemporaryPowderSnow(level, bot, feet)) {
                bot.clearFire();
                bot.getLearning().recordSituationResolved();
                lastReflexAction = "Self Water-Douse";
                return;
            }
        }

        Player owner = bot.getOwnerPlayer();
        if (owner != null && owner.level() == level && owner.isOnFire() && !owner.isInLava()
                && !owner.hasEffect(MobEffects.FIRE_RESISTANCE)
                && bot.distanceToSqr(owner) <= 25.0) {
            BlockPos ownerFeet = owner.blockPosition();
            if (deployTemporaryWater(level, bot, ownerFeet)) {
                owner.clearFire();
                bot.getLearning().recordSituationResolved();
                lastReflexAction = "Extinguished Owner";
                bot.msgOwner("§b✦ Doused the flames on you with my water bucket!");
            }
        }
    }

    /**
     * The target must be air or replaceable and hold no fluid. One powder-snow bucket is traded
     * for an empty bucket before the block is set, so a missing bucket places nothing. The
     * position and a 3-tick timer are then handed to tickWaterScoopCleanup.
     */
    private boolean deployTemporaryPowderSnow(ServerLevel level, LanrerexEntity bot, BlockPos pos) {
        BlockState cur = level.getBlockState(pos);
        if ((!cur.isAir() && !cur.canBeReplaced()) || !cur.getFluidState().isEmpty()) return false;
        if (!bot.consumeOneItem(net.minecraft.world.item.Items.POWDER_SNOW_BUCKET)) return false;
        bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.BUCKET));
        level.setBlock(pos, Blocks.POWDER_SNOW.defaultBlockState(), Block.UPDATE_ALL);
        level.playSound(null, pos, net.minecraft.sounds.SoundEvents.BUCKET_EMPTY_POWDER_SNOW,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 1f);
        bot.swingMainHand();
        tempDouseWaterPos = pos.immutable();
        tempDouseTimer = 3;
        return true;
    }

    /**
     * Same contract as the powder-snow placer, but consumes a water bucket and places water.
     * Returning false leaves inventory and world untouched.
     */
    private boolean deployTemporaryWater(ServerLevel level, LanrerexEntity bot, BlockPos pos) {
        BlockState cur = level.getBlockState(pos);
        if ((!cur.isAir() && !cur.canBeReplaced()) || !cur.getFluidState().isEmpty()) return false;
        if (!bot.consumeOneItem(net.minecraft.world.item.Items.WATER_BUCKET)) return false;
        bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.BUCKET));
        level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
        level.playSound(null, pos, net.minecraft.sounds.SoundEvents.BUCKET_EMPTY,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 1f);
        bot.swingMainHand();
        tempDouseWaterPos = pos.immutable();
        tempDouseTimer = 3;
        return true;
    }

    /**
     * A ghast fireball within 4.2 blocks is swatted back toward its shooter's eyes when the parry
     * roll allows. Otherwise the offhand shield is raised against the first blockable threat
     * found, or the existing hold window counts down. Without a shield anywhere, any active
     * offhand block is cancelled at once.
     */
    private void tickProjectileAndBlastParry(ServerLevel level, LanrerexEntity bot) {
        List<LargeFireball> ghastBalls = level.getEntitiesOfClass(LargeFireball.class,
                bot.getBoundingBox().inflate(4.2), fb -> fb.isAlive() && fb.getOwner() != bot);
        if (!ghastBalls.isEmpty() && parryRollOk) {
            LargeFireball fb = ghastBalls.get(0);
            BotUtils.faceEntity(bot, fb);
            bot.swingMainHand();
            // With no owner, for example a fireball whose shooter is gone, it is sent along the
            // bot's own look direction instead.
            Vec3 reflectDir = fb.getOwner() != null
                    ? fb.getOwner().getEyePosition().subtract(fb.position()).normalize()
                    : bot.getLookAngle();
            // The damage call registers the hit, and the velocity set right after replaces
            // whatever direction the hit gave. Setting the bot as owner makes the next tick's
            // filter skip this fireball, so it is not swatted twice.
            fb.hurtServer(level, bot.damageSources().mobAttack(bot), 1.0F);
            fb.setDeltaMovement(reflectDir.scale(1.4));
            fb.setOwner(bot);
            level.playSound(null, bot.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS, 1f, 1.1f);
            lastReflexAction = "Deflected Ghast Fireball";
            bot.recordParry();
            bot.getLearning().recordSituationResolved();
            return;
        }

        boolean hasShield = bot.getOffhandItem().getItem() instanceof ShieldItem
                || BotUtils.hasItemOfType(bot, ShieldItem.class);
        if (!hasShield) {
            if (shieldHoldTicks > 0) {
                shieldHoldTicks = 0;
                if (bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.OFF_HAND) {
                    bot.stopUsingItem();
                }
            }
            return;
        }

        Vec3 botCenter = bot.position().add(0, bot.getBbHeight() * 0.55, 0);
        EntityThreat incoming = detectImminentBlockableThreat(level, bot, botCenter);

        if (incoming != null && parryRollOk) {
            // A shield held only in inventory is moved to the offhand by the sync. The second
            // check confirms the move before the item is used.
            if (!(bot.getOffhandItem().getItem() instanceof ShieldItem)) {
                bot.syncArmorAndOffhand();
            }
            if (bot.getOffhandItem().getItem() instanceof ShieldItem) {
                BotUtils.facePos(bot, BlockPos.containing(incoming.sourcePos));
                if (!bot.isUsingItem()) {
                    bot.startUsingItem(InteractionHand.OFF_HAND);
                }
                // Max keeps a longer earlier hold from being cut short by a shorter new threat.
                shieldHoldTicks = Math.max(shieldHoldTicks, incoming.holdTicks);
                lastReflexAction = incoming.reason;
                return;
            }
        }

        if (shieldHoldTicks > 0) {
            shieldHoldTicks--;
            if (shieldHoldTicks == 0 && bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.OFF_HAND) {
                bot.stopUsingItem();
            }
        }
    }

    /**
     * A threat to block: where to face, how many ticks to hold the shield, and the label written
     * to lastReflexAction.
     */
    private record EntityThreat(Vec3 sourcePos, int holdTicks, String reason) {}

    /**
     * Threats are checked in fixed order and the first match wins. First, any projectile within 15
     * blocks moving faster than 0.2 blocks per tick (speed squared above 0.04) whose heading
     * points at the bot's centre. Next, a creeper within 6 blocks more than 0.38 into its swell.
     * Last, a ranged monster aiming at the bot that has held its draw for at least the learned
     * lead ticks. Null means nothing to block.
     */
    private EntityThreat detectImminentBlockableThreat(ServerLevel level, LanrerexEntity bot, Vec3 botCenter) {
        List<Projectile> projectiles = level.getEntitiesOfClass(Projectile.class,
                bot.getBoundingBox().inflate(15), p -> p.isAlive() && p.getOwner() != bot
                        && p.getDeltaMovement().lengthSqr() > 0.04);

        for (Projectile p : projectiles) {
            Vec3 toBot = botCenter.subtract(p.position());
            double dist = toBot.length();
            // Skips projectiles essentially at the bot's centre, where normalising the offset
            // would divide by near zero.
            if (dist < 0.01) continue;
            Vec3 velNorm = p.getDeltaMovement().normalize();
            // Cosine of the angle between the projectile's heading and the line to the bot. Above
            // 0.78 means the heading lies within roughly 39 degrees of a direct hit.
            double alignment = toBot.scale(1.0 / dist).dot(velNorm);
            if (alignment > 0.78) {
                return new EntityThreat(p.position(), 8, "Parrying Projectile");
            }
        }

        List<Creeper> creepers = level.getEntitiesOfClass(Creeper.class,
                bot.getBoundingBox().inflate(6.0), c -> c.isAlive() && c.getSwelling(1.0f) > 0.38f);
        if (!creepers.isEmpty()) {
            Creeper c = creepers.get(0);
            return new EntityThreat(c.getEyePosition(), 10, "Blocking Creeper Blast");
        }

        int parryLead = bot.getLearning().getLearnedArcherParryTicks();
        List<Monster> archers = level.getEntitiesOfClass(Monster.class,
                bot.getBoundingBox().inflate(15.0),
                m -> m.isAlive() && m instanceof RangedAttackMob
                        && m.getTarget() == bot && m.isUsingItem()
                        && m.getTicksUsingItem() >= parryLead);
        if (!archers.isEmpty()) {
            Monster archer = archers.get(0);
            return new EntityThreat(archer.getEyePosition(), 9, "Pre-blocking Archer Shot");
        }

        return null;
    }

    /**
     * The totem check runs first and never returns. Then, off cooldown, honey cures poison, or
     * milk clears a lethal debuff, each returning. Finally a heal runs when health is at or below
     * the threshold fraction of max health. That fraction is the skill value plus a learned
     * per-target extra, capped at 0.82. For example, 0.5 plus 0.4 gives 0.9, capped to 0.82, so
     * with 20 max health the heal fires at 16.4 or below.
     */
    private void tickEmergencyCombatTriage(ServerLevel level, LanrerexEntity bot) {
        // Totem reflex: equip a totem in the offhand when HP is critical or falling
        if ((bot.getHealth() <= 8.0f || bot.fallDistance > 6.5) && BotUtils.hasItem(bot, net.minecraft.world.item.Items.TOTEM_OF_UNDYING)) {
            if (!bot.getOffhandItem().is(net.minecraft.world.item.Items.TOTEM_OF_UNDYING)) {
                bot.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, new ItemStack(net.minecraft.world.item.Items.TOTEM_OF_UNDYING));
                lastReflexAction = "Armed Offhand Totem";
            }
        }

        if (combatEatCooldown <= 0) {
            if (bot.hasEffect(MobEffects.POISON) && bot.consumeOneItem(net.minecraft.world.item.Items.HONEY_BOTTLE)) {
                bot.removeEffect(MobEffects.POISON);
                bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.GLASS_BOTTLE));
                bot.setFood(Math.min(20, bot.getFood() + 6));
                bot.swingMainHand();
                bot.playSound(SoundEvents.HONEY_DRINK.value(), 0.9f, 1f);
                combatEatCooldown = 35;
                lastReflexAction = "Cured Poison (Honey)";
                bot.getLearning().recordSituationResolved();
                return;
            }
            // Wither always counts. Poison counts at 10 health or less, and levitation once the
            // fall distance passes 3.
            boolean lethalDebuff = bot.hasEffect(MobEffects.WITHER)
                    || (bot.hasEffect(MobEffects.POISON) && bot.getHealth() <= 10f)
                    || (bot.hasEffect(MobEffects.LEVITATION) && bot.fallDistance > 3.0);
            // Milk removes every effect, fire resistance included, so it is not drunk while
            // burning or in lava.
            if (lethalDebuff && !bot.isOnFire() && !bot.isInLava()
                    && bot.consumeOneItem(net.minecraft.world.item.Items.MILK_BUCKET)) {
                bot.removeAllEffects();
                bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.BUCKET));
                bot.swingMainHand();
                bot.playSound(SoundEvents.GENERIC_DRINK.value(), 0.9f, 1f);
                combatEatCooldown = 35;
                lastReflexAction = "Cured Wither/Debuff (Milk)";
                bot.getLearning().recordSituationResolved();
                return;
            }
        }
        float effectiveThreshold = Math.min(0.82f, bot.getSkill().healThreshold()
                + bot.getLearning().getExtraHealThreshold(bot.getTarget()));
        if (combatEatCooldown > 0 || bot.getHealth() > bot.getMaxHealth() * effectiveThreshold) return;
        if (consumeBestCombatHeal(bot)) {
            combatEatCooldown = 50;
            lastReflexAction = "Emergency Combat Heal";
        }
    }

    /**
     * Drinks the first potion in inventory carrying any of the wanted effects. Instant effects are
     * applied directly, and the others are added as copies. Splash and lingering potions are
     * consumed without returning a glass bottle and play the break sound. The open menu is flushed
     * before editing and refreshed after, so the visible inventory matches. A success sets a
     * 30-tick potion cooldown. The method refuses while on cooldown or when the skill disallows
     * potions.
     */
    @SafeVarargs
    private boolean tryDrinkPotion(LanrerexEntity bot, Holder<MobEffect>... wanted) {
        if (potionCooldown > 0 || !bot.getSkill().usePotions()) return false;
        bot.flushOpenInventoryMenu();
        Iterator<ItemStack> it = bot.getBotInventory().iterator();
        while (it.hasNext()) {
            ItemStack stack = it.next();
            if (stack.isEmpty() || !(stack.getItem() instanceof PotionItem)) continue;
            PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
            Iterable<MobEffectInstance> effects = contents.getAllEffects();
            boolean matches = false;
            for (MobEffectInstance inst : effects) {
                for (Holder<MobEffect> w : wanted) {
                    if (inst.getEffect().equals(w)) {
                        matches = true;
                        break;
                    }
                }
                if (matches) break;
            }
            if (!matches) continue;
            for (MobEffectInstance inst : effects) {
                if (inst.getEffect().value().isInstantenous()) {
                    if (bot.level() instanceof ServerLevel sl) {
                        inst.getEffect().value().applyInstantenousEffect(sl, bot, bot, bot, inst.getAmplifier(), 1.0);
                    }
                } else {
                    bot.addEffect(new MobEffectInstance(inst));
                }
            }
            // Throwable potions are thrown types, so no glass bottle comes back for them.
            boolean drinkable = !(stack.getItem() instanceof net.minecraft.world.item.ThrowablePotionItem);
            stack.shrink(1);
            if (stack.isEmpty()) it.remove();
            if (drinkable) {
                bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.GLASS_BOTTLE));
            }
            bot.reconcileEquippedWithInventory();
            bot.refreshOpenInventoryMenu();
            bot.swingMainHand();
            bot.playSound(drinkable ? SoundEvents.GENERIC_DRINK.value() : SoundEvents.SPLASH_POTION_BREAK, 0.9f, 1f);
            potionCooldown = 30;
            return true;
        }
        return false;
    }

    /**
     * In survival-player mode it starts real eating, and an eat already in progress counts as
     * success so the caller still sets its cooldown. The order is enchanted apple, golden apple,
     * healing potion, then any food when hunger is not full. Otherwise effects are applied
     * instantly in the same order, and plain food is eaten only below 18 hunger.
     */
    private boolean consumeBestCombatHeal(LanrerexEntity bot) {
        if (bot.isSurvivalPlayerMode()) {
            if (bot.isCurrentlyEatingFood()) return true;
            if (bot.startSurvivalEatItem(net.minecraft.world.item.Items.ENCHANTED_GOLDEN_APPLE)) return true;
            if (bot.startSurvivalEatItem(net.minecraft.world.item.Items.GOLDEN_APPLE)) return true;
            if (tryDrinkPotion(bot, MobEffects.INSTANT_HEALTH, MobEffects.REGENERATION, MobEffects.ABSORPTION)) {
                lastReflexAction = "Drank Healing Potion";
                return true;
            }
            if (bot.getFood() < 20) return bot.consumeBestEdible();
            return false;
        }
        if (bot.consumeOneItem(net.minecraft.world.item.Items.ENCHANTED_GOLDEN_APPLE)) {
            bot.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 400, 1));
            bot.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 3));
            bot.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 6000, 0));
            bot.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 6000, 0));
            bot.setFood(Math.min(20, bot.getFood() + 4));
            bot.playSound(SoundEvents.PLAYER_BURP, 0.9f, 1f);
            return true;
        }
        if (bot.consumeOneItem(net.minecraft.world.item.Items.GOLDEN_APPLE)) {
            bot.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
            bot.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 0));
            bot.setFood(Math.min(20, bot.getFood() + 4));
            bot.heal(4.0f);
            bot.playSound(SoundEvents.PLAYER_BURP, 0.9f, 1f);
            return true;
        }
        if (tryDrinkPotion(bot, MobEffects.INSTANT_HEALTH, MobEffects.REGENERATION, MobEffects.ABSORPTION)) {
            lastReflexAction = "Drank Healing Potion";
            return true;
        }
        if (bot.getFood() < 18) return bot.consumeBestEdible();
        return false;
    }

    /**
     * Runs only with AI flag 16, no water bucket and at least one empty bucket, and then rescans
     * at most every 40 ticks. It searches a 5 by 3 by 5 box around the feet for a water source
     * with at least two horizontal source neighbours, the shape that refills itself. It fills one
     * bucket without removing the block.
     */
    private void tickOpportunisticWaterBucketFill(ServerLevel level, LanrerexEntity bot) {
        if (!bot.isAiFlagEnabled(16)) return;
        if (waterScoopCooldown > 0 || BotUtils.hasItem(bot, net.minecraft.world.item.Items.WATER_BUCKET)
                || !BotUtils.hasItem(bot, net.minecraft.world.item.Items.BUCKET)) return;
        waterScoopCooldown = 40;
        BlockPos origin = bot.blockPosition();
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(-2, -1, -2), origin.offset(2, 1, 2))) {
            var st = level.getBlockState(p);
            if (!st.is(Blocks.WATER) || !st.getFluidState().is(net.minecraft.world.level.material.Fluids.WATER)
                    || !st.getFluidState().isSource()) continue;
            int adjSources = 0;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (level.getFluidState(p.relative(d)).is(net.minecraft.world.level.material.Fluids.WATER)
                        && level.getFluidState(p.relative(d)).isSource()) adjSources++;
            }
            if (adjSources >= 2 && bot.consumeOneItem(net.minecraft.world.item.Items.BUCKET)) {
                bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.WATER_BUCKET));
                level.playSound(null, p, net.minecraft.sounds.SoundEvents.BUCKET_FILL,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1f);
                bot.swingMainHand();
                lastReflexAction = "Armed MLG Water Bucket";
                return;
            }
        }
    }

    /**
     * Helps only a living, non-creative, non-spectator owner in the same level within 9 blocks
     * (distance squared 81) whose health is 7 or less or food level 6 or less. Critical health
     * prefers a golden apple, and otherwise one spare food item is used. The gift is thrown from
     * eye height toward the owner's torso at 0.36 speed with a 0.16 upward lift, can be picked up
     * after 4 ticks, and starts the 360-tick cooldown.
     */
    private void tickOwnerSynergy(ServerLevel level, LanrerexEntity bot) {
        if (ownerAidCooldown > 0) return;
        Player owner = bot.getOwnerPlayer();
        if (owner == null || owner.level() != level || !owner.isAlive() || owner.isCreative() || owner.isSpectator()) return;
        double distSq = bot.distanceToSqr(owner);
        if (distSq > 81.0) return;

        boolean ownerCriticalHp = owner.getHealth() <= 7f;
        boolean ownerStarving = owner.getFoodData().getFoodLevel() <= 6;
        if (!ownerCriticalHp && !ownerStarving) return;

        ItemStack gift = ItemStack.EMPTY;
        if (ownerCriticalHp && BotUtils.countItem(bot, net.minecraft.world.item.Items.GOLDEN_APPLE) > 0
                && bot.consumeOneItem(net.minecraft.world.item.Items.GOLDEN_APPLE)) {
            gift = new ItemStack(net.minecraft.world.item.Items.GOLDEN_APPLE, 1);
        } else {
            // Also reached when health is critical but no golden apple is held, so low health can
            // still earn a plain food gift.
            gift = extractSpareFoodForOwner(bot);
        }

        if (!gift.isEmpty()) {
            ownerAidCooldown = 360;
            ItemEntity drop = new ItemEntity(level, bot.getX(), bot.getEyeY() - 0.25, bot.getZ(), gift.copy());
            Vec3 toOwner = owner.position().add(0, 0.45, 0).subtract(bot.position());
            // When the owner stands almost on the bot, the drop just pops straight up instead of
            // normalising a near-zero vector.
            Vec3 vel = toOwner.lengthSqr() > 0.01
                    ? toOwner.normalize().scale(0.36).add(0, 0.16, 0)
                    : new Vec3(0, 0.15, 0);
            drop.setDeltaMovement(vel);
            drop.setPickUpDelay(4);
            drop.addTag(OWNER_GIFT_TAG);
            level.addFreshEntity(drop);
            BotUtils.faceEntity(bot, owner);
            bot.swingMainHand();
            level.playSound(null, bot.blockPosition(), SoundEvents.ITEM_PICKUP,
                    SoundSource.PLAYERS, 0.9f, 1.2f);
            lastReflexAction = "Tossed Aid to Owner";
            bot.msgOwner("§a❤ Catch! Tossed you §e" + gift.getHoverName().getString() + "§a to keep you alive!");
        }
    }

    /**
     * Gives one item only when the bot holds 3 or more edible items in total, so it keeps at least
     * two for itself. Rotten flesh and spider eyes are never given, though they still count toward
     * that total. One item is split from the first suitable stack, and the stack is removed once
     * emptied.
     */
    private ItemStack extractSpareFoodForOwner(LanrerexEntity bot) {
        bot.flushOpenInventoryMenu();
        int totalEdibles = bot.getBotInventory().stream()
                .filter(s -> s.has(DataComponents.FOOD))
                .mapToInt(ItemStack::getCount).sum();
        if (totalEdibles <= 2) return ItemStack.EMPTY;
        Iterator<ItemStack> it = bot.getBotInventory().iterator();
        while (it.hasNext()) {
            ItemStack s = it.next();
            if (s.isEmpty() || !s.has(DataComponents.FOOD)) continue;
            if (s.is(net.minecraft.world.item.Items.ROTTEN_FLESH)
                    || s.is(net.minecraft.world.item.Items.SPIDER_EYE)) continue;
            ItemStack single = s.copy();
            single.setCount(1);
            s.shrink(1);
            if (s.isEmpty()) it.remove();
            bot.reconcileEquippedWithInventory();
            bot.refreshOpenInventoryMenu();
            return single;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Inventory-only crafting pass. When not building or chopping, it keeps a stock of planks and
     * sticks. It makes torches below 16. It either smelts raw ore instantly (outside
     * survival-player mode) or queues a furnace task. It then ensures crafting-table access in
     * survival mode, and crafts food, a shield, a bucket, a golden apple, tools and armor. Gear
     * changes trigger one resync at the end.
     */
    private void tickAutonomousWorkshop(ServerLevel level, LanrerexEntity bot) {
        if (!bot.isAiFlagEnabled(32)) return;
        RoamerTask cur = bot.getCurrentTask();
        boolean buildingOrChopping = cur instanceof BuildHouseTask
                || cur instanceof BuildSchemTask
                || cur instanceof LumberjackTask;

        int sticks = BotUtils.countItem(bot, net.minecraft.world.item.Items.STICK);
        int planks = countTag(bot, net.minecraft.tags.ItemTags.PLANKS);
        if (!buildingOrChopping) {
            // Logs are converted only when more than 4 are held and fewer than 8 planks exist. The
            // re-count picks up however many planks the helper actually made.
            if (planks < 8 && countTag(bot, net.minecraft.tags.ItemTags.LOGS) > 4) {
                if (BotUtils.craftPlanksFromLogs(bot, planks + 4)) {
                    planks = countTag(bot, net.minecraft.tags.ItemTags.PLANKS);
                }
            }
            // Two planks become four sticks. The local counters are adjusted so later checks need
            // no re-count.
            if (sticks < 6 && planks >= 2 && consumeTagCount(bot, net.minecraft.tags.ItemTags.PLANKS, 2)) {
                bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.STICK, 4));
                sticks += 4;
                planks -= 2;
            }
        }
        // One coal or charcoal plus one stick gives four torches. Runs only while fewer than 16
        // torches are held.
        if (BotUtils.countItem(bot, net.minecraft.world.item.Items.TORCH) < 16 && sticks >= 1) {
            if (bot.consumeOneItem(net.minecraft.world.item.Items.COAL)
                    || bot.consumeOneItem(net.minecraft.world.item.Items.CHARCOAL)) {
                bot.consumeOneItem(net.minecraft.world.item.Items.STICK);
                bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.TORCH, 4));
                sticks--;
            }
        }

        boolean survivalHonest = bot.isSurvivalPlayerMode();
        if (!survivalHonest) {
            int rawIron = BotUtils.countItem(bot, net.minecraft.world.item.Items.RAW_IRON);
            if (rawIron >= 3 && (BotUtils.countItem(bot, net.minecraft.world.item.Items.COAL) > 0
                    || BotUtils.countItem(bot, net.minecraft.world.item.Items.CHARCOAL) > 0)) {
                // Up to 8 raw ore smelt per single fuel item. For example, 11 raw iron gives a
                // batch of 8 and leaves 3 for the next pass.
                int batch = Math.min(8, rawIron);
                if (bot.consumeOneItem(net.minecraft.world.item.Items.COAL)
                        || bot.consumeOneItem(net.minecraft.world.item.Items.CHARCOAL)) {
                    consumeCount(bot, net.minecraft.world.item.Items.RAW_IRON, batch);
                    bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.IRON_INGOT, batch));
                    lastReflexAction = "Smelted " + batch + "x Iron";
                }
            }
            int rawGold = BotUtils.countItem(bot, net.minecraft.world.item.Items.RAW_GOLD);
            if (rawGold >= 4 && (BotUtils.countItem(bot, net.minecraft.world.item.Items.COAL) > 0
                    || BotUtils.countItem(bot, net.minecraft.world.item.Items.CHARCOAL) > 0)) {
                int batch = Math.min(8, rawGold);
                if (bot.consumeOneItem(net.minecraft.world.item.Items.COAL)
                        || bot.consumeOneItem(net.minecraft.world.item.Items.CHARCOAL)) {
                    consumeCount(bot, net.minecraft.world.item.Items.RAW_GOLD, batch);
                    bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.GOLD_INGOT, batch));
                }
            }
        } else if (cur == null && !bot.getBotBrain().isManualOverrideActive()) {
            int rawTotal = BotUtils.countItem(bot, net.minecraft.world.item.Items.RAW_IRON)
                    + BotUtils.countItem(bot, net.minecraft.world.item.Items.RAW_GOLD);
            boolean hasFuel = BotUtils.countItem(bot, net.minecraft.world.item.Items.COAL) > 0
                    || BotUtils.countItem(bot, net.minecraft.world.item.Items.CHARCOAL) > 0;
            boolean hasStation = BotUtils.findBlockSpiral(level, bot, 16, 4,
                    s -> s.getBlock() instanceof net.minecraft.world.level.block.AbstractFurnaceBlock) != null;
            if (rawTotal >= 4 && hasFuel && hasStation) {
                bot.enqueueTask(Tasks.cook());
                lastReflexAction = "Queued Furnace Smelting";
                return;
            }
        }

        // Outside survival-player mode, 3x3 recipes are always allowed. In survival mode a placed
        // table must be nearby, or one is crafted from 4 planks and placed when flag 4 is on and
        // the bot is not building or chopping.
        boolean has3x3Access = !survivalHonest || BotUtils.hasPlacedCraftingTableNear(level, bot);
        if (!has3x3Access && !buildingOrChopping && bot.isAiFlagEnabled(4)) {
            if (!BotUtils.hasItem(bot, net.minecraft.world.item.Items.CRAFTING_TABLE)
                    && countTag(bot, net.minecraft.tags.ItemTags.PLANKS) >= 4
                    && consumeTagCount(bot, net.minecraft.tags.ItemTags.PLANKS, 4)) {
                bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.CRAFTING_TABLE, 1));
            }
            if (BotUtils.hasItem(bot, net.minecraft.world.item.Items.CRAFTING_TABLE)) {
                has3x3Access = BotUtils.tryPlaceCraftingTableNear(level, bot);
            }
        }
        if (!has3x3Access) return;

        // Three wheat become one bread, repeating until wheat runs short or 16 edible items are
        // held.
        while (BotUtils.countItem(bot, net.minecraft.world.item.Items.WHEAT) >= 3
                && countEdibles(bot) < 16) {
            consumeCount(bot, net.minecraft.world.item.Items.WHEAT, 3);
            bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.BREAD, 1));
        }
        while (BotUtils.countItem(bot, net.minecraft.world.item.Items.GOLD_NUGGET) >= 8
                && BotUtils.countItem(bot, net.minecraft.world.item.Items.CARROT) >= 1) {
            consumeCount(bot, net.minecraft.world.item.Items.GOLD_NUGGET, 8);
            bot.consumeOneItem(net.minecraft.world.item.Items.CARROT);
            bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.GOLDEN_CARROT, 1));
        }

        boolean equippedChanged = false;
        // One iron ingot plus six planks becomes a shield, crafted only when none is held in
        // inventory.
        if (!BotUtils.hasItemOfType(bot, ShieldItem.class)
                && BotUtils.countItem(bot, net.minecraft.world.item.Items.IRON_INGOT) >= 1
                && countTag(bot, net.minecraft.tags.ItemTags.PLANKS) >= 6) {
            bot.consumeOneItem(net.minecraft.world.item.Items.IRON_INGOT);
            consumeTagCount(bot, net.minecraft.tags.ItemTags.PLANKS, 6);
            bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.SHIELD));
            craftUpgradeCount++;
            equippedChanged = true;
            lastReflexAction = "Crafted Tactical Shield";
        }
        // Three ingots become a bucket, but only when neither an empty nor a water bucket is held,
        // so the refill reflex has something to fill.
        if (!BotUtils.hasItem(bot, net.minecraft.world.item.Items.WATER_BUCKET)
                && !BotUtils.hasItem(bot, net.minecraft.world.item.Items.BUCKET)
                && BotUtils.countItem(bot, net.minecraft.world.item.Items.IRON_INGOT) >= 3) {
            consumeCount(bot, net.minecraft.world.item.Items.IRON_INGOT, 3);
            bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.BUCKET));
            craftUpgradeCount++;
            lastReflexAction = "Crafted MLG Bucket";
        }
        if (BotUtils.countItem(bot, net.minecraft.world.item.Items.GOLD_INGOT) >= 8
                && BotUtils.countItem(bot, net.minecraft.world.item.Items.APPLE) >= 1) {
            consumeCount(bot, net.minecraft.world.item.Items.GOLD_INGOT, 8);
            bot.consumeOneItem(net.minecraft.world.item.Items.APPLE);
            bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.GOLDEN_APPLE));
            craftUpgradeCount++;
            lastReflexAction = "Crafted Golden Apple";
        }

        // Crafting the bucket or golden apple does not set the flag. Only the shield, tools and
        // armor trigger the resync and weapon swap. The weapon is re-equipped only when no task is
        // running.
        equippedChanged |= tryUpgradeToolsAndWeapons(bot);
        equippedChanged |= tryUpgradeArmor(bot);
        if (equippedChanged) {
            bot.syncArmorAndOffhand();
            if (bot.getCurrentTask() == null) bot.equipBestWeapon();
        }
    }

    /**
     * Diamond tiers are tried before iron. An iron sword or pickaxe is only made when the best one
     * held, including a diamond piece just crafted, is still below the iron threshold. Sword
     * damage is compared at 7 and 6, and pickaxe speed against stone at 8 and 6. An axe or shovel
     * is made only when none is held. The local stick counter keeps later checks honest without
     * re-counting.
     */
    private boolean tryUpgradeToolsAndWeapons(LanrerexEntity bot) {
        boolean changed = false;
        int sticks = BotUtils.countItem(bot, net.minecraft.world.item.Items.STICK);
        if (BotUtils.countItem(bot, net.minecraft.world.item.Items.DIAMOND) >= 2 && sticks >= 1
                && bestSwordDamage(bot) < 7f) {
            consumeCount(bot, net.minecraft.world.item.Items.DIAMOND, 2);
            bot.consumeOneItem(net.minecraft.world.item.Items.STICK);
            bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.DIAMOND_SWORD));
            craftUpgradeCount++;
            sticks--;
            changed = true;
        }
        if (BotUtils.countItem(bot, net.minecraft.world.item.Items.DIAMOND) >= 3 && sticks >= 2
                && bestPickSpeed(bot) < 8f) {
            consumeCount(bot, net.minecraft.world.item.Items.DIAMOND, 3);
            consumeCount(bot, net.minecraft.world.item.Items.STICK, 2);
            bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.DIAMOND_PICKAXE));
            craftUpgradeCount++;
            sticks -= 2;
            changed = true;
        }
        if (BotUtils.countItem(bot, net.minecraft.world.item.Items.IRON_INGOT) >= 2 && sticks >= 1
                && bestSwordDamage(bot) < 6f) {
            consumeCount(bot, net.minecraft.world.item.Items.IRON_INGOT, 2);
            bot.consumeOneItem(net.minecraft.world.item.Items.STICK);
            bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.IRON_SWORD));
            craftUpgradeCount++;
            sticks--;
            changed = true;
        }
        if (BotUtils.countItem(bot, net.minecraft.world.item.Items.IRON_INGOT) >= 3 && sticks >= 2
                && bestPickSpeed(bot) < 6f) {
            consumeCount(bot, net.minecraft.world.item.Items.IRON_INGOT, 3);
            consumeCount(bot, net.minecraft.world.item.Items.STICK, 2);
            bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.IRON_PICKAXE));
            craftUpgradeCount++;
            sticks -= 2;
            changed = true;
        }
        if (BotUtils.countItem(bot, net.minecraft.world.item.Items.IRON_INGOT) >= 3 && sticks >= 2
                && !BotUtils.hasItemOfType(bot, AxeItem.class)) {
            consumeCount(bot, net.minecraft.world.item.Items.IRON_INGOT, 3);
            consumeCount(bot, net.minecraft.world.item.Items.STICK, 2);
            bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.IRON_AXE));
            craftUpgradeCount++;
            sticks -= 2;
            changed = true;
        }
        if (BotUtils.countItem(bot, net.minecraft.world.item.Items.IRON_INGOT) >= 1 && sticks >= 2
                && !BotUtils.hasItemOfType(bot, ShovelItem.class)) {
            bot.consumeOneItem(net.minecraft.world.item.Items.IRON_INGOT);
            consumeCount(bot, net.minecraft.world.item.Items.STICK, 2);
            bot.addToInventory(new ItemStack(net.minecraft.world.item.Items.IRON_SHOVEL));
            craftUpgradeCount++;
            changed = true;
        }
        return changed;
    }

    /**
     * Diamond pieces are weighed before iron. An iron piece for a slot is skipped when a diamond
     * piece already held gives at least the iron defense. Material costs and target defenses
     * follow the armor recipes, for example 8 for a chestplate with defense 8 in diamond or 6 in
     * iron.
     */
    private boolean tryUpgradeArmor(LanrerexEntity bot) {
        boolean changed = false;
        changed |= craftArmorPieceIfBetter(bot, EquipmentSlot.CHEST, net.minecraft.world.item.Items.DIAMOND, 8,
                net.minecraft.world.item.Items.DIAMOND_CHESTPLATE, 8);
        changed |= craftArmorPieceIfBetter(bot, EquipmentSlot.LEGS, net.minecraft.world.item.Items.DIAMOND, 7,
                net.minecraft.world.item.Items.DIAMOND_LEGGINGS, 6);
        changed |= craftArmorPieceIfBetter(bot, EquipmentSlot.HEAD, net.minecraft.world.item.Items.DIAMOND, 5,
                net.minecraft.world.item.Items.DIAMOND_HELMET, 3);
        changed |= craftArmorPieceIfBetter(bot, EquipmentSlot.FEET, net.minecraft.world.item.Items.DIAMOND, 4,
                net.minecraft.world.item.Items.DIAMOND_BOOTS, 3);
        changed |= craftArmorPieceIfBetter(bot, EquipmentSlot.CHEST, net.minecraft.world.item.Items.IRON_INGOT, 8,
                net.minecraft.world.item.Items.IRON_CHESTPLATE, 6);
        changed |= craftArmorPieceIfBetter(bot, EquipmentSlot.LEGS, net.minecraft.world.item.Items.IRON_INGOT, 7,
                net.minecraft.world.item.Items.IRON_LEGGINGS, 5);
        changed |= craftArmorPieceIfBetter(bot, EquipmentSlot.HEAD, net.minecraft.world.item.Items.IRON_INGOT, 5,
                net.minecraft.world.item.Items.IRON_HELMET, 2);
        changed |= craftArmorPieceIfBetter(bot, EquipmentSlot.FEET, net.minecraft.world.item.Items.IRON_INGOT, 4,
                net.minecraft.world.item.Items.IRON_BOOTS, 2);
        return changed;
    }

    /**
     * Crafts only when enough material is held and the best armor already in inventory for that
     * slot has lower defense than the result. Defense is rounded to whole points, and an empty
     * slot counts as 0.
     */
    private boolean craftArmorPieceIfBetter(LanrerexEntity bot, EquipmentSlot slot, Item material, int cost,
            Item resultArmor, int defense) {
        if (BotUtils.countItem(bot, material) < cost) return false;
        int currentDefense = bot.getBotInventory().stream()
                .filter(s -> BotUtils.isArmorForSlot(s, slot))
                .mapToInt(s -> (int) Math.round(BotUtils.getArmorDefense(s, slot)))
                .max().orElse(0);
        if (currentDefense >= defense) return false;
        consumeCount(bot, material, cost);
        bot.addToInventory(new ItemStack(resultArmor));
        craftUpgradeCount++;
        lastReflexAction = "Crafted " + new ItemStack(resultArmor).getHoverName().getString();
        return true;
    }

    /**
     * Returns 1 plus the damage bonus of the best sword held, or 0 with no sword, so any sword at
     * all outranks none.
     */
    private float bestSwordDamage(LanrerexEntity bot) {
        return (float) bot.getBotInventory().stream()
                .filter(BotUtils::isSword)
                .mapToDouble(s -> 1.0 + BotUtils.computeItemAttackDamageBonus(s))
                .max().orElse(0.0);
    }

    /**
     * Breaking speed of the best pickaxe against plain stone, or 0 when there is none, so the iron
     * and diamond thresholds always trigger for a bot without a pickaxe.
     */
    private float bestPickSpeed(LanrerexEntity bot) {
        ItemStack best = BotUtils.getBestPickaxe(bot);
        if (best.isEmpty()) return 0f;
        return ModdedWorldAdapter.getEffectiveToolSpeed(bot, best,
                net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
    }

    private int countEdibles(LanrerexEntity bot) {
        return bot.getBotInventory().stream()
                .filter(s -> s.has(DataComponents.FOOD))
                .mapToInt(ItemStack::getCount).sum();
    }

    private int countTag(LanrerexEntity bot, net.minecraft.tags.TagKey<Item> tag) {
        return bot.getBotInventory().stream()
                .filter(s -> s.is(tag))
                .mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Stops at the first failed removal, so it may take fewer than count when stock runs out.
     */
    private void consumeCount(LanrerexEntity bot, Item item, int count) {
        for (int i = 0; i < count; i++) {
            if (!bot.consumeOneItem(item)) break;
        }
    }

    /**
     * Removes one item from the first stack in the tag, so mixed wood types are used in inventory
     * order. The same flush, edit, reconcile and refresh sequence as the potion path keeps an open
     * menu consistent.
     */
    private boolean consumeOneTag(LanrerexEntity bot, net.minecraft.tags.TagKey<Item> tag) {
        bot.flushOpenInventoryMenu();
        Iterator<ItemStack> it = bot.getBotInventory().iterator();
        while (it.hasNext()) {
            ItemStack s = it.next();
            if (!s.isEmpty() && s.is(tag)) {
                s.shrink(1);
                if (s.isEmpty()) it.remove();
                bot.reconcileEquippedWithInventory();
                bot.refreshOpenInventoryMenu();
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the tag total first, so it takes either all count items or none. For example, asking
     * for 4 planks with 3 held returns false and leaves the planks alone.
     */
    private boolean consumeTagCount(LanrerexEntity bot, net.minecraft.tags.TagKey<Item> tag, int count) {
        if (countTag(bot, tag) < count) return false;
        for (int i = 0; i < count; i++) consumeOneTag(bot, tag);
        return true;
    }

}
