package com.melnevex;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

/**
 * Binds a tag a part ships (its {@code packs/<part>/data/<ns>/tags/<registry>/<path>.json}) to the entries it
 * names, for tests, while the launcher loads no shipped tags yet; tag references ({@code #...}) and entries the
 * stand-in does not register are left out.
 */
public final class ShippedTags {

    /** Binds {@code tag} as {@code part} ships it; the returned step takes it off again. */
    public static <T> Runnable bind(Registry<T> registry, String part, TagKey<T> tag) {
        String path = "packs/" + part + "/data/" + tag.location().getNamespace() + "/tags/"
                + registry.key().identifier().getPath() + "/" + tag.location().getPath() + ".json";
        List<Holder.Reference<T>> named;
        try (Reader in = new InputStreamReader(Objects.requireNonNull(
                ShippedTags.class.getClassLoader().getResourceAsStream(path), path + " is not shipped"))) {
            named = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("values").asList().stream()
                    .map(JsonElement::getAsString).filter(id -> !id.startsWith("#"))
                    .flatMap(id -> registry.get(Identifier.parse(id)).stream()).toList();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        named.forEach(holder -> holder.bindTags(with(holder, tag, true)));
        return () -> named.forEach(holder -> holder.bindTags(with(holder, tag, false)));
    }

    private static <T> Set<TagKey<T>> with(Holder.Reference<T> holder, TagKey<T> tag, boolean in) {
        Set<TagKey<T>> tags = new HashSet<>(holder.tags().toList());
        if (in) tags.add(tag); else tags.remove(tag);
        return tags;
    }

    private ShippedTags() {}
}
