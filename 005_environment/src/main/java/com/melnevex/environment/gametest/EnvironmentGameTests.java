/*
 * Registers one NeoForge game test that checks every handheld instrument item against a single
 * environment reading. The static block adds the test body to a deferred test-function register.
 * install attaches that register and a listener to the mod bus. The listener registers an empty
 * environment and the test, whose function key must use the same name as the static registration.
 */
package com.melnevex.environment.gametest;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.environment.EnvironmentContent;
import com.melnevex.environment.Instrument;
import com.melnevex.environment.InstrumentItem;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests of the mod's own content: the four handheld instruments read the place they are
 * used at, each with its own message.
 */
public final class EnvironmentGameTests {

    private static final Identifier POOL = id("pool");

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_environment");

    static {
        FUNCTIONS.register("environment_instruments_read", () -> EnvironmentGameTests::instrumentsRead);
    }

    private EnvironmentGameTests() {}

    /** Registers the test functions and the tests on the mod bus. */
    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(EnvironmentGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> plain = event.registerEnvironment(
                id("environment"), (TestEnvironmentDefinition) new TestEnvironmentDefinition.AllOf());
        event.registerTest(id("environment_instruments_read"), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id("environment_instruments_read")),
                new TestData<>(plain, POOL, 100, 0, true, Rotation.NONE)));
    }

    /** Every registered instrument item is that instrument, and states its own reading. */
    private static void instrumentsRead(GameTestHelper helper) {
        // One reading is taken at (1, 3, 1) relative to the test structure and shared by every
        // instrument, so only each instrument's message is checked per item.
        BlockPos at = helper.absolutePos(new BlockPos(1, 3, 1));
        Reading reading = Environment.read(helper.getLevel(), at);
        for (DeferredItem<InstrumentItem> item : EnvironmentContent.instruments()) {
            Instrument instrument = item.get().instrument();
            // The item's registry path must equal the id of the instrument it wraps.
            helper.assertTrue(item.getId().getPath().equals(instrument.id()),
                    "the item " + item.getId() + " holds the " + instrument.id());
            Component message = InstrumentItem.message(instrument, reading);
            // A translatable message is judged by its key, and any other message by its plain
            // text. Either must start with message.melnevex_environment. followed by the
            // instrument id, so keys with extra suffixes for different readings also pass.
            String key = message.getContents() instanceof TranslatableContents t ? t.getKey() : message.getString();
            helper.assertTrue(key.startsWith("message.melnevex_environment." + instrument.id()),
                    "the " + instrument.id() + " says " + key);
        }
        // Reached only when no assertion has thrown. With an empty instrument list the loop runs
        // zero times and the test passes.
        helper.succeed();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }
}
