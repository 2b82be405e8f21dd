package com.melnevex.environment.dive.client;

import com.melnevex.core.client.help.Documentation;
import com.melnevex.environment.dive.DiveGearItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.WaterFogEnvironment;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of the diving mod.
 * <ul>
 *   <li>A diving mask sees further underwater.</li>
 * </ul>
 */
@Mod(value = "melnevex_environment", dist = Dist.CLIENT)
public final class DivingClient {

    /**
     * How much further the mask reaches, against a player who looks without one.
     * A factor rather than a distance: the water's own fog end can depend on
     * where the player is.
     */
    static final float MASK_REACH = 1.5f;

    /**
     * Registers the fog listener on the game bus rather than the mod bus; the constructor only
     * runs on the client, because of the dist on the annotation.
     */
    public DivingClient(IEventBus modBus) {
        Documentation.register("melnevex_environment", "diving");
        NeoForge.EVENT_BUS.addListener(DivingClient::fog);
    }

    /** Hand the mask a wider view underwater. */
    private static void fog(ViewportEvent.RenderFog event) {
        // Only water fog that the water fog environment computes is widened; lava, powder snow and
        // other fog types keep their own ends.
        if (event.getType() != FogType.WATER || !(event.getEnvironment() instanceof WaterFogEnvironment)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Fog is rendered for cameras other than the main one as well. Only the main camera,
        // following the local player, should see through the mask.
        if (event.getCamera() != mc.gameRenderer.mainCamera()
                || !(event.getCamera().entity() instanceof LocalPlayer player)) {
            return;
        }
        // The item on the head decides: other dive gear worn on the head gives no wider view.
        if (!(player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof DiveGearItem mask)
                || mask.kind() != DiveGearItem.Kind.MASK) {
            return;
        }

        // The mask only ever widens the view: if the fog already ends further away,
        // it is left as it is.
        FogData fog = event.getFogData();
        // Taken from the water's own fog end at this spot and tick, so the reach follows it.
        // Example: an end of 96 gives 144.
        float clear = event.getCamera().attributeProbe().getValue(
                        EnvironmentAttributes.WATER_FOG_END_DISTANCE, event.getPartialTick())
                * MASK_REACH;
        if (fog.environmentalEnd >= clear) {
            return;
        }
        // Sky and cloud ends are moved together with the environmental end, so that distant sky
        // and clouds do not close in ahead of the water.
        fog.environmentalEnd = clear;
        fog.skyEnd = clear;
        fog.cloudEnd = clear;
    }
}
