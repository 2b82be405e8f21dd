// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext: only what this project calls.
package net.minecraft.commands;

/** What argument types may look up while the command tree is built (registries); empty in the stand-in. */
public interface CommandBuildContext {
    CommandBuildContext EMPTY = new CommandBuildContext() {
    };
}
