/*
 * Ties the Pestilence school into the mod event bus. register passes the bus to the content and
 * condition registrars, installs the game tests, and listens for the registry event so the PvP
 * rule is registered under melnevex_magic:pestilence_pvp. The rule is one static boolean, off by
 * default, turned into 1 or 0 where a number is needed, and the registry's supplier hands back
 * that same instance.
 */
package com.melnevex.magic.school.pestilence;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

/** The Pestilence school's entry: its content, conditions, game rule and game tests. */
public final class Pestilence {

    /** Whether a strain may be cast on another player (default off). */
    public static final GameRule<Boolean> PESTILENCE_PVP = new GameRule<>(
            GameRuleCategory.PLAYER, GameRuleType.BOOL, BoolArgumentType.bool(),
            GameRuleTypeVisitor::visitBoolean, Codec.BOOL,
            b -> b ? 1 : 0, false, FeatureFlagSet.of());

    public static void register(IEventBus modBus) {
        PestilenceContent.register(modBus);
        PestilenceConditions.register(modBus);
        // The registry event fires once per registry, and event.register only acts when the
        // event's key is the game rule registry.
        modBus.addListener(Pestilence::rules);
        PestilenceGameTests.install(modBus);
    }

    private static void rules(RegisterEvent event) {
        event.register(Registries.GAME_RULE,
                Identifier.fromNamespaceAndPath("melnevex_magic", "pestilence_pvp"), () -> PESTILENCE_PVP);
    }

    private Pestilence() {}
}
