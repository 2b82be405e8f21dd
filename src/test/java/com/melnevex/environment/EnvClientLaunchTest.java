/*
 * Starts the launcher on the client side and checks that the mod's client entry objects exist,
 * that a GUI layer with path "plumb" is registered and that the debug screen knows the mod's debug
 * entry. The second test reads the mixin config from the classpath and builds full class names
 * from its "package" value plus each name in its "mixins" and "client" arrays. It compares them
 * with the top-level classes compiled into the weather mixin directory, then loads each listed
 * class. The two tests share no state.
 */
package com.melnevex.environment;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevex.environment.client.EnvironmentClient;
import com.melnevex.environment.dive.client.DivingClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The environment's client side with --client, and the mixin config the mod names. */
class EnvClientLaunchTest {

    @Test
    void theClientEntriesLoadAndRegisterTheirLayers() {
        // true asks for the client side; the common-side tests pass false.
        Launcher launcher = Launcher.start(true);
        List<Object> entries = launcher.instances(MelneVexEnvironment.MOD_ID);
        assertTrue(entries.stream().anyMatch(o -> o instanceof EnvironmentClient));
        assertTrue(entries.stream().anyMatch(o -> o instanceof DivingClient));
        // Layers are matched by path alone, so a "plumb" layer from any namespace would pass.
        assertTrue(Minecraft.getInstance().gui.layers().keySet().stream().anyMatch(id -> id.getPath().equals("plumb")));
        assertNotNull(DebugScreenEntries.getEntry(EnvironmentClient.DEBUG_ENTRY));
    }

    @Test
    void theMixinConfigListsEveryMixinOfTheMod() throws Exception {
        var in = getClass().getClassLoader().getResourceAsStream("melnevex_environment.mixins.json");
        assertNotNull(in, "no mixin config on the classpath");
        JsonObject config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        List<String> listed = new ArrayList<>();
        for (String side : List.of("mixins", "client")) {
            // Both arrays take the same package prefix, so a client mixin must live in the same
            // package as a common one.
            config.getAsJsonArray(side).forEach(e -> listed.add(config.get("package").getAsString() + "." + e.getAsString()));
        }
        // Every class compiled into the mixin package is listed, and every listed class exists.
        var dir = java.nio.file.Path.of(getClass().getClassLoader().getResource("com/melnevex/environment/mixin/weather").toURI());
        List<String> compiled;
        try (var files = java.nio.file.Files.list(dir)) {
            // Names containing "$" are nested or anonymous classes and are dropped; the substring
            // cuts the six characters of ".class", so "WeatherCommandMixin.class" becomes
            // "WeatherCommandMixin".
            compiled = files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".class") && !f.contains("$"))
                    .map(f -> "com.melnevex.environment.mixin.weather." + f.substring(0, f.length() - 6)).sorted().toList();
        }
        // Comparing the two sorted lists catches a class that is compiled but not listed, a listed
        // name with no class, and a name listed twice.
        assertEquals(compiled, listed.stream().sorted().toList());
        for (String name : listed) {
            // Loads without initializing, so no static code runs; a listed name with no class
            // throws ClassNotFoundException and fails the test.
            Class.forName(name, false, getClass().getClassLoader());
        }
    }
}
