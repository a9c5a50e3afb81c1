// Stand-in for Minecraft in this project: the two kinds of resource packs.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES,
    SERVER_DATA
}
