/*
 * Drives one bot's fighting each tick. selectOptimalTarget chooses whom to fight, and engageTarget
 * runs one combat step, counting a kill once when that step leaves the target dead. The step
 * updates counters held in the instance: swing charge, bow draw, reaction delay, strafe side and
 * creeper back-off. Their timing therefore assumes a single bot stepping the engine once per tick.
 * Each step does one of four things: kites away from a primed creeper, shoots with a bow or
 * crossbow when shouldUseRangedMode allows, closes distance, or stands and strikes with jump-timed
 * crits and an axe swap against blocking targets. The static helpers compute attack speed, swing
 * period, draw time, crit eligibility and arrow drop from plain values.
 */
package com.lanrerex.ai;

import com.lanrerex.ai.path.ModdedWorldAdapter;
import com.lanrerex.entity.LanrerexEntity;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec3;

/**
 * Melee and ranged combat: falling crits, axe shield-break counter, creeper kite,
 * lead-aimed bow shots and safe circle-strafe.
 * Target selection only accepts genuinely hostile, valid entities (never allies, tamed pets,
 * villagers/wanderers, allays, golems, or other bots).
 */
public final class TacticalCombatEngine {

    /**
     * swingChargeTicks counts ticks since the last melee swing and is compared against the weapon
     * period. Starting it at 20 lets the first swing land once the reaction delay ends, for any
     * weapon whose period is 20 ticks or less. bowDrawTicks counts draw ticks toward release.
     * strafeFlipTimer counts up to the 20-tick coin flip on strafe side.
     */
    private int swingChargeTicks = 20, bowDrawTicks = 0, strafeFlipTimer = 0;
    /**
     * Sign (+1 or -1) of sideways movement, shared by circle-strafe and ranged weaving. It is also
     * flipped whenever a probed side position proves unsafe.
     */
    private float strafeSign = 1.0f;
    /**
     * Ticks left during which a nearby creeper is kited even when it is not swelling; set to 12
     * after a melee hit on a live creeper.
     */
    private int creeperBackoffTicks = 0;
    /**
     * Detects a target switch, which restarts the reaction delay and notifies the learning
     * component.
     */
    private LivingEntity lastEngaged = null;
    private LivingEntity lastCountedKill = null;  // prevents counting the same kill twice
    /**
     * Ticks the bot must wait after switching targets before it may swing or release an arrow;
     * reloaded from the skill tier on each switch.
     */
    private int reactionTimer = 0;
    /**
     * Whether the next swing is meant to be a jump crit. It is rolled against the skill's crit
     * chance at each swing and read by both the approach jump and the melee jump timing.
     */
    private boolean critPlanned = true;

    /**
     * Priority order: first whoever last hurt the owner, then whatever the owner last hurt. Each
     * must pass the hostility gate and be within radius + 8 of the bot; radius 16 gives 24 blocks,
     * 576 squared. Otherwise the highest-scoring auto-engageable monster in the bot's box,
     * inflated by radius, is chosen, or null if there is none. The owner branches are skipped when
     * the owner is null or in another level.
     */
    public LivingEntity selectOptimalTarget(ServerLevel level, LanrerexEntity bot, Player owner, double radius) {
        if (owner != null && owner.level() == level) {
            LivingEntity attacker = owner.getLastHurtByMob();
            if (isValidHostileCandidate(bot, owner, attacker) && attacker.distanceToSqr(bot) <= (radius + 8.0) * (radius + 8.0)) {
                return attacker;
            }
            LivingEntity ownerTarget = owner.getLastHurtMob();
            if (isValidHostileCandidate(bot, owner, ownerTarget) && ownerTarget.distanceToSqr(bot) <= (radius + 8.0) * (radius + 8.0)) {
                return ownerTarget;
            }
        }
        // Only Monster subclasses are scanned here, so a non-monster can be chosen only through
        // the two owner branches above.
        List<Monster> candidates = level.getEntitiesOfClass(Monster.class, bot.getBoundingBox().inflate(radius),
                m -> isAutoEngageableMonster(bot, owner, m));
        return candidates.stream()
                .max(Comparator.comparingDouble(m -> scoreThreat(bot, owner, m)))
                .orElse(null);
    }

    /**
     * Single authoritative gate deciding whether a living entity may ever be treated as a valid
     * hostile target. Rejects the bot itself, its owner, tamed animals, villagers,
     * allays, golems, other bots and allies.
     */
    public static boolean isValidHostileCandidate(LanrerexEntity bot, Player owner, LivingEntity e) {
        if (e == null || !e.isAlive() || e == bot || e == owner) return false;
        if (e instanceof LanrerexEntity) return false;
        // A TamableAnimal is rejected only when tamed; wild ones fall through to the remaining
        // checks.
        if (e instanceof net.minecraft.world.entity.TamableAnimal pet && pet.isTame()) return false;
        if (e instanceof net.minecraft.world.entity.npc.villager.AbstractVillager) return false;
        if (e instanceof net.minecraft.world.entity.animal.allay.Allay) return false;
        if (e instanceof net.minecraft.world.entity.animal.golem.AbstractGolem) return false; // iron/snow golems
        if (bot.isAlliedTo(e)) return false;
        return true;
    }

