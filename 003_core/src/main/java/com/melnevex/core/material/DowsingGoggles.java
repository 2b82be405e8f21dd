package com.melnevex.core.material;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import com.melnevex.core.magic.Tuft;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Dowsing goggles: a lens holding a sample of what to look for, and a pulse of tuft that shows the
 * ore around the wearer. A pulse of level 1 to 3 costs 4, 8 or 12 tuft and reaches 16, 24 or 32
 * blocks; ore within {@link #OUTLINE_RADIUS} is outlined block by block, farther ore shows as haze.
 * The lenses then settle for a moment before the next pulse.
 */
public final class DowsingGoggles {

    /** Ore this close is outlined block by block. */
    public static final int OUTLINE_RADIUS = 16;
    /** Ticks the lenses take to settle after a pulse. */
    public static final int SETTLE_TICKS = 40;
    /** Sections one pulse may unpack. */
    static final int MAX_READ = 64;
    /**
     * Caps on outlined blocks and haze entries, both for the scan and for the glow sent to the
     * player.
     */
    static final int MAX_OUTLINES = 64;
    static final int MAX_HAZE = 96;

    /** Any ore at all: what an empty lens looks for. */
    static final TagKey<Block> ANY_ORE = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "ores"));

    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_core");
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_core");

    /**
     * One pair per stack.
     */
    public static final DeferredItem<DowsingGogglesItem> GOGGLES = ITEMS.registerItem("dowsing_goggles",
            DowsingGogglesItem::new, () -> new Item.Properties().stacksTo(1));

    /** The sample in the lens. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemStackTemplate>> LENS =
            COMPONENTS.registerComponentType("dowsing_lens",
                    b -> b.persistent(ItemStackTemplate.CODEC).networkSynchronized(ItemStackTemplate.STREAM_CODEC));

    /** How a pulse went. */
    public enum Outcome {
        /** It ran and showed what it found. */
        SHOWN,
        /** The lenses are still settling from the last pulse; nothing spent. */
        SETTLING,
        /** Not enough tuft; nothing spent. */
        NO_TUFT,
        /** No goggles worn or held. */
        NO_GOGGLES
    }

    /**
     * What a pulse did: its outcome, the tuft it cost, the family the lens read ({@code null} for
     * an empty lens) and what it found ({@code null} unless shown).
     */
    public record PulseResult(Outcome outcome, int cost, @Nullable DowsingTarget target,
                              DowsingGogglesScan.@Nullable Result found) {
        /**
         * A refused pulse spends nothing and finds nothing.
         */
        static PulseResult refused(Outcome outcome) {
            return new PulseResult(outcome, 0, null, null);
        }
    }

    private DowsingGoggles() {
    }

    /** Registers the goggles, their lens, their payloads and their game tests. */
    public static void install(IEventBus modBus) {
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
        modBus.addListener(DowsingGoggles::registerPayloads);
        DowsingGogglesGameTests.install(modBus);
    }

    static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Only the pulse comes from the client; the glow goes only to it.
        event.registrar("1")
                .playToServer(DowsingGogglesPayloads.Pulse.TYPE, DowsingGogglesPayloads.Pulse.STREAM_CODEC,
                        DowsingGoggles::onPulse)
                .playToClient(DowsingGogglesPayloads.Glow.TYPE, DowsingGogglesPayloads.Glow.STREAM_CODEC);
    }

    private static void onPulse(DowsingGogglesPayloads.Pulse pulse, IPayloadContext context) {
        // The level travels as a byte: anything outside 1 to 3 is refused.
        if (context.player() instanceof ServerPlayer player && pulse.level() >= 1 && pulse.level() <= 3) {
            pulse(player, pulse.level());
        }
    }

    /** The tuft a pulse of this level costs: 4, 8 or 12. */
    public static int cost(int level) {
        // Clamped, so level 0 costs 4 and level 5 costs 12.
        return 4 * Math.clamp(level, 1, 3);
    }

    /** How far a pulse of this level reaches: 16, 24 or 32 blocks. */
    public static int radius(int level) {
        // Level 2 gives 8 + 16 = 24 blocks; out-of-range levels clamp like cost.
        return 8 + 8 * Math.clamp(level, 1, 3);
    }

    /**
     * The ore family a sample names: its metal's {@code c:ores/<metal>} tag, read from the sample's
     * {@code c:} tags ({@code ingots/}, {@code nuggets/}, {@code raw_materials/}, {@code gems/},
     * {@code dusts/}, {@code ores/} ...) or else from its own name, where that tag holds blocks.
     */
    public static Optional<DowsingTarget> sampleTarget(ItemStack sample) {
        // An empty sample, or a pair of goggles as the sample, names no family.
        if (sample.isEmpty() || sample.getItem() instanceof DowsingGogglesItem) return Optional.empty();
        Optional<DowsingTarget> direct = DowsingTarget.ofItem(sample);
        if (direct.isPresent()) return direct;
        // Only c tags with a slash after a non-empty first part count, and only one level deep:
        // c:ingots/iron gives iron; c:ores and c:a/b/c give nothing.
        List<String> metals = new java.util.ArrayList<>();
        sample.typeHolder().tags()
                .map(TagKey::location)
                .filter(l -> l.getNamespace().equals("c") && l.getPath().indexOf('/') > 0)
                .map(l -> l.getPath().substring(l.getPath().indexOf('/') + 1))
                .filter(m -> !m.isEmpty() && m.indexOf('/') < 0)
                .forEach(metals::add);
        Identifier id = BuiltInRegistries.ITEM.getKey(sample.getItem());
        // The name's metal goes last, so tags are tried before it.
        if (id != null) metals.add(metalOf(id.getPath()));
        // The first metal whose c:ores/<metal> tag holds blocks wins.
        for (String metal : metals) {
            TagKey<Block> ores = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "ores/" + metal));
            if (DowsingTarget.hasBlocks(ores)) {
                return Optional.of(DowsingTarget.named(ores));
            }
        }
        return Optional.empty();
    }

    /** The metal an item's name speaks of: {@code raw_iron}, {@code iron_ingot}, {@code deepslate_iron_ore} all give {@code iron}. */
    static String metalOf(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        // Each prefix is stripped at most once, in this order: raw_deepslate_iron gives iron.
        for (String prefix : List.of("raw_", "deepslate_", "nether_")) {
            if (p.startsWith(prefix)) p = p.substring(prefix.length());
        }
        // Suffixes are likewise stripped once each in order; a name with no affixes, such as
        // diamond, comes back unchanged.
        for (String suffix : List.of("_ingot", "_nugget", "_ore", "_block", "_dust", "_gem")) {
            if (p.endsWith(suffix)) p = p.substring(0, p.length() - suffix.length());
        }
        return p;
    }

    /** Scans the loaded sections around {@code from} for {@code ores} out to {@code radius}. */
    public static DowsingGogglesScan.Result scan(ServerLevel level, BlockPos from, TagKey<Block> ores, int radius) {
        // The outline radius is fixed at 16, whatever the pulse radius.
        return DowsingGogglesScan.scan((sx, sy, sz) -> Dowsing.section(level, ores, sx, sy, sz),
                from.getX(), from.getY(), from.getZ(), radius, OUTLINE_RADIUS,
                level.getMinSectionY(), level.getMaxSectionY(), MAX_READ, MAX_OUTLINES, MAX_HAZE);
    }

    /** The goggles the player wears, else holds; empty when none. */
    static ItemStack goggles(ServerPlayer player) {
        // Worn goggles win over held ones; hands are tried in InteractionHand order.
        ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
        if (head.getItem() instanceof DowsingGogglesItem) return head;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (held.getItem() instanceof DowsingGogglesItem) return held;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Runs a pulse of {@code level} (1 to 3) for the player: spends its tuft, scans around the eyes
     * for the lens's family (any ore with an empty lens), sends the glow and lets the lenses settle.
     */
    public static PulseResult pulse(ServerPlayer player, int level) {
        // Clamped again, as callers other than onPulse may pass any level.
        int lvl = Math.clamp(level, 1, 3);
        ItemStack goggles = goggles(player);
        if (goggles.isEmpty()) return PulseResult.refused(Outcome.NO_GOGGLES);
        // Checked before spending, so a settling pulse costs nothing.
        if (player.getCooldowns().isOnCooldown(goggles)) return PulseResult.refused(Outcome.SETTLING);
        int cost = cost(lvl);
        // Last refusal: everything after this runs with the tuft spent.
        if (!Tuft.spend(player, cost)) return PulseResult.refused(Outcome.NO_TUFT);
        // An empty or unreadable lens looks for any ore.
        DowsingTarget target = DowsingGogglesItem.tuning(goggles).orElse(null);
        DowsingGogglesScan.Result found = scan(player.level(), BlockPos.containing(player.getEyePosition()),
                target == null ? ANY_ORE : target.ores(), radius(lvl));
        // Only a shown pulse starts the settle.
        player.getCooldowns().addCooldown(goggles, SETTLE_TICKS);
        // The glow carries at most the caps, copied out of the scan's lists; the returned result
        // keeps the lists as found.
        PacketDistributor.sendToPlayer(player, new DowsingGogglesPayloads.Glow(
                List.copyOf(found.outlines().subList(0, Math.min(MAX_OUTLINES, found.outlines().size()))),
                List.copyOf(found.haze().subList(0, Math.min(MAX_HAZE, found.haze().size())))));
        return new PulseResult(Outcome.SHOWN, cost, target, found);
    }
}
