// Stand-in for Minecraft in this project: access to loaded resources (none are loaded here).
package net.minecraft.server.packs.resources;

public interface ResourceManager {
    ResourceManager EMPTY = new ResourceManager() {
    };
}
