// Stand-in for Minecraft's net.minecraft.commands.Commands: only what this project calls.
package net.minecraft.commands;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;

    public static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return com.mojang.brigadier.builder.LiteralArgumentBuilder.literal(name);
    }

    public static <T> com.mojang.brigadier.builder.RequiredArgumentBuilder<CommandSourceStack, T> argument(String name,
            com.mojang.brigadier.arguments.ArgumentType<T> type) {
        return com.mojang.brigadier.builder.RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a typed command line (a leading '/' is dropped); a failure is sent back to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            getDispatcher().execute(line, source);
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(
                    "An unexpected error occurred trying to execute that command: " + e));
        }
    }

    /** Only sources with at least this permission level may use the node. */
    public static java.util.function.Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    // The server's command tree: RegisterCommandsEvent hands this dispatcher to the mods.
    private final com.mojang.brigadier.CommandDispatcher<CommandSourceStack> dispatcher = new com.mojang.brigadier.CommandDispatcher<>();

    public com.mojang.brigadier.CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }
}
