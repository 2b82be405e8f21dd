package com.melnevex.core;

import com.mojang.brigadier.Command;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

/**
 * Hard Hoof: Core, the foundation mod.
 * Registers the core items, their creative tab and a version command.
 */
@Mod(MelneVexCore.MOD_ID)
public final class MelneVexCore {
    public static final String MOD_ID = "melnevex_core";
    public static final Logger LOGGER = LogUtils.getLogger();

    private final String version;

    public MelneVexCore(final ModContainer container, final IEventBus modBus) {
        // Both registers must join the mod bus here, during construction, or their entries never
        // reach the registries and every holder fails on get().
        CoreItems.ITEMS.register(modBus);
        CoreCreativeTabs.TABS.register(modBus);
        // Creative tab contents are built from the mod bus, while commands below come from the
        // game bus.
        modBus.addListener(CoreItems::addCreativeItems);

        // Read before the command listener is added, so the command always reports this value.
        version = container.getModInfo().getVersion().toString();
        NeoForge.EVENT_BUS.addListener(this::registerCommands);
        LOGGER.info("MelneVex_Core {} initialized", version);
    }

    /** /melnevex and /melnevex info report the installed foundation version. */
    private void registerCommands(final RegisterCommandsEvent event) {
        // One command body serves both /melnevex and /melnevex info; returning 1 reports one
        // success to the dispatcher.
        final Command<CommandSourceStack> info = context -> {
            context.getSource().sendSuccess(() -> Component.literal(
                "Hard Hoof: Core " + version + " | foundation online"), false);
            return 1;
        };
        // Registered on every commands event, so the tree is rebuilt each time the server reloads
        // commands.
        event.getDispatcher().register(Commands.literal("melnevex")
            .executes(info)
            .then(Commands.literal("info")
                .executes(info)));
    }
}
