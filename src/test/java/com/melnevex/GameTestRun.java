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

/** Runs a registered game test's function in the overworld at {@code origin}, and takes away the entities it leaves. */
public final class GameTestRun {

    public static void run(Launcher launcher, String test, BlockPos origin) {
        ServerLevel level = launcher.server().overworld();
        List<Entity> before = level.getAllEntities();
        try {
            BuiltInRegistries.lookup(Registries.TEST_FUNCTION).getValue(Identifier.parse(test))
                    .accept(new GameTestHelper(level, origin));
        } finally {
            level.getAllEntities().stream().filter(e -> !before.contains(e)).forEach(Entity::discard);
        }
    }

    private GameTestRun() {}
}
