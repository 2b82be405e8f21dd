/*
 * Registers six ranged attributes in the melnevex_adventure namespace, synced to clients, and
 * attaches them to the player entity type. register must be called with the mod event bus. It
 * hooks the deferred register so the holders resolve during registration. It also subscribes
 * addToPlayers, so EntityAttributeModificationEvent puts each attribute on players. Other code
 * reads the public holders; Race, for example, refers to MAX_TUFT, TUFT_REGEN and CRIT_CHANCE.
 */
package com.melnevex.adventure.rpg;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AdventureAttributes {
    /**
     * All six holders below go through this one register, so they only become usable after
     * register attaches it to the mod bus.
     */
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, "melnevex_adventure");

    /**
     * Each RangedAttribute takes a default, a minimum and a maximum, and values are clamped into
     * that range. Crit chance therefore stays within 0 to 1 and starts at 0.05. setSyncable makes
     * the value visible to clients.
     */
    public static final DeferredHolder<Attribute, Attribute> CRIT_CHANCE = ATTRIBUTES.register("crit_chance",
            () -> new RangedAttribute("attribute.melnevex_adventure.crit_chance", 0.05, 0.0, 1.0).setSyncable(true));
    public static final DeferredHolder<Attribute, Attribute> CRIT_DAMAGE = ATTRIBUTES.register("crit_damage",
            () -> new RangedAttribute("attribute.melnevex_adventure.crit_damage", 0.5, 0.0, 10.0).setSyncable(true));
    public static final DeferredHolder<Attribute, Attribute> LIFESTEAL = ATTRIBUTES.register("lifesteal",
            () -> new RangedAttribute("attribute.melnevex_adventure.lifesteal", 0.0, 0.0, 1.0).setSyncable(true));
    public static final DeferredHolder<Attribute, Attribute> MAX_TUFT = ATTRIBUTES.register("max_tuft",
            () -> new RangedAttribute("attribute.melnevex_adventure.max_tuft", 50.0, 0.0, 10000.0).setSyncable(true));
    public static final DeferredHolder<Attribute, Attribute> TUFT_REGEN = ATTRIBUTES.register("tuft_regen",
            () -> new RangedAttribute("attribute.melnevex_adventure.tuft_regen", 1.0, 0.0, 1000.0).setSyncable(true));
    public static final DeferredHolder<Attribute, Attribute> SPELL_POWER = ATTRIBUTES.register("spell_power",
            () -> new RangedAttribute("attribute.melnevex_adventure.spell_power", 1.0, 0.0, 100.0).setSyncable(true));

    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
        modBus.addListener(AdventureAttributes::addToPlayers);
    }

    /**
     * The has check skips any attribute another listener already added to players, so no attribute
     * is added to the player type twice.
     */
    private static void addToPlayers(EntityAttributeModificationEvent event) {
        for (DeferredHolder<Attribute, Attribute> attribute : List.of(CRIT_CHANCE, CRIT_DAMAGE, LIFESTEAL, MAX_TUFT, TUFT_REGEN, SPELL_POWER)) {
            if (!event.has(EntityTypes.PLAYER, attribute)) {
                event.add(EntityTypes.PLAYER, attribute);
            }
        }
    }

    private AdventureAttributes() {}
}
