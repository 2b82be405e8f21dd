package com.melnevex.core.environment;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * What core registers for the environment: the breathing gas a tank or item holds, and the game
 * rule that switches the body between its simple and its realistic model (off by default).
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class CoreEnvironment {

    /** The gas a tank holds; saved and sent to clients. */
    public static final DataComponentType<BreathingGas> BREATHING_GAS = DataComponentType.<BreathingGas>builder()
            .persistent(BreathingGas.CODEC).networkSynchronized(BreathingGas.STREAM_CODEC).build();

    /** Whether the body runs its realistic model. */
    public static final GameRule<Boolean> REALISTIC_ENVIRONMENT = new GameRule<>(
            GameRuleCategory.PLAYER, GameRuleType.BOOL, BoolArgumentType.bool(),
            GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, false, FeatureFlagSet.of());

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // Saved item data refers to this id, so renaming it leaves stored gas unreadable.
        event.register(Registries.DATA_COMPONENT_TYPE, id("breathing_gas"), () -> BREATHING_GAS);
        // Registered under the core namespace. The rule is false until a world turns it on, which
        // keeps the simple model.
        event.register(Registries.GAME_RULE, id("realistic_environment"), () -> REALISTIC_ENVIRONMENT);
    }

    /**
     * Every id this class registers is in the melnevex_core namespace.
     */
    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    private CoreEnvironment() {
    }
}