    /**
     * Whether a specific {@link Monster} is a genuine aggressor for auto-targeting purposes.
     * Neutral-until-provoked mobs (Enderman, Piglin, ZombifiedPiglin, Warden) are only included
     * once provoked or targeting the bot or its owner.
     */
    public static boolean isAutoEngageableMonster(LanrerexEntity bot, Player owner, Monster m) {
        // Every monster passes the shared gate first. The four neutral kinds below then also need
        // a provocation signal or a target on the bot or owner; all other monsters are accepted.
        if (!isValidHostileCandidate(bot, owner, m)) return false;
        if (m instanceof net.minecraft.world.entity.monster.EnderMan em) {
            return em.isCreepy() || em.getTarget() == bot || (owner != null && em.getTarget() == owner);
        }
        if (m instanceof net.minecraft.world.entity.monster.zombie.ZombifiedPiglin zp) {
            return zp.isAngry() || zp.getTarget() == bot || (owner != null && zp.getTarget() == owner);
        }
        // The Warden is judged only by its current target, with no anger flag consulted.
        if (m instanceof net.minecraft.world.entity.monster.warden.Warden w) {
            return w.getTarget() == bot || (owner != null && w.getTarget() == owner);
        }
        if (m instanceof net.minecraft.world.entity.monster.piglin.Piglin piglin) {
            return piglin.isAggressive() || piglin.getTarget() == bot || (owner != null && piglin.getTarget() == owner);
        }
        return true;
    }

    /**
     * Closeness raises the score: a base of 120 minus 6.5 per block, so 55 at 10 blocks. Targeting
     * the owner adds 340; otherwise targeting the bot adds 140.
     */
    public static double scoreThreat(LanrerexEntity bot, Player owner, Monster m) {
        double dist = Math.sqrt(m.distanceToSqr(bot));
        double score = 120.0 - dist * 6.5;
        if (owner != null && m.getTarget() == owner) score += 340.0;
        else if (m.getTarget() == bot) score += 140.0;
        // The creeper branch comes first, so creepers never get the caster or ranged bonus.
        // Example: a creeper 4 blocks from the bot, swelling 0.5, within 8 blocks of the owner and
        // aiming at neither, scores 120 - 26 + 180 + 130 + 220 = 624 before the learned danger and
        // missing-health terms.
        if (m instanceof Creeper c) {
            score += 180.0 + c.getSwelling(1.0F) * 260.0F;
            if (owner != null && c.distanceToSqr(owner) < 64.0) score += 220.0;
        } else if (m instanceof Witch || m instanceof Evoker || m instanceof Blaze) {
            score += 125.0;
        } else if (m instanceof RangedAttackMob) {
            score += 95.0;
        }
        // Learned danger rating for this mob.
        score += bot.getLearning().getDangerRating(m) * 42.0;
        // Finish wounded over-score.
        float maxHp=Math.max(1.0F,m.getMaxHealth());double missingRatio=1.0-(m.getHealth()/maxHp);
        score+=missingRatio*85.0;
        return score;
    }

