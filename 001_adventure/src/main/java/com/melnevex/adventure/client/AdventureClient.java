/*
 * Wires the client-only side of the mod as a second @Mod entry limited to Dist.CLIENT, which the
 * loader constructs with the same mod bus. HUD overlays, key bindings, the menu-screen factory and
 * the payload handlers are attached as mod-bus listeners, so each runs when its registration event
 * fires. Per-tick work for the banner and keys is subscribed on the game bus. Three radial-menu
 * entries are also added: character and skills open their screens directly on the client, while
 * gear asks the server to open the GEAR_MENU container, whose screen screens() maps to GearScreen.
 */
package com.melnevex.adventure.client;

import com.melnevex.adventure.MelneVexAdventure;
import com.melnevex.adventure.client.creature.CreatureClient;
import com.melnevex.adventure.client.dev.AdventureCaptureShots;
import com.melnevex.adventure.client.hud.LevelUpBanner;
import com.melnevex.adventure.client.hud.MobBarsHud;
import com.melnevex.adventure.client.hud.VitalsHud;
import com.melnevex.adventure.client.hud.XpFeed;
import com.melnevex.adventure.client.screen.CharacterScreen;
import com.melnevex.adventure.client.screen.GearScreen;
import com.melnevex.adventure.client.screen.SkillsScreen;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.RadialMenu;
import com.melnevex.core.client.ui.UiIcon;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client wiring: the HUD overlays, the XP feed, the level-up banner, the
 * character keys and the client tick that drives them, the payload receivers,
 * the gear screen and the radial-menu entries.
 */
@Mod(value = MelneVexAdventure.MOD_ID, dist = Dist.CLIENT)
public final class AdventureClient {

    /**
     * Documentation topics are registered immediately here rather than through an event listener.
     */
    public AdventureClient(IEventBus modBus) {
        AdventureDocumentation.register();
        modBus.addListener(VitalsHud::register);
        modBus.addListener(MobBarsHud::register);
        modBus.addListener(XpFeed::register);
        modBus.addListener(LevelUpBanner::register);
        modBus.addListener(AdventureKeys::register);
        modBus.addListener(AdventureClient::screens);
        modBus.addListener(AdventureClient::payloads);
        CreatureClient.register(modBus);
        // Tick handlers live on NeoForge.EVENT_BUS because game events, unlike registration
        // events, are not posted on the mod bus.
        NeoForge.EVENT_BUS.addListener(LevelUpBanner::tick);
        NeoForge.EVENT_BUS.addListener(AdventureKeys::tick);
        // The screenshot capture hooks are installed only when ScreenCapture.ENABLED is set.
        if (ScreenCapture.ENABLED) AdventureCaptureShots.registerAll();

        // Radial-menu entries for the character, skills and gear screens.
        RadialMenu.register(new RadialMenu.Entry("melnevex_adventure:character",
                Component.translatable("radial.melnevex_adventure.character"),
                Component.translatable("radial.melnevex_adventure.character.desc"),
                0xFFFFB319, 10, (g, cx, cy, tint) ->
                        UiIcon.PERSON.drawScaled(g, cx, cy, 16f, tint),
                parent -> Minecraft.getInstance().gui.setScreen(new CharacterScreen(parent))));
        // Like the character entry, this opens its screen with the radial menu as parent; its icon
        // is the COMBAT cell, the first skill cell of rpg_icons.png, drawn 16 units wide and
        // centred on (cx, cy).
        RadialMenu.register(new RadialMenu.Entry("melnevex_adventure:skills",
                Component.translatable("radial.melnevex_adventure.skills"),
                Component.translatable("radial.melnevex_adventure.skills.desc"),
                0xFF9BE34A, 11, (g, cx, cy, tint) ->
                        AdventureIcons.rpg(g, AdventureIcons.Rpg.COMBAT, cx, cy, 16f, tint),
                parent -> Minecraft.getInstance().gui.setScreen(new SkillsScreen(parent))));
        // Unlike the other two entries, this action ignores the parent screen, because the gear
        // screen is menu-backed and must be opened by the server.
        RadialMenu.register(new RadialMenu.Entry("melnevex_adventure:gear",
                Component.translatable("radial.melnevex_adventure.gear"),
                Component.translatable("radial.melnevex_adventure.gear.desc"),
                0xFFFFB319, 12, (g, cx, cy, tint) ->
                        AdventureIcons.rpg(g, AdventureIcons.Rpg.RING, cx, cy, 16f, tint), parent -> {
            // The radial menu is closed first; the GearScreen then appears only after the server
            // answers OpenGear by opening GEAR_MENU.
            Minecraft.getInstance().gui.setScreen(null);
            ClientPacketDistributor.sendToServer(new AdventureNetwork.OpenGear());
        }));
    }

    /**
     * GEAR_MENU.get() is resolved inside the event, after registries are populated, and binds that
     * menu type to the GearScreen constructor.
     */
    private static void screens(RegisterMenuScreensEvent event) {
        event.register(GearContent.GEAR_MENU.get(), GearScreen::new);
    }

    /**
     * Payload handlers run off the main thread, so enqueueWork defers the XpFeed updates to the
     * client thread where HUD state may be touched safely.
     */
    private static void payloads(RegisterClientPayloadHandlersEvent event) {
        event.register(AdventureNetwork.XpGain.TYPE, (p, ctx) ->
                ctx.enqueueWork(() -> XpFeed.xp(p)));
        event.register(AdventureNetwork.SkillUp.TYPE, (p, ctx) ->
                ctx.enqueueWork(() -> XpFeed.skill(p)));
    }
}
