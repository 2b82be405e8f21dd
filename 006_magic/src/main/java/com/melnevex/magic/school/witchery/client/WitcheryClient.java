/*
 * Adds a client-only overlay that describes the witchery block under the crosshair. The layer
 * registered in layers calls draw whenever it is drawn. draw picks a LookPanel builder from the
 * block entity at the hit position: kettle, bottle, or a plain hint for a block
 * Kettles.convertible accepts. kettle stacks rows for heat, herb virtues, a phase-specific status
 * line, a bloom meter and at most one warning. setup registers the hedgecraft documentation during
 * client setup.
 */
package com.melnevex.magic.school.witchery.client;

import com.melnevex.core.client.help.Documentation;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.witchery.KettleBlockEntity;
import com.melnevex.magic.school.witchery.Kettles;
import com.melnevex.magic.school.witchery.Receipts;
import com.melnevex.magic.school.witchery.Virtue;
import com.melnevex.magic.school.witchery.WitchBottleBlockEntity;
import com.melnevex.magic.school.witchery.WitcheryContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** The look panel for the witchery block under the crosshair: kettle and witch bottle. */
@EventBusSubscriber(modid = "melnevex_magic", value = Dist.CLIENT)
public final class WitcheryClient {
    private WitcheryClient() {}

    /**
     * Used as the heading colour, the left accent stripe and the meter fill colour of every panel
     * built here.
     */
    private static final int ACCENT = School.WITCHERY.accent();

    @SubscribeEvent
    static void layers(RegisterGuiLayersEvent event) {
        // Placing the layer above the crosshair makes the panel draw after it, so the panel sits
        // over the reticle rather than under it.
        event.registerAbove(VanillaGuiLayers.CROSSHAIR,
                Identifier.fromNamespaceAndPath("melnevex_magic", "witchery_panel"), WitcheryClient::draw);
    }

    /** Registers the hedgecraft documentation. */
    @SubscribeEvent
    static void setup(FMLClientSetupEvent event) {
        Documentation.register("melnevex_magic", "hedgecraft");
    }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // The panel only shows during plain play: nothing draws without a level and player, while
        // any screen is open, or when the HUD is hidden.
        if (mc.level == null || mc.player == null || mc.gui.screen() != null || mc.gui.hud.isHidden()) return;
        // A miss is also a BlockHitResult, with type MISS, so the type check is what limits this
        // to a block actually being looked at.
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        BlockPos pos = hit.getBlockPos();
        BlockState state = mc.level.getBlockState(pos);
        // May be null for plain blocks; the instanceof checks below then fail and only the
        // convertible case can apply.
        BlockEntity be = mc.level.getBlockEntity(pos);

