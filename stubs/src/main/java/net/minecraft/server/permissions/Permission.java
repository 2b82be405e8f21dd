// Stand-in for Minecraft's net.minecraft.server.permissions.Permission: only what this project calls.
package net.minecraft.server.permissions;

public interface Permission {
    /** A permission granted to every source at or above a command level. */
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
