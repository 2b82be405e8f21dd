package com.melnevex.magic.school.divine;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/**
 * The four powers a player may keep favour with, each with its shrine, its accent and the
 * offerings it takes (the item tag {@code melnevex_magic:offerings/<id>}).
 */
public enum Power {
    /** The hearth: home, food and fire. */
    HEARTH(0xFFFF9A3C),
    /** The herd: beasts kept and bred. */
    HERD(0xFF9CCB5A),
    /** The road: travel and the far places. */
    ROAD(0xFFD8B878),
    /** Rest: the dead, laid down and left alone. */
    REST(0xFFA8A4D8);

    /**
     * An ARGB colour; every constant uses full alpha (0xFF high byte).
     */
    private final int accent;
    private final TagKey<Item> offerings;

    Power(int accent) {
        this.accent = accent;
        // id() can be called here because name() is already set when the enum constructor runs.
        // Renaming a constant changes its tag path, lang key and byId match together.
        this.offerings = TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("melnevex_magic", "offerings/" + id()));
    }

    public String id() {
        // Locale.ROOT keeps the lower-casing the same on every system locale.
        return name().toLowerCase(Locale.ROOT);
    }

    /** "power.melnevex_magic.hearth". */
    public String langKey() {
        return "power.melnevex_magic." + id();
    }

    public MutableComponent title() {
        return Component.translatable(langKey());
    }

    public int accent() {
        return accent;
    }

    /** The items this power takes at its shrine. */
    public TagKey<Item> offerings() {
        return offerings;
    }

    /**
     * Matches the lower-case id exactly; an unknown or differently cased id gives null.
     */
    public static @Nullable Power byId(String id) {
        for (Power p : values()) {
            if (p.id().equals(id)) return p;
        }
        return null;
    }
}
