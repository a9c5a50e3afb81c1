// Stand-in for Minecraft in this project: one hit box of the ender dragon (head, body, wings, tail).
package net.minecraft.world.entity.boss;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;
    public final String name;

    /**
     * A part has no width or height of its own here; vanilla gives each part its own size.
     */
    public EnderDragonPart(EnderDragon parent, String name) {
        super(parent.getType(), parent.level());
        this.parentMob = parent;
        this.name = name;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return !isInvulnerableTo(level, source) && parentMob.hurt(level, this, source, amount);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }
}
