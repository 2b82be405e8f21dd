// Stand-in for Minecraft's net.minecraft.server.permissions.Permissions: only what this project calls.
package net.minecraft.server.permissions;

public class Permissions {
}
