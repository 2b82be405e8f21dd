/*
 * Holds one metal's name, tier and kind, with the deferred blocks and items registered for each of
 * its forms, and derives the c-namespace tag keys for those forms from the name. Form carries the
 * id and tag patterns that the name is formatted into. The constructor freezes both maps, and
 * item() and block() throw on a form with no entry instead of returning null.
 */
package com.melnevex.core.material;

import com.melnevex.core.tier.Tier;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * A metal and every form registered for it.
 */
public final class Metal {
    private final String name;
    private final Tier tier;
    private final Kind kind;
    private final Map<Form, DeferredBlock<Block>> blocks;
    private final Map<Form, DeferredItem<? extends Item>> items;

    /**
     * Each form pairs an id pattern with a tag path pattern, and both are filled with the metal
     * name. The flag is true for the four forms that are placed as blocks.
     */
    public enum Form {
        ORE("%s_ore", "ores/%s", true),
        /**
         * Shares its tag path with ORE, so for a metal named tin both ore blocks fall under
         * c:ores/tin, which is the tag a dowsing target tunes to.
         */
        DEEPSLATE_ORE("deepslate_%s_ore", "ores/%s", true),
        RAW("raw_%s", "raw_materials/%s", false),
        RAW_BLOCK("raw_%s_block", "storage_blocks/raw_%s", true),
        INGOT("%s_ingot", "ingots/%s", false),
        NUGGET("%s_nugget", "nuggets/%s", false),
        BLOCK("%s_block", "storage_blocks/%s", true);

        /** Forms of a mined metal: all of them. */
        public static final Set<Form> MINED =
            Collections.unmodifiableSet(EnumSet.allOf(Form.class));

        /** Forms of an alloy: no ore or raw forms. */
        public static final Set<Form> ALLOY =
            Collections.unmodifiableSet(EnumSet.of(INGOT, NUGGET, BLOCK));

        private final String id;
        private final String tag;
        private final boolean block;

        Form(String id, String tag, boolean block) {
            this.id = id;
            this.tag = tag;
            this.block = block;
        }

        public String id(String metal) {
            return id.formatted(metal);
        }

        /**
         * The name is passed twice so that a pattern may use it twice. A pattern with one %s
         * ignores the extra argument, so "ores/%s" gives "ores/tin" and "storage_blocks/raw_%s"
         * gives "storage_blocks/raw_tin".
         */
        public String tagPath(String metal) {
            return tag.formatted(metal, metal);
        }

        public boolean isBlock() {
            return block;
        }
    }

    /**
     * Whether the metal is mined from ore or made as an alloy.
     */
    public enum Kind {
        /** Comes out of ore. */
        MINED,
        /** Made as an alloy. No ores. */
        ALLOY
    }

    Metal(String name, Tier tier, Kind kind,
          Map<Form, DeferredBlock<Block>> blocks,
          Map<Form, DeferredItem<? extends Item>> items) {
        this.name = name;
        this.tier = tier;
        this.kind = kind;
        // EnumMap keeps the forms in declaration order, and the wrapper refuses writes. An empty
        // source map that is not itself an EnumMap makes the EnumMap constructor throw
        // IllegalArgumentException.
        this.blocks = Collections.unmodifiableMap(new EnumMap<>(blocks));
        this.items = Collections.unmodifiableMap(new EnumMap<>(items));
    }

    public String name() {
        return name;
    }

    public Tier tier() {
        return tier;
    }

    public Kind kind() {
        return kind;
    }

    /**
     * Forms are read from the items map alone, so a form that has only a block entry is neither
     * listed here nor reported by has().
     */
    public Set<Form> forms() {
        return items.keySet();
    }

    public boolean has(Form form) {
        return items.containsKey(form);
    }

    public DeferredItem<? extends Item> item(Form form) {
        DeferredItem<? extends Item> item = items.get(form);
        if (item == null) {
            throw new IllegalArgumentException(name + " has no " + form);
        }
        return item;
    }

    public DeferredBlock<Block> block(Form form) {
        DeferredBlock<Block> block = blocks.get(form);
        if (block == null) {
            throw new IllegalArgumentException(name + " has no " + form + " block");
        }
        return block;
    }

    public DeferredItem<? extends Item> ingot() {
        return item(Form.INGOT);
    }

    public DeferredItem<? extends Item> nugget() {
        return item(Form.NUGGET);
    }

    public TagKey<Item> itemTag(Form form) {
        return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", form.tagPath(name)));
    }

    /**
     * Uses the same path as itemTag, but under the block registry. For ORE this is the
     * c:ores/<name> tag that DowsingTarget.ofBlock matches.
     */
    public TagKey<Block> blockTag(Form form) {
        return TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", form.tagPath(name)));
    }

    public TagKey<Block> ores()
    {
        return blockTag(Form.ORE);
    }

    @Override
    public String toString() {
        return "Metal[" + name + ", " + tier + ", " + kind + "]";
    }
}
