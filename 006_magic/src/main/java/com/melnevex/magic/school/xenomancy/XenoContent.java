package com.melnevex.magic.school.xenomancy;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.bond.BondKind;
import com.melnevex.core.bond.BondKinds;
import com.melnevex.core.bond.Standing;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Xenomancy's content: the seals, the pact conditions, the bound tools, the pact book, the writ, the pact seal and the binding blocks. */
public final class XenoContent {

	/**
	 * All registers share the "melnevex_magic" namespace, so ids here must not clash with those of
	 * the mod's other schools.
	 */
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");
	public static final DeferredRegister<ConditionKind> KINDS = DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");
	public static final DeferredRegister.DataComponents COMPONENTS =
			DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_magic");
	/**
	 * Private, unlike the other registers: PACT_BOOK is the only attachment this class registers.
	 */
	private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
			DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

	/** This school's id. */
	public static final Identifier SCHOOL = id("xenomancy");

	/** The bond of a pact-bound being; banishing another's pact-bound being costs arcana. */
	public static final BondKind PACT_BOND =
			BondKinds.register(new BondKind(id("pact"), Standing.ALLIED, true));

	/** The bond a being brought by Call carries. */
	public static final BondKind CALLED_BOND =
			BondKinds.register(new BondKind(id("called"), Standing.ALLIED, true));

	/**
	 * The beings Xenomancy answers for by nature. {@link XenoGlyphs#fromTheFold} also counts the
	 * {@linkplain Unbound unbound} and beings with a pact or called bond.
	 */
	public static final TagKey<EntityType<?>> FROM_THE_FOLD = TagKey.create(Registries.ENTITY_TYPE, id("from_the_fold"));

	/** A thing's seal: who it is bound to and the game time the seal lasts until. */
	public record Bound(UUID owner, long until) {

		/**
		 * Saved form of a seal: the owner's UUID and the game time, in ticks, at which the seal
		 * ends.
		 */
		public static final Codec<Bound> CODEC = RecordCodecBuilder.create(i -> i.group(
				UUIDUtil.CODEC.fieldOf("owner").forGetter(Bound::owner),
				Codec.LONG.fieldOf("until").forGetter(Bound::until)
		).apply(i, Bound::new));

		/**
		 * Network form of the same fields; the end time is sent as a variable-length long.
		 */
		public static final StreamCodec<ByteBuf, Bound> STREAM_CODEC = StreamCodec.composite(
				UUIDUtil.STREAM_CODEC, Bound::owner,
				ByteBufCodecs.VAR_LONG, Bound::until,
				Bound::new
		);
	}

	/**
	 * Persistent and network-synchronized, so clients see a thing's seal as well as the server.
	 */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Bound>> BOUND =
			COMPONENTS.registerComponentType("bound", b -> b.persistent(Bound.CODEC).networkSynchronized(Bound.STREAM_CODEC));

	/** The line binding chalk draws. */
	public static final DeferredBlock<ChalkLineBlock> CHALK_LINE = BLOCKS.registerBlock("chalk_line", ChalkLineBlock::new,
			() -> BlockBehaviour.Properties.of()
					.mapColor(MapColor.SNOW).noCollision().instabreak()
					.sound(SoundType.CALCITE).pushReaction(PushReaction.POPPED));

