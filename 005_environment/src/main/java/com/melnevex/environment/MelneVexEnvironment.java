/*
 * Mod entry point. NeoForge calls the constructor with the mod's container and mod bus. It
 * registers content, the environment and weather game tests, the weather service and the body
 * system on the mod bus, then logs the mod's version.
 */
package com.melnevex.environment;

import com.melnevex.environment.body.BodySystem;
import com.melnevex.environment.gametest.EnvironmentGameTests;
import com.melnevex.environment.weather.server.WeatherGameTests;
import com.melnevex.environment.weather.server.WeatherService;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/** Melnevex Environment. */
@Mod(MelneVexEnvironment.MOD_ID)
public final class MelneVexEnvironment {
    public static final String MOD_ID = "melnevex_environment";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MelneVexEnvironment(ModContainer container, IEventBus modBus) {
        EnvironmentContent.register(modBus);
        EnvironmentGameTests.install(modBus);

        WeatherService.init(modBus);
        WeatherGameTests.install(modBus);
        // The only listener here that goes on the global game bus rather than the mod bus.
        NeoForge.EVENT_BUS.addListener(PlayerReadings::tick);

        BodySystem.init(modBus);
        LOGGER.info("MelneVex_Environment {} initialized",
                container.getModInfo().getVersion());
    }
}
