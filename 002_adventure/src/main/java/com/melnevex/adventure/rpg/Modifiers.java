/*
 * set is the main path. It compares the keys a group set last time with the wanted map and removes
 * the dropped ones. It then adds or replaces the rest under identifiers built by id, records the
 * new key set, and brings current health in line with any change to max health. clearSaved removes
 * a group by scanning every registered attribute for its id prefix. This works even when the
 * in-memory map holds no entry for that entity and group.
 */
package com.melnevex.adventure.rpg;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Applies permanent attribute modifiers to an entity in named groups. The
 * bookkeeping map records which keys each group has set on an entity, so a
 * group can be changed or removed without touching other modifiers.
 */
public final class Modifiers {
    /**
     * Weak keys let an entity be garbage-collected once nothing else references it. The inner map
     * goes from group name to the keys that group set last time.
     */
    private static final Map<LivingEntity, Map<String, Set<Key>>> APPLIED = new WeakHashMap<>();

    private Modifiers() {
    }

    /**
     * Builds group/namespace_path/operation. For example, group race with max health and ADD_VALUE
     * gives race/minecraft_max_health/add_value. A group thus holds at most one modifier per
     * attribute and operation, and clearSaved can find it by prefix.
     */
    public static Identifier id(final String group, final Key key) {
        final Identifier attr = BuiltInRegistries.ATTRIBUTE.getKey(key.attribute().value());
        final String path = group
                + "/"
                + (attr == null ? "unknown" : attr.getNamespace() + "_" + attr.getPath())
                + "/"
                + key.operation().name().toLowerCase(Locale.ROOT);
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    public static void set(final LivingEntity entity, final String group, final Map<Key, Double> wanted) {
        // Captured before any change so the health adjustment at the end can measure how far max
        // health moved.
        final float oldMax = entity.getMaxHealth();
        final Map<String, Set<Key>> groups = APPLIED.computeIfAbsent(entity, owner -> new HashMap<>());
        final Set<Key> before = groups.getOrDefault(group, Set.of());
        // Only keys absent from wanted are removed here; keys still wanted are replaced in the
        // next loop.
        for (final Key key : before) {
            if (wanted.containsKey(key)) {
                continue;
            }

            final AttributeInstance instance = entity.getAttribute(key.attribute());
            if (instance != null) {
                instance.removeModifier(id(group, key));
            }
        }

        for (final Map.Entry<Key, Double> e : wanted.entrySet()) {
            final AttributeInstance instance = entity.getAttribute(e.getKey().attribute());
            if (instance == null) {
                continue;
            }

            // A zero amount removes the modifier instead of keeping one that does nothing, yet the
            // key is still recorded below.
            if (e.getValue() == 0.0) {
                instance.removeModifier(id(group, e.getKey()));
            } else {
                instance.addOrReplacePermanentModifier(new AttributeModifier(id(group, e.getKey()), e.getValue(), e.getKey().operation()));
            }
        }

        // The copy keeps later changes to the caller's map from altering the recorded keys.
        groups.put(group, Set.copyOf(wanted.keySet()));
        final float newMax = entity.getMaxHealth();
        // If max health goes from 20 to 24 while health is 15, health becomes 19. If max health
        // drops below current health, health is cut to the new max.
        if (newMax > oldMax && entity.isAlive()) {
            entity.setHealth(Math.min(newMax, entity.getHealth() + (newMax - oldMax)));
        } else if (entity.getHealth() > newMax) {
            entity.setHealth(newMax);
        }
    }

    public static void clearSaved(final LivingEntity entity, final String group) {
        // This works on every registered attribute and matches by id prefix, so it finds modifiers the
        // bookkeeping map doesn't know about.
        for (final Holder<Attribute> holder : BuiltInRegistries.ATTRIBUTE.listElements().toList()) {
            final AttributeInstance instance = entity.getAttribute(holder);
            if (instance == null) {
                continue;
            }

            // Iterates over a copy because removeModifier changes the instance's modifier
            // collection.
            for (final AttributeModifier modifier : Set.copyOf(instance.getModifiers())) {
                // Matching the group followed by a slash keeps group race from catching modifiers
                // of a group named race2.
                if (!modifier.id().getNamespace().equals("melnevex_adventure") || !modifier.id().getPath().startsWith(group + "/")) {
                    continue;
                }

                instance.removeModifier(modifier.id());
            }
        }
    }

    /**
     * Records compare by attribute and operation, so each pair is one map key in set and one
     * identifier from id.
     */
    public record Key(Holder<Attribute> attribute, AttributeModifier.Operation operation) {
    }
}
