/*
 * Builds and records the mod's metals. mined and alloy both funnel into add. add rejects a
 * duplicate name. For each form in the given form set it then registers a block plus a matching
 * block item, or only an item, in the two deferred registers. It wraps the resulting handles in a
 * Metal and appends that to ALL, which all and byName read. Nothing is attached to the game until
 * register binds both registers to the mod bus.
 */
package com.melnevex.core.material;

import com.melnevex.core.tier.Tier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The registry of the suite's metals. */
public final class Metals {

    /**
     * Both registers share the "melnevex_core" namespace, so every form id built by Form.id must
     * be unique across all metals.
     */
    static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_core");
    /**
     * Holds both the plain items and the block items created for block forms, so every form of
     * every metal gets exactly one entry here.
     */
    static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_core");

    /** Every registered metal, in registration order. */
    private static final List<Metal> ALL = new ArrayList<>();

    private Metals() {}

    /** An ore-bearing metal: the full {@link Metal.Kind#MINED} family. */
    public static Metal mined(final String name, final Tier tier, final MapColor rawColor, final MapColor metalColor) {
        // rawColor colours only the RAW_BLOCK form; metalColor colours any other block form that
        // falls to the default case.
        return add(name, tier, Metal.Kind.MINED, Metal.Form.MINED, rawColor, metalColor);
    }

    /** A purely-made metal: the {@link Metal.Kind#ALLOY} family, no ore. */
    public static Metal alloy(final String name, final Tier tier, final MapColor metalColor) {
        // metalColor is passed for both colour slots, so an alloy has no separate raw colour.
        return add(name, tier, Metal.Kind.ALLOY, Metal.Form.ALLOY, metalColor, metalColor);
    }

    /** Every metal registered so far, in registration order. */
    public static List<Metal> all() {
        // The unmodifiable view is backed by ALL, so metals added later still show through it, but
        // callers cannot change the list.
        return Collections.unmodifiableList(ALL);
    }

    /** The metal registered under {@code name}, if any. */
    public static Optional<Metal> byName(final String name) {
        // Linear scan in registration order; because add rejects repeats, at most one metal can
        // match a name.
        return ALL.stream().filter(metal -> metal.name().equals(name)).findFirst();
    }

    /** Binds the registries to the mod bus. */
    static void register(final IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /**
     * synchronized makes the duplicate check, the registrations and the append to ALL one step
     * among concurrent add callers.
     */
    private static synchronized Metal add(final String name, final Tier tier, final Metal.Kind kind,
            final Set<Metal.Form> forms, final MapColor rawColor, final MapColor metalColor) {
        // The check runs before any registration, so a repeated name throws without leaving
        // partial block or item entries behind.
        if (byName(name).isPresent()) {
            throw new IllegalStateException("metal " + name + " is registered twice");
        }
        // EnumMap keeps its keys in Form declaration order, whatever order the form set iterates
        // in.
        final Map<Metal.Form, DeferredBlock<Block>> blocks = new EnumMap<>(Metal.Form.class);
        final Map<Metal.Form, DeferredItem<? extends Item>> items = new EnumMap<>(Metal.Form.class);
        for (final Metal.Form form : forms) {
            // The id comes from Form.id for this form and name, and must not collide with any
            // other metal's ids in the shared namespace.
            final String id = form.id(name);
            if (form.isBlock()) {
                // The switch picks block properties by form: ORE, DEEPSLATE_ORE and RAW_BLOCK are
                // named, and every other block form gets the metal-block settings.
                final DeferredBlock<Block> block = switch (form) {
                    // DropExperienceBlock with ConstantInt.ZERO gives the ore block type but
                    // yields zero experience; strength is hardness 3 and resistance 3.
                    case ORE -> BLOCKS.registerBlock(id,
                            properties -> new DropExperienceBlock(ConstantInt.ZERO, properties),
                            () -> BlockBehaviour.Properties.of()
                                    .mapColor(MapColor.STONE)
                                    .instrument(NoteBlockInstrument.BASEDRUM)
                                    .requiresCorrectToolForDrops()
                                    .strength(3.0F, 3.0F));
                    // Same as ORE, but harder to break (4.5 against 3.0) and with deepslate map
                    // colour and sound.
                    case DEEPSLATE_ORE -> BLOCKS.registerBlock(id,
                            properties -> new DropExperienceBlock(ConstantInt.ZERO, properties),
                            () -> BlockBehaviour.Properties.of()
                                    .mapColor(MapColor.DEEPSLATE)
                                    .instrument(NoteBlockInstrument.BASEDRUM)
                                    .requiresCorrectToolForDrops()
                                    .strength(4.5F, 3.0F)
                                    .sound(SoundType.DEEPSLATE));
                    case RAW_BLOCK -> BLOCKS.registerBlock(id, Block::new,
                            () -> BlockBehaviour.Properties.of()
                                    .mapColor(rawColor)
                                    .instrument(NoteBlockInstrument.BASEDRUM)
                                    .requiresCorrectToolForDrops()
                                    .strength(5.0F, 6.0F));
                    // Reached by any block form not named above, so a new block form added to Form
                    // lands here unless it gets its own case.
                    default -> BLOCKS.registerBlock(id, Block::new,
                            () -> BlockBehaviour.Properties.of()
                                    .mapColor(metalColor)
                                    .instrument(NoteBlockInstrument.IRON_XYLOPHONE)
                                    .requiresCorrectToolForDrops()
                                    .strength(5.0F, 6.0F)
                                    .sound(SoundType.METAL));
                };
                blocks.put(form, block);
                // The block item is keyed by the same form, so the items map holds every form
                // while blocks holds only the block forms.
                items.put(form, ITEMS.registerSimpleBlockItem(block));
            } else {
                items.put(form, ITEMS.registerSimpleItem(id));
            }
        }
        // Metal receives the handles as deferred entries; they resolve only after the registers
        // have been bound to the bus and run.
        final Metal made = new Metal(name, tier, kind, blocks, items);
        // The metal is appended only after all of its forms registered without throwing.
        ALL.add(made);
        return made;
    }
}
