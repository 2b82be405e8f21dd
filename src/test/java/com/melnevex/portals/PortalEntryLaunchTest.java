/*
 * Starts the mod through the launcher and checks what it sets up: the entry instance, the
 * dimension manager behind the server commands, the planet world preset's generator and
 * biome-source codecs, the mixin config against the compiled mixin classes, and the client
 * commands. The launcher tests each call Launcher.start themselves. They pass true only where the
 * client side is checked. The JSON checks share the json helper, which reads classpath resources
 * as UTF-8 and fails the test when one is absent. The preset test resolves the type strings from
 * the data file in the registries, so it fails when the file and the registered codecs disagree.
 */
package com.melnevex.portals;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.melnevex.portals.client.PortalCrossingTrace;
import com.melnevex.portals.client.PortalViewEngine;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.VoidChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetBiomeSource;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;

import com.mojang.serialization.JsonOps;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The portals entry as the launcher starts it: the mod, its world preset and mixin config, its server commands and, with --client, its client ones. */
class PortalEntryLaunchTest {

    @Test
    void theEntryIsConstructedAndItsServerCommandsRunFromTheStart() {
        // false starts without the client side, and the launcher's problems become the failure
        // message, so a failed load shows its cause.
        Launcher launcher = Launcher.start(false);
        assertTrue(launcher.instances("melnevex_portals").stream().anyMatch(MelneVexPortals.class::isInstance),
                String.valueOf(launcher.problems()));
        // The entry installed the dimension manager, so the server ticks without the lazy hooks failing.
        assertNotNull(PortalCommandHooks.manager());
        // Ticking before any command makes a failure during server ticks show up here as a thrown
        // exception, apart from the command check.
        assertDoesNotThrow(() -> launcher.tick(3));
        // The reply is only searched for the text of an unknown-command or error reply, not for a
        // listing, so an empty portal list still passes.
        String listed = launcher.run("hardhoofportals list");
        assertTrue(!listed.contains("Unknown") && !listed.contains("unexpected error"), listed);
    }

    @Test
    void theWorldPresetsPlanetGeneratorIsRegistered() throws Exception {
        Launcher.start(false);
        // The generator sits at dimensions, then minecraft:overworld, then generator. A missing
        // key makes Gson's getAsJsonObject return null, and the next chained call throws.
        JsonObject generator = json("data/melnevex_portals/worldgen/world_preset/planet.json").getAsJsonObject("dimensions")
                .getAsJsonObject("minecraft:overworld").getAsJsonObject("generator");
        // assertSame compares identity, so the type string must resolve to the very codec instance
        // the mod registered, not merely an equal one.
        assertSame(PlanetChunkGenerator.CODEC, BuiltInRegistries.lookup(Registries.CHUNK_GENERATOR)
                .getValue(Identifier.parse(generator.get("type").getAsString())));
        assertSame(PlanetBiomeSource.CODEC, BuiltInRegistries.lookup(Registries.BIOME_SOURCE)
                .getValue(Identifier.parse(generator.getAsJsonObject("biome_source").get("type").getAsString())));
        // Decoding the preset's settings with PlanetSettings.CODEC and comparing the generation
        // ties the data file to the constant in code.
        assertEquals(PlanetSettings.GENERATION, PlanetSettings.CODEC.parse(JsonOps.INSTANCE, generator.get("settings"))
                .getOrThrow().generation());
        // The void generator is looked up by the mod id and the path void rather than through the
        // preset file.
        assertSame(VoidChunkGenerator.CODEC, BuiltInRegistries.lookup(Registries.CHUNK_GENERATOR)
                .getValue(Identifier.fromNamespaceAndPath(MelneVexPortals.MOD_ID, "void")));
        // Listed among the normal world types, where the create-world screen finds it.
        assertTrue(json("packs/008_portals/data/minecraft/tags/worldgen/world_preset/normal.json").getAsJsonArray("values")
                .contains(new JsonPrimitive(PlanetWorlds.WORLD_TYPE.identifier().toString())));
    }

    @Test
    void theMixinConfigListsEveryMixinOfTheMod() throws Exception {
        // Read straight from the classpath without starting the launcher; only the mixins and
        // client arrays are gathered.
        JsonObject config = json("melnevex_portals.mixins.json");
        List<String> listed = new ArrayList<>();
        for (String side : List.of("mixins", "client")) {
            config.getAsJsonArray(side).forEach(e -> listed.add(e.getAsString()));
        }
        // Every class compiled into the mixin package and its subpackages is listed, and no other.
        Path dir = Path.of(getClass().getClassLoader().getResource("com/melnevex/portals/mixin").toURI());
        List<String> compiled;
        try (var files = Files.walk(dir)) {
            // Paths are made relative to the mixin package, names containing $ (nested and
            // anonymous classes) are dropped, the six characters of .class are cut, and separators
            // become dots, so sub/Bar.class becomes sub.Bar.
            compiled = files.map(f -> dir.relativize(f).toString()).filter(f -> f.endsWith(".class") && !f.contains("$"))
                    .map(f -> f.substring(0, f.length() - 6).replace(java.io.File.separatorChar, '.')).sorted().toList();
        }
        // Both lists are sorted, so order in the config does not matter. A duplicate entry, or a
        // class named in both arrays, still makes them differ.
        assertEquals(compiled, listed.stream().sorted().toList());
    }

    private static JsonObject json(String resource) throws Exception {
        var in = PortalEntryLaunchTest.class.getClassLoader().getResourceAsStream(resource);
        assertNotNull(in, resource + " is not on the classpath");
        // The root must be a JSON object, or Gson's getAsJsonObject throws IllegalStateException.
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    void theClientCommandsToggleTheViewRendererAndTheTrace() {
        // true also starts the client side, where these commands are checked.
        Launcher launcher = Launcher.start(true);
        launcher.run("hardhoofportals preview on");
        assertTrue(PortalViewEngine.previewEnabled());
        // preview with no argument, run after preview on, switches the preview off, and its reply
        // must match this text exactly.
        assertEquals("Portal texture preview off", launcher.run("hardhoofportals preview"));
        assertTrue(!PortalViewEngine.previewEnabled());
        launcher.run("hardhoofportals clip off");
        assertTrue(!PortalViewEngine.obliqueClipEnabled());
        // clip on runs without an assertion and puts back the state that clip off changed.
        launcher.run("hardhoofportals clip on");
        launcher.run("hardhoofportals trace on");
        assertTrue(PortalCrossingTrace.enabled());
        // With no argument, trace switches off after trace on, in the same way as preview.
        launcher.run("hardhoofportals trace");
        assertTrue(!PortalCrossingTrace.enabled());
        // diag's reply is only checked for being non-blank.
        assertTrue(!launcher.run("hardhoofportals diag").isBlank());
    }
}
