package com.melnevex.magic.school.eldritch;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * A player's insight level (0 to 30) and whether they have heard their own nature spoken of,
 * kept as a player attachment that survives death and syncs to its owner.
 */
public record Insight(int insight, boolean heard) {
	public static final Insight EMPTY = new Insight(0, false);

	public static final MapCodec<Insight> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.INT.optionalFieldOf("insight", 0).forGetter(Insight::insight),
			Codec.BOOL.optionalFieldOf("heard", false).forGetter(Insight::heard)
	).apply(i, Insight::new));

	public static final StreamCodec<io.netty.buffer.ByteBuf, Insight> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, Insight::insight, ByteBufCodecs.BOOL, Insight::heard, Insight::new);

	public Insight {
		// Every construction clamps insight to 0..30, including values decoded from saves or the
		// network and sums built by add.
		insight = Math.clamp(insight, 0, 30);
	}

	private static final net.neoforged.neoforge.registries.DeferredRegister<net.neoforged.neoforge.attachment.AttachmentType<?>>
			ATTACHMENTS = net.neoforged.neoforge.registries.DeferredRegister.create(
					net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

	public static final java.util.function.Supplier<net.neoforged.neoforge.attachment.AttachmentType<Insight>> ATTACHMENT =
			ATTACHMENTS.register("insight", () -> net.neoforged.neoforge.attachment.AttachmentType.<Insight>builder(() -> EMPTY)
					.serialize(MAP_CODEC)
					.copyOnDeath()
					.sync((holder, to) -> holder == to && to.connection != null, STREAM_CODEC)
					.build());

	/**
	 * The condition this provider emits: its strength is the insight level out of 30.
	 */
	public static final Identifier ID = Identifier.fromNamespaceAndPath("melnevex_magic", "insight");

	static void register(net.neoforged.bus.api.IEventBus modBus) {
		ATTACHMENTS.register(modBus);
		Conditions.registerProvider(PROVIDER);
	}

	public static Insight of(Player player) {
		// A player without the attachment reads as EMPTY, without attaching anything.
		return player.getExistingData(ATTACHMENT).orElse(EMPTY);
	}

	public static int get(Player player) {
		return of(player).insight();
	}

	/**
	 * The price of a deal at this player's insight.
	 */
	public static float price(Player player, float sticker) {
		return EldritchRules.price(sticker, get(player));
	}

	/**
	 * Adds to the insight level, clamped. Returns the actual change — 0 when nothing changed.
	 */
	public static int add(ServerPlayer player, int n) {
		final Insight before = of(player);
		final Insight after = new Insight(before.insight() + n, before.heard());
		// Clamping can leave the value unchanged, as with adding 1 at 30; then nothing is written
		// and 0 is returned.
		if (after.equals(before)) {
			return 0;
		}
		player.setData(ATTACHMENT, after);
		return after.insight() - before.insight();
	}

	/**
	 * Sets the insight level outright, keeping the heard flag.
	 */
	public static void set(ServerPlayer player, int insight) {
		player.setData(ATTACHMENT, new Insight(insight, of(player).heard()));
	}

	/**
	 * Marks that this player heard its own nature being spoken of; true only the first time.
	 */
	static boolean hear(ServerPlayer player) {
		final Insight now = of(player);
		if (now.heard()) {
			return false;
		}
		player.setData(ATTACHMENT, new Insight(now.insight(), true));
		return true;
	}

	static final ConditionProvider PROVIDER = new ConditionProvider() {
		@Override
		public Identifier id() {
			return ID;
		}

		@Override
		public int period() {
			return 40;
		}

		@Override
		public void collect(ServerPlayer player, ConditionProvider.Sink out) {
			final int n = get(player);
			// At insight 0 no condition is emitted at all.
			if (n <= 0) {
				return;
			}
			// Strength is insight out of 30: insight 15 gives 0.5.
			final Condition c = out.put(ID, 1, n / 30.0f,
					Component.translatable("condition.melnevex_magic.insight.until"),
					Origin.ability(ID,
							Component.translatable("condition.melnevex_magic.insight"),
							player));
			out.put(c.withMagnitude(Component.translatable("condition.melnevex_magic.insight.magnitude",
					n, n * 10)));
		}
	};
}
