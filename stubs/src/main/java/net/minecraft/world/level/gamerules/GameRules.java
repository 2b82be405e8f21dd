// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRules: only what this project calls.
package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;

/** The rule values of a world: set values in a map, every other rule at its default. */
public class GameRules {
    public static final GameRule<Boolean> ADVANCE_TIME = bool(GameRuleCategory.UPDATES, true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = bool(GameRuleCategory.UPDATES, true);
    public static final GameRule<Boolean> KEEP_INVENTORY = bool(GameRuleCategory.PLAYER, false);
    public static final GameRule<Boolean> PVP = bool(GameRuleCategory.PLAYER, true);
    public static final GameRule<Boolean> SPAWN_MOBS = bool(GameRuleCategory.MOBS, true);
    public static final GameRule<Integer> MAX_SNOW_ACCUMULATION_HEIGHT = integer(GameRuleCategory.UPDATES, 1, 0, 8);
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = integer(GameRuleCategory.PLAYER, 100, 0, Integer.MAX_VALUE);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    public GameRules() {
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        Object v = values.get(rule);
        return v != null ? (T) v : rule.defaultValue();
    }

    /**
     * Stores the value with no range check and ignores server, unlike Minecraft, which checks the
     * value and uses the server to announce the change.
     */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
        values.put(rule, value);
    }

    private static GameRule<Boolean> bool(GameRuleCategory category, boolean value) {
        return new GameRule<>(category, GameRuleType.BOOL, BoolArgumentType.bool(), GameRuleTypeVisitor::visitBoolean,
                Codec.BOOL, b -> b ? 1 : 0, value, FeatureFlagSet.of());
    }

    private static GameRule<Integer> integer(GameRuleCategory category, int value, int min, int max) {
        return new GameRule<>(category, GameRuleType.INT, IntegerArgumentType.integer(min, max), GameRuleTypeVisitor::visitInteger,
                Codec.intRange(min, max), i -> i, value, FeatureFlagSet.of());
    }
}