    /**
     * Wraps the per-tick step and turns a kill into one kill record, a final learning report with
     * a fixed 4.0 damage, and a resolved-situation note. Only the last counted target is
     * remembered, so the same dead entity reported on consecutive ticks is counted once.
     */
    public boolean engageTarget(ServerLevel level, LanrerexEntity bot, LivingEntity target, Player owner) {
        boolean slain = engageTargetInternal(level, bot, target, owner);
        // Prevent a double kill-count if the same entity is re-engaged after being slain.
        if (slain && target != lastCountedKill) {
            lastCountedKill = target;
            bot.recordKill();
            bot.getLearning().onDealtDamage(target, 4.0f, true);
            bot.getLearning().recordSituationResolved();
        }
        return slain;
    }
    /**
     * One combat tick. Returns true only when the target is dead after this tick's actions;
     * branches that merely move, kite or eat return false.
     */
    private boolean engageTargetInternal(ServerLevel level, LanrerexEntity bot, LivingEntity target, Player owner) {
        SkillTier skill = bot.getSkill();
        // The charge and back-off counters advance every tick whatever branch runs, so swing
        // charge also builds while approaching or kiting.
        swingChargeTicks++;
        if (creeperBackoffTicks > 0) creeperBackoffTicks--;
        if (target != lastEngaged) {
            lastEngaged = target;
            reactionTimer = skill.reactionTicks();
            bot.getLearning().onEngageEnemy(target);
        } else if (reactionTimer > 0) {
            reactionTimer--;
        }
        // Every 20 ticks there is an even chance to reverse the strafe side.
        if (++strafeFlipTimer >= 20) {
            strafeFlipTimer = 0;
            if (level.getRandom().nextFloat() < 0.5f) strafeSign = -strafeSign;
        }

        double distSqr = bot.distanceToSqr(target);
        double dist = Math.sqrt(distSqr);
        bot.setTarget(target);

        // 32 squared is about 5.7 blocks. Within it, a creeper swelling past 0.12, or any creeper
        // during the post-hit back-off, makes the bot drop its draw and retreat instead of
        // attacking this tick.
        if (target instanceof Creeper creeper) {
            if ((creeper.getSwelling(1.0F) > 0.12f || creeperBackoffTicks > 0) && distSqr < 32.0) {
                bowDrawTicks = 0;kitePrimedCreeper(level, bot, creeper, owner);return false;
            }
        }

        // Morph powers run before the alive check, so a kill by a power ends the tick returning
        // true.
        bot.getMorphAbilities().tickCombatPowers(level, bot, target, dist);
        if (!target.isAlive()) return true;

        // While eating, the bot only faces and strafes. Distance is floored at 3.2, so the
        // strafe's forward input is +0.35.
        if (bot.isCurrentlyEatingFood()) {
            bowDrawTicks = 0;BotUtils.faceEntity(bot, target);
            applySafeCircleStrafe(level, bot, Math.max(dist, 3.2));
            return false;
        }

        // Ranged mode needs a launcher, usable ammunition and the style decision. Otherwise any
        // unfinished main-hand draw is cancelled so melee starts with the hand free.
        ItemStack bow = findBestBow(bot);
        if (!bow.isEmpty() && hasArrowsForBow(bot, bow) && shouldUseRangedMode(level, bot, target, dist)) {
            return executeBowSnipe(level, bot, target, bow, dist);
        }
        if (bowDrawTicks > 0) {
            bowDrawTicks = 0;
            if (bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.MAIN_HAND) bot.stopUsingItem();
        }

        // 9.6 squared is about 3.1 blocks; beyond that the bot only moves this tick.
        if (distSqr > 9.6) {
            bot.equipBestWeapon();
            // If the owner is near the target, move to an intercept point between them.
            if (owner != null && owner.level() == level && target.distanceToSqr(owner) < 36.0 && distSqr > 12.0) {
                // The intercept lies 62% of the way from owner to target. It is used only with the
                // target within 6 blocks of the owner and the bot beyond about 3.5 blocks.
                // Standability is checked at the bot's own height, and an unsafe spot falls back
                // to chasing the target.
                Vec3 intercept = owner.position().lerp(target.position(), 0.62);
                BlockPos iPos = BlockPos.containing(intercept.x, bot.getY(), intercept.z);
                if (ModdedWorldAdapter.canStandOn(level, iPos.below(), bot)
                        && ModdedWorldAdapter.canStandAt(level, iPos, bot)
                        && !ModdedWorldAdapter.isHazardBlock(level, iPos, level.getBlockState(iPos), bot)
                        && !ModdedWorldAdapter.isScorchingFluid(level.getFluidState(iPos))) {
                    bot.getNavigation().moveTo(intercept.x, intercept.y, intercept.z, 1.32);
                } else {
                    bot.getNavigation().moveTo(target, 1.32);
                }
            } else
            if ((target instanceof RangedAttackMob || target instanceof Blaze) && dist > 5.0 && dist < 20.0 && skill.strafeIntensity() > 0.0F) {
                // Against a ranged mob or blaze 5 to 20 blocks away, with nonzero strafe skill,
                // the bot weaves toward a goal min(4.5, dist - 2) blocks forward plus 2.1 blocks
                // sideways. At dist 10 that is 4.5 forward and 2.1 aside. An unstandable goal
                // flips the side and falls back to a direct chase.
                Vec3 toTarget = target.position().subtract(bot.position());
                Vec3 horiz = new Vec3(toTarget.x, 0.0, toTarget.z);
                // A near-vertical offset (horizontal length under 0.1) gives no usable forward
                // direction, so the bot chases directly.
                if (horiz.lengthSqr() > 0.01) {
                    Vec3 fwd = horiz.normalize();
                    Vec3 lat = new Vec3(-fwd.z, 0.0, fwd.x).scale(strafeSign * 2.1);
                    Vec3 weaveGoal = bot.position().add(fwd.scale(Math.min(4.5, dist - 2.0))).add(lat);
                    BlockPos weavePos = BlockPos.containing(weaveGoal.x, bot.getY(), weaveGoal.z);
                    if (ModdedWorldAdapter.canStandOn(level, weavePos.below(), bot) && ModdedWorldAdapter.canStandAt(level, weavePos, bot)) {
                        bot.getNavigation().moveTo(weaveGoal.x, bot.getY(), weaveGoal.z, 1.34);
                    } else {
                        strafeSign = -strafeSign;bot.getNavigation().moveTo(target, 1.32);
                    }
                } else bot.getNavigation().moveTo(target, 1.32);
            } else if (Math.abs(target.getY() - bot.getY()) >= 1.45 || bot.getNavigation().isDone()) {
                // A height gap of 1.45 or more, or a finished navigation path, hands the chase to
                // the apex mover instead of plain navigation.
                bot.getApexMover().moveToEntity(level, target, 2.35, 1.32, true);
            } else bot.getNavigation().moveTo(target, 1.30);
            // When a crit is planned and the target is within about 4.3 blocks (18.5 squared), the
            // approaching bot jumps once the swing is within 4 ticks of ready.
            int period = computeWeaponPeriod(bot);
            if (critPlanned && distSqr < 18.5 && bot.onGround() && swingChargeTicks >= period - 4) BotUtils.tryJump(bot);
            return false;
        }

        // In melee range the bot stops pathing and moves only by strafe input while facing the
        // target.
        bot.getNavigation().stop();
        BotUtils.faceEntity(bot, target);
        applySafeCircleStrafe(level, bot, dist);

        // Against a blocking target the best axe goes to the main hand when one exists; otherwise
        // the usual best weapon is equipped.
        boolean targetBlocking = target.isBlocking();
        ItemStack breakerAxe = targetBlocking ? findBestAxe(bot) : ItemStack.EMPTY;
        if (targetBlocking && !breakerAxe.isEmpty()) {
            bot.equipMainHandVisual(breakerAxe);
        } else {
            bot.equipBestWeapon();
        }
        // Attack period is computed after weapon selection so it matches the held weapon.
        int attackPeriod =
                (!breakerAxe.isEmpty() && targetBlocking)
                        ? computeWeaponPeriodTicks(computeAttackSpeedForItem(breakerAxe), skill.attackPeriodDelta(), bot.isSurvivalPlayerMode())
                        : computeWeaponPeriod(bot);

        // A shield tank with an offhand shield raises it while charging and lowers it 2 ticks
        // before the period completes.
        if (bot.getCombatStyle() == LanrerexEntity.CombatStyle.SHIELD_TANK && bot.getOffhandItem().getItem() instanceof ShieldItem) {
            // Block while charging, lower the shield just before the swing.
            if (swingChargeTicks < attackPeriod - 2) {
                if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.OFF_HAND);
            } else if (bot.isUsingItem() && bot.getUsedItemHand() == InteractionHand.OFF_HAND) {
                bot.stopUsingItem();
            }
        }
        // The melee crit jump fires on the single tick exactly 5 ticks before the swing is ready,
        // so the bot is airborne at swing time. Shield tanks and bots in water never jump here.
        if (critPlanned && bot.getCombatStyle() != LanrerexEntity.CombatStyle.SHIELD_TANK && bot.onGround() && swingChargeTicks == attackPeriod - 5 && !bot.isInWater()) {
            BotUtils.tryJump(bot);
        }

