package com.melnevex;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.loading.Launcher;

/** Runs a registered game test in the overworld at {@code origin} as the server ticks, until it succeeds, fails or runs out of ticks, and takes away the entities it leaves. */
public final class GameTestRun {

    public static void run(Launcher launcher, String test, BlockPos origin) {
        ServerLevel level = launcher.server().overworld();
        List<Entity> before = level.getAllEntities();
        GameTestHelper helper = new GameTestHelper(level, origin);
        try {
            BuiltInRegistries.lookup(Registries.TEST_FUNCTION).getValue(Identifier.parse(test)).accept(helper);
            for (int t = 0; t < 4000 && !helper.isDone() && helper.failure() == null; t++) launcher.tick(1);
            if (helper.failure() != null) throw new AssertionError(test + " failed", helper.failure());
            if (!helper.isDone()) throw new AssertionError(test + " did not succeed in time");
        } finally {
            level.getAllEntities().stream().filter(e -> !before.contains(e)).forEach(Entity::discard);
        }
    }

    private GameTestRun() {}
}
