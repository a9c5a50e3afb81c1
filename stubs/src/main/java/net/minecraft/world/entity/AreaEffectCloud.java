// Stand-in for Minecraft in this project: a lingering cloud of potion effect.
package net.minecraft.world.entity;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

public class AreaEffectCloud extends Entity {
    private PotionContents potionContents = PotionContents.EMPTY;
    private ParticleOptions particle = ParticleTypes.ENTITY_EFFECT;
    private float radius = 3.0F;
    private int duration = 600;
    @Nullable private EntityReference<LivingEntity> owner;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.AREA_EFFECT_CLOUD, level);
        setPos(x, y, z);
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public ParticleOptions getParticle() {
        return particle;
    }

    public void setCustomParticle(ParticleOptions particle) {
        this.particle = particle;
    }

    public PotionContents getPotionContents() {
        return potionContents;
    }

    public void setPotionContents(PotionContents contents) {
        this.potionContents = contents;
    }

    @Nullable
    public LivingEntity getOwner() {
        return owner == null ? null : owner.getEntity(level(), LivingEntity.class);
    }

    public void setOwner(@Nullable LivingEntity owner) {
        this.owner = owner == null ? null : EntityReference.of(owner);
    }

    @Override
    public void tick() {
        super.tick();
        // Only counts down to removal in this stub. Minecraft's cloud also waits its wait time
        // before becoming active, changes its radius over time and applies its potion effects to
        // living entities inside it.
        if (tickCount >= duration) {
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // The custom particle is not saved, so a loaded cloud falls back to the default entity
        // effect particle, whereas Minecraft saves the particle as well.
        output.putInt("Duration", duration);
        output.putFloat("Radius", radius);
        output.store("potion_contents", PotionContents.CODEC, potionContents);
        if (owner != null) {
            output.putString("Owner", owner.getUUID().toString());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        duration = input.getIntOr("Duration", 600);
        radius = input.getFloatOr("Radius", 3.0F);
        potionContents = input.read("potion_contents", PotionContents.CODEC).orElse(PotionContents.EMPTY);
        owner = input.getString("Owner").map(s -> new EntityReference<LivingEntity>(java.util.UUID.fromString(s))).orElse(null);
    }
}
