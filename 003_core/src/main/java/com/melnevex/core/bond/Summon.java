/*
 * Describes a summon's bond as an immutable record kept on the summoned entity and read and
 * written through MAP_CODEC. The nested enums cover what happens when the summon is away (Away),
 * why a bond ended (End), why a cast was refused (Refusal) and what the summon is told to do
 * (Order and its Kind). Every enum serializes as its lowercase constant name, and End, Refusal and
 * Kind build their translation keys from that same string. Order's compact constructor checks that
 * each order carries the data its kind needs.
 */
package com.melnevex.core.bond;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;

/**
 * The bond a summon exists on: when it was called, until when, and what it is ordered to do.
 * Stored on the summon itself as an attachment.
 */
public record Summon(
    /** Game time of the cast. */
    long since,
    /** Game time the summon ends; {@link Long#MAX_VALUE} means no limit. */
    long ends,
    boolean untilDawn,
    Away away,
    Order order
) {
    /**
     * CRUMBLE is the default both in NONE and when a stored bond has no "away" field.
     */
    public enum Away implements StringRepresentable {
        CRUMBLE, RETURN;

        /**
         * The codec matches stored strings against getSerializedName, so renaming a constant
         * changes its stored form, and for the other enums its translation key too.
         */
        public static final Codec<Away> CODEC = StringRepresentable.fromEnum(Away::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Its ends of zero makes none() true, so this is the value used where a mob has no bond, as
     * the summons listing does with orElse.
     */
    public static final Summon NONE = new Summon(0L, 0L, false, Away.CRUMBLE, Order.FOLLOW);

    public boolean none() {
        // Any ends of zero or below counts as no bond, not only the exact value in NONE.
        return ends <= 0L;
    }

    public boolean timed() {
        // Only the Long.MAX_VALUE sentinel counts as untimed; SummonRules.ends returns it for a
        // tick count of zero or less.
        return ends != Long.MAX_VALUE;
    }

    /** Ticks left at {@code now}, or -1 for no limit. */
    public long ticksLeft(long now) {
        // The result is clamped at zero so that -1 stays reserved for untimed bonds: ends 1200 at
        // now 1000 gives 200, and at now 1500 gives 0, not -300.
        return timed() ? Math.max(0L, ends - now) : -1L;
    }

    /**
     * Each of these builds a new record with one field changed, leaving the original untouched.
     */
    public Summon withOrder(Order order) { return new Summon(since, ends, untilDawn, away, order); }
    public Summon withEnds(long ends) { return new Summon(since, ends, untilDawn, away, order); }

    /** Why a summon ended. */
    public enum End implements StringRepresentable {
        EXPIRED,
        DAWN,
        DISMISSED,
        CASTER_LEFT,
        ORPHANED,
        LEFT_BEHIND,
        DIED,
        SETTLED,
        GONE;

        public static final Codec<End> CODEC = StringRepresentable.fromEnum(End::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        public String langKey() {
            return "summon.melnevex_core.end." + getSerializedName();
        }
    }

    /** Why a summon was refused. */
    public enum Refusal implements StringRepresentable {
        NOT_A_MOB,
        NOT_A_SUMMON_BOND,
        /** The caster's own cap. */
        CASTER_FULL,
        /** The area's cap. */
        AREA_FULL,
        UNLOADED,
        BLOCKED,
        CANCELLED;

        public static final Codec<Refusal> CODEC = StringRepresentable.fromEnum(Refusal::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        public String langKey() {
            return "summon.melnevex_core.refused." + getSerializedName();
        }
    }

    /** What a summon is doing with itself. */
    public record Order(
        Kind kind,
        Optional<UUID> target,
        /** Where "stay" stands. */
        Optional<BlockPos> post
    ) {
        /**
         * Target and post are optional fields, but decoding still goes through the compact
         * constructor below, so its checks apply to stored orders too.
         */
        public static final Codec<Order> CODEC = RecordCodecBuilder.create(i -> i.group(
            Kind.CODEC.fieldOf("kind").forGetter(Order::kind),
            net.minecraft.core.UUIDUtil.CODEC.optionalFieldOf("target").forGetter(Order::target),
            BlockPos.CODEC.optionalFieldOf("post").forGetter(Order::post)
        ).apply(i, Order::new));

        public static final Order FOLLOW = new Order(Kind.FOLLOW, Optional.empty(), Optional.empty());

        /**
         * FOLLOW needs neither field, and an order may carry a field its kind does not use, such
         * as a STAY that also has a target.
         */
        public Order {
            if (kind == Kind.ATTACK && target.isEmpty()) {
                throw new IllegalArgumentException("an attack order needs a target");
            }
            if (kind == Kind.STAY && post.isEmpty()) {
                throw new IllegalArgumentException("a stay order needs a post");
            }
        }

        public static Order stay(BlockPos at) {
            // Taking immutable() means a mutable position passed in cannot later move the post.
            return new Order(Kind.STAY, Optional.empty(), Optional.of(at.immutable()));
        }

        public static Order attack(Entity target) {
            // Only the UUID is kept, so the order holds no reference to the entity itself.
            return attack(target.getUUID());
        }

        public static Order attack(UUID target) {
            return new Order(Kind.ATTACK, Optional.of(target), Optional.empty());
        }

        public enum Kind implements StringRepresentable {
            FOLLOW, STAY, ATTACK;

            public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);

            @Override
            public String getSerializedName() {
                return name().toLowerCase(java.util.Locale.ROOT);
            }

            public String langKey() {
                return "summon.melnevex_core.order." + getSerializedName();
            }
        }
    }

    /**
     * The fields since and ends must be present; until_dawn, away and order fall back to false,
     * CRUMBLE and FOLLOW when missing.
     */
    public static final MapCodec<Summon> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.LONG.fieldOf("since").forGetter(Summon::since),
        Codec.LONG.fieldOf("ends").forGetter(Summon::ends),
        Codec.BOOL.optionalFieldOf("until_dawn", false).forGetter(Summon::untilDawn),
        Away.CODEC.optionalFieldOf("away", Away.CRUMBLE).forGetter(Summon::away),
        Order.CODEC.optionalFieldOf("order", Order.FOLLOW).forGetter(Summon::order)
    ).apply(i, Summon::new));
}
