// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRule: only what this project calls.
package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.serialization.Codec;

import java.util.function.ToIntFunction;

import net.minecraft.world.flag.FeatureFlagSet;

/** A game rule: its category, value type, command argument, codec and default value. */
public class GameRule<T> {
    /**
     * Only the argument and the default value can be read back here; Minecraft's rule also exposes
     * the other fields.
     */
    private final GameRuleCategory category;
    private final GameRuleType type;
    private final ArgumentType<?> argument;
    private final GameRuleTypeVisitor.VisitorCaller<T> visitor;
    private final Codec<T> codec;
    private final ToIntFunction<T> commandResult;
    private final T defaultValue;
    private final FeatureFlagSet requiredFeatures;

    public GameRule(GameRuleCategory category, GameRuleType type, ArgumentType<?> argument,
                    GameRuleTypeVisitor.VisitorCaller<T> visitor, Codec<T> codec, ToIntFunction<T> commandResult,
                    T defaultValue, FeatureFlagSet requiredFeatures) {
        this.category = category;
        this.type = type;
        this.argument = argument;
        this.visitor = visitor;
        this.codec = codec;
        this.commandResult = commandResult;
        this.defaultValue = defaultValue;
        this.requiredFeatures = requiredFeatures;
    }

    public ArgumentType<?> argument() {
        return argument;
    }

    public T defaultValue() {
        return defaultValue;
    }
}