        // A swing needs the reaction delay over, a full charge and line of sight. The charge then
        // restarts at 0 whether or not the hit lands.
        if (reactionTimer <= 0 && swingChargeTicks >= attackPeriod && bot.hasLineOfSight(target)) {
            swingChargeTicks = 0;
            // The crit roll made now governs the jumps before the next swing, not this one.
            critPlanned = level.getRandom().nextFloat() < skill.critChance();
            bot.swingMainHand();
            // The falling-crit check below requires not sprinting, so when the other crit
            // conditions hold the bot drops its sprint before damage is computed.
            if (critPlanned && !bot.onGround() && bot.fallDistance > 0.0
                    && bot.getDeltaMovement().y < -0.01 && !bot.isInWater() && !bot.onClimbable()
                    && !bot.hasEffect(MobEffects.BLINDNESS) && !bot.isPassenger() && bot.isSprinting()) {
                bot.setSprinting(false);
            }
            // Health is sampled before the hit so the damage dealt can be derived afterwards.
            float hpBefore = target.getHealth();
            boolean fallingCrit = isVanillaFallingCrit(bot.onGround(), (float) bot.fallDistance, bot.getDeltaMovement().y,
                    bot.isInWater(), bot.onClimbable(), bot.hasEffect(MobEffects.BLINDNESS), bot.isPassenger(), bot.isSprinting());
            // Outside survival mode a falling crit adds the skill tier's bonus damage.
            float creativeBonus = !bot.isSurvivalPlayerMode() && fallingCrit ? skill.critBonusDamage() : 0.0f;
            boolean hit = bot.doHurtTarget(target, creativeBonus);
            // Shield break: an axe hit on a blocking target disables its shield,
            // then the bot switches back to its best weapon.
            if (targetBlocking && !breakerAxe.isEmpty()) {
                // A player gets a 100-tick cooldown on the item in use, has its use stopped and an
                // entity event broadcast. Another bot disables its own shield, and any other
                // entity just stops using its item.
                if (target instanceof Player p) {
                    ItemStack used = p.getUseItem();
                    if (!used.isEmpty()) {
                        p.getCooldowns().addCooldown(used, 100); // 5 s shield-break stun
                    }
                    p.stopUsingItem();
                    level.broadcastEntityEvent(p, (byte) 30);
                } else if (target instanceof LanrerexEntity otherBot) {
                    otherBot.disableShieldSurvival();
                } else {
                    target.stopUsingItem();
                }
                level.playSound(null, target.blockPosition(),
                        net.minecraft.sounds.SoundEvents.SHIELD_BREAK.value(),
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                bot.equipBestWeapon();
            }

            // Follow-up effects run only when doHurtTarget reports a hit.
            if (hit) {
                bot.getMorphAbilities().onMeleeStrike(level, bot, target);
                if (fallingCrit) {
                    level.sendParticles(
                        net.minecraft.core.particles.ParticleTypes.CRIT,
                        target.getX(),
                        target.getY() + target.getBbHeight() * 0.65,
                        target.getZ(), 8, 0.22, 0.22, 0.22, 0.12);
                    bot.recordCrit();
                }
                // Damage is floored at 1, and negative health counts as 0; health going from 20 to
                // 14.5 reports 5.5. A killing hit is not reported here because engageTarget
                // reports the kill.
                float dealt = Math.max(1.0f, hpBefore - Math.max(0.0f, target.getHealth()));
                if (target.isAlive()) bot.getLearning().onDealtDamage(target, dealt, false);
                if (target instanceof Creeper && target.isAlive()) creeperBackoffTicks = 12;
                // Outside survival mode each hit adds a horizontal push scaled by the skill's
                // knockback. Its upward part is 0.14 on the ground and 0.04 in the air.
                if (!bot.isSurvivalPlayerMode()) {
                    Vec3 kbDir = target.position().subtract(bot.position());
                    Vec3 horiz = new Vec3(kbDir.x, 0.0, kbDir.z);
                    if (skill.knockbackScale() > 0.0 && horiz.lengthSqr() > 0.001) {
                        Vec3 push = horiz.normalize().scale(skill.knockbackScale());
                        target.push(push.x, target.onGround() ? 0.14 : 0.04, push.z);
                    }
                }
            }
        }
        return !target.isAlive();
    }

