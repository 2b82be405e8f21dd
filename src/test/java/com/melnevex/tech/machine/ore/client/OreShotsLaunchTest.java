package com.melnevex.tech.machine.ore.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The ore shots OreClient queues when screen capture is on: every stack they show is of an item the launcher registered. */
class OreShotsLaunchTest {

    @Test
    void theOreShotsQueueOnTheRegisteredItems() {
        // registerAll resolves the registered items, so the launcher is started first.
        Launcher.start(true);
        assertDoesNotThrow(OreShots::registerAll);
    }
}
