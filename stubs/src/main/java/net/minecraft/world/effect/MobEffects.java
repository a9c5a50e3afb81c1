// Stand-in for Minecraft in this project: the status effect constants.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public final class MobEffects {
    public static final Holder<MobEffect> SLOWNESS = register("slowness", plain(MobEffectCategory.HARMFUL, 0x8BAFE0));
    public static final Holder<MobEffect> HASTE = register("haste", plain(MobEffectCategory.BENEFICIAL, 0xD9C043));
    public static final Holder<MobEffect> INSTANT_HEALTH = register("instant_health", new InstantHealth(MobEffectCategory.BENEFICIAL, 0xF82423));
    public static final Holder<MobEffect> JUMP_BOOST = register("jump_boost", plain(MobEffectCategory.BENEFICIAL, 0xFDFF84));
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB) {
        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int interval = 50 >> amplifier;
            return interval <= 0 || duration % interval == 0;
        }

        @Override
        public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
            if (entity.getHealth() < entity.getMaxHealth()) {
                entity.heal(1.0F);
            }
            return true;
        }
    });
    public static final Holder<MobEffect> RESISTANCE = register("resistance", plain(MobEffectCategory.BENEFICIAL, 0x9146F0));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", plain(MobEffectCategory.BENEFICIAL, 0xFF9900));
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", plain(MobEffectCategory.BENEFICIAL, 0x98DAC0));
    public static final Holder<MobEffect> BLINDNESS = register("blindness", plain(MobEffectCategory.HARMFUL, 0x1F1F23));
    public static final Holder<MobEffect> HUNGER = register("hunger", plain(MobEffectCategory.HARMFUL, 0x587653));
    public static final Holder<MobEffect> POISON = register("poison", new Damaging(MobEffectCategory.HARMFUL, 0x87A363, 25, false));
    public static final Holder<MobEffect> WITHER = register("wither", new Damaging(MobEffectCategory.HARMFUL, 0x736156, 40, true));
    public static final Holder<MobEffect> ABSORPTION = register("absorption", plain(MobEffectCategory.BENEFICIAL, 0x2552A5));
    public static final Holder<MobEffect> LEVITATION = register("levitation", plain(MobEffectCategory.HARMFUL, 0xCEFFFF));
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", plain(MobEffectCategory.BENEFICIAL, 0xF3CFB9));
    public static final Holder<MobEffect> CONDUIT_POWER = register("conduit_power", plain(MobEffectCategory.BENEFICIAL, 0x1DC2D1));

    private MobEffects() {
    }

    /**
     * Effects built here have no behaviour or attribute modifiers. In Minecraft, for example,
     * slowness and haste change speed attributes, absorption grants at least 4 * (amplifier + 1)
     * absorption points when it starts, and hunger adds food exhaustion every tick.
     */
    private static MobEffect plain(MobEffectCategory category, int color) {
        return new MobEffect(category, color) {
        };
    }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        ResourceKey<MobEffect> key = ResourceKey.create(Registries.MOB_EFFECT, Identifier.withDefaultNamespace(name));
        return BuiltInRegistries.MOB_EFFECT.register(key, effect);
    }

    /** Instant health: 4 << amplifier points at once. */
    private static final class InstantHealth extends MobEffect {
        InstantHealth(MobEffectCategory category, int color) {
            super(category, color);
        }

        @Override
        public boolean isInstantenous() {
            return true;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            return duration >= 1;
        }

        @Override
        public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
            applyInstantenousEffect(level, null, null, entity, amplifier, 1.0);
            return true;
        }

        @Override
        public void applyInstantenousEffect(ServerLevel level, @Nullable Entity source, @Nullable Entity indirectSource,
                                            LivingEntity entity, int amplifier, double health) {
            // Always heals, unlike Minecraft, which instead damages entities with inverted healing
            // using 6 << amplifier magic damage, and rounds the scaled heal to a whole number. For
            // example, amplifier 1 at health 0.3 heals 2.4 here but 2 in Minecraft.
            entity.heal((float) (Math.max(4 << amplifier, 0) * health));
        }
    }

    /** Poison (never below one health) and wither: one damage every interval >> amplifier ticks. */
    private static final class Damaging extends MobEffect {
        private final int interval;
        private final boolean canKill;

        Damaging(MobEffectCategory category, int color, int interval, boolean canKill) {
            super(category, color);
            this.interval = interval;
            this.canKill = canKill;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int i = interval >> amplifier;
            return i <= 0 || duration % i == 0;
        }

        @Override
        public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
            if (canKill) {
                entity.hurtServer(level, entity.damageSources().wither(), 1.0F);
            } else if (entity.getHealth() > 1.0F) {
                entity.hurtServer(level, entity.damageSources().magic(), 1.0F);
            }
            return true;
        }
    }
}
