/*
 * Walks the pack folders beside the launcher's classes for recipe JSON files, turns each file's
 * path into a recipe id, and checks that the started server's recipe manager holds a recipe under
 * every one of those ids. It then checks that none of the launcher's reported problems mentions
 * recipes.
 */
package com.melnevex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Every recipe the parts ship (packs/<part>/data/<namespace>/recipe/<path>.json) is the server's from the launcher's start. */
class ShippedRecipesLaunchTest {

    @Test
    void eachShippedRecipeLoadsUnderItsId() throws Exception {
        Launcher launcher = Launcher.start(false);
        // The packs folder is resolved inside the location that Launcher's own classes were loaded
        // from.
        Path packs = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("packs");
        List<Path> recipes;
        try (Stream<Path> files = Files.walk(packs)) {
            // Relative to packs, name 0 is the part, name 1 is data, name 2 is the namespace and
            // name 3 must be recipe. For example, packs/p/data/ns/recipe/a/b.json gives p, data,
            // ns, recipe, a, b.json.
            recipes = files.filter(f -> f.toString().endsWith(".json") && packs.relativize(f).getName(3).toString().equals("recipe")).toList();
        }
        // At least two recipes must be found, so a walk that finds nothing or only one file fails
        // here, before the per-file loop.
        assertTrue(recipes.size() > 1, "no recipes ship");
        for (Path file : recipes) {
            Path rel = packs.relativize(file);
            // Everything after the recipe folder is the id's path, joined with '/' whatever the
            // platform separator is. In the example this gives a/b.json.
            String path = rel.subpath(4, rel.getNameCount()).toString().replace(java.io.File.separatorChar, '/');
            // Dropping the .json suffix and taking name 2 as the namespace turns the example into
            // ns:a/b.
            Identifier id = Identifier.fromNamespaceAndPath(rel.getName(2).toString(), path.substring(0, path.length() - ".json".length()));
            assertTrue(launcher.server().getRecipeManager().byKey(ResourceKey.create(Registries.RECIPE, id)).isPresent(), id + " was not loaded");
        }
        // Problems are checked only after every id is found, and the failure message prints the
        // whole problem list.
        assertTrue(launcher.problems().stream().noneMatch(p -> p.contains("recipe")), launcher.problems().toString());
    }
}
