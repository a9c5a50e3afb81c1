// Stand-in for Minecraft in this project: a reload listener that just gets the new resource manager.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override
    default void reload(ResourceManager manager) {
        // Called at once on the calling thread, unlike Minecraft, whose default waits on the
        // preparation barrier and then runs it on the game executor.
        onResourceManagerReload(manager);
    }
}
