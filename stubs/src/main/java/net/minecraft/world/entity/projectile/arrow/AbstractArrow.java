// Stand-in for Minecraft in this project: an arrow-like projectile that damages what it hits.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public abstract class AbstractArrow extends Projectile {
    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }

    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private boolean inGround;
    @Nullable private SoundEvent soundEvent;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem,
                            @Nullable ItemStack firedFromWeapon) {
        // pickupItem and firedFromWeapon are ignored here; Minecraft's arrow keeps them as the
        // item given back on pickup and the weapon that fired it.
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        if (owner instanceof net.minecraft.world.entity.player.Player) {
            this.pickup = Pickup.ALLOWED;
        }
    }

    public void setCritArrow(boolean crit) {
        this.critArrow = crit;
    }

    public void setSoundEvent(SoundEvent sound) {
        this.soundEvent = sound;
    }

    /** Flies with gravity; the first living entity along the way takes speed x base damage. */
    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            // This counts the arrow's whole age, not the time it has spent in the ground as
            // Minecraft's arrow does.
            if (tickCount > 1200) {
                discard();
            }
            return;
        }
        Vec3 motion = getDeltaMovement();
        if (level() instanceof ServerLevel sl) {
            Entity owner = getOwner();
            List<LivingEntity> hits = sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().expandTowards(motion).inflate(0.3),
                    e -> e != owner && e.isAlive());
            if (!hits.isEmpty()) {
                LivingEntity target = hits.get(0);
                int damage = (int) Math.ceil(Math.max(0.0, motion.length() * baseDamage));
                if (critArrow) {
                    damage += getRandom().nextInt(damage / 2 + 2);
                }
                target.hurtServer(sl, damageSources().arrow(this, owner), damage);
                discard();
                return;
            }
        }
        move(MoverType.SELF, motion);
        if (horizontalCollision || verticalCollision) {
            inGround = true;
            setDeltaMovement(Vec3.ZERO);
            return;
        }
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x * 0.99, m.y * 0.99 - 0.05, m.z * 0.99);
    }
}
