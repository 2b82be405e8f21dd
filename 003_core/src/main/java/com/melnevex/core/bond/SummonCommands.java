/*
 * Builds the /melnevex command tree with a summon branch and a summons branch, both gated on
 * game-master permission. summon casts a mob of the chosen type two blocks in front of the player
 * through Summons.summon, using Terms built from the seconds and the optional dawn word, and
 * reports the Result. summons alone lists the player's summons with their order and time left. Its
 * follow, stay, attack and dismiss forms walk Summons.summonsOf for the player, apply
 * Summons.command or Summons.dismiss to each mob and report how many accepted. Every handler needs
 * a player source, because getPlayerOrException throws for any other.
 */
package com.melnevex.core.bond;

import com.melnevex.core.time.DayClock;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.commands.synchronization.SuggestionProviders;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /melnevex summon <entity> [seconds [dawn]]},
 * {@code /melnevex summons [follow|stay|attack <target>|dismiss]}.
 */
final class SummonCommands {

    private SummonCommands() {}

    static void register(RegisterCommandsEvent event) {
        // With no seconds given the summon lasts 30; seconds may range from 0 to 86400. The dawn
        // word only follows seconds, so asking for dawn needs an explicit time.
        LiteralArgumentBuilder<CommandSourceStack> summon = Commands.literal("summon")
            .requires(SummonCommands::gameMaster)
            .then(Commands.argument("entity",
                    ResourceArgument.resource(event.getBuildContext(), Registries.ENTITY_TYPE))
                .suggests(SuggestionProviders.cast(SuggestionProviders.SUMMONABLE_ENTITIES))
                .executes(c -> summon(c, 30, false))
                .then(Commands.argument("seconds", IntegerArgumentType.integer(0, 86400))
                    .executes(c -> summon(c, IntegerArgumentType.getInteger(c, "seconds"), false))
                    .then(Commands.literal("dawn")
                        .executes(c -> summon(c, IntegerArgumentType.getInteger(c, "seconds"), true)))));

        // With no subcommand this lists the summons; attack requires a target argument.
        LiteralArgumentBuilder<CommandSourceStack> summons = Commands.literal("summons")
            .requires(SummonCommands::gameMaster)
            .executes(SummonCommands::list)
            .then(Commands.literal("follow").executes(c -> order(c, Summon.Order.FOLLOW)))
            .then(Commands.literal("stay").executes(SummonCommands::stay))
            .then(Commands.literal("attack")
                .then(Commands.argument("target", EntityArgument.entity()).executes(SummonCommands::attack)))
            .then(Commands.literal("dismiss").executes(SummonCommands::dismiss));

        event.getDispatcher().register(Commands.literal("melnevex")
            .then(summon)
            .then(summons));
    }

