/*
 * Declares the fixed set of seals, each built from one of four shared wages, a being identifier in
 * the melnevex_adventure namespace and an item supplier. ALL lists them, and byId, byItem and
 * byBeing each scan it in order and return the first match, or null when none matches. byBeing
 * first turns the entity type into its registry key, and falls back to the Emberkin seal only when
 * the type is the one set through standInForTests.
 */
package com.melnevex.magic.school.xenomancy;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.Tags;

import org.jspecify.annotations.Nullable;

/**
 * The known seals and lookups by id, item and being.
 */
public final class Seals {

    /**
     * Ticks in a minute and in a day.
     */
    public static final int MINUTE = 1_200;
    public static final int DAY = 24_000;

    /**
     * Each wage asks for one item; accepts decides which stacks count and shown gives the item
     * displayed, so COAL takes anything in the coals tag, for example charcoal, while showing
     * coal.
     */
    private static final Seal.Wage COAL =
            new Seal.Wage("coal", 1, stack -> stack.is(ItemTags.COALS), () -> Items.COAL);
    private static final Seal.Wage GOLD =
            new Seal.Wage("gold", 1, stack -> stack.is(Tags.Items.INGOTS_GOLD), () -> Items.GOLD_INGOT);
    private static final Seal.Wage LIGHT =
            new Seal.Wage("light", 1, stack -> stack.is(Items.TORCH) || stack.is(ItemTags.CANDLES), () -> Items.TORCH);
    private static final Seal.Wage MEAL =
            new Seal.Wage("meal", 1, stack -> stack.has(DataComponents.FOOD), () -> Items.BREAD);

    /**
     * Emberkin is paid one coal up front and one every MINUTE, and its 3 * 1200 = 3600 tick term
     * shows as 3 minutes through termMinutes.
     */
    public static final Seal EMBERKIN =
            new Seal("emberkin", MCAdMod("emberkin"), 1, Seal.Kind.SERVANT, COAL, Optional.of(COAL), Seals.MINUTE, Seal.Taboo.WATER, 3 * Seals.MINUTE, XenoContent.EMBERKIN_SEAL);

    /**
     * The 3000 tick interval is 150 seconds, not a whole minute, so Writs.wage writes it as 2.5
     * minutes.
     */
    public static final Seal BRIMWARDEN =
            new Seal("brimwarden", MCAdMod("brimwarden"), 2, Seal.Kind.WARDEN, GOLD, Optional.of(GOLD), 3_000, Seal.Taboo.NONE, Seals.DAY, XenoContent.BRIMWARDEN_SEAL);

    /**
     * Familiars have no recurring wage, so their wageEvery of 0 is never read: Writs.wage returns
     * the once-only wording first.
     */
    public static final Seal LAMPWISP =
            new Seal("lampwisp", MCAdMod("lampwisp"), 1, Seal.Kind.FAMILIAR, LIGHT, Optional.empty(), 0, Seal.Taboo.NONE, Seals.DAY, XenoContent.LAMPWISP_SEAL);

    public static final Seal TALLYMITE =
            new Seal("tallymite", MCAdMod("tallymite"), 1, Seal.Kind.FAMILIAR, MEAL, Optional.empty(), 0, Seal.Taboo.NONE, Seals.DAY, XenoContent.TALLYMITE_SEAL);

    /**
     * This order sets precedence, since each lookup returns the first seal that matches.
     */
    public static final List<Seal> ALL = List.of(
            Seals.EMBERKIN,
            Seals.BRIMWARDEN,
            Seals.LAMPWISP,
            Seals.TALLYMITE
    );

    /**
     * Entity type used by tests in place of beings that are not registered; it resolves to the Emberkin seal.
     */
    static volatile @org.jspecify.annotations.Nullable EntityType<?> standIn;

    public static void standInForTests(@Nullable EntityType<?> type) { standIn = type; }

    @Nullable
    public static Seal byId(String id) {
        for (Seal seal : Seals.ALL) {
            if (seal.id().equals(id)) {
                return seal;
            }
        }
        return null;
    }

    @Nullable
    public static Seal byItem(ItemStack stack) {
        for (Seal seal : Seals.ALL) {
            if (stack.is(seal.item().get())) {
                return seal;
            }
        }
        return null;
    }

    @Nullable
    public static Seal byBeing(EntityType<?> type) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        for (Seal seal : Seals.ALL) {
            if (seal.being().equals(id)) {
                return seal;
            }
        }
        // Only reached when no being identifier matched, so a registered being always wins over
        // the test type.
        return type == standIn ? EMBERKIN : null;
    }

    public static Item item(Seal seal) {
        return seal.item().get();
    }

    private static Identifier MCAdMod(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    private Seals() {}
}
