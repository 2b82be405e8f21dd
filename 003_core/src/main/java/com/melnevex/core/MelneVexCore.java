package com.melnevex.core;

import com.melnevex.core.condition.ConditionSystem;
import com.melnevex.core.dev.DevLan;
import com.melnevex.core.illness.IllnessSystem;
import com.melnevex.core.team.TeamCommands;
import com.melnevex.core.team.TeamService;
import com.mojang.brigadier.Command;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Entry point for Hard Hoof: Core.
 *
 * <p>Registers the core content, the team system, the condition system and the
 * illness system.
 */
@Mod(MelneVexCore.MOD_ID)
public final class MelneVexCore {

    public static final String MOD_ID = "melnevex_core";
    public static final Logger LOGGER = LogUtils.getLogger();

    /** Version string for the {@code /melnevex info} command. */
    private final String version;

    private final TeamService teams = new TeamService();

    public MelneVexCore(ModContainer container, IEventBus modBus) {
        // Deferred registers for all Hard Hoof content.
        CoreItems.ITEMS.register(modBus);
        CoreCreativeTabs.TABS.register(modBus);
        modBus.addListener(CoreItems::addCreativeItems);

        // Read once at construction; both the startup log line and the info command use this copy.
        this.version = container.getModInfo().getVersion().toString();

        // General event-bus subscriptions.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> registerCommands(event));
        // The team service needs both buses: its mod-bus hook is added here, while its commands,
        // login, logout, tick and stop hooks go on the game bus below.
        modBus.addListener(teams::register);
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> TeamCommands.register(event, teams));
        // Only server-side players reach the team service; the instanceof check drops any other
        // player entity.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer serverPlayer) {
                teams.login(serverPlayer);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer serverPlayer) {
                teams.logout(serverPlayer);
            }
        });
        // Runs once per server tick, after the tick's own work (the Post phase).
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> teams.tick(event.getServer()));
        // Clears team state when the server stops, so nothing from one world is carried into the
        // next one started in the same process.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> teams.reset());

        // Subsystems. Mod-bus listeners are hooked inside their init.
        ConditionSystem.init(modBus);
        IllnessSystem.init(modBus);
        DevLan.install();

        LOGGER.info("MelneVex_Core {} initialized", version);
    }

    private void registerCommands(RegisterCommandsEvent event) {
        // One handler serves both "/melnevex" and "/melnevex info", so the two always print the
        // same text.
        Command<CommandSourceStack> handler = ctx -> {
            ctx.getSource().sendSuccess(
                    () -> Component.literal("Hard Hoof: Core " + version + " | foundation online"),
                    false);
            // Reports one success to Brigadier; the message goes only to the command's source and
            // is not broadcast to operators.
            return Command.SINGLE_SUCCESS;
        };

        event.getDispatcher().register(
                Commands.literal("melnevex")
                        // /melnevex -> prints info (no permission required)
                        .executes(handler)
                        // /melnevex info -> same output
                        .then(Commands.literal("info").executes(handler))
        );
    }
}
