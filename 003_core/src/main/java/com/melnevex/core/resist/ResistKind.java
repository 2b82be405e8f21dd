package com.melnevex.core.resist;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.ai.attributes.Attribute;

import org.jspecify.annotations.Nullable;

/**
 * The resistance kinds. Each is backed by a synced attribute; its lower-case id names the
 * attribute, the serialized form and the lang key.
 */
public enum ResistKind implements StringRepresentable {
    MIND(0xFF7F9CFF),
    DISEASE(0xFFC8B460),
    TOXIN(0xFF9BE05A),
    HEX(0xFFD65DB1),
    THERMAL(0xFFFF9E7A),
    SHOCK(0xFF66CCFF),
    RADIATION(0xFFE8F03C);

    /**
     * Cached once; values() clones its array on every call.
     */
    public static final ResistKind[] VALUES = values();
    /**
     * Serializes by getSerializedName, so renaming a constant changes its stored and synced form.
     */
    public static final Codec<ResistKind> CODEC = StringRepresentable.fromEnum(ResistKind::values);

    private final int color;

    ResistKind(int color) { this.color = color; }

    /**
     * Locale.ROOT keeps the id stable regardless of the default locale.
     */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    @Override public String getSerializedName() { return id(); }
    public int color() { return color; }

    /** Read at use time only: the attribute registry binds after static init. */
    public Holder<Attribute> attribute() { return CoreResist.attribute(this); }

    public String langKey() { return "resist.melnevex_core." + id(); }

    /**
     * Linear scan over seven kinds; returns null for an unknown id rather than throwing.
     */
    public static @Nullable ResistKind byId(String id) {
        for (var kind : VALUES) if (kind.id().equals(id)) return kind;
        return null;
    }
}
