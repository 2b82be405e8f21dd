/*
 * Client-side mod entry that registers the coal generator and battery bank screens and adds two
 * game-bus handlers for copper wire. Shift-scrolling with the wire in the main hand sends a
 * one-step gauge change to the server, and the wire's tooltip shows its gauge tier, current
 * capacity and touch safety.
 */
package com.melnevex.tech.electricity.client;

import com.melnevex.core.CoreItems;
import com.melnevex.tech.electricity.BatteryBankMenu;
import com.melnevex.tech.electricity.CoalGeneratorMenu;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.electricity.WireGauge;
import com.melnevex.tech.electricity.WireGaugePayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class ElectricityClient {
    /**
     * Counter sent with each gauge packet; the pre-increment makes the first value 1, and it is
     * never reset while the client runs.
     */
    private static int sequence;

    public ElectricityClient(IEventBus modEvents) {
        // Screen registration goes on the mod bus, while the input and tooltip handlers go on the
        // game event bus.
        modEvents.addListener(ElectricityClient::screens);
        NeoForge.EVENT_BUS.addListener(ElectricityClient::scroll);
        NeoForge.EVENT_BUS.addListener(ElectricityClient::tooltip);
    }

    private static void screens(RegisterMenuScreensEvent event) {
        event.register(ElectricityContent.GENERATOR_MENU.get(),
            (CoalGeneratorMenu menu, net.minecraft.world.entity.player.Inventory inventory, Component title) ->
                new CoalGeneratorScreen(menu, inventory, title));
        event.register(ElectricityContent.BATTERY_BANK_MENU.get(),
            (BatteryBankMenu menu, net.minecraft.world.entity.player.Inventory inventory, Component title) ->
                new BatteryBankScreen(menu, inventory, title));
    }

    private static void scroll(InputEvent.MouseScrollingEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Only the sign of the accumulated scroll is used; any amount collapses to a single +1 or
        // -1 step.
        int scroll = event.getAccumulatedScrollY();
        if (player != null && scroll != 0 && player.isShiftKeyDown()
            && player.getMainHandItem().is(CoreItems.COPPER_WIRE.get())) {
            ClientPacketDistributor.sendToServer(new WireGaugePayload(scroll > 0 ? 1 : -1, ++sequence));
            // Cancelling the event stops the wheel from also moving the hotbar selection.
            event.setCanceled(true);
        }
    }

    private static void tooltip(ItemTooltipEvent event) {
        if (!event.getItemStack().is(CoreItems.COPPER_WIRE.get())) {
            return;
        }
        // A wire stack without the gauge component is treated as tier 1.
        int tier = event.getItemStack().getOrDefault(ElectricityContent.WIRE_GAUGE.get(), 1);
        WireGauge gauge = WireGauge.fromTier(tier);
        event.getToolTip().add(Component.literal("Gauge " + tier + " · " + gauge.capacityMilliamps + " mA capacity")
            .withStyle(ChatFormatting.AQUA));
        // The green or gold style follows the same touchSafe flag as the text.
        event.getToolTip().add(Component.literal(gauge.touchSafe
                ? "Touch-safe entry tier" : "Exposed: shocks only while energized")
            .withStyle(gauge.touchSafe ? ChatFormatting.GREEN : ChatFormatting.GOLD));
        event.getToolTip().add(Component.literal("Hold Shift + mouse wheel to change gauge")
            .withStyle(ChatFormatting.GRAY));
    }
}
