/*
 * Builds the `/nerve` command tree, which only gamemaster-level sources can run. The info branch
 * reads the max, value, state and overwhelmed flag from NerveSystem, then prints the reading,
 * band, total rate and one line per source. The set branch writes a value for each target with a
 * command origin and reports the value read back. Both return numbers usable as command results.
 */
package com.melnevex.core.nerve;

import com.melnevex.core.condition.Origin;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** `/nerve [player]` shows the reading and its sources; `/nerve set <players> <value>` sets it. */
final class NerveCommand {
    private NerveCommand() {}

    static void register(RegisterCommandsEvent event) {
        // A bare `/nerve` targets the caller and throws the usual not-a-player error when run from
        // a non-player source such as the console.
        event.getDispatcher().register(Commands.literal("nerve")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .executes(c -> info(c, c.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player())
                        .executes(c -> info(c, EntityArgument.getPlayer(c, "target"))))
                .then(Commands.literal("set")
                        .then(Commands.argument("targets", EntityArgument.players())
                                .then(Commands.argument("value", FloatArgumentType.floatArg(0, 1000))
                                        .executes(NerveCommand::set)))));
    }

    private static int info(CommandContext<CommandSourceStack> c, ServerPlayer player) {
        float max = NerveSystem.max(player);
        float value = NerveSystem.value(player);
        NerveState s = NerveSystem.state(player);
        // The overwhelmed flag takes precedence over the value, so the band shown can be
        // OVERWHELMED even when the reading alone would map to a higher rung.
        NerveBand band = NerveSystem.overwhelmed(player) ? NerveBand.OVERWHELMED : NerveBand.of(value, max);

        c.getSource().sendSuccess(() -> Component.translatable("command.melnevex_core.nerve.info",
                player.getDisplayName(), NerveMath.points(value, max),
                Component.translatable(band.langKey()), rate(s.rate()), s.sources().size()), false);
        for (NerveSource src : s.sources()) c.getSource().sendSuccess(() ->
                Component.literal("  ").append(src.label()).append(" " + rate(src.perMinute())), false);
        // Returns the 0..100 points as the command result, so the reading can be captured by other
        // commands.
        return NerveMath.points(value, max);
    }

    private static int set(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets");
        // The argument type already rejects values outside 0..1000.
        float value = FloatArgumentType.getFloat(c, "value");
        for (ServerPlayer player : targets) {
            long now = player.level().getGameTime();
            // Only the type and the current game time are filled in; every optional field is empty
            // and the numeric field is 0.
            NerveSystem.set(player, value, new Origin(Origin.Type.COMMAND, Optional.empty(),
                    Optional.empty(), Optional.empty(), 0, Optional.empty(), Optional.empty(), now, Optional.empty()));
            // The reported value is read back from NerveSystem after the set, not taken from the
            // request.
            float shown = NerveSystem.value(player);
            c.getSource().sendSuccess(() -> Component.translatable(
                    "command.melnevex_core.nerve.set",
                    player.getDisplayName(), NerveMath.points(shown, NerveSystem.max(player))), true);
        }
        // The result is the number of players affected.
        return targets.size();
    }

    static String rate(float perMinute) {
        // The sign is always printed: 2.5 gives "+2.5/min", 0 gives "+0.0/min" and -1.25 gives
        // "-1.3/min".
        return String.format(Locale.ROOT, "%+.1f/min", perMinute);
    }
}
