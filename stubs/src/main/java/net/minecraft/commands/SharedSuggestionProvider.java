// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider: only what this project calls.
package net.minecraft.commands;

public class SharedSuggestionProvider {
}
