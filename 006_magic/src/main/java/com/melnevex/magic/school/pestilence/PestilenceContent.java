/*
 * Declares the Culture Jar block and its item, the Culture reagent, the strain vial and the strain
 * data component, all in the melnevex_magic namespace, and hooks the three registers and two
 * listeners to the mod bus. A vial carries its strain as an illness id in the STRAIN component:
 * vial writes it and strainOf reads it back. The jar has no block entity type of its own;
 * practiceEntity adds it to the shared practice type so it can hold a PracticeBlockEntity.
 */
package com.melnevex.magic.school.pestilence;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.magic.school.practice.PracticeBlock;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/** The Pestilence school's content: the Culture Jar and its Culture, and the strain vial. */
public final class PestilenceContent {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_magic");

    /** The strain a vial holds, by illness id. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>> STRAIN =
            COMPONENTS.registerComponentType("strain", b -> b
                    .persistent(Identifier.CODEC)
                    .networkSynchronized(Identifier.STREAM_CODEC));

    /** The jar's reagent. */
    public static final DeferredItem<Item> CULTURE = ITEMS.registerSimpleItem("culture");

    /**
     * Stacks of up to 16, but vials whose STRAIN differs do not merge, so each stack holds a
     * single strain.
     */
    public static final DeferredItem<StrainVialItem> STRAIN_VIAL = ITEMS.registerItem("strain_vial",
            StrainVialItem::new, () -> new Item.Properties().stacksTo(16));

    /**
     * The state must carry PracticeBlock.LIT or the light function's getValue throws; lit it gives
     * light 3, unlit 0. noOcclusion keeps neighbouring faces drawn behind the glass.
     */
    public static final DeferredBlock<CultureJarBlock> CULTURE_JAR = BLOCKS.registerBlock("culture_jar",
            CultureJarBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GREEN)
                    .strength(0.8f).sound(SoundType.GLASS).noOcclusion()
                    .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 3 : 0));

    public static final DeferredItem<BlockItem> CULTURE_JAR_ITEM = ITEMS.registerSimpleBlockItem(CULTURE_JAR);

    /** A vial holding the strain. */
    public static ItemStack vial(Identifier strain) {
        // No check that the id names a registered illness: vial(PestilenceConditions.WEAKNESS)
        // gives one vial whose STRAIN is melnevex_magic:weakness.
        ItemStack stack = new ItemStack(STRAIN_VIAL.get());
        stack.set(STRAIN.get(), strain);
        return stack;
    }

    /** The strain in the stack, or null for anything but a full vial. */
    public static @Nullable Identifier strainOf(ItemStack stack) {
        // An empty stack or any other item gives null; a strain vial with no STRAIN set also gives
        // null, since get returns null for a missing component.
        if (stack.isEmpty() || !stack.is(STRAIN_VIAL.get())) return null;
        return stack.get(STRAIN.get());
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
        modBus.addListener(PestilenceContent::creative);
        modBus.addListener(PestilenceContent::practiceEntity);
    }

    /** The jar shares the one practice block entity type. */
    private static void practiceEntity(BlockEntityTypeAddBlocksEvent event) {
        // Without this the shared practice type would not count the jar among its blocks, so a
        // PracticeBlockEntity would not be valid at the jar.
        event.modify(com.melnevex.magic.school.ElementsContent.PRACTICE_ENTITY.get(), CULTURE_JAR.get());
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Keys are compared by reference; every other tab returns here, and the three items are
        // added in this order.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(CULTURE_JAR_ITEM.get());
        event.accept(CULTURE.get());
        event.accept(STRAIN_VIAL.get());
    }

    private PestilenceContent() {}
}
