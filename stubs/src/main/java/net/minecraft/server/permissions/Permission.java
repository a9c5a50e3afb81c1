// Stand-in for Minecraft in this project: one named permission, granted from an operator level on.
package net.minecraft.server.permissions;

public record Permission(String id, int level) {
}