    /**
     * Picks a retreat point 6 blocks away, horizontally away from the creeper, bent away from the
     * owner (weight 0.55) when the owner is within 8 blocks of it. Example: a bot 3 blocks in +X
     * from the creeper heads 6 blocks further +X. If that spot is unsafe it tries 5.5 blocks +Z,
     * and if that also fails it goes 5.5 blocks -Z unchecked.
     */
    private void kitePrimedCreeper(ServerLevel level, LanrerexEntity bot, Creeper creeper, Player owner) {
        Vec3 away = bot.position().subtract(creeper.position());
        if (owner != null && owner.distanceToSqr(creeper) < 64.0) {
            Vec3 awayFromOwner = bot.position().subtract(owner.position());
            if (awayFromOwner.horizontalDistanceSqr() > 0.01) {
                away = away.normalize().add(awayFromOwner.normalize().scale(0.55));
            }
        }
        // Length is floored at 0.1 so a bot directly above or on the creeper does not divide by
        // zero.
        double len = Math.max(0.1, Math.sqrt(away.x * away.x + away.z * away.z));
        double ux = away.x / len, uz = away.z / len;
        double destX = bot.getX() + ux * 6.0, destZ = bot.getZ() + uz * 6.0;
        BlockPos check = BlockPos.containing(destX, bot.getY(), destZ);
        boolean primaryUnsafe = ModdedWorldAdapter.isScorchingFluid(level, check)
                || ModdedWorldAdapter.isScorchingFluid(level, check.below())
                || ModdedWorldAdapter.isHazardBlock(level, check, level.getBlockState(check), bot)
                || !ModdedWorldAdapter.canStandOn(level, check.below(), bot);
        if (primaryUnsafe) {
            double altX = bot.getX() - uz * 5.5, altZ = bot.getZ() + ux * 5.5;
            BlockPos alt = BlockPos.containing(altX, bot.getY(), altZ);
            if (!ModdedWorldAdapter.isScorchingFluid(level, alt)
                    && !ModdedWorldAdapter.isHazardBlock(level, alt, level.getBlockState(alt), bot)
                    && ModdedWorldAdapter.canStandOn(level, alt.below(), bot)) {
                destX = altX;
                destZ = altZ;
            } else {
                destX = bot.getX() + uz * 5.5;
                destZ = bot.getZ() - ux * 5.5;
            }
        }
        bot.getNavigation().moveTo(destX, bot.getY(), destZ, 1.4);
        // A held offhand shield is raised while retreating, facing the creeper; this method does
        // not lower it.
        if (bot.getOffhandItem().getItem() instanceof ShieldItem && !bot.isUsingItem()) {
            BotUtils.faceEntity(bot, creeper);
            bot.startUsingItem(InteractionHand.OFF_HAND);
        }
    }

    /**
     * Forward input is +0.35 beyond 2.75 blocks, -0.35 under 1.85, and 0.05 in between, holding
     * melee spacing. Zero strafe intensity gives no sideways input.
     */
    private void applySafeCircleStrafe(ServerLevel level, LanrerexEntity bot, double dist) {
        float forward = dist > 2.75 ? 0.35f : (dist < 1.85 ? -0.35f : 0.05f);
        float intensity = bot.getSkill().strafeIntensity();
        if (intensity <= 0.0) {
            bot.getMoveControl().strafe(forward, 0.0f);
            return;
        }
        // Probes the block 1.1 blocks toward the strafing side. It is safe when it is neither a
        // hazard nor scorching fluid and one of the two blocks beneath is not empty, so drops over
        // two blocks are refused. An unsafe side flips direction and uses forward input only this
        // tick.
        Vec3 rightVec = bot.getLookAngle().cross(new Vec3(0.0, 1.0, 0.0)).normalize().scale(strafeSign * 1.1);
        BlockPos sidePos = BlockPos.containing(bot.getX() + rightVec.x, bot.getY(), bot.getZ() + rightVec.z);
        boolean safeSide = !ModdedWorldAdapter.isHazardBlock(level, sidePos, level.getBlockState(sidePos), bot)
                && !ModdedWorldAdapter.isScorchingFluid(level.getFluidState(sidePos))
                && (!level.isEmptyBlock(sidePos.below()) || !level.isEmptyBlock(sidePos.below(2)));
        if (!safeSide) {
            strafeSign = -strafeSign;
            bot.getMoveControl().strafe(forward, 0.0f);
        } else {
            bot.getMoveControl().strafe(forward, strafeSign * intensity);
        }
    }

