/*
 * Builds the op-only /adventure command tree and turns each subcommand into either a profile
 * change or a report. The xp, level and respec branches each hand a UnaryOperator on
 * AdventureProfile to update. That method reads every target's current profile from AdventureData,
 * passes the changed copy to AdventureProgression.set, then reads the profile back to report it.
 * The info branch only reads AdventureData and replies to the caller alone.
 */
package com.melnevex.adventure.command;

import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureProgression;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /adventure} &mdash; op-gated management of a player's {@link AdventureProfile}; every
 * change is written through {@link AdventureProgression#set}.
 *
 * <ul>
 *   <li>{@code /adventure info [player]} &mdash; level, XP, unspent, spent.</li>
 *   <li>{@code /adventure xp <targets> <amount>} &mdash; add (or with a negative amount, remove)
 *       XP.</li>
 *   <li>{@code /adventure level <targets> <level>} &mdash; set a level (0 to 100).</li>
 *   <li>{@code /adventure respec <targets>} &mdash; respec the profile.</li>
 * </ul>
 */
public final class AdventureCommands {

    /**
     * Attached once at the root with requires, so a source without gamemaster permission can
     * neither see nor run any /adventure subcommand.
     */
    private static final Predicate<CommandSourceStack> GAMEMASTER_OR_ABOVE =
            source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);

    /** Registers {@code /adventure}. */
    public static void register(RegisterCommandsEvent event) {
        // The xp lambda adds the signed amount to the current XP, so a player at 1200 XP given
        // -200 is passed withXp(1000); the argument type limits the amount itself to plus or minus
        // AdventureLevels.maxXp. The level branch replaces the XP outright with
        // AdventureLevels.totalForLevel of the chosen level (0 to 100). Plain /adventure info
        // reports on the caller and throws when run from a console, which has no player.
        event.getDispatcher().register(Commands.literal("adventure")
                .requires(GAMEMASTER_OR_ABOVE)
                .then(Commands.literal("xp")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("amount",
                                                LongArgumentType.longArg(-AdventureLevels.maxXp(),
                                                        AdventureLevels.maxXp()))
                                        .executes(context -> update(context,
                                                p -> p.withXp(p.xp()
                                                        + LongArgumentType.getLong(context,
                                                        "amount")),
                                                "command.melnevex_adventure.xp")))))
                .then(Commands.literal("level")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("level",
                                                IntegerArgumentType.integer(0, 100))
                                        .executes(context -> update(context,
                                                p -> p.withXp(AdventureLevels.totalForLevel(
                                                        IntegerArgumentType.getInteger(context,
                                                                "level"))),
                                                "command.melnevex_adventure.level")))))
                .then(Commands.literal("respec")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(context -> update(context, AdventureProfile::respec,
                                        "command.melnevex_adventure.respec"))))
                .then(Commands.literal("info")
                        .executes(context -> info(context, context.getSource().getPlayerOrException()))
                        .then(Commands.argument("target", EntityArgument.player())
                                .executes(context -> info(context,
                                        EntityArgument.getPlayer(context, "target"))))));
    }

    /** Applies {@code change} to every matched player and reports it. */
    private static int update(CommandContext<CommandSourceStack> context,
            UnaryOperator<AdventureProfile> change, String report)
            throws CommandSyntaxException {
        // Vanilla's getPlayers throws when the selector matches no player, so the command fails
        // instead of reporting zero changes.
        Collection<ServerPlayer> targets =
                EntityArgument.getPlayers(context, "targets");
        for (ServerPlayer player : targets) {
            AdventureProgression.set(player, change.apply(AdventureData.get(player)));
            // Read back after set rather than reusing the value passed in, so the report shows the
            // profile as it was actually stored.
            AdventureProfile now = AdventureData.get(player);
            // Captured per iteration so each message names its own player; true also broadcasts
            // the change to other operators and the log.
            context.getSource().sendSuccess(() -> Component.translatable(report,
                    player.getDisplayName(), now.level(), now.xp(), now.unspent()), true);
        }
        // The command result is the number of players changed.
        return targets.size();
    }

    /** Prints one player's adventure state. */
    private static int info(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        AdventureProfile p = AdventureData.get(player);
        // false keeps this message to the caller, since info changes nothing.
        context.getSource().sendSuccess(() -> Component.translatable(
                        "command.melnevex_adventure.info",
                        player.getDisplayName(), p.level(), p.xp(), p.unspent(), p.spent()),
                false);
        // Returning the level lets /execute store result capture it; a level-0 player yields 0.
        return p.level();
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private AdventureCommands() {}
}
