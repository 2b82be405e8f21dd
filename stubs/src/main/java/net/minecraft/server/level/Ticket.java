// Stand-in for Minecraft's net.minecraft.server.level.Ticket: only what this project calls.
package net.minecraft.server.level;

public class Ticket {
}
