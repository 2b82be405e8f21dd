/*
 * Declares the necromancy content and wires it into registration. Deferred registers for blocks,
 * items, condition kinds and attachment types hold the ossuary and its item, grave dust, the
 * raised, deathmarked and command condition kinds, and a last-death attachment. register hooks
 * each deferred register to the mod bus and adds two listeners: one puts the ossuary and grave
 * dust in the shared Melnevex creative tab, and the other adds the ossuary to the shared practice
 * block entity type. The raised bond kind is registered directly with BondKinds when the class
 * loads, not through a deferred register. The deathmarked kind's ticker calls drain every
 * DRAIN_EVERY ticks, which hurts the holder by stage and may heal the entity that marked it.
 */
package com.melnevex.magic.school.necromancy;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.bond.BondKind;
import com.melnevex.core.bond.BondKinds;
import com.melnevex.core.bond.Standing;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class NecroContent {

    /**
     * Every register here uses the melnevex_magic namespace, the same one the id helper uses.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");
    public static final DeferredRegister<ConditionKind> KINDS = DeferredRegister.create(ConditionKinds.KEY,
            "melnevex_magic");
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

    // ---- school ----
    public static final Identifier SCHOOL = id("necromancy");

    // ---- relationships ----
    /** Bond kind of raised summons, allied to their caster. */
    public static final BondKind RAISED_BOND = BondKinds.register(
            new BondKind(id("raised"), Standing.ALLIED, true));

    // ---- tuning ----
    /** Drain damage per stage; a living marker heals half of it. */
    public static final float DRAIN_DAMAGE = 1.0f;
    /** Ticks between drains: two seconds. */
    public static final int DRAIN_EVERY = 40;
    /** Farthest distance at which the marker is still healed by the drain. */
    public static final double DRAIN_REACH = 32.0;

    // ---- items ----
    public static final DeferredItem<Item> GRAVE_DUST = ITEMS.registerSimpleItem("grave_dust");

    // ---- blocks ----
    public static final DeferredBlock<OssuaryBlock> OSSUARY = BLOCKS.registerBlock("ossuary",
            OssuaryBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND)
                    .strength(2F, 6F)
                    .sound(SoundType.BONE_BLOCK)
                    .requiresCorrectToolForDrops()
                    .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 3 : 0));
    /**
     * The ossuary's item form, registered from the block holder with default item properties.
     */
    public static final DeferredItem<BlockItem> OSSUARY_ITEM = ITEMS.registerSimpleBlockItem(OSSUARY);

    // ---- conditions ----
    public static final DeferredHolder<ConditionKind, ConditionKind> RAISED =
            KINDS.register("raised", () -> ConditionKind.builder(Polarity.NEUTRAL, Family.BOND)
                    .accent(School.NECROMANCY.accent()).item(mc("bone")).school(SCHOOL)
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .cure(cure("raised")).build());

    /** A two-stage curse that drains its holder every {@link #DRAIN_EVERY} ticks. */
    public static final DeferredHolder<ConditionKind, ConditionKind> DEATHMARKED =
            KINDS.register("deathmarked", () -> ConditionKind.builder(Polarity.BANE, Family.CURSE)
                    .accent(School.NECROMANCY.accent()).item(mc("wither_rose")).school(SCHOOL)
                    .stages(2).hurts().resist(ResistRule.of(
                            ResistKind.HEX, 80))
                    .stacking(ConditionKind.Stacking.KEEP_STRONGEST).cure(cure("deathmarked"))
                    .ticker(DRAIN_EVERY, NecroContent::drain).build());

    // ---- command ----

    /** The tuft reserved by the caster's summons; see {@link Command}. */
    public static final DeferredHolder<ConditionKind, ConditionKind> COMMAND =
            KINDS.register("command", () -> ConditionKind.builder(Polarity.NEUTRAL, Family.BOND)
                    .accent(School.NECROMANCY.accent()).item(mc("skeleton_skull")).school(SCHOOL)
                    .cure(cure("command")).build());

    // ---- data ----
    /** Where, when and how the player last died; kept across death. */
    public record LastDeath(GlobalPos where, long when, Component how) {

        /**
         * Serialises all three fields under the names where, when and how, and none of them is
         * optional.
         */
        public static final Codec<LastDeath> CODEC = RecordCodecBuilder.create(i -> i.group(
                GlobalPos.CODEC.fieldOf("where").forGetter(LastDeath::where),
                Codec.LONG.fieldOf("when").forGetter(LastDeath::when),
                ComponentSerialization.CODEC.fieldOf("how")
                        .forGetter(LastDeath::how)).apply(i, LastDeath::new));

        /**
         * Long.MIN_VALUE as the time marks that there is no death, while the overworld origin and
         * the empty text only fill the other fields.
         */
        public static final LastDeath NONE = new LastDeath(GlobalPos.of(
                Level.OVERWORLD,
                BlockPos.ZERO), Long.MIN_VALUE, Component.empty());

        /**
         * Only the time is tested, so a real death recorded at the overworld origin with empty
         * text still counts as a death.
         */
        public boolean none() {
            return when == Long.MIN_VALUE;
        }
    }

    /**
     * Starts at NONE and is written to save data only when it holds a death, so a player who has
     * never died saves nothing; copyOnDeath carries the record over to the respawned player.
     */
    public static final Supplier<AttachmentType<LastDeath>> LAST_DEATH =
            ATTACHMENTS.register("last_death", () -> AttachmentType.builder(() -> LastDeath.NONE)
                    .serialize(LastDeath.CODEC.fieldOf("death"), d -> !d.none()).copyOnDeath().build());

    // ---- register ----

    public static void register(IEventBus modBus) {
        // Each deferred register must be attached to the mod bus, or its holders never receive
        // values and calling get on them fails.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        KINDS.register(modBus);
        ATTACHMENTS.register(modBus);
        // Both listeners go on the mod bus, where the creative tab contents and block entity type
        // events are posted.
        modBus.addListener(NecroContent::creative);
        modBus.addListener(NecroContent::practiceEntity);
    }

    // ---- the drain ----

    // Hurts the holder by stage; the marker, if it is a living entity, is the damage source.
    private static void drain(final ServerLevel level, final LivingEntity holder, final Condition condition) {
        // The stage is floored at one, so stage 0 or 1 deals 1.0 and stage 2 deals 2.0.
        final float amount = DRAIN_DAMAGE * Math.max(1, condition.stage());
        // The origin's entity is looked up in this level; if the origin has none, or it is not
        // found here, marker is null and the plain magic source is used.
        Entity marker = condition.origin().entity().map(level::getEntity).orElse(null);
        // A living marker other than the holder is named as both the direct and the indirect
        // source; a holder that marked itself, or a marker that is not living, takes magic damage
        // with no source.
        boolean hurt = marker instanceof LivingEntity source && source != holder
                ? holder.hurtServer(level, level.damageSources().indirectMagic(source, source), amount)
                : holder.hurtServer(level, level.damageSources().magic(), amount);
        // Only a living marker other than the holder, alive and within reach, heals half the damage.
        if (hurt && marker instanceof LivingEntity source && source != holder && source.isAlive()
                && source.distanceToSqr(holder) <= DRAIN_REACH * DRAIN_REACH) {
            // Heals half the dealt amount, which is 1.0 at stage 2; the reach test compares
            // squared distance with 32 squared, 1024, so no square root is taken.
            source.heal(amount / 2f);
        }
    }

    // ---- events ----

    // The ossuary joins the shared practice block entity type.
    private static void practiceEntity(BlockEntityTypeAddBlocksEvent event) {
        // Adds the ossuary to the blocks that the practice entity type accepts, so the ossuary can
        // carry that block entity.
        event.modify(ElementsContent.PRACTICE_ENTITY.get(), OSSUARY.get());
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the shared Melnevex tab receives these entries.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        // Entries appear in this order, the ossuary before the grave dust.
        event.accept(OSSUARY_ITEM.get());
        event.accept(GRAVE_DUST.get());
    }

    // ---- helpers ----

    static Component cure(String kind) {
        // A kind of raised gives the key condition.melnevex_magic.raised.cure.
        return Component.translatable("condition.melnevex_magic." + kind + ".cure");
    }

    /**
     * Builds an identifier in the melnevex_magic namespace; the school id and the raised bond
     * kind's id come from it.
     */
    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    /**
     * Uses the vanilla default namespace, for the bone, wither rose and skeleton skull icons of
     * the condition kinds.
     */
    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    /**
     * No instances; all of the content is static.
     */
    private NecroContent() {
    }
}
