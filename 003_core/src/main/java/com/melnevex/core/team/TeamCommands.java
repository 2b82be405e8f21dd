/*
 * Registers the Brigadier tree for /teams. Each executable path reads its arguments through
 * helpers that resolve a team, invite, member, role or color, or else throw a translatable syntax
 * error. The resolved values go to the TeamService, and report turns the resulting TeamResult into
 * a success or failure message. Team names resolve only among teams the executing player belongs
 * to, and accept/decline resolve through that player's pending invites. The suggestion providers
 * and the list view read the same per-server Teams state through Teams.get.
 */
package com.melnevex.core.team;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** The {@code /teams} command tree: every action as a tab path. */
public final class TeamCommands
{
    /**
     * Each type builds its message from the text that failed to resolve; Brigadier then shows the
     * thrown exception to the sender.
     */
    private static final DynamicCommandExceptionType NO_SUCH_TEAM = new DynamicCommandExceptionType(name ->
            Component.translatable("team.melnevex_core.refused.no_such_team", name));
    private static final DynamicCommandExceptionType NO_SUCH_MEMBER = new DynamicCommandExceptionType(name ->
            Component.translatable("team.melnevex_core.refused.no_such_member", name));
    private static final DynamicCommandExceptionType NO_SUCH_COLOR = new DynamicCommandExceptionType(name ->
            Component.translatable("team.melnevex_core.refused.no_such_color", name));
    private static final DynamicCommandExceptionType NO_SUCH_ROLE = new DynamicCommandExceptionType(name ->
            Component.translatable("team.melnevex_core.refused.no_such_role", name));

    private TeamCommands()
    {
    }

    /**
     * Everything that changes teams goes through service; only listing and suggestions read Teams
     * directly.
     */
    public static void register(final RegisterCommandsEvent event, final TeamService service)
    {
        // Used where the team argument is StringArgumentType.string(), since a name with spaces
        // there must be quoted for later arguments to parse. The greedy-string paths use the
        // unquoted provider below.
        final SuggestionProvider<CommandSourceStack> myTeamsQuoted = (c, b) ->
                SharedSuggestionProvider.suggest(myTeams(c).map(TeamCommands::quoted), b);
        final SuggestionProvider<CommandSourceStack> myTeams = (c, b) ->
                SharedSuggestionProvider.suggest(myTeams(c), b);
        final SuggestionProvider<CommandSourceStack> invitedTo = (c, b) ->
        {
            // A source without a player, such as the console, gets no suggestions instead of an
            // error.
            final ServerPlayer player = c.getSource().getPlayer();
            if (player == null)
            {
                return b.buildFuture();
            }
            final Teams teams = Teams.get(c.getSource().getServer());
            // Invites are checked against the current time. An invite whose team id no longer
            // resolves is offered as an empty string.
            return SharedSuggestionProvider.suggest(teams.invitesFor(player.getUUID(), System.currentTimeMillis())
                    .stream()
                    .map(i -> teams.team(i.team()).map(Team::name).orElse("")), b);
        };
        final SuggestionProvider<CommandSourceStack> members = (c, b) ->
        {
            try
            {
                // team(c) parses whatever "team" text has been typed so far; if that fails, the
                // member list is simply left empty.
                return SharedSuggestionProvider.suggest(team(c).members().stream().map(TeamMember::name), b);
            }
            catch (final CommandSyntaxException e)
            {
                return b.buildFuture();
            }
        };
        final SuggestionProvider<CommandSourceStack> roles = (c, b) ->
                SharedSuggestionProvider.suggest(Arrays.stream(TeamRole.values()).map(TeamRole::getSerializedName), b);
        // Only these three roles are suggested, but role(c) accepts any role's serialized name.
        final SuggestionProvider<CommandSourceStack> inviteRoles = (c, b) ->
                SharedSuggestionProvider.suggest(
                        java.util.stream.Stream.of(TeamRole.MEMBER, TeamRole.GUEST, TeamRole.INVITER)
                                .map(TeamRole::getSerializedName), b);
        final SuggestionProvider<CommandSourceStack> colors = (c, b) ->
                SharedSuggestionProvider.suggest(TeamColors.PALETTE.stream().map(TeamColors.Named::name), b);

        // A bare /teams runs the same listing as /teams list. Paths whose team name ends the
        // command (create, accept, decline, leave, disband) use a greedy string, so names with
        // spaces need no quotes. Paths with more arguments after the team use string(), so such
        // names need quotes. Invite without a role sends MEMBER and takes an online player
        // selector. Kick and role instead find the member by name inside the resolved team.
        event.getDispatcher().register(Commands.literal("teams")
                .executes(TeamCommands::list)
                .then(Commands.literal("list").executes(TeamCommands::list))

                .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(c -> report(c, service.create(player(c),
                                        StringArgumentType.getString(c, "name"), -1)))))

