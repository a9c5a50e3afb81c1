// Stand-in for Minecraft in this project: an object (an entity) that owns synced data.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
}
