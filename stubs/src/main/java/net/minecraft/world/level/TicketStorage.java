// Stand-in for Minecraft's net.minecraft.world.level.TicketStorage: only what this project calls.
package net.minecraft.world.level;

public class TicketStorage {
}