                .then(Commands.literal("invite")
                        .then(Commands.argument("team", StringArgumentType.string())
                                .suggests(myTeamsQuoted)
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(c -> report(c, service.invite(player(c), team(c).id(),
                                                EntityArgument.getPlayer(c, "player"), TeamRole.MEMBER)))
                                        .then(Commands.argument("role", StringArgumentType.word())
                                                .suggests(inviteRoles)
                                                .executes(c -> report(c, service.invite(player(c), team(c).id(),
                                                        EntityArgument.getPlayer(c, "player"), role(c))))))))

                .then(Commands.literal("accept")
                        .then(Commands.argument("team", StringArgumentType.greedyString())
                                .suggests(invitedTo)
                                .executes(c -> report(c, service.accept(player(c), invited(c).team())))))

                .then(Commands.literal("decline")
                        .then(Commands.argument("team", StringArgumentType.greedyString())
                                .suggests(invitedTo)
                                .executes(c -> report(c, service.decline(player(c), invited(c).team())))))

                .then(Commands.literal("leave")
                        .then(Commands.argument("team", StringArgumentType.greedyString())
                                .suggests(myTeams)
                                .executes(c -> report(c, service.leave(player(c), team(c).id())))))

                .then(Commands.literal("disband")
                        .then(Commands.argument("team", StringArgumentType.greedyString())
                                .suggests(myTeams)
                                .executes(c -> report(c, service.disband(player(c), team(c).id())))))

                .then(Commands.literal("kick")
                        .then(Commands.argument("team", StringArgumentType.string())
                                .suggests(myTeamsQuoted)
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests(members)
                                        .executes(c -> report(c, service.kick(player(c), team(c).id(), member(c).id()))))))

                .then(Commands.literal("role")
                        .then(Commands.argument("team", StringArgumentType.string())
                                .suggests(myTeamsQuoted)
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests(members)
                                        .then(Commands.argument("role", StringArgumentType.word())
                                                .suggests(roles)
                                                .executes(c -> report(c, service.setRole(player(c), team(c).id(),
                                                        member(c).id(), role(c))))))))

                .then(Commands.literal("color")
                        .then(Commands.argument("team", StringArgumentType.string())
                                .suggests(myTeamsQuoted)
                                .then(Commands.argument("color", StringArgumentType.word())
                                        .suggests(colors)
                                        .executes(c -> report(c, service.recolor(player(c), team(c).id(), color(c)))))))

                .then(Commands.literal("friendlyfire")
                        .then(Commands.argument("team", StringArgumentType.string())
                                .suggests(myTeamsQuoted)
                                .then(Commands.literal("on")
                                        .executes(c -> report(c, service.setFriendlyFire(player(c), team(c).id(), true))))
                                .then(Commands.literal("off")
                                        .executes(c -> report(c, service.setFriendlyFire(player(c), team(c).id(), false))))))

                .then(Commands.literal("rename")
                        .then(Commands.argument("team", StringArgumentType.string())
                                .suggests(myTeamsQuoted)
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(c -> report(c, service.rename(player(c), team(c).id(),
                                                StringArgumentType.getString(c, "name"))))))));
    }

    /**
     * sendSuccess takes the message as a supplier, and false keeps it from being broadcast to
     * operators. The return value is the command's result: 1 on success, 0 on refusal.
     */
    private static int report(final CommandContext<CommandSourceStack> context, final TeamResult result)
    {
        if (result.ok())
        {
            context.getSource().sendSuccess(result::message, false);
        }
        else
        {
            context.getSource().sendFailure(result.message());
        }
        return result.ok() ? 1 : 0;
    }

    /**
     * Player-only: player(context) throws for a non-player source before any state is read.
     */
    private static int list(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        final ServerPlayer player = player(context);
        final Teams teams = Teams.get(context.getSource().getServer());
        final List<Team> mine = teams.teamsOf(player.getUUID());
        final List<TeamInvite> invites = teams.invitesFor(player.getUUID(), System.currentTimeMillis());
        if (mine.isEmpty() && invites.isEmpty())
        {
            context.getSource().sendSuccess(() -> Component.translatable("team.melnevex_core.list.none"), false);
            return 0;
        }
        for (final Team team : mine)
        {
            final MutableComponent roster = Component.empty();
            for (final TeamMember member : team.members())
            {
                // A member counts as online only when the server's player list currently holds a
                // player with that UUID.
                final boolean online = context.getSource().getServer().getPlayerList()
                        .getPlayer(member.id()) != null;
                // The roster starts with no siblings, so a newline goes only before the second and
                // later entries.
                if (!roster.getSiblings().isEmpty())
                {
                    roster.append("\n");
                }
                roster.append(Component.translatable("team.melnevex_core.list.member",
                        member.name(), Component.translatable(member.role().translationKey()),
                        Component.translatable(online ? "team.melnevex_core.online"
                                : "team.melnevex_core.offline")));
            }
            // Hovering the team name shows the roster built above.
            final MutableComponent name = TeamService.teamName(team)
                    .withStyle(s -> s.withHoverEvent(new HoverEvent.ShowText(roster)));
            // GUEST is shown only if the role lookup comes back empty.
            final TeamRole role = team.role(player.getUUID()).orElse(TeamRole.GUEST);
            final MutableComponent line = Component.translatable("team.melnevex_core.list.team",
                    name, Component.translatable(role.translationKey()), team.size());
            if (team.friendlyFire())
            {
                line.append(Component.translatable("team.melnevex_core.list.friendly_fire"));
            }
            context.getSource().sendSuccess(() -> line, false);
        }
        for (final TeamInvite invite : invites)
        {
            // Invites whose team id no longer resolves are skipped silently.
            teams.team(invite.team()).ifPresent(team ->
                    context.getSource().sendSuccess(() -> TeamService.invitation(team, invite.fromName(), invite.role()), false));
        }
        // Counts teams only: a player with no teams and two invites still gets 0.
        return mine.size();
    }

    private static ServerPlayer player(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        return context.getSource().getPlayerOrException();
    }

    /**
     * Names of the source player's teams; empty for a non-player source.
     */
    private static Stream<String> myTeams(final CommandContext<CommandSourceStack> context)
    {
        final ServerPlayer player = context.getSource().getPlayer();
        if (player == null)
        {
            return Stream.empty();
        }
        return Teams.get(context.getSource().getServer()).teamsOf(player.getUUID()).stream().map(Team::name);
    }

    private static Team team(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        // Strip removes surrounding whitespace, so trailing spaces in a greedy argument still
        // match. The membership filter makes a team the player is not in fail with the same
        // no_such_team error as a missing one.
        final String name = StringArgumentType.getString(context, "team").strip();
        final ServerPlayer player = player(context);
        final Teams teams = Teams.get(context.getSource().getServer());
        return teams.named(name).filter(t -> t.has(player.getUUID()))
                .orElseThrow(() -> NO_SUCH_TEAM.create(name));
    }

    private static TeamInvite invited(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        final String name = StringArgumentType.getString(context, "team").strip();
        final ServerPlayer player = player(context);
        final Teams teams = Teams.get(context.getSource().getServer());
        // Looks up a live invite by team name at the current time; failure reuses the no_such_team
        // message.
        return teams.inviteNamed(player.getUUID(), name, System.currentTimeMillis())
                .orElseThrow(() -> NO_SUCH_TEAM.create(name));
    }

    private static TeamMember member(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        final String name = StringArgumentType.getString(context, "player");
        // Resolves the team first, so a bad team name fails before the member name is checked; the
        // member match ignores case.
        return team(context).memberNamed(name).orElseThrow(() -> NO_SUCH_MEMBER.create(name));
    }

    private static TeamRole role(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        // Lowercasing with Locale.ROOT does not depend on the server's default locale; the result
        // is then compared exactly with each serialized name.
        final String name = StringArgumentType.getString(context, "role").toLowerCase(Locale.ROOT);
        return Arrays.stream(TeamRole.values())
                .filter(r -> r.getSerializedName().equals(name))
                .findFirst()
                .orElseThrow(() -> NO_SUCH_ROLE.create(name));
    }

    private static int color(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException
    {
        final String text = StringArgumentType.getString(context, "color");
        // An empty result from TeamColors.parse is reported with the raw text the player typed.
        final OptionalInt rgb = TeamColors.parse(text);
        if (rgb.isEmpty())
        {
            throw NO_SUCH_COLOR.create(text);
        }
        return rgb.getAsInt();
    }

    /**
     * Quotes the whole name if any character may not appear in an unquoted Brigadier string. "Red
     * Team" becomes "\"Red Team\"" because of the space, "red_team" comes back unchanged, and an
     * empty name comes back empty.
     */
    static String quoted(final String name)
    {
        for (int i = 0; i < name.length(); i++)
        {
            if (!StringReader.isAllowedInUnquotedString(name.charAt(i)))
            {
                return "\"" + name + "\"";
            }
        }
        return name;
    }
}
