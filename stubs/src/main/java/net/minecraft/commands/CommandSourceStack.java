// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: only what this project calls.
package net.minecraft.commands;

public class CommandSourceStack {
}
