package com.melnevex.core.condition;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

/**
 * Where a condition, effect or change came from: what kind of source, what it was, who was behind
 * it, where and when.
 *
 * @param type   the kind of source
 * @param what   the id of the thing: an entity type, item, block, biome, spell or ability
 * @param name   the source's own name, where it has one
 * @param entity the entity behind it, where there was one
 * @param level  the strength the source acted at, 0 when it has none
 * @param detail a line saying more, such as the cause of an environmental condition
 * @param where  where it happened
 * @param when   the game time it happened
 * @param by     the name of whoever was behind it, kept as text so it outlives the entity
 */
public record Origin(Type type, Optional<Identifier> what, Optional<Component> name, Optional<UUID> entity,
		int level, Optional<Component> detail, Optional<GlobalPos> where, long when, Optional<Component> by) {

	/** The kinds of source. */
	public enum Type implements StringRepresentable {
		/**
		 * The stream codec sends the ordinal, so reordering or inserting constants changes what
		 * sent values mean. The disk codec uses the name instead.
		 */
		UNKNOWN, SELF, PLAYER, MOB, ITEM, WORN, BLOCK, BIOME, ENVIRONMENT, SPELL, ABILITY, COMMAND;

		public static final Codec<Type> CODEC = StringRepresentable.fromEnum(Type::values);

		@Override
		public String getSerializedName() {
			// The lowercase name is the saved form, for example "environment". Renaming a constant
			// changes what stored data reads back as.
			return name().toLowerCase(java.util.Locale.ROOT);
		}
	}

	/** Says who or what an origin was, for origins the core does not know how to word. */
	@FunctionalInterface
	public interface Describer {
		/** A description of {@code origin}, or empty to let the next describer try. */
		Optional<Component> describe(Origin origin);
	}

	/**
	 * Copy-on-write means registering a describer while the list is being iterated does not
	 * disturb that iteration.
	 */
	private static final List<Describer> DESCRIBERS = new CopyOnWriteArrayList<>();

	/**
	 * Every field but type is optional on disk. A missing level or when reads back as 0.
	 */
	public static final Codec<Origin> CODEC = RecordCodecBuilder.create(i -> i.group(
			Type.CODEC.fieldOf("type").forGetter(Origin::type),
			Identifier.CODEC.optionalFieldOf("what").forGetter(Origin::what),
			ComponentSerialization.CODEC.optionalFieldOf("name").forGetter(Origin::name),
			UUIDUtil.CODEC.optionalFieldOf("entity").forGetter(Origin::entity),
			Codec.INT.optionalFieldOf("level", 0).forGetter(Origin::level),
			ComponentSerialization.CODEC.optionalFieldOf("detail").forGetter(Origin::detail),
			GlobalPos.CODEC.optionalFieldOf("where").forGetter(Origin::where),
			Codec.LONG.optionalFieldOf("when", 0L).forGetter(Origin::when),
			ComponentSerialization.CODEC.optionalFieldOf("by").forGetter(Origin::by)
	).apply(i, Origin::new));

	/**
	 * This stream codec is written by hand, so the write and read orders must match field for
	 * field.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, Origin> STREAM_CODEC = StreamCodec.of(
			(buf, o) -> {
				buf.writeVarInt(o.type().ordinal());
				ByteBufCodecs.optional(Identifier.STREAM_CODEC).encode(buf, o.what());
				ConditionCodecs.OPTIONAL_COMPONENT.encode(buf, o.name());
				ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC).encode(buf, o.entity());
				buf.writeVarInt(o.level());
				ConditionCodecs.OPTIONAL_COMPONENT.encode(buf, o.detail());
				ByteBufCodecs.optional(GlobalPos.STREAM_CODEC).encode(buf, o.where());
				buf.writeVarLong(o.when());
				ConditionCodecs.OPTIONAL_COMPONENT.encode(buf, o.by());
			},
			buf -> {
				int t = buf.readVarInt();
				// An ordinal out of range decodes as UNKNOWN rather than failing.
				return new Origin(t >= 0 && t < Type.values().length ? Type.values()[t] : Type.UNKNOWN,
						ByteBufCodecs.optional(Identifier.STREAM_CODEC).decode(buf),
						ConditionCodecs.OPTIONAL_COMPONENT.decode(buf),
						ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC).decode(buf),
						buf.readVarInt(),
						ConditionCodecs.OPTIONAL_COMPONENT.decode(buf),
						ByteBufCodecs.optional(GlobalPos.STREAM_CODEC).decode(buf),
						buf.readVarLong(),
						ConditionCodecs.OPTIONAL_COMPONENT.decode(buf));
			});

	// ---- factories ------------------------------------------------------------------------------

	/** Nothing known but the time. */
	public static Origin unknown(long when) {
		// There is no place here, only the time the caller gives.
		return new Origin(Type.UNKNOWN, Optional.empty(), Optional.empty(), Optional.empty(), 0,
				Optional.empty(), Optional.empty(), when, Optional.empty());
	}

	/** Nothing known but where and when {@code holder} got it. */
	public static Origin unknown(Entity holder) {
		return new Origin(Type.UNKNOWN, Optional.empty(), Optional.empty(), Optional.empty(), 0,
				Optional.empty(), Optional.of(at(holder)), holder.level().getGameTime(), Optional.empty());
	}

	/**
	 * Given by {@code source} to {@code target}: {@link Type#SELF} when they are one, else
	 * {@link Type#PLAYER} or {@link Type#MOB}.
	 */
	public static Origin of(Entity source, Entity target) {
		// A matching UUID counts as self even when the two objects differ.
		Type type = source == target || source.getUUID().equals(target.getUUID()) ? Type.SELF
				: source instanceof Player ? Type.PLAYER : Type.MOB;
		// The display name is stored twice: as name, and as by, the text that outlives the entity.
		Component name = source.getDisplayName();
		// what is empty if the entity type has no registry key. The time is taken from the
		// target's level.
		return new Origin(type, Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.getKey(source.getType())),
				Optional.of(name), Optional.of(source.getUUID()), 0, Optional.empty(), Optional.of(at(source)),
				target.level().getGameTime(), Optional.of(name));
	}

	/** Something {@code holder} ate, drank or used. */
	public static Origin item(ItemStack stack, Entity holder) {
		return thing(Type.ITEM, stack, holder);
	}

	/** Something {@code holder} wears. */
	public static Origin worn(ItemStack stack, Entity holder) {
		return thing(Type.WORN, stack, holder);
	}

	private static Origin thing(Type type, ItemStack stack, Entity holder) {
		// No entity or by is recorded. The place is the holder's position.
		return new Origin(type, Optional.ofNullable(BuiltInRegistries.ITEM.getKey(stack.getItem())),
				Optional.of(stack.getHoverName()), Optional.empty(), 0, Optional.empty(),
				Optional.of(at(holder)), holder.level().getGameTime(), Optional.empty());
	}

	/** A block at {@code pos}. */
	public static Origin block(Block block, BlockPos pos, Level level) {
		// The place is the block's own position, not that of whoever it affected.
		return new Origin(Type.BLOCK, Optional.ofNullable(BuiltInRegistries.BLOCK.getKey(block)),
				Optional.of(block.getName()), Optional.empty(), 0, Optional.empty(),
				Optional.of(GlobalPos.of(level.dimension(), pos)), level.getGameTime(), Optional.empty());
	}

	/** The biome at {@code pos}. */
	public static Origin biome(Holder<Biome> biome, BlockPos pos, Level level) {
		// The biome id comes from its key and is empty for a holder without one. No name is
		// stored.
		return new Origin(Type.BIOME, biome.unwrapKey().map(ResourceKey::identifier), Optional.empty(),
				Optional.empty(), 0, Optional.empty(), Optional.of(GlobalPos.of(level.dimension(), pos)),
				level.getGameTime(), Optional.empty());
	}

	/** The surroundings of {@code holder}: {@code what} names the cause's kind, {@code detail} says more. */
	public static Origin environment(Identifier what, Component detail, Entity holder) {
		// The place is the holder's, and the time is the holder's level time.
		return new Origin(Type.ENVIRONMENT, Optional.of(what), Optional.empty(), Optional.empty(), 0,
				Optional.of(detail), Optional.of(at(holder)), holder.level().getGameTime(), Optional.empty());
	}

	/** A spell {@code caster} cast on {@code target}. */
	public static Origin spell(Identifier spell, Component name, Entity caster, Entity target) {
		// entity and by name the caster; the place is the target's.
		return new Origin(Type.SPELL, Optional.of(spell), Optional.of(name), Optional.of(caster.getUUID()), 0,
				Optional.empty(), Optional.of(at(target)), target.level().getGameTime(),
				Optional.of(caster.getDisplayName()));
	}

	/** An ability of {@code user}'s own. */
	public static Origin ability(Identifier ability, Component name, Entity user) {
		// The user is both the entity and by, and the place is the user's.
		return new Origin(Type.ABILITY, Optional.of(ability), Optional.of(name), Optional.of(user.getUUID()), 0,
				Optional.empty(), Optional.of(at(user)), user.level().getGameTime(),
				Optional.of(user.getDisplayName()));
	}

	private static GlobalPos at(Entity entity) {
		// The position is whole-block, in the entity's dimension.
		return GlobalPos.of(entity.level().dimension(), entity.blockPosition());
	}

	// ---- use ------------------------------------------------------------------------------------

	/** This origin at another game time. */
	public Origin withWhen(long when) {
		// Only the time changes. EffectBridge uses this to stamp an entry with the time it was
		// added.
		return new Origin(type, what, name, entity, level, detail, where, when, by);
	}

	/** Whether two origins name the same source: the same type, thing and entity, at any time or place. */
	public boolean sameSource(Origin other) {
		// Name, level, detail, place and time are ignored, so two hits from the same mob at
		// different times match.
		return type == other.type && what.equals(other.what) && entity.equals(other.entity);
	}

	/** Registers a describer; later ones are asked after earlier ones. */
	public static void registerDescriber(Describer describer) {
		// Describers are appended, so earlier ones get the first say.
		DESCRIBERS.add(describer);
	}
}
