package com.melnevex;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.loading.Launcher;

/** Runs a registered game test whole in the overworld at {@code origin} as the server ticks (the launcher's runner), fails if it did not pass, and takes away the entities it leaves. */
public final class GameTestRun {

    public static void run(Launcher launcher, String test, BlockPos origin) {
        ServerLevel level = launcher.server().overworld();
        // Entities are snapshotted before the run, so only those the test adds get discarded.
        List<Entity> before = level.getAllEntities();
        try {
            Throwable failure = launcher.runGameTest(test, origin);
            // A null result means the test passed.
            if (failure != null) throw new AssertionError(test + " failed", failure);
        } finally {
            // This sits in finally, so a failing test is cleaned up too.
            level.getAllEntities().stream().filter(e -> !before.contains(e)).forEach(Entity::discard);
        }
    }

    private GameTestRun() {}
}
