package com.melnevex;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.Launcher;

/** Runs a registered game test's function in the overworld at {@code origin}, and takes away the mock players it leaves. */
public final class GameTestRun {

    public static void run(Launcher launcher, String test, BlockPos origin) {
        ServerLevel level = launcher.server().overworld();
        List<? extends Player> before = level.players();
        try {
            BuiltInRegistries.lookup(Registries.TEST_FUNCTION).getValue(Identifier.parse(test))
                    .accept(new GameTestHelper(level, origin));
        } finally {
            level.players().stream().filter(p -> !before.contains(p)).forEach(Entity::discard);
        }
    }

    private GameTestRun() {}
}
