// Stand-in for Minecraft's net.minecraft.commands.synchronization.SuggestionProviders: only what this project calls.
package net.minecraft.commands.synchronization;

public class SuggestionProviders {
}