        // Block entity types are checked before the convertible test, so a block that is already a
        // kettle never gets the "to be" hint.
        LookPanel panel = null;
        if (be instanceof KettleBlockEntity kettle) {
            panel = kettle(mc.level, pos, kettle);
        } else if (be instanceof WitchBottleBlockEntity bottle) {
            panel = bottle(bottle);
        } else if (Kettles.convertible(mc.level, pos, state)) {
            // A block that can still be turned into a kettle.
            panel = new LookPanel(Component.translatable("gui.melnevex_magic.kettle.to_be"), ACCENT,
                    new ItemStack(Items.CAULDRON))
                    .line(Component.translatable("gui.melnevex_magic.kettle.to_be.use"), 0xFFCDBFA5);
        }
        // When no case matched, panel stays null and this layer draws nothing.
        if (panel != null) panel.draw(g, mc.font);
    }

    static LookPanel kettle(Level level, BlockPos pos, KettleBlockEntity kettle) {
        // Decides both the wording and the colour of the first row: green when heated, orange when
        // cold.
        boolean heat = Kettles.heated(level, pos);
        Receipts.Base base = kettle.base();
        // Without a base the heading is the plain block name; with one, the base's word is put
        // into the heading.
        Component heading = base == null
                ? Component.translatable("block.melnevex_magic.kettle")
                : Component.translatable("gui.melnevex_magic.kettle.heading", base.word());
        LookPanel p = new LookPanel(heading, ACCENT, new ItemStack(Items.CAULDRON));
        p.line(Component.translatable(heat ? "gui.melnevex_magic.kettle.heat" : "gui.melnevex_magic.kettle.cold"),
                heat ? 0xFF9BE34A : 0xFFFF6B2C);
        List<ItemStack> herbs = kettle.herbs();
        if (!herbs.isEmpty()) {
            List<Component> words = new ArrayList<>();
            for (ItemStack herb : herbs) {
                // Each virtue word is added once, in first-seen order, so two herbs that share a
                // virtue list it a single time.
                for (Virtue virtue : Virtue.of(herb)) if (!words.contains(virtue.word())) words.add(virtue.word());
            }
            p.add(LookPanel.Row.icons(KettleBlockEntity.join(words), 0xFFF1E6D0, herbs));
        }
        // The text depends on the kettle phase (see match) and the colour comes separately from
        // matchColor.
        p.line(match(level, pos, kettle), matchColor(kettle));
        // Bloom stored against what the kettle's garden can hold; no capacity means no garden.
        int cap = kettle.bloomCap();
        // The cap <= 0 guard avoids dividing by zero. For example, 30 stored with a cap of 120
        // gives a fraction of 0.25. LookPanel clamps the fraction to 0..1 when drawing the bar.
        p.add(LookPanel.Row.meter(Component.translatable("gui.melnevex_magic.kettle.bloom",
                kettle.bloomStored(), cap), 0xFFCDBFA5,
                cap <= 0 ? 0 : (float) kettle.bloomStored() / cap, ACCENT));
        // At most one warning row is added, and a wilt takes precedence over a missing garden.
        if (kettle.wiltLeft() > 0) {
            p.line(Component.translatable("gui.melnevex_magic.kettle.wilted", kettle.wiltLeft()), 0xFFFF6B2C);
        } else if (cap <= 0) {
            p.line(Component.translatable("gui.melnevex_magic.kettle.no_garden"), 0xFFFF6B2C);
        }
        return p;
    }

    private static Component match(Level level, BlockPos pos, KettleBlockEntity kettle) {
        Receipts.Base base = kettle.base();
        List<ItemStack> herbs = kettle.herbs();
        return switch (kettle.phase()) {
            case EMPTY -> Component.translatable("gui.melnevex_magic.kettle.try");
            case FILLED -> {
                // When Receipts.toward finds a receipt for this base and herbs, the line names the
                // ingredients still missing and the receipt. Otherwise it asks for any herb.
                Receipts.Receipt toward = Receipts.toward(base, herbs);
                yield toward != null
                        ? Component.translatable("gui.melnevex_magic.kettle.add",
                        needs(toward.missing(herbs)), toward.name())
                        : Component.translatable("gui.melnevex_magic.kettle.add_any");
            }
            case STEEPING -> {
                Receipts.Receipt r = Receipts.match(base, herbs);
                // Floored at zero so an overshoot never reads as negative: 200 needed and 230
                // steeped shows 0.
                int left = Math.max(0, kettle.steepNeeded() - kettle.steeped());
                // Checked before the known-receipt line, so a matched night receipt reports that
                // it is waiting whenever KettleBlockEntity.night is false here.
                if (r != null && r.night() && !KettleBlockEntity.night(level, pos)) {
                    yield Component.translatable("gui.melnevex_magic.kettle.waits_night", r.name());
                }
                if (r != null) {
                    yield Component.translatable("gui.melnevex_magic.kettle.known", r.name(), left);
                }
                Receipts.Receipt toward = Receipts.toward(base, herbs);
                yield toward != null
                        ? Component.translatable("gui.melnevex_magic.kettle.missing",
                        needs(toward.missing(herbs)), toward.name(), left)
                        : Component.translatable("gui.melnevex_magic.kettle.unknown", left);
            }
            case WAITING -> {
                Receipts.Receipt r = Receipts.match(base, herbs);
                // Shows the bloom the matched receipt calls for, or 0 when the herbs match no
                // receipt.
                yield Component.translatable("gui.melnevex_magic.kettle.bloom_short", r == null ? 0 : r.bloom());
            }
            case READY -> {
                Receipts.Receipt r = kettle.receipt();
                // With no receipt recorded the READY line is left empty. Otherwise it gives the
                // name, cups, vessel item name and tuft, worded differently when the kettle is
                // sealed.
                yield r == null ? Component.empty() : Component.translatable(
                        kettle.sealed() ? "gui.melnevex_magic.kettle.ready_sealed" : "gui.melnevex_magic.kettle.ready",
                        r.name(), kettle.cups(), new ItemStack(r.vessel().item()).getHoverName(), r.tuft());
            }
            case MURKY -> {
                List<Component> words = new ArrayList<>();
                for (Virtue virtue : kettle.tasted()) words.add(virtue.word());
                // Lists the virtues the kettle has tasted, joined into one line.
                yield Component.translatable("gui.melnevex_magic.kettle.murky", KettleBlockEntity.join(words));
            }
        };
    }

    /**
     * READY shows green, WAITING and MURKY show orange, and every other phase uses the default
     * cream text colour.
     */
    private static int matchColor(KettleBlockEntity kettle) {
        return switch (kettle.phase()) {
            case READY -> 0xFF9BE34A;
            case WAITING, MURKY -> 0xFFFF6B2C;
            default -> 0xFFF1E6D0;
        };
    }

    /**
     * Reduces the missing needs to their words and joins them as KettleBlockEntity.join joins herb
     * virtues.
     */
    private static Component needs(List<Receipts.Need> needs) {
        List<Component> words = new ArrayList<>();
        for (Receipts.Need need : needs) words.add(need.word());
        return KettleBlockEntity.join(words);
    }

    static LookPanel bottle(WitchBottleBlockEntity bottle) {
        List<Component> who = new ArrayList<>();
        // Householder names are shown as literal text, not translated.
        for (WitchBottleBlockEntity.Householder h : bottle.householders()) who.add(Component.literal(h.name()));
        return new LookPanel(Component.translatable("block.melnevex_magic.witch_bottle"), ACCENT,
                new ItemStack(WitcheryContent.WITCH_BOTTLE_ITEM.get()))
                .add(LookPanel.Row.meter(Component.translatable("gui.melnevex_magic.witch_bottle.caught",
                        bottle.caught(), 5), bottle.full() ? 0xFFFF6B2C : 0xFFCDBFA5,
                        bottle.caught() / 5.0F, ACCENT))
                .line(Component.translatable("gui.melnevex_magic.witch_bottle.wards",
                        who.isEmpty() ? Component.literal("-") : KettleBlockEntity.join(who),
                        24), 0xFFF1E6D0);
    }
}
