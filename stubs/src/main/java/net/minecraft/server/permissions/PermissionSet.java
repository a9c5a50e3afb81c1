// Stand-in for Minecraft in this project: the permissions someone holds (here: an operator level 0-4).
package net.minecraft.server.permissions;

public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = forLevel(0);
    PermissionSet ALL_PERMISSIONS = forLevel(4);

    boolean hasPermission(Permission permission);

    static PermissionSet forLevel(int level) {
        return permission -> level >= permission.level();
    }
}
