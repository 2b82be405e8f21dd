package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * One machine made at several tiers: a block and a {@link TieredBlockItem} per tier, named
 * {@code <path>_<tier number>}, and the spec table they share. Kits move a placed block along
 * the family one tier at a time.
 *
 * @param <S> the spec of one tier
 * @param <B> the block class every tier shares
 */
public final class TierFamily<S extends TierSpec, B extends Block & TieredBlock> {

    private final Identifier id;
    private final TierTable<S> table;
    /**
     * EnumMaps keep tier ordinal order, so tiers() and blockArray() come lowest tier first.
     */
    private final Map<Tier, DeferredBlock<B>> blocks;
    private final Map<Tier, DeferredItem<TieredBlockItem>> items;

    private TierFamily(Identifier id, TierTable<S> table, Map<Tier, DeferredBlock<B>> blocks,
            Map<Tier, DeferredItem<TieredBlockItem>> items) {
        this.id = id;
        this.table = table;
        this.blocks = blocks;
        this.items = items;
    }

    /** Start a family; its first {@code register} call fixes the block class. */
    public static <S extends TierSpec> Start<S> builder(Identifier id, TierTable<S> table) {
        return new Start<>(id, table);
    }

    /** The family's shown name, {@code block.<namespace>.<path>}. */
    public MutableComponent name() {
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath());
    }

    /** The tiers this family is made at, lowest first. */
    public List<Tier> tiers() {
        return List.copyOf(blocks.keySet());
    }

    public boolean has(Tier tier) {
        return blocks.containsKey(tier);
    }

    public S spec(Tier tier) {
        return table.get(tier);
    }

    public Optional<DeferredBlock<B>> block(Tier tier) {
        return Optional.ofNullable(blocks.get(tier));
    }

    public Optional<DeferredItem<TieredBlockItem>> item(Tier tier) {
        return Optional.ofNullable(items.get(tier));
    }

    /** Every tier's block, for a block entity type valid on the whole family. */
    public Block[] blockArray() {
        // Same order as the map: lowest tier first.
        Block[] out = new Block[blocks.size()];
        int i = 0;
        for (DeferredBlock<B> block : blocks.values()) out[i++] = block.get();
        return out;
    }

    /** A family before its first tier is registered. */
    public static final class Start<S extends TierSpec> {
        private final Identifier id;
        private final TierTable<S> table;

        private Start(Identifier id, TierTable<S> table) {
            this.id = id;
            this.table = table;
        }

        public <B extends Block & TieredBlock> Builder<S, B> register(DeferredRegister.Blocks blocks,
                DeferredRegister.Items items, Tier from, Tier to, BiFunction<Tier, BlockBehaviour.Properties, B> block,
                Supplier<BlockBehaviour.Properties> properties) {
            // The separate Start step lets the block class B be inferred from the first register
            // call.
            return new Builder<S, B>(id, table).register(blocks, items, from, to, block, properties);
        }
    }

    /** Registers the family's tiers, then {@link #build}s it. */
    public static final class Builder<S extends TierSpec, B extends Block & TieredBlock> {
        private final Identifier id;
        private final TierTable<S> table;
        private final Map<Tier, DeferredBlock<B>> blocks = new EnumMap<>(Tier.class);
        private final Map<Tier, DeferredItem<TieredBlockItem>> items = new EnumMap<>(Tier.class);

        private Builder(Identifier id, TierTable<S> table) {
            this.id = id;
            this.table = table;
        }

        /** A block and its item for every tier from {@code from} to {@code to}, both included. */
        public Builder<S, B> register(DeferredRegister.Blocks blockRegister, DeferredRegister.Items itemRegister,
                Tier from, Tier to, BiFunction<Tier, BlockBehaviour.Properties, ? extends B> block,
                Supplier<BlockBehaviour.Properties> properties) {
            // A range that runs backwards is refused before anything is registered.
            if (to.ordinal() < from.ordinal()) {
                throw new IllegalArgumentException(id + ": tiers " + from + " to " + to + " run backwards");
            }
            for (Tier tier : Tier.values()) {
                // Tiers are walked in ordinal order, and only those from `from` to `to` are kept.
                if (tier.ordinal() < from.ordinal() || tier.ordinal() > to.ordinal()) continue;
                // A tier may be registered only once per family. Overlapping ranges throw at the
                // first shared tier.
                if (blocks.containsKey(tier)) throw new IllegalArgumentException(id + " already has " + tier);
                // Block and item share the name. With a path of pump and a tier number of 3 it is
                // pump_3.
                String name = id.getPath() + "_" + tier.number();
                DeferredBlock<B> registered = blockRegister.registerBlock(name, p -> block.apply(tier, p), properties);
                blocks.put(tier, registered);
                // registered.get() runs only when the item is built, which comes after the block
                // registry has filled.
                items.put(tier, itemRegister.registerItem(name, p -> new TieredBlockItem(registered.get(), p)));
            }
            return this;
        }

        public TierFamily<S, B> build() {
            // A family with no tiers at all is refused.
            if (blocks.isEmpty()) throw new IllegalStateException(id + " has no tiers");
            // Callers get read-only maps.
            return new TierFamily<>(id, table, Collections.unmodifiableMap(blocks), Collections.unmodifiableMap(items));
        }
    }
}
