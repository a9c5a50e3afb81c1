/*
 * Applies movement, survival and combat tweaks to a bot based on its mob morph id, matched by
 * lowercase substring, and does nothing while the morph id is empty or AI flag 256 is off. tick
 * runs the passive effects, the arrow dodge and the shockwave. tickCombatPowers fires at most one
 * ranged power per call, and onMeleeStrike adds on-hit effects. The four cooldown fields are set
 * by the abilities but counted down only in tick, so tick must keep running for any ability to
 * become ready again.
 */
package com.lanrerex.ai;

import com.lanrerex.ai.path.ModdedWorldAdapter;
import com.lanrerex.entity.LanrerexEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side abilities granted by the bot's mob morph (flight, fire immunity, climbing,
 * swimming, blinking and special attacks).
 */
public final class MorphAbilityEngine {

    /**
     * Ability cooldowns in ticks; an ability is ready at 0, and tick lowers each by one per call
     * down to 0.
     */
    private int sonicBoomCooldown = 0;
    private int blazeFireballCooldown = 0;
    private int endermanBlinkCooldown = 0;
    private int creeperNovaCooldown = 0;

    public void tick(ServerLevel level, LanrerexEntity bot) {
        // Counting down before the morph check keeps cooldowns running while the morph is cleared
        // or the flag is off.
        if (sonicBoomCooldown > 0) sonicBoomCooldown--;
        if (blazeFireballCooldown > 0) blazeFireballCooldown--;
        if (endermanBlinkCooldown > 0) endermanBlinkCooldown--;
        if (creeperNovaCooldown > 0) creeperNovaCooldown--;

        String morph = bot.getMobMorphId();
        if (morph.isEmpty() || !bot.isAiFlagEnabled(256)) return;

        // Matching is by substring, so "cave_spider" also gets the "spider" climb and
        // "wither_skeleton" also gets the "wither" fire resistance and melee effect.
        String key = morph.toLowerCase(Locale.ROOT);

        if (isFlyingMorph(key)) {
            bot.resetFallDistance();
            tickAerialFlightAssist(bot);
        }
        // Resetting fall distance every tick keeps it from building up during a drop, as it does
        // for flying morphs above.
        if (key.contains("cat") || key.contains("ocelot") || key.contains("chicken")
                || key.contains("slime") || key.contains("magma_cube")) {
            bot.resetFallDistance();
        }
        if (key.contains("blaze") || key.contains("magma_cube") || key.contains("ghast")
                || key.contains("strider") || key.contains("wither")
                || key.contains("zombified_piglin") || key.contains("warden")) {
            // A 100-tick effect renewed every 40 ticks overlaps itself and never lapses, with no
            // particles or icon; fire is cleared only on those same ticks.
            if (bot.tickCount % 40 == 0) {
                bot.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 100, 0, false, false));
                if (bot.isOnFire()) bot.clearFire();
            }
        }
        // While pushed against a wall, upward speed is raised to at least 0.22; Math.max keeps any
        // faster upward motion.
        if (key.contains("spider") && bot.horizontalCollision) {
            Vec3 vel = bot.getDeltaMovement();
            bot.setDeltaMovement(vel.x, Math.max(vel.y, 0.22), vel.z);
            bot.resetFallDistance();
        }
        if (isAquaticMorph(key)) {
            // Air is refilled every tick; the 1.14 swim boost applies only in water while moving
            // horizontally (squared speed above 0.001), e.g. 0.10 becomes 0.114.
            bot.setAirSupply(bot.getMaxAirSupply());
            if (bot.isInWater() && bot.getDeltaMovement().horizontalDistanceSqr() > 1.0E-3) {
                Vec3 vel = bot.getDeltaMovement();
                bot.setDeltaMovement(vel.x * 1.14, vel.y, vel.z * 1.14);
            }
        }
        if ((key.contains("wolf") || key.contains("fox") || key.contains("horse"))
                && bot.onGround() && bot.isSprinting()) {
            Vec3 vel = bot.getDeltaMovement();
            // The 1.08 boost stops once squared horizontal speed reaches 0.12 (about 0.35 blocks
            // per tick), which keeps repeated boosting from compounding past that.
            if (vel.horizontalDistanceSqr() < 0.12) {
                bot.setDeltaMovement(vel.x * 1.08, vel.y, vel.z * 1.08);
            }
        }
        // The dodge shares the blink cooldown with blinkBehindTarget.
        if (key.contains("enderman") && endermanBlinkCooldown <= 0) {
            tickEndermanArrowDodge(level, bot);
        }
        if (key.contains("creeper") && creeperNovaCooldown <= 0
                && bot.getCombatStyle() != LanrerexEntity.CombatStyle.PASSIVE) {
            tickCreeperShockwaveNova(level, bot);
        }
    }

    public void tickCombatPowers(ServerLevel level, LanrerexEntity bot, LivingEntity target, double dist) {
        String morph = bot.getMobMorphId();
        if (morph.isEmpty() || !bot.isAiFlagEnabled(256)) return;
        if (target == null || !target.isAlive()) return;

        String key = morph.toLowerCase(Locale.ROOT);
        // Checked in priority order (warden, then blaze or ghast, then enderman); each branch sets
        // its cooldown before firing and returns, so one power fires per call, and only inside its
        // distance band.
        if (key.contains("warden") && sonicBoomCooldown <= 0 && dist >= 3.8 && dist <= 17.5) {
            sonicBoomCooldown = 110;
            fireWardenSonicBoom(level, bot, target);
            return;
        }
        if ((key.contains("blaze") || key.contains("ghast"))
                && blazeFireballCooldown <= 0 && dist >= 4.0 && dist <= 24.0
                && bot.hasLineOfSight(target)) {
            blazeFireballCooldown = 55;
            fireBlazeFireball(level, bot, target);
            return;
        }
        // The 95-tick cooldown is spent whether or not blinkBehindTarget finds a landing spot.
        if (key.contains("enderman") && endermanBlinkCooldown <= 0 && dist >= 8.0 && dist <= 22.0) {
            endermanBlinkCooldown = 95;
            blinkBehindTarget(level, bot, target);
        }
    }

    public void onMeleeStrike(ServerLevel level, LanrerexEntity bot, LivingEntity target) {
        String morph = bot.getMobMorphId();
        if (morph.isEmpty() || !bot.isAiFlagEnabled(256)) return;

        String key = morph.toLowerCase(Locale.ROOT);
        // Heavy morphs deal 4 extra damage and launch the target to at least 0.58 upward speed;
        // needsSync sends the new velocity, and the return skips the status effects below.
        if (key.contains("iron_golem") || key.contains("ravager") || key.contains("warden")) {
            target.hurtServer(level, bot.damageSources().mobAttack(bot), 4.0F);
            Vec3 v = target.getDeltaMovement();
            target.setDeltaMovement(v.x, Math.max(0.58, v.y + 0.52), v.z);
            target.needsSync = true;
            level.broadcastEntityEvent(bot, (byte) 4);
            level.playSound(null, bot.blockPosition(), SoundEvents.IRON_GOLEM_ATTACK,
                    SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }
        // Only the first matching branch applies; durations are in ticks (120 = 6 s) and wither
        // uses amplifier 1, which is level II.
        if (key.contains("cave_spider") || key.contains("bee") || key.contains("pufferfish")) {
            target.addEffect(new MobEffectInstance(MobEffects.POISON, 120, 0), bot);
        } else if (key.contains("wither")) {
            target.addEffect(new MobEffectInstance(MobEffects.WITHER, 120, 1), bot);
        } else if (key.contains("stray")) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 140, 0), bot);
        } else if (key.contains("husk")) {
            target.addEffect(new MobEffectInstance(MobEffects.HUNGER, 160, 0), bot);
        }
    }

    /**
     * "dragon" already covers "ender_dragon", and the skeleton check keeps wither skeletons from
     * counting as flyers.
     */
    public static boolean isFlyingMorph(String lowerMorphId) {
        return lowerMorphId.contains("allay") || lowerMorphId.contains("blaze")
                || lowerMorphId.contains("ghast") || lowerMorphId.contains("phantom")
                || lowerMorphId.contains("vex") || lowerMorphId.contains("bee")
                || lowerMorphId.contains("parrot") || lowerMorphId.contains("bat")
                || (lowerMorphId.contains("wither") && !lowerMorphId.contains("skeleton"))
                || lowerMorphId.contains("ender_dragon") || lowerMorphId.contains("dragon");
    }

    /**
     * "cod" is a plain substring test like the others, so any id containing it counts as aquatic.
     */
    public static boolean isAquaticMorph(String lowerMorphId) {
        return lowerMorphId.contains("dolphin") || lowerMorphId.contains("axolotl")
                || lowerMorphId.contains("guardian") || lowerMorphId.contains("turtle")
                || lowerMorphId.contains("squid") || lowerMorphId.contains("salmon")
                || lowerMorphId.contains("cod") || lowerMorphId.contains("tropical_fish")
                || lowerMorphId.contains("pufferfish") || lowerMorphId.contains("tadpole")
                || lowerMorphId.contains("drowned");
    }

    /**
     * A live target sets the goal height; otherwise the owner does, but only in the same level and
     * more than 3 blocks away (squared distance above 9). NaN means there is no goal.
     */
    private void tickAerialFlightAssist(LanrerexEntity bot) {
        Player owner = bot.getOwnerPlayer();
        double desiredY = Double.NaN;
        if (bot.getTarget() != null && bot.getTarget().isAlive()) {
            desiredY = bot.getTarget().getY() + 1.0;
        } else if (owner != null && owner.level() == bot.level() && bot.distanceToSqr(owner) > 9.0) {
            desiredY = owner.getY() + 1.1;
        }
        if (!Double.isNaN(desiredY)) {
            double dy = desiredY - bot.getY();
            // Lift is dy × 0.14 clamped to [-0.2, 0.28] and replaces vertical speed, e.g. dy = 3
            // gives 0.28 and dy = -1 gives -0.14. A grounded bot within 0.65 blocks of the goal is
            // left alone, and the return skips the glide limit.
            if (Math.abs(dy) > 0.65 || !bot.onGround()) {
                Vec3 vel = bot.getDeltaMovement();
                double lift = Mth.clamp(dy * 0.14, -0.2, 0.28);
                bot.setDeltaMovement(vel.x * 1.04, lift, vel.z * 1.04);
            }
            return;
        }
        // With no goal, an airborne bot's descent is capped at 0.12 blocks per tick.
        if (!bot.onGround()) {
            Vec3 vel = bot.getDeltaMovement();
            if (vel.y < -0.12) {
                bot.setDeltaMovement(vel.x, -0.12, vel.z);
            }
        }
    }

    private void fireWardenSonicBoom(ServerLevel level, LanrerexEntity bot, LivingEntity target) {
        BotUtils.faceEntity(bot, target);
        bot.swingMainHand();
        // The beam starts at 75% of the bot's height. steps = floor(length) + 3, so a 10.4-block
        // gap draws particles at 1..12 blocks, past the target.
        Vec3 origin = bot.position().add(0, bot.getBbHeight() * 0.75, 0);
        Vec3 toTarget = target.getEyePosition().subtract(origin);
        Vec3 dir = toTarget.normalize();
        int steps = Mth.floor(toTarget.length()) + 3;
        for (int i = 1; i < steps; i++) {
            Vec3 p = origin.add(dir.scale(i));
            level.sendParticles(ParticleTypes.SONIC_BOOM, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
        level.playSound(null, bot.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 2.2F, 1.0F);
        target.hurtServer(level, level.damageSources().sonicBoom(bot), 10.0F);
        // kbRes halves the push, giving 1.05 horizontally along the beam and 0.225 upward.
        double kbRes = 0.5;
        target.push(dir.x * 2.1 * kbRes, 0.45 * kbRes, dir.z * 2.1 * kbRes);
    }

    private void fireBlazeFireball(ServerLevel level, LanrerexEntity bot, LivingEntity target) {
        BotUtils.faceEntity(bot, target);
        bot.swingMainHand();
        Vec3 eye = bot.getEyePosition();
        double dx = target.getX() - eye.x;
        double dy = target.getY(0.5) - eye.y;
        double dz = target.getZ() - eye.z;
        // The direction vector runs from the bot's eyes to the target's mid-height.
        SmallFireball fireball = new SmallFireball(level, bot, new Vec3(dx, dy, dz));
        Vec3 look = bot.getLookAngle();
        // The fireball starts 0.7 blocks ahead along the horizontal look and 0.1 below eye height.
        fireball.setPos(eye.x + look.x * 0.7, eye.y - 0.1, eye.z + look.z * 0.7);
        level.addFreshEntity(fireball);
        level.playSound(null, bot.blockPosition(), SoundEvents.BLAZE_SHOOT,
                SoundSource.PLAYERS, 1.2F, 1.0F);
    }

    private void tickEndermanArrowDodge(ServerLevel level, LanrerexEntity bot) {
        Vec3 center = bot.position().add(0, 0.9, 0);
        // Scans for live projectiles within 6 blocks that the bot doesn't own and that move faster
        // than about 0.28 blocks per tick (squared 0.08).
        List<Projectile> incoming = level.getEntitiesOfClass(Projectile.class,
                bot.getBoundingBox().inflate(6.0),
                p -> p.isAlive() && p.getOwner() != bot
                        && p.getDeltaMovement().lengthSqr() > 0.08);
        for (Projectile p : incoming) {
            Vec3 toBot = center.subtract(p.position()).normalize();
            // A dot product above 0.75 means the projectile heads within about 41° of the bot's
            // centre.
            if (toBot.dot(p.getDeltaMovement().normalize()) > 0.75) {
                // The cross with up gives a horizontal sideways axis; a near-vertical projectile
                // makes it near zero, so the x axis is used instead. The bot tries 3.5 blocks to
                // one side, then the other.
                Vec3 perp = p.getDeltaMovement().cross(new Vec3(0, 1, 0));
                if (perp.lengthSqr() < 1.0E-4) perp = new Vec3(1, 0, 0);
                Vec3 side = perp.normalize().scale(3.5);
                if (trySafeBlink(level, bot, bot.position().add(side))
                        || trySafeBlink(level, bot, bot.position().subtract(side))) {
                    // The cooldown is set only when a blink lands, but the method returns after
                    // the first threatening projectile either way.
                    endermanBlinkCooldown = 60;
                }
                return;
            }
        }
    }

    private void blinkBehindTarget(ServerLevel level, LanrerexEntity bot, LivingEntity target) {
        // Aims 1.8 blocks behind the target along its horizontal look; the blink result is ignored
        // and the bot faces the target either way.
        Vec3 behind = target.position().subtract(target.getLookAngle().multiply(1.8, 0, 1.8));
        trySafeBlink(level, bot, behind);
        BotUtils.faceEntity(bot, target);
    }

    private boolean trySafeBlink(ServerLevel level, LanrerexEntity bot, Vec3 candidate) {
        // Tries five heights from 2 above to 2 below the candidate, highest first, taking the
        // first loaded, standable spot with no scorching fluid or water in it or the block below.
        // Effects play at both ends, and the bot lands on the block centre.
        BlockPos base = BlockPos.containing(candidate.x, candidate.y, candidate.z);
        for (int dy = 2; dy >= -2; dy--) {
            BlockPos check = base.offset(0, dy, 0);
            if (!level.isLoaded(check) || !ModdedWorldAdapter.canStandAt(level, check, bot)) continue;
            if (ModdedWorldAdapter.isScorchingFluid(level, check)
                    || ModdedWorldAdapter.isScorchingFluid(level, check.below())
                    || level.getFluidState(check).is(FluidTags.WATER)
                    || level.getFluidState(check.below()).is(FluidTags.WATER)) continue;
            level.sendParticles(ParticleTypes.PORTAL, bot.getX(), bot.getY() + 1.0, bot.getZ(),
                    24, 0.3, 0.6, 0.3, 0.2);
            level.playSound(null, bot.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                    SoundSource.PLAYERS, 1.0F, 1.0F);
            bot.teleportTo(check.getX() + 0.5, check.getY(), check.getZ() + 0.5);
            level.sendParticles(ParticleTypes.PORTAL, bot.getX(), bot.getY() + 1.0, bot.getZ(),
                    24, 0.3, 0.6, 0.3, 0.2);
            level.playSound(null, check, SoundEvents.ENDERMAN_TELEPORT,
                    SoundSource.PLAYERS, 1.0F, 1.0F);
            return true;
        }
        // False when none of the five heights qualifies, leaving the bot where it was.
        return false;
    }

    private void tickCreeperShockwaveNova(ServerLevel level, LanrerexEntity bot) {
        Player owner = bot.getOwnerPlayer();
        // Only monsters within 4.6 blocks that TacticalCombatEngine deems auto-engageable are
        // counted.
        List<Monster> hostiles = level.getEntitiesOfClass(Monster.class,
                bot.getBoundingBox().inflate(4.6),
                monster -> TacticalCombatEngine.isAutoEngageableMonster(bot, owner, monster));
        // Fires with two or more hostiles, or with one while health is below 55% of max: at max
        // 20, health 10 is under 11, so it fires. With none, it returns.
        if (hostiles.size() < 2 && (hostiles.size() != 1 || bot.getHealth() >= bot.getMaxHealth() * 0.55F)) return;
        creeperNovaCooldown = 160;
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, bot.getX(), bot.getY() + 0.8, bot.getZ(),
                1, 0, 0, 0, 0);
        level.playSound(null, bot.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.1F, 1.15F);
        // Each hostile takes 13 damage and is pushed 0.95 away horizontally and 0.38 up; one
        // directly above or below (squared horizontal offset up to 0.001) is hurt but not pushed.
        for (Monster m : hostiles) {
            m.hurtServer(level, bot.damageSources().mobAttack(bot), 13.0F);
            Vec3 away = m.position().subtract(bot.position());
            Vec3 h = new Vec3(away.x, 0, away.z);
            if (h.lengthSqr() > 1.0E-3) {
                h = h.normalize().scale(0.95);
                m.push(h.x, 0.38, h.z);
            }
        }
    }
}
