package com.melnevex.magic.school.mind;

import com.melnevex.core.CoreCreativeTabs;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The Mind school's content: the heartstring, and what it keeps on a player. */
public final class MindContent {

    /**
     * Both registers use the melnevex_magic namespace and take effect only once register()
     * attaches them to the mod bus.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

    /** Mind's reagent: given by each creature a player tames, breeds, cures or names. */
    public static final DeferredItem<Item> HEARTSTRING = ITEMS.registerSimpleItem("heartstring",
            () -> new Item.Properties().rarity(Rarity.UNCOMMON));

    /** What Mind keeps on a player: whether the first slip of nerve was hinted at. */
    public record MindState(boolean hinted) {
        public static final MindState NEW = new MindState(false);
        /**
         * A missing "hinted" field reads as false, so a save without it loads as NEW.
         */
        public static final MapCodec<MindState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.BOOL.optionalFieldOf("hinted", false).forGetter(MindState::hinted)
        ).apply(i, MindState::new));
    }

    /** Saved and kept on death; the server alone reads it. */
    public static final Supplier<AttachmentType<MindState>> STATE = ATTACHMENTS.register("mind",
            () -> AttachmentType.builder(() -> MindState.NEW)
                    .serialize(MindState.MAP_CODEC)
                    .copyOnDeath()
                    .build());

    public static MindState state(Player player) {
        // When nothing is stored yet, the attachment's default NEW is returned.
        return player.getData(STATE);
    }

    public static void setState(Player player, MindState state) {
        // MindState is an immutable record, so a change means setting a new state.
        player.setData(STATE, state);
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ATTACHMENTS.register(modBus);
        modBus.addListener(MindContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // ResourceKeys are interned, so the identity check is enough, and every other tab is
        // skipped.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(HEARTSTRING.get());
    }

    private MindContent() {}
}