    /** Both commands need game-master permission. */
    private static boolean gameMaster(CommandSourceStack source) {
        return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    private static int summon(CommandContext<CommandSourceStack> c, int seconds, boolean dawn)
            throws CommandSyntaxException {
        // A console or command-block source fails here with a syntax exception before anything is
        // summoned.
        ServerPlayer player = c.getSource().getPlayerOrException();
        EntityType<?> type = ResourceArgument.getSummonableEntityType(c, "entity").value();

        Summons.Terms terms = Summons.Terms.lastingSeconds(seconds);
        if (dawn) terms = terms.untilDawn();

        // getDirection is the horizontal facing, so a player standing at block (10, 64, 5) and
        // facing east gets the spot (12.5, 64, 5.5).
        Vec3 spot = Vec3.atBottomCenterOf(player.blockPosition().relative(player.getDirection(), 2));
        Summons.Result result = Summons.summon(player, type, player.level(), spot, terms);
        // The refusal's message becomes the argument of the failure text, and returning 0 marks
        // the command as failed.
        if (!result.ok()) {
            c.getSource().sendFailure(Component.translatable(
                "commands.melnevex_core.summon.refused", result.message()));
            return 0;
        }

        Component name = result.summon().getDisplayName();
        // A seconds value of 0 picks the unlimited message instead of showing a count. The true
        // flag also logs this success to other operators, but the dawn note below is not logged.
        c.getSource().sendSuccess(() -> seconds > 0
            ? Component.translatable("commands.melnevex_core.summon.done", name, seconds)
            : Component.translatable("commands.melnevex_core.summon.done_unlimited", name), true);
        if (dawn) {
            c.getSource().sendSuccess(
                () -> Component.translatable("commands.melnevex_core.summon.until_dawn"), false);
        }
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        List<Mob> mine = Summons.summonsOf(player.getUUID());
        // Returning 0 when there are no summons lets command chains see that nothing was listed.
        if (mine.isEmpty()) {
            c.getSource().sendSuccess(() -> Component.translatable("commands.melnevex_core.summons.none"), false);
            return 0;
        }

        // The cap shown comes from the per-caster game rule in this level, not from
        // SummonRules.PER_CASTER.
        int max = player.level().getGameRules().get(Summons.PER_CASTER);
        c.getSource().sendSuccess(() -> Component.translatable(
            "commands.melnevex_core.summons.count", mine.size(), max), false);

        long now = player.level().getGameTime();
        for (Mob mob : mine) {
            // A listed mob without a bond falls back to NONE, whose ticksLeft clamps to 0, so it
            // shows zero time and the FOLLOW order.
            Summon summon = Summons.of(mob).orElse(Summon.NONE);
            long left = summon.ticksLeft(now);
            // Only untimed bonds give a negative value. Ticks are turned into seconds at 20 per
            // second with integer division, so 2400 ticks show as 120 seconds and 39 ticks as 1
            // second.
            Component time = left < 0
                ? Component.translatable("commands.melnevex_core.summons.no_limit")
                : Component.literal(DayClock.mmss(left / 20L));
            c.getSource().sendSuccess(() -> Component.translatable(
                "commands.melnevex_core.summons.line",
                mob.getDisplayName(),
                Component.translatable(summon.order().kind().langKey()),
                time), false);
        }
        return mine.size();
    }

    private static int order(CommandContext<CommandSourceStack> c, Summon.Order order)
            throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        // Only mobs for which Summons.command returns true are counted; n is a copy because the
        // message lambda needs an effectively final value.
        int told = 0;
        for (Mob mob : Summons.summonsOf(player.getUUID())) {
            if (Summons.command(mob, order)) told++;
        }
        int n = told;
        c.getSource().sendSuccess(() -> Component.translatable(
            "commands.melnevex_core.summons.ordered", n, Component.translatable(order.kind().langKey())), false);
        return told;
    }

    private static int stay(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        int told = 0;
        for (Mob mob : Summons.summonsOf(player.getUUID())) {
            // Each summon is posted at its own current block, not at the player's.
            if (Summons.command(mob, Summon.Order.stay(mob.blockPosition()))) told++;
        }
        int n = told;
        c.getSource().sendSuccess(() -> Component.translatable(
            "commands.melnevex_core.summons.ordered", n,
            Component.translatable(Summon.Order.Kind.STAY.langKey())), false);
        return told;
    }

    private static int attack(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The entity argument allows a single entity only; the order keeps its UUID, and every
        // summon gets the same target.
        Entity target = EntityArgument.getEntity(c, "target");
        return order(c, Summon.Order.attack(target));
    }

    private static int dismiss(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        int sent = 0;
        for (Mob mob : Summons.summonsOf(player.getUUID())) {
            // The count covers only mobs for which Summons.dismiss returns true, and the command
            // returns that count.
            if (Summons.dismiss(mob)) sent++;
        }
        int n = sent;
        c.getSource().sendSuccess(() -> Component.translatable(
            "commands.melnevex_core.summons.dismissed", n), false);
        return sent;
    }
}
