// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionSet: only what this project calls.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);

    /** The set a source at {@code level} holds: every command-level permission up to that level. */
    static PermissionSet forLevel(PermissionLevel level) {
        return permission -> permission instanceof Permission.HasCommandLevel has && level.isEqualOrHigherThan(has.level());
    }
}
