/*
 * Bootstraps the mod on both client and server: the loader constructs this class once with the
 * mod's own event bus. The constructor passes that bus to each content holder's register or
 * install method, then installs the test and magic hooks. It also subscribes the network, command
 * and event handlers. Mod-bus listeners and game-bus listeners are kept apart: payload
 * registration goes on the mod bus, while command registration goes on NeoForge.EVENT_BUS. The
 * constructor ends by logging the version read from the mod container.
 */
package com.melnevex.adventure;

import com.melnevex.adventure.backrooms.BackroomsContent;
import com.melnevex.adventure.command.AdventureCommands;
import com.melnevex.adventure.command.BackroomsCommands;
import com.melnevex.adventure.creature.CreatureBehaviourTests;
import com.melnevex.adventure.creature.CreatureGameTests;
import com.melnevex.adventure.creature.Creatures;
import com.melnevex.adventure.dim.AdventureChunkGenerators;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.integration.magic.MagicBridge;
import com.melnevex.adventure.item.AdventureItems;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureProgression;
import com.melnevex.adventure.rpg.AdventureAttributes;
import com.melnevex.adventure.rpg.BlinkGameTests;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgEvents;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/** Mod entry: MelneVex Adventure. */
@Mod(MelneVexAdventure.MOD_ID)
public final class MelneVexAdventure {

    public static final String MOD_ID = "melnevex_adventure";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The loader injects both arguments; every call below runs once, in the order written, during
     * mod construction.
     */
    public MelneVexAdventure(ModContainer container, IEventBus modBus) {
        BackroomsContent.register(modBus);
        AdventureChunkGenerators.register(modBus);

        AdventureData.register(modBus);
        AdventureItems.register(modBus);
        AdventureAttributes.register(modBus);
        RpgData.register(modBus);
        GearContent.register(modBus);
        // Creature registries, then the creature game tests.
        Creatures.register(modBus);
        CreatureGameTests.install(modBus);
        CreatureBehaviourTests.install(modBus);
        BlinkGameTests.install(modBus);
        MagicBridge.install();
        // Network payloads, progression, RPG events.
        modBus.addListener(AdventureNetwork::register);
        AdventureProgression.registerEvents();
        RpgEvents.register();

        // Command registration is a game-bus event, so these listeners go on NeoForge.EVENT_BUS
        // rather than modBus.
        NeoForge.EVENT_BUS.addListener(BackroomsCommands::register);
        NeoForge.EVENT_BUS.addListener(AdventureCommands::register);

        LOGGER.info("MelneVex_Adventure {} initialized (Backrooms, character progression)",
                container.getModInfo().getVersion());
    }
}
