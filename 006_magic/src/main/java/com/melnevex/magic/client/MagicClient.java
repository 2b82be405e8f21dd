/*
 * Client-only entry point, built by the loader with the mod event bus. It wires four things: the
 * rune desk screen, a reload listener that clears the glyph icon sheets, handlers for the three
 * server payloads, and a tooltip hook on the game bus. It also adds a grimoire entry to the radial
 * menu. The entry draws the tuft icon, opens GrimoireScreen over the current screen, and shows a
 * badge with the number of schools waiting on a mark. The handlers pass desk place, moment and
 * rule data to MagicMoments and MagicRules.
 */
package com.melnevex.magic.client;

import com.melnevex.core.client.condition.SchoolPips;
import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.Documentation;
import com.melnevex.core.client.help.RadialMenu;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.client.desk.RuneDeskScreen;
import com.melnevex.magic.client.dev.MagicCaptureShots;
import com.melnevex.magic.client.grimoire.GrimoireScreen;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.net.MagicNetwork;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.MagicRules;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.spell.SpellTooltips;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Screen and HUD registration — rendering classes never load on a dedicated server. */
@Mod(value = "melnevex_magic", dist = Dist.CLIENT)
public final class MagicClient {

    /**
     * Menu-screen, reload and payload registration must go on the mod bus because those are mod
     * lifecycle events. Tooltips are game events, so they go on NeoForge.EVENT_BUS.
     */
    public MagicClient(IEventBus modBus) {
        Documentation.register("melnevex_magic", "magic");
        // The core condition UI draws school pips with this module's MagicUi.schoolPip.
        SchoolPips.set(MagicUi::schoolPip);
        modBus.addListener(MagicClient::screens);
        modBus.addListener(MagicClient::reloadListeners);
        modBus.addListener(MagicClient::payloads);
        NeoForge.EVENT_BUS.addListener(MagicClient::tooltip);
        PracticeFeed.register();
        // The grimoire entry on the radial menu.
        RadialMenu.register(new RadialMenu.Entry("melnevex_magic:grimoire",
                Component.translatable("radial.melnevex_magic.grimoire"),
                Component.translatable("radial.melnevex_magic.grimoire.desc"),
                0xFFB78CFF, 5,
                (g, cx, cy, col) -> GlyphIcons.draw(g, GlyphIcons.TUFT, cx, cy, 16, col),
                parent -> Minecraft.getInstance().gui.setScreen(new GrimoireScreen(parent)),
                MagicClient::badge));
        // Capture shots are registered only when screen capture is enabled.
        if (ScreenCapture.ENABLED) MagicCaptureShots.registerAll();
    }

    private static void screens(RegisterMenuScreensEvent event) {
        // Binds the rune desk menu type to its screen, so opening that menu on the client shows
        // RuneDeskScreen.
        event.register(MagicContent.RUNE_DESK_MENU.get(),
                (menu, playerInventory, title) -> new RuneDeskScreen(menu, playerInventory, title));
    }

    /** Lets the glyph icon sheets be cleared whenever resources reload. */
    private static void reloadListeners(AddClientReloadListenersEvent event) {
        // The listener only empties the sheet cache. The next draw re-reads each namespace's
        // index.
        event.addListener(Identifier.fromNamespaceAndPath("melnevex_magic", "glyph_icons"),
                GlyphIcons.reloadListener());
    }

    /** Payload handlers hand their work to the client thread via {@code context.enqueueWork}. */
    private static void payloads(RegisterClientPayloadHandlersEvent event) {
        // A DeskPlace payload overwrites the client's cached desk place. A Moment payload becomes
        // a toast. A Rules payload is rebuilt into SoftLimit.Rules from its breadth base and rank
        // weight and handed to MagicRules.
        event.register(MagicNetwork.DeskPlace.TYPE, (payload, context) ->
                context.enqueueWork(() -> MagicMoments.onDeskPlace(payload)));
        event.register(MagicNetwork.Moment.TYPE, (payload, context) ->
                context.enqueueWork(() -> MagicMoments.onMoment(payload)));
        event.register(MagicNetwork.Rules.TYPE, (payload, context) ->
                context.enqueueWork(() -> MagicRules.heard(new SoftLimit.Rules(payload.breadthBase(), payload.rankWeight()))));
    }

    /** The number of schools waiting on a mark, shown as a badge on the radial entry. */
    private static RadialMenu.Badge badge() {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player, for example before joining a world, the entry shows no badge.
        if (player == null) return null;
        GrimoireState state = Grimoire.of(player).state();
        // Counts every school whose grimoire state is waiting on a mark. Two such schools give a
        // badge reading "2" in amber, and zero gives null, which means no badge.
        long waiting = School.SCHOOLS.stream().filter(state::waitingOnMark).count();
        return waiting > 0 ? new RadialMenu.Badge(Long.toString(waiting), 0xFFFFB319) : null;
    }

    /** Appends the imbued spell's lines to an item's tooltip. */
    private static void tooltip(ItemTooltipEvent event) {
        // Items without an imbued spell are left untouched.
        if (!event.getItemStack().has(MagicContent.SPELL.get())) return;
        List<Component> lines = new ArrayList<>();
        // Lines are gathered first and then added together at the end of the existing tooltip.
        SpellTooltips.imbued(event.getItemStack(), lines::add);
        event.getToolTip().addAll(lines);
    }
}
