/*
 * Defines five game rules for the weather system, one boolean and four bounded integers, and
 * registers them in the game-rule registry through a mod-bus listener. Static readers then fetch
 * each rule's current value from a level. The lightning rule is stored as an enum ordinal and
 * turned back into a constant by Lightning.of, so the order of the enum constants is part of the
 * saved and command-facing value. The two percent rules are divided by 100 when read.
 */
package com.melnevex.environment.weather.server;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game rules for the living weather.
 */
public final class WeatherRules {

    private WeatherRules() {
    }

    /** Lightning policy for weather strikes. */
    public enum Lightning {
        /**
         * Struck entities are spared: onStruck cancels the event and deals no damage, even to
         * creepers, and target() leaves players out when choosing where a bolt lands.
         */
        NEVER,
        /** Players are warned before a strike and their damage is capped. */
        WARNED,
        /** Vanilla verbatim: players take the bolt raw. */
        VANILLA;

        /**
         * Out-of-range input is clamped to the nearest end instead of throwing, so -3 gives NEVER
         * and 9 gives VANILLA.
         */
        public static Lightning of(int value) {
            var all = values();
            return all[Math.clamp(value, 0, all.length - 1)];
        }
    }

    public static final GameRule<Boolean> LOCAL_WEATHER =
            bool(true);

    /**
     * Stored as an ordinal from 0 to 2 with a default of 1 (WARNED), so adding or reordering
     * constants shifts the meaning of existing values.
     */
    public static final GameRule<Integer> LIGHTNING =
            integer(Lightning.WARNED.ordinal(), 0, Lightning.values().length - 1);

    public static final GameRule<Integer> BLIZZARD_SNOW_DEPTH = integer(3, 0, 8);

    /** Percent: scales storm trigger chances, 0 disables them. */
    public static final GameRule<Integer> STORM_FREQUENCY = integer(100, 0, 400);

    /** Percent: weather speed multiplier. */
    public static final GameRule<Integer> WEATHER_SPEED = integer(100, 50, 500);

    /**
     * The listener runs once per registry, and register with a registry key only adds entries when
     * the event is for that registry, so all five rules land in GAME_RULE.
     */
    public static void register(IEventBus modBus) {
        // Each rule is registered under the melnevex_environment namespace; the id string is its
        // command and save name.
        modBus.addListener((RegisterEvent event) -> {
            event.register(Registries.GAME_RULE, id("local_weather"),
                    () -> LOCAL_WEATHER);
            event.register(Registries.GAME_RULE, id("lightning"),
                    () -> LIGHTNING);
            event.register(Registries.GAME_RULE, id("blizzard_snow_depth"),
                    () -> BLIZZARD_SNOW_DEPTH);
            event.register(Registries.GAME_RULE, id("storm_frequency"),
                    () -> STORM_FREQUENCY);
            event.register(Registries.GAME_RULE, id("weather_speed"),
                    () -> WEATHER_SPEED);
        });
    }

    public static boolean local(ServerLevel level) {
        return level.getGameRules().get(LOCAL_WEATHER);
    }

    /** Weather speed multiplier ({@code weather_speed}). */
    public static double speed(ServerLevel level) {
        // The default of 100 gives 1.0, and the allowed range of 50 to 500 gives 0.5 to 5.0.
        return level.getGameRules().get(WEATHER_SPEED) / 100.0;
    }

    /** Storm trigger multiplier ({@code storm_frequency}). */
    public static double frequency(ServerLevel level) {
        // The allowed range of 0 to 400 maps to 0.0 to 4.0, with a default of 1.0.
        return level.getGameRules().get(STORM_FREQUENCY) / 100.0;
    }

    public static Lightning lightning(ServerLevel level) {
        return Lightning.of(level.getGameRules().get(LIGHTNING));
    }

    public static int blizzardDepth(ServerLevel level) {
        return level.getGameRules().get(BLIZZARD_SNOW_DEPTH);
    }

    /** Whether the vanilla {@code advance_weather} rule is on. */
    public static boolean advancing(ServerLevel level) {
        return level.getGameRules().get(GameRules.ADVANCE_WEATHER);
    }

    /**
     * The int mapper turns true into 1 and false into 0.
     */
    private static GameRule<Boolean> bool(boolean default_) {
        return new GameRule<>(
                GameRuleCategory.UPDATES, GameRuleType.BOOL,
                BoolArgumentType.bool(), GameRuleTypeVisitor::visitBoolean,
                Codec.BOOL, b -> b ? 1 : 0,
                default_, FeatureFlagSet.of());
    }

    /**
     * The argument type rejects out-of-range command input and Codec.intRange rejects out-of-range
     * saved values, so reads stay within min and max.
     */
    private static GameRule<Integer> integer(int default_, int min, int max) {
        return new GameRule<>(
                GameRuleCategory.UPDATES, GameRuleType.INT,
                IntegerArgumentType.integer(min, max), GameRuleTypeVisitor::visitInteger,
                Codec.intRange(min, max), i -> i,
                default_, FeatureFlagSet.of());
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(
                "melnevex_environment", path);
    }
}