    private boolean shouldUseRangedMode(ServerLevel level, LanrerexEntity bot, LivingEntity target, double dist) {
        LanrerexEntity.CombatStyle style = bot.getCombatStyle();
        // PASSIVE style, no line of sight or distance over 30 never shoots. Snipers shoot from 3.2
        // blocks. Berserkers and shield tanks shoot only at a target off the ground, over 2.3
        // blocks above them and at least 4.2 away. Other styles need 4.2 blocks plus one of: an
        // airborne target, scorching fluid below it, a learned ranged preference, a creeper or
        // blaze, or distance over 9.5.
        if (style == LanrerexEntity.CombatStyle.PASSIVE || !bot.hasLineOfSight(target)) return false;
        if (dist > 30.0) return false;
        if (style == LanrerexEntity.CombatStyle.BOW_SNIPER) return dist >= 3.2;
        boolean airborne = !target.onGround() && target.getY() - bot.getY() > 2.3;
        if (style == LanrerexEntity.CombatStyle.MELEE_BERSERKER || style == LanrerexEntity.CombatStyle.SHIELD_TANK) {
            return airborne && dist >= 4.2;
        }
        if (dist < 4.2) return false;
        boolean overHazard = ModdedWorldAdapter.isScorchingFluid(level.getFluidState(target.blockPosition().below()));
        boolean learnedRanged = bot.getLearning().shouldPreferKitingOrRanged(target);
        return airborne || overHazard || learnedRanged || target instanceof Creeper || target instanceof Blaze || dist > 9.5;
    }

