package com.melnevex.core.resist;

import com.mojang.serialization.Codec;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/**
 * Registers one resistance attribute per {@link ResistKind} and the data maps that feed them,
 * and scales or blocks incoming mob effects by the matching resistance.
 * <p>
 * Resistance runs from {@link ResistMath#MIN} to {@link ResistMath#MAX}; 0 is neutral.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class CoreResist {

    /** Worn resistances of an item: kind to value, each within [-100, 100]. */
    public static final Codec<Map<ResistKind, Double>> WORN_CODEC = Codec.unboundedMap(ResistKind.CODEC,
            Codec.doubleRange(ResistMath.MIN, ResistMath.MAX));

    /** Items whose declared values feed the resistances while equipped. */
    public static final DataMapType<Item, Map<ResistKind, Double>> RESISTANCES = DataMapType
            .builder(id("resistances"), Registries.ITEM, WORN_CODEC)
            .synced(WORN_CODEC, false)
            .build();

    /**
     * Mob effects by resistance: an effect keyed here is resisted by the matching resistance.
     * An entry with no strength can never be blocked, only scaled.
     */
    public static final DataMapType<MobEffect, ResistRule> RESISTED_BY = DataMapType
            .builder(id("resisted_by"), Registries.MOB_EFFECT, ResistRule.CODEC)
            .synced(ResistRule.CODEC, false)
            .build();

    /**
     * One holder per kind, indexed by ordinal, so the array order must track ResistKind.VALUES.
     */
    private static final DeferredHolder<Attribute, Attribute>[] ATTRIBUTES = attributes();

    private CoreResist() {}

    /**
     * Registry data loads after static init, so this may only be read once registration
     * has completed — at use time, never at construction time.
     */
    public static Holder<Attribute> attribute(ResistKind kind) {
        // Indexed by ordinal; reordering or inserting enum constants shifts which id each slot
        // holds.
        return ATTRIBUTES[kind.ordinal()];
    }

    /** Whether the attribute holder for the kind has bound yet. */
    static boolean bound(ResistKind kind) { return ATTRIBUTES[kind.ordinal()].isBound(); }

    /**
     * For example, THERMAL gives "melnevex_core:thermal_resistance"; the id lang key in register
     * is built from the same id.
     */
    public static Identifier attributeId(ResistKind kind) {
        return id(kind.id() + "_resistance");
    }

    @SuppressWarnings("unchecked")
    private static DeferredHolder<Attribute, Attribute>[] attributes() {
        // Generic arrays can't be created directly, hence the raw array and unchecked cast.
        var out = (DeferredHolder<Attribute, Attribute>[]) new DeferredHolder[ResistKind.VALUES.length];
        for (var kind : ResistKind.VALUES) {
            out[kind.ordinal()] = DeferredHolder.create(Registries.ATTRIBUTE, attributeId(kind));
        }
        return out;
    }

    /**
     * Registers the attributes under the same ids the holders above were created with, which is
     * what lets them bind.
     */
    @SubscribeEvent
    public static void register(RegisterEvent event) {
        for (var kind : ResistKind.VALUES) {
            var id = attributeId(kind);
            // Default 0 is neutral; the range matches ResistMath so modifiers can never push the
            // value past either end.
            event.register(Registries.ATTRIBUTE, id, () ->
                    new RangedAttribute("attribute." + id.getNamespace() + "." + id.getPath(), 0.0, ResistMath.MIN,
                            ResistMath.MAX).setSyncable(true));
        }
    }

    @SubscribeEvent
    public static void registerDataMaps(RegisterDataMapTypesEvent event) {
        event.register(RESISTANCES);
        event.register(RESISTED_BY);
    }

    /** Every living entity type gets every resistance attribute it doesn't have yet. */
    @SubscribeEvent
    public static void addAttributes(EntityAttributeModificationEvent event) {
        // Only adds where missing, so a type that already declares a resistance keeps its own base
        // value.
        for (var type : event.getTypes()) {
            for (var kind : ResistKind.VALUES) {
                if (!event.has(type, attribute(kind))) event.add(type, attribute(kind));
            }
        }
    }

    /**
     * While worn, an item's declared resistances apply as additive modifiers on the slot group
     * of its equippable slot. Items that can't be equipped contribute nothing.
     */
    @SubscribeEvent
    public static void wornModifiers(ItemAttributeModifierEvent event) {
        var stack = event.getItemStack();
        if (stack.isEmpty()) return;
        // Data maps key on the item type, so every stack of the item gets the same values.
        var worn = stack.typeHolder().getData(RESISTANCES);
        if (worn == null || worn.isEmpty()) return;
        var equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable == null) return; // resistance declared on an item that doesn't wear
        // Modifier ids include the slot group, so the same item worn in different groups gets
        // distinct ids.
        var group = EquipmentSlotGroup.bySlot(equippable.slot());
        for (var kind : ResistKind.VALUES) {
            var value = worn.get(kind);
            // bound() guard: the event may fire before the attribute holder has bound.
            if (value == null || value == 0.0 || !bound(kind)) continue;
            event.addModifier(attribute(kind), new AttributeModifier(
                    id("worn/" + kind.id() + "/" + group.getSerializedName()), value,
                    AttributeModifier.Operation.ADD_VALUE), group);
        }
    }

    /**
     * A counter rather than a flag so nested reapplications unwind correctly through the finally
     * block.
     */
    private static int reapplying; // guard against re-entering resistEffect from our own reapplication

    /**
     * An effect with a {@link #RESISTED_BY} entry is checked against the target's resistance:
     * a full block denies it, otherwise its duration is scaled by the resistance factor.
     * <p>
     * The scaling is deny-and-reapply: the effect is denied and a copy with the scaled
     * duration is added from the same source, with re-entry guarded. Either way a
     * {@link ResistedEvent} is posted.
     */
    @SubscribeEvent(priority = EventPriority.LOW) // after everyone else has had their say
    public static void resistEffect(MobEffectEvent.Applicable event) {
        // Skips reapplications made below and effects another listener has already denied.
        if (reapplying > 0 || event.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) return;
        var target = event.getEntity();
        if (target.level().isClientSide() || event.getEffectSource() == target) return; // self-applied effects are never resisted
        var instance = event.getEffectInstance();
        var rule = instance.getEffect().getData(RESISTED_BY);
        if (rule == null) return;
        var resisted = Resistances.check(target, rule, instance.getAmplifier());
        // Also stops when the effect would not apply anyway, so no event is posted for an effect
        // that never lands.
        if (resisted.outcome() == ResistMath.Outcome.NONE || !event.getApplicationResult()) return;
        // Effects without a registry key are reported under "melnevex_core:unknown".
        var ailment = instance.getEffect().unwrapKey().map(ResourceKey::identifier).orElse(id("unknown"));
        if (resisted.blocked()) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            NeoForge.EVENT_BUS.post(new ResistedEvent(target, ailment, instance.getAmplifier(), resisted, event.getEffectSource()));
            return;
        }
        // Infinite or empty durations can't be scaled, so such effects land unchanged even when
        // resisted.
        if (instance.isInfiniteDuration() || instance.getDuration() <= 0) return;
        var scaled = instance.withScaledDuration((float) resisted.factor());
        // Short effects can round back to their own length; denying and re-adding then would only
        // cost work.
        if (scaled.getDuration() == instance.getDuration()) return; // rounds to no change
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        reapplying++;
        try {
            // Re-entry into this handler returns at once while the counter is raised, so the copy
            // is not resisted twice.
            target.addEffect(scaled, event.getEffectSource());
        } finally {
            reapplying--;
        }
        NeoForge.EVENT_BUS.post(new ResistedEvent(target, ailment, instance.getAmplifier(), resisted, event.getEffectSource()));
    }

    static Identifier id(String path) { return Identifier.fromNamespaceAndPath("melnevex_core", path); }
}
