// Stand-in for Minecraft in this project: a reference to an entity by UUID (the entity itself cached when known).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

import java.util.UUID;

public final class EntityReference<T extends Entity> {
    private final UUID uuid;
    @Nullable private T entity;

    public EntityReference(T entity) {
        this.uuid = entity.getUUID();
        this.entity = entity;
    }

    public EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        return new EntityReference<>(entity);
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean matches(Entity other) {
        return uuid.equals(other.getUUID());
    }

    /** The live entity with this UUID in the level, if any. */
    @Nullable
    public T getEntity(Level level, Class<? extends T> type) {
        if (entity != null && !entity.isRemoved()) {
            return entity;
        }
        // Scans every entity in the level and keeps nothing it finds, whereas Minecraft looks the
        // UUID up directly and caches the result.
        for (Entity e : level.getAllEntities()) {
            if (uuid.equals(e.getUUID()) && type.isInstance(e)) {
                return type.cast(e);
            }
        }
        return null;
    }
}