    private boolean executeBowSnipe(ServerLevel level, LanrerexEntity bot, LivingEntity target, ItemStack bow, double dist) {
        SkillTier skill = bot.getSkill();
        // Each call aims and holds the draw. The arrow leaves only when the draw counter reaches
        // the needed ticks and the reaction delay is over, so it must be called on consecutive
        // ticks.
        bot.getNavigation().stop();
        bot.equipMainHandVisual(bow);
        applySafeCircleStrafe(level, bot, 8.0);
        // Lead aim: flight time is distance over 2.9 blocks per tick. The aim point shifts by
        // target velocity times flight time times the skill lead factor, with vertical lead halved
        // and arrow drop added. At 20 blocks, flight is about 6.9 ticks.
        double arrowSpeed = 2.9, flightTicks = dist / arrowSpeed;
        Vec3 targetVel = target.getDeltaMovement();
        double lead = skill.leadFactor();
        double aimX = target.getX() + targetVel.x * flightTicks * lead;
        double aimY = target.getY() + target.getBbHeight() * 0.55 + targetVel.y * flightTicks * 0.5 * lead
                + computeArrowAimOffsetY(dist, arrowSpeed);
        double aimZ = target.getZ() + targetVel.z * flightTicks * lead;
        double dx = aimX - bot.getX(), dy = aimY - bot.getEyeY(), dz = aimZ - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Minecraft yaw is measured from +Z, so the atan2 angle from +X is shifted by 90 degrees.
        // Pitch is negated because looking up is negative pitch.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        bot.setYRot(yaw);
        bot.setYHeadRot(bot.getYRot());
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, horiz)));
        if (!bot.isUsingItem()) bot.startUsingItem(InteractionHand.MAIN_HAND);
        boolean isCrossbow = bow.getItem() instanceof CrossbowItem;
        int quickCharge = isCrossbow
            ? BotUtils.getEnchantLevel(bow, Enchantments.QUICK_CHARGE) : 0;
        int neededDrawTicks =
            computeEffectiveBowDrawTicks(skill.bowDrawTicks(),
                bot.isSurvivalPlayerMode(), isCrossbow, quickCharge);
        // The draw counter keeps rising while the reaction delay holds, so release happens on the
        // first tick both conditions are met.
        if (++bowDrawTicks >= neededDrawTicks && reactionTimer <= 0) {
            bowDrawTicks = 0;
            bot.stopUsingItem();
            // Infinity counts only on bows; with it, ammunition is peeked rather than consumed.
            boolean infinity =
                !isCrossbow
                    && BotUtils.getEnchantLevel(bow, Enchantments.INFINITY) > 0;
            int multishot =
                isCrossbow
                    ? BotUtils.getEnchantLevel(bow, Enchantments.MULTISHOT)
                    : 0;
            ItemStack arrowStack = consumeOrPeekArrow(bot, !infinity);
            ArrowItem arrowItem = (ArrowItem) (arrowStack.getItem() instanceof ArrowItem
                    ? arrowStack.getItem() : Items.ARROW);
            // Multishot fires three arrows at 0 and ±10 degrees of yaw. The side arrows, and every
            // Infinity arrow, can be picked up only in creative.
            float[] yawSpreads = multishot > 0 ? new float[] { 0f, -10f, 10f }
                : new float[] { 0f };
            Vec3 baseDir = new Vec3(dx, dy, dz);
            for (int shotIdx = 0; shotIdx < yawSpreads.length; shotIdx++) {
                AbstractArrow arrow =
                    arrowItem.createArrow(
                        level,
                        arrowStack.isEmpty() ? new ItemStack(Items.ARROW) : arrowStack,
                        bot, bow);
                arrow.setCritArrow(true);
                if (shotIdx > 0 || infinity) {
                    arrow.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
                }
                if (isCrossbow) {
                    arrow.setSoundEvent(
                        net.minecraft.sounds.SoundEvents.CROSSBOW_HIT);
                }
                Vec3 shotVec =
                    yawSpreads[shotIdx] == 0f ? baseDir
                        : baseDir.yRot(
                            (float) Math.toRadians(yawSpreads[shotIdx]));
                arrow.shoot(shotVec.x, shotVec.y, shotVec.z,
                    isCrossbow ? 3.15f : (float) arrowSpeed,
                    skill.bowInaccuracy());
                level.addFreshEntity(arrow);
                bot.recordArrow();
            }
            // In survival mode a shot costs the launcher 1 durability, or 3 with multishot.
            if (bot.isSurvivalPlayerMode()) {
                BotUtils.damageInventoryTool(level, bot, bow,
                    multishot > 0 ? 3 : 1);
            }
            bot.swingMainHand();
            // Sound pitch falls between 1.125 and about 1.33.
            level.playSound(null, bot.blockPosition(),
                isCrossbow
                    ? net.minecraft.sounds.SoundEvents.CROSSBOW_SHOOT
                    : net.minecraft.sounds.SoundEvents.ARROW_SHOOT,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f,
                1.0f / (level.getRandom().nextFloat() * 0.4f + 1.2f) + 0.5f);
        }
        return !target.isAlive();
    }

    private int computeWeaponPeriod(LanrerexEntity bot) {
        // Uses whatever the main hand holds at call time, so it must come after any weapon swap.
        double atkSpeed = computeAttackSpeedForItem(bot.getMainHandItem());
        return computeWeaponPeriodTicks(atkSpeed, bot.getSkill().attackPeriodDelta(), bot.isSurvivalPlayerMode());
    }

    public static double computeAttackSpeedForItem(net.minecraft.world.item.ItemStack weapon) {
        // Starts from 4.0 and applies only attack-speed modifiers for the mainhand, hand or any
        // slot: additions first, then summed base multipliers, then each total multiplier in turn.
        // A single ADD_VALUE of -2.4 gives 1.6. The result is floored at 0.1; an empty stack or
        // any exception returns 4.0.
        final double base = 4.0;
        if (weapon == null || weapon.isEmpty()) return base;
        try {
            net.minecraft.world.item.component.ItemAttributeModifiers map =
                weapon.getOrDefault(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS,
                    net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY);
            double add = 0.0, multBase = 0.0, multTotal = 1.0;
            for (net.minecraft.world.item.component.ItemAttributeModifiers.Entry entry : map.modifiers()) {
                if (entry.slot() != net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND
                    && entry.slot() != net.minecraft.world.entity.EquipmentSlotGroup.HAND
                    && entry.slot() != net.minecraft.world.entity.EquipmentSlotGroup.ANY) continue;
                if (!entry.attribute().equals(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED)) continue;
                net.minecraft.world.entity.ai.attributes.AttributeModifier mod = entry.modifier();
                if (mod.operation() == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE) {
                    add += mod.amount();
                } else if (mod.operation()
                        == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                    multBase += mod.amount();
                } else if (mod.operation()
                        == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                    multTotal *= (1.0 + mod.amount());
                }
            }
            double val = (base + add) * (1.0 + multBase) * multTotal;
            return Math.max(0.1, val);
        } catch (Throwable ignored) {
            return base;
        }
    }

    public static int computeWeaponPeriodTicks(double attackSpeed, int skillDelta, boolean survivalMode) {
        // Ticks are ceil(20 / speed), at least 1, and a non-finite or non-positive speed counts as
        // 4.0; speed 1.6 gives 13. In survival the skill delta can only lengthen the period: -2
        // keeps 13, +3 gives 16. Outside survival it may shorten it down to 5: -2 gives 11.
        double safeSpeed = Double.isFinite(attackSpeed) && attackSpeed > 0.0 ? attackSpeed : 4.0;
        long rawTicks = (long) Math.min(Integer.MAX_VALUE, Math.ceil(20.0 / safeSpeed));
        long vanilla = Math.max(1L, rawTicks);
        if (survivalMode) {
            long adjusted = vanilla + Math.max(0L, (long) skillDelta);
            return (int) Math.min(Integer.MAX_VALUE, Math.max(vanilla, adjusted));
        }
        long adjusted = vanilla + skillDelta;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(5L, adjusted));
    }

    /** Vanilla falling-crit predicate: airborne, falling, not sprinting, not in water, climbing, blind or riding. */
    public static boolean isVanillaFallingCrit(boolean onGround, float fallDistance, double deltaY,
            boolean inWater, boolean onClimbable, boolean hasBlindness, boolean isPassenger, boolean isSprinting) {
        // A non-finite fall distance or vertical speed counts as no crit.
        return !onGround && Float.isFinite(fallDistance) && fallDistance > 0.0f
                && Double.isFinite(deltaY) && deltaY < -0.01
                && !inWater && !onClimbable && !hasBlindness && !isPassenger && !isSprinting;
    }

    /** Parabolic arrow-drop correction. */
    public static double computeArrowAimOffsetY(double dist, double arrowSpeed) {
        // Drop grows with the square of flight time at 0.025 per tick squared. 20 blocks at 2.9
        // per tick is about 6.9 ticks, adding about 1.19 blocks of aim height. Invalid inputs give
        // 0.
        if (!Double.isFinite(dist) || dist <= 0.0 || !Double.isFinite(arrowSpeed) || arrowSpeed <= 0.0) {
            return 0.0;
        }
        double flightTicks = dist / arrowSpeed;
        return 0.025 * flightTicks * flightTicks;
    }

    /** Pure draw-ticks computation. */
    public static int computeEffectiveBowDrawTicks(
            int skillDrawTicks, boolean survivalMode, boolean isCrossbow, int quickChargeLevel) {
        // Skill ticks are floored at 1 and used as-is outside survival. In survival a crossbow
        // needs 25 ticks minus 5 per Quick Charge level (clamped to 0..5), but never fewer than
        // the skill value or 5; Quick Charge 2 with skill 8 gives 15. A survival bow needs at
        // least 20.
        int safeSkill = Math.max(1, skillDrawTicks);
        if (!survivalMode) return safeSkill;
        if (isCrossbow) {
            int qc = Math.max(0, Math.min(5, quickChargeLevel));
            return Math.max(5, Math.max(25 - 5 * qc, safeSkill));
        }
        return Math.max(20, safeSkill);
    }

    private static ItemStack findBestBow(LanrerexEntity bot) {
        // Launchers rank by twice Power plus twice Piercing plus Quick Charge. An unenchanted one
        // scores 0 but still qualifies, and ties keep the earlier stack.
        return bot.getBotInventory().stream()
                .filter(s -> s.getItem() instanceof BowItem || s.getItem() instanceof CrossbowItem)
                .max(Comparator.comparingInt(s -> BotUtils.getEnchantLevel(s, Enchantments.POWER) * 2
                        + BotUtils.getEnchantLevel(s, Enchantments.PIERCING) * 2
                        + BotUtils.getEnchantLevel(s, Enchantments.QUICK_CHARGE)))
                .orElse(ItemStack.EMPTY);
    }

    private static boolean hasArrowsForBow(LanrerexEntity bot, ItemStack bow) {
        // Any stack in the arrows tag counts. Without one, only a non-survival bot with an
        // Infinity launcher may shoot.
        boolean hasPhysical = bot.getBotInventory().stream().anyMatch(s -> !s.isEmpty() && s.is(ItemTags.ARROWS));
        if (hasPhysical) return true;
        return !bot.isSurvivalPlayerMode() && BotUtils.getEnchantLevel(bow, Enchantments.INFINITY) > 0;
    }

    private static ItemStack consumeOrPeekArrow(LanrerexEntity bot, boolean consume) {
        // Flush any open inventory menu before consuming.
        if (consume) bot.flushOpenInventoryMenu();
        // Returns a one-count copy of the first arrow-tagged stack, shrinking the original when
        // consume is true. A stack emptied this way is removed through the iterator and equipment
        // reconciled. With no arrows it returns a fresh plain arrow and consumes nothing.
        for (java.util.Iterator<ItemStack> it = bot.getBotInventory().iterator(); it.hasNext(); ) {
            ItemStack s = it.next();
            if (s.isEmpty() || !s.is(ItemTags.ARROWS)) continue;
            ItemStack single = s.copy();
            single.setCount(1);
            if (consume) {
                s.shrink(1);
                if (s.isEmpty()) {
                    it.remove();
                    bot.reconcileEquippedWithInventory();
                }
                // Push the new arrow count to any open inventory menu.
                bot.refreshOpenInventoryMenu();
            }
            return single;
        }
        return new ItemStack(Items.ARROW);
    }

    private static ItemStack findBestAxe(LanrerexEntity bot) {
        // Axes are ranked by the world adapter's weapon score; EMPTY when the bot has none.
        return bot.getBotInventory().stream()
                .filter(BotUtils::isAxe)
                .max(Comparator.comparingDouble(ModdedWorldAdapter::getWeaponScore))
                .orElse(ItemStack.EMPTY);
    }
}
