package com.melnevex.core.client.material;

import com.melnevex.core.material.CoreMaterials;
import com.melnevex.core.material.DowsingReading;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Client half of the Dowsing Rod: keeps the last reading sent by the server and exposes it
 * to the rod's item model as a dial pose (0 = at rest, 1..5 = direction ahead, 6 = behind,
 * 7 = spin flash for a strong reading).
 */
@Mod(value = "melnevex_core", dist = Dist.CLIENT)
public final class DowsingClient {

    /** Ticks a stored reading is trusted before the rod stops responding — about two seconds. */
    static final int STALE_TICKS = 40;

    /**
     * Written by the payload handler and read by the model property, both on the client thread;
     * starts as NONE so the rod rests until the server sends anything.
     */
    private static DowsingReading reading = DowsingReading.NONE;
    /**
     * Long.MIN_VALUE means no usable stamp; the staleness check then treats any reading as old,
     * because now minus MIN_VALUE wraps to a negative number.
     */
    private static long receivedAt = Long.MIN_VALUE;

    public DowsingClient(IEventBus bus) {
        bus.addListener(DowsingClient::registerPayloads);
        bus.addListener(DowsingClient::registerProperties);

        // A reading does not survive leaving the world. The event type is given explicitly
        // because the lambda does not carry it.
        NeoForge.EVENT_BUS.<ClientPlayerNetworkEvent.LoggingOut>addListener(event -> reading = DowsingReading.NONE);
    }

    private static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        event.register(DowsingReading.TYPE, (payload, context) -> {
            reading = payload;
            // Stamped from the game time of the level we render, so staleness is measured on one clock.
            ClientLevel level = Minecraft.getInstance().level;
            // With no level loaded the stamp stays at MIN_VALUE, so the reading is kept but the
            // dial never shows it.
            receivedAt = level == null ? Long.MIN_VALUE : level.getGameTime();
        });
    }

    private static void registerProperties(RegisterRangeSelectItemModelPropertyEvent event) {
        event.register(Identifier.fromNamespaceAndPath("melnevex_core", "dowsing"), Pose.MAP_CODEC);
    }

    /**
     * The dial frame for a yaw relative to the player's facing: 1..5 across the front arc,
     * split at ±50° and ±15°, and 6 when the target lies beyond ±120°.
     */
    static int sector(float relative) {
        // Wrapping first puts any yaw difference into -180..180, so 350° is read as -10° and lands
        // in sector 3.
        float a = Mth.wrapDegrees(relative);
        // Anything past 120° either way is behind; the strict test keeps exactly ±120° in the
        // front arc, as sector 1 or 5.
        if (a < -120f || a > 120f) {
            return 6;
        }
        if (a < -50f) {
            return 1;
        }
        if (a < -15f) {
            return 2;
        }
        // The centre sector is closed at both ends, so exactly ±15° shows straight ahead; ±50°
        // falls into the inner sectors 2 and 4.
        if (a <= 15f) {
            return 3;
        }
        if (a <= 50f) {
            return 4;
        }
        return 5;
    }

    /**
     * Range-select item model property for the rod: 0 = inert or stale, 1..5 = sector ahead,
     * 6 = target behind, 7 = spin flash while the reading is strong.
     */
    public record Pose() implements RangeSelectItemModelProperty {
        public static final MapCodec<Pose> MAP_CODEC = MapCodec.unit(new Pose());

        @Override
        public float get(ItemStack stack, @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed) {
            Minecraft minecraft = Minecraft.getInstance();
            LocalPlayer player = minecraft.player;
            ClientLevel world = minecraft.level;
            // Only the local player's own rod points anywhere.
            if (player == null || world == null || owner == null || owner.asLivingEntity() != player) {
                return 0f;
            }
            // A rod without a target, or without a reading, stays at rest.
            if (!stack.has(CoreMaterials.DOWSING_TARGET.get()) || !DowsingClient.reading.found()) {
                return 0f;
            }

            long now = world.getGameTime();
            // A reading exactly STALE_TICKS old still answers; one tick later it does not.
            if (now - DowsingClient.receivedAt > STALE_TICKS) {
                // An old reading stops answering rather than freezing on an arrow.
                return 0f;
            }
            // Integer division groups ticks in threes, and modulo 4 picks one group in four, so
            // ticks 0-2 of each 12 flash and 3-11 point.
            if (DowsingClient.reading.strength() >= 3 && now / 3L % 4L == 0L) {
                // A strong reading flashes the spin frame for three ticks out of every twelve.
                return 7f;
            }
            // The yaw is relative to where the player faces, so turning the body moves the dial
            // even while the reading stays the same.
            return DowsingClient.sector(DowsingClient.reading.yaw() - player.getYRot());
        }

        @Override
        public MapCodec<Pose> type() {
            return MAP_CODEC;
        }
    }
}
