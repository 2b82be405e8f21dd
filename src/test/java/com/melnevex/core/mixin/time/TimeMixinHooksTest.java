/*
 * Calls the private handler methods of three time mixins by reflection, passing the arguments and
 * Operation lambdas that the hooked code would pass. The first test hands EnvironmentLayersMixin a
 * builder that only records which attributes it receives. It also checks whether the wrapped
 * vanilla weather step was called. The second test checks three things on a live overworld: the
 * bed-darkness answer, the replaced lying-down message, and which stat resets reach the original
 * call.
 */
package com.melnevex.core.mixin.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.core.time.LocalTime;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeLayer;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The time mixins' hooks, called as the hooked code calls them (the launcher applies no mixins). */
class TimeMixinHooksTest {

    /**
     * Matches on name alone, ignoring parameter types, so with overloads the first one
     * getDeclaredMethods lists wins; a null mixin suits static handlers, and a name with no match
     * throws NoSuchMethodException.
     */
    private static Object call(Object mixin, Class<?> type, String handler, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(handler)) {
                method.setAccessible(true);
                return method.invoke(mixin, args);
            }
        }
        throw new NoSuchMethodException(handler);
    }

    @Test
    void aLevelsSystemGetsTheNapBedAndTheLocalWeatherInPlaceOfVanillasWeather() throws Exception {
        Launcher launcher = Launcher.start(false);
        List<EnvironmentAttribute<?>> layered = new ArrayList<>();
        // Both layer methods only record the attribute and return the builder, so no environment
        // system is really built.
        EnvironmentAttributeSystem.Builder builder = new EnvironmentAttributeSystem.Builder() {
            @Override
            public <V> EnvironmentAttributeSystem.Builder addConstantLayer(EnvironmentAttribute<V> attribute, UnaryOperator<V> layer) {
                layered.add(attribute);
                return this;
            }

            @Override
            public <V> EnvironmentAttributeSystem.Builder addPositionalLayer(EnvironmentAttribute<V> attribute,
                    EnvironmentAttributeLayer.Positional<V> layer) {
                layered.add(attribute);
                return this;
            }
        };
        // A one-element array lets the lambda set the flag.
        boolean[] vanillaWeather = {false};
        // The Operation stands in for vanilla's weather step and flips the flag when called, so
        // the handler must not call it.
        call(null, EnvironmentLayersMixin.class, "melnevex$vanillaWeather", builder, null,
                (Operation<Void>) args -> {
                    vanillaWeather[0] = true;
                    return null;
                });
        // The null is passed for the handler's third parameter.
        call(null, EnvironmentLayersMixin.class, "melnevex$localLayers", builder, launcher.server().overworld(), null);
        // The environment mod installed its weather layers, which bring the builtin ones.
        assertFalse(vanillaWeather[0]);
        // The failure message prints every attribute that was layered.
        assertTrue(layered.contains(EnvironmentAttributes.STRAW_BED_RULE) && layered.contains(EnvironmentAttributes.SKY_LIGHT_LEVEL),
                layered.toString());
    }

    @Test
    void lyingDownAsksTheDarkAtTheBedKeepsTheTimeSinceRestAndSaysTheNightIsNotSkipped() throws Exception {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos bed = launcher.player().blockPosition();
        // The Operation below returns the opposite of this value, so equality shows the hook
        // answered from the local darkness at the bed rather than from the original call.
        boolean dark = LocalTime.isDark(level, bed);
        // An empty anonymous subclass gives an instance for the handlers to be invoked on.
        ServerPlayerSleepMixin sleeper = new ServerPlayerSleepMixin() { };
        assertEquals(dark, call(sleeper, ServerPlayerSleepMixin.class, "melnevex$darkAtBed",
                BedRule.DEFAULT, level, (Operation<Boolean>) args -> !dark, bed));
        assertEquals("time.melnevex_core.no_skip", ((Component) call(sleeper, ServerPlayerSleepMixin.class,
                "melnevex$lyingDownLine", Component.translatable("sleep.not_possible"))).getString());

        List<Stat<?>> reset = new ArrayList<>();
        // Records the stat the wrapped reset call receives, which is its second argument.
        Operation<Void> resetStat = args -> {
            reset.add((Stat<?>) args[1]);
            return null;
        };
        Stat<?> sinceRest = Stats.CUSTOM.get(Stats.TIME_SINCE_REST);
        Stat<?> other = Stats.CUSTOM.get(Identifier.withDefaultNamespace("sleep_in_bed"));
        PlayerSleepMixin lying = new PlayerSleepMixin() { };
        call(lying, PlayerSleepMixin.class, "melnevex$restOnLyingDown", launcher.player(), sinceRest, resetStat);
        call(lying, PlayerSleepMixin.class, "melnevex$restOnLyingDown", launcher.player(), other, resetStat);
        // Only the other stat reached the original, so lying down leaves the reset of time since
        // rest out.
        assertEquals(List.of(other), reset);
    }
}
