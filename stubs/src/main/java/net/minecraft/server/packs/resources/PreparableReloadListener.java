// Stand-in for Minecraft in this project: something told when resources are reloaded.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /**
     * Runs at once; in Minecraft a reload listener works through a preparation barrier and returns
     * a future.
     */
    void reload(ResourceManager manager);
}
