// Stand-in for Minecraft's net.minecraft.server.permissions.Permissions: only what this project calls.
package net.minecraft.server.permissions;

public final class Permissions {
    private Permissions() {}

    public static final Permission COMMANDS_GAMEMASTER = new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS);
}
