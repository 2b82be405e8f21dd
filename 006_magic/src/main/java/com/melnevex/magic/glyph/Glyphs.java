/*
 * Owns the glyph registry: its key, the registry object, the hook that registers it at the
 * NewRegistryEvent, and deferred registers bound to its key for any namespace. The lookups read
 * the live registry, so they see glyphs only after registration has run.
 */
package com.melnevex.magic.glyph;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegistryBuilder;

import org.jspecify.annotations.Nullable;

/** The glyph registry and lookups over it. */
public final class Glyphs {
    public static final ResourceKey<Registry<Glyph>> KEY =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("melnevex_magic", "glyph"));

    /**
     * sync(true) sends the registry's contents to clients.
     */
    public static final Registry<Glyph> REGISTRY = new RegistryBuilder<>(KEY).sync(true).create();

    /** Wires the registry into the mod-bus lifecycle. */
    public static void register(IEventBus modBus) {
        // Must be called on the mod bus before glyph deferred registers fire, since their entries
        // need this registry to exist.
        modBus.addListener((NewRegistryEvent event) -> event.register(REGISTRY));
    }

    /** Creates a deferred register for glyphs under the given namespace. */
    public static DeferredRegister<Glyph> create(String namespace) {
        return DeferredRegister.create(KEY, namespace);
    }

    public static @Nullable Glyph byId(@Nullable Identifier id) {
        // A null id or an id with no glyph gives null.
        return id == null ? null : REGISTRY.getValue(id);
    }

    public static @Nullable Glyph parse(String id) {
        // tryParse gives null for malformed text, so a bad string yields null rather than an
        // exception.
        return byId(Identifier.tryParse(id));
    }

    public static List<Glyph> all() {
        return REGISTRY.stream().toList();
    }

    public static List<Glyph> ofKind(Glyph.Kind kind) {
        var all = all();
        // Sorted by school in enum order, ties kept in registry order: COMMON's SELF, TOUCH, BOLT
        // and BURST come before any EARTH form.
        return all.stream()
                .filter(g -> g.kind() == kind)
                .sorted(java.util.Comparator.comparing(Glyph::school)
                        .thenComparingInt(all::indexOf))
                .toList();
    }

    public static List<Glyph> ofSchool(School school) {
        // Keeps registry order, unlike ofKind.
        return all().stream().filter(g -> g.school() == school).toList();
    }

    private Glyphs() {
    }
}
