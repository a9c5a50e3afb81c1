// Stand-in for Minecraft in this project: an animal a player can tame.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    @Nullable private EntityReference<LivingEntity> owner;
    private boolean tame;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return tame;
    }

    /**
     * This accepts any living entity, whereas Minecraft takes a player and also triggers the
     * tame-animal advancement.
     */
    public void tame(LivingEntity newOwner) {
        this.tame = true;
        this.owner = EntityReference.of(newOwner);
    }

    @Nullable
    @Override
    public EntityReference<LivingEntity> getOwnerReference() {
        return owner;
    }
}
