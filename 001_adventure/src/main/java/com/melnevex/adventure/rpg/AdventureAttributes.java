package com.melnevex.adventure.rpg;

import com.melnevex.core.magic.MagicAttributes;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The RPG module's own attributes: Crit Chance, Crit Damage and Lifesteal.
 *
 * <p>Tuft Pool, Regen and Power are not redefined here. They are
 * {@code com.melnevex.core.magic.MagicAttributes}, and this file refers to those entries instead of
 * registering a second attribute for the same number.</p>
 */
public final class AdventureAttributes {

    /**
     * Holds only the three RPG attributes; the Tuft, Regen and Power entries are registered by
     * melnevex_core.
     */
    private static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.ATTRIBUTE, "melnevex_adventure");

    /** Chance to land a critical hit. Default 0.05, between 0 and 1. */
    public static final DeferredHolder<Attribute, Attribute> CRIT_CHANCE = ATTRIBUTES.register(
            "crit_chance",
            () -> new RangedAttribute("attribute.melnevex_adventure.crit_chance", 0.05, 0.0, 1.0)
                    .setSyncable(true));

    /** Extra damage of a critical hit. Default 0.5, between 0 and 10. */
    public static final DeferredHolder<Attribute, Attribute> CRIT_DAMAGE = ATTRIBUTES.register(
            "crit_damage",
            () -> new RangedAttribute("attribute.melnevex_adventure.crit_damage", 0.5, 0.0, 10.0)
                    .setSyncable(true));

    /** Share of damage dealt that comes back as health. Default 0, between 0 and 1. */
    public static final DeferredHolder<Attribute, Attribute> LIFESTEAL = ATTRIBUTES.register(
            "lifesteal",
            () -> new RangedAttribute("attribute.melnevex_adventure.lifesteal", 0.0, 0.0, 1.0)
                    .setSyncable(true));

    // Shared with MagicAttributes in melnevex_core rather than registered twice.
    public static final DeferredHolder<Attribute, Attribute> MAX_TUFT = MagicAttributes.MAX_TUFT;
    /**
     * These are the same holder objects as in MagicAttributes, so both modules read and modify one
     * attribute per player.
     */
    public static final DeferredHolder<Attribute, Attribute> TUFT_REGEN = MagicAttributes.TUFT_REGEN;
    public static final DeferredHolder<Attribute, Attribute> SPELL_POWER = MagicAttributes.SPELL_POWER;

    /**
     * Both steps go on the mod bus: the deferred register must be attached before registration
     * runs, and the listener fires later when entity attributes are built.
     */
    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
        modBus.addListener(AdventureAttributes::addToPlayers);
    }

    /**
     * Adds this module's attributes, and the shared magic ones, to players that do not carry them yet.
     */
    private static void addToPlayers(EntityAttributeModificationEvent event) {
        // The shared magic holders are in the list too, so players get them even when the core
        // module adds none; the has check keeps an attribute that is already present from being
        // added twice.
        for (DeferredHolder<Attribute, Attribute> attribute : List.of(
                CRIT_CHANCE, CRIT_DAMAGE, LIFESTEAL, MAX_TUFT, TUFT_REGEN, SPELL_POWER)) {
            // Adding an attribute the player type already has would replace its default, so only
            // missing ones are added.
            if (!event.has(EntityTypes.PLAYER, attribute)) {
                event.add(EntityTypes.PLAYER, attribute);
            }
        }
    }

    private AdventureAttributes() {
    }
}
