package com.melnevex.magic.school.xenomancy;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The terms a being serves under: which being, its tier and kind, the wage paid up front and on every interval,
 * the taboo that breaks the pact, how long the pact lasts, and the seal item that carries it.
 */
public record Seal(String id,
                   Identifier being,
                   int tier,
                   Seal.Kind kind,
                   Seal.Wage first,
                   Optional<Seal.Wage> wage,
                   int wageEvery,
                   Taboo taboo,
                   int term,
                   Supplier<? extends Item> item) {
    public enum Kind {
        SERVANT,
        WARDEN,
        FAMILIAR
    }

    /**
     * What the player must avoid while the pact holds.
     */
    public enum Taboo {
        NONE,
        WATER;

        /**
         * Taboo ids are the lower-cased constant names, so WATER gives "water"; renaming a
         * constant changes its translation key.
         */
        public String id() { return name().toLowerCase(Locale.ROOT); }

        /**
         * Only WATER can ever be broken; NONE always returns false.
         */
        public boolean broken(Player player) { return this == WATER && player.isInWater(); }
    }

    /**
     * A payment: how many of which items, and which stacks count towards it.
     */
    public record Wage(String key, int count, Predicate<ItemStack> accepts, Supplier<? extends Item> shown) {
        public Component describe() {
            return Component.translatable("seal.melnevex_magic.wage.count", count, Component.translatable("seal.melnevex_magic.wage." + key));
        }

        public Wage times(double times) {
            // Rounds up, so a surcharge never lets a wage fall below its base: 1 coal times 1.5
            // gives 2.
            return new Wage(key, (int) Math.ceil(count * times), accepts, shown);
        }
    }

    public Optional<EntityType<?>> type() {
        Optional<EntityType<?>> real = BuiltInRegistries.ENTITY_TYPE.getOptional(being);
        if (real.isEmpty() && Seals.standIn != null) {
            return Optional.of(Seals.standIn);
        }
        return real;
    }

    public String langKey() {
        return "seal.melnevex_magic." + id;
    }

    public int termMinutes() {
        // Term in ticks to whole minutes, rounded to nearest: 3,600 ticks give 3, and anything
        // under 600 ticks gives 0.
        return Math.round((float) this.term / 1200);
    }

    /**
     * False for familiars, which are kept for company and do no work.
     */
    public boolean works() {
        return kind != Kind.FAMILIAR;
    }
}