	/** A binding circle, a practice block that glows while lit. */
	public static final DeferredBlock<BindingCircleBlock> BINDING_CIRCLE =
			BLOCKS.registerBlock("binding_circle", BindingCircleBlock::new,
					() -> BlockBehaviour.Properties.of()
							.mapColor(MapColor.STONE).strength(2.0F, 6.0F)
							.sound(SoundType.STONE).requiresCorrectToolForDrops()
							.lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 5 : 0));

	/**
	 * The chalk places the chalk line block. CHALK_LINE.get() runs only inside the factory, when
	 * the item is built, so the block must already be registered by then.
	 */
	public static final DeferredItem<BlockItem> BINDING_CHALK =
			ITEMS.registerItem("binding_chalk", p -> new BlockItem(CHALK_LINE.get(), p));
	public static final DeferredItem<BlockItem> BINDING_CIRCLE_ITEM = ITEMS.registerSimpleBlockItem(BINDING_CIRCLE);

	public static final DeferredItem<Item> WRIT = ITEMS.registerSimpleItem("writ");

	/**
	 * A plain item with no behaviour of its own here; only its rarity is set.
	 */
	public static final DeferredItem<Item> PACT_SEAL = ITEMS.registerSimpleItem("pact_seal",
			() -> new Item.Properties().rarity(Rarity.UNCOMMON));

	/** Registers an unstackable, uncommon seal item for the given seal. */
	private static DeferredItem<SealItem> seal(String name, Supplier<Seal> seal) {
		// Each seal item holds a supplier rather than a Seal, so Seals is read only when the item
		// asks for it.
		return ITEMS.registerItem(name, p -> new SealItem(p, seal), () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
	}

	/**
	 * The lambdas delay reading Seals fields until after registration, keeping this class free of
	 * the order in which Seals is initialised.
	 */
	public static final DeferredItem<SealItem> EMBERKIN_SEAL = seal("emberkin_seal", () -> Seals.EMBERKIN);
	public static final DeferredItem<SealItem> BRIMWARDEN_SEAL = seal("brimwarden_seal", () -> Seals.BRIMWARDEN);
	public static final DeferredItem<SealItem> LAMPWISP_SEAL = seal("lampwisp_seal", () -> Seals.LAMPWISP);
	public static final DeferredItem<SealItem> TALLYMITE_SEAL = seal("tallymite_seal", () -> Seals.TALLYMITE);

	/** The four bound tools, all of iron's material. */
	public static final DeferredItem<BoundToolItem> FOLD_PICK = ITEMS.registerItem("fold_pick", BoundToolItem::new,
			() -> new Item.Properties().pickaxe(ToolMaterial.IRON, 1.0F, -2.8F).rarity(Rarity.UNCOMMON));
	/**
	 * Numbers are attack damage bonus and attack speed modifier on iron: the axe hits hardest and
	 * slowest (6.0, -3.1), the blade fastest (-2.4).
	 */
	public static final DeferredItem<BoundToolItem> FOLD_AXE = ITEMS.registerItem("fold_axe", BoundToolItem::new,
			() -> new Item.Properties().axe(ToolMaterial.IRON, 6.0F, -3.1F).rarity(Rarity.UNCOMMON));
	public static final DeferredItem<BoundToolItem> FOLD_SPADE = ITEMS.registerItem("fold_spade", BoundToolItem::new,
			() -> new Item.Properties().shovel(ToolMaterial.IRON, 1.5F, -3.0F).rarity(Rarity.UNCOMMON));
	public static final DeferredItem<BoundToolItem> FOLD_BLADE = ITEMS.registerItem("fold_blade", BoundToolItem::new,
			() -> new Item.Properties().sword(ToolMaterial.IRON, 3.0F, -2.4F).rarity(Rarity.UNCOMMON));

	/** The pact condition: neutral, in two stages. */
	public static final DeferredHolder<ConditionKind, ConditionKind> PACT =
			KINDS.register("pact", () -> ConditionKind.builder(Polarity.NEUTRAL, Family.PACT).accent(School.XENOMANCY.accent())
					.item(mc("writable_book")).school(SCHOOL).stages(2).cure(cure("pact")).build());

	/** A broken pact: a bane kept on death that replaces itself when applied again. */
	public static final DeferredHolder<ConditionKind, ConditionKind> BROKEN_PACT =
			KINDS.register("broken_pact", () -> ConditionKind.builder(Polarity.BANE, Family.PACT).accent(School.XENOMANCY.accent())
					.item(mc("paper")).school(SCHOOL).keepOnDeath().stacking(ConditionKind.Stacking.REPLACE).cure(cure("broken_pact")).build());

	/** The pact book, saved only when it isn't empty and kept on death. */
	public static final Supplier<AttachmentType<PactBook>> PACT_BOOK = ATTACHMENTS.register("pact_book",
			() -> AttachmentType.builder(PactBook::new).serialize(PactBook.CODEC.fieldOf("book"), b -> !b.empty()).copyOnDeath()
					.build());

	/**
	 * Must run on the mod bus during construction: the deferred registers only fill once attached,
	 * and holders throw if read before that.
	 */
	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		KINDS.register(modBus);
		COMPONENTS.register(modBus);
		ATTACHMENTS.register(modBus);
		// Creative tab listing and block entity binding are both mod-bus events, so they are
		// hooked here with the registers.
		modBus.addListener(XenoContent::creative);
		modBus.addListener(XenoContent::practiceEntity);
	}

	/**
	 * Lets the binding circle use the practice block entity shared with the elements school,
	 * rather than a type of its own.
	 */
	private static void practiceEntity(BlockEntityTypeAddBlocksEvent event) {
		event.modify(ElementsContent.PRACTICE_ENTITY.get(), BINDING_CIRCLE.get());
	}

	private static void creative(BuildCreativeModeTabContentsEvent event) {
		// Adds items only to the mod's own tab and leaves every other tab untouched.
		if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
		// Order of the accept calls is the order the items show in the tab; the bound tools are
		// never listed.
		event.accept(BINDING_CIRCLE_ITEM.get());
		event.accept(BINDING_CHALK.get());
		event.accept(WRIT.get());
		event.accept(PACT_SEAL.get());
		event.accept(EMBERKIN_SEAL.get());
		event.accept(BRIMWARDEN_SEAL.get());
		event.accept(LAMPWISP_SEAL.get());
		event.accept(TALLYMITE_SEAL.get());
	}

	/** The translated cure text of a condition kind of this mod. */
	static Component cure(String kind) {
		// For example, cure("pact") gives the key condition.melnevex_magic.pact.cure.
		return Component.translatable("condition." + "melnevex_magic" + "." + kind + ".cure");
	}

	/**
	 * Every id of this school lives in the melnevex_magic namespace, e.g. id("pact") gives
	 * melnevex_magic:pact.
	 */
	static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_magic", path);
	}

	/**
	 * Vanilla ids, used for the items that stand for the pact conditions.
	 */
	private static Identifier mc(String path) {
		return Identifier.withDefaultNamespace(path);
	}

	private XenoContent() {}

}
