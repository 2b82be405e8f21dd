package com.melnevex.core.client.material;

import com.melnevex.core.magic.Tuft;
import com.melnevex.core.material.DowsingGoggles;
import com.melnevex.core.material.DowsingGogglesItem;
import com.melnevex.core.material.DowsingGogglesPayloads;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Client half of the Dowsing Goggles: the held-key pulse and the reveal overlay.
 *
 * Holding the key charges the pulse: released below {@link #HOLD_TICKS} it fires level 1,
 * below {@link #LONG_HOLD_TICKS} level 2, and reaching {@link #LONG_HOLD_TICKS} fires level 3
 * at once. The charge is shown as an overlay message. The server's reply is drawn as block
 * outlines and haze cells that fade out.
 */
@Mod(value = "melnevex_core", dist = Dist.CLIENT)
public final class DowsingGogglesClient {

    /** Listed in the Controls screen under {@link KeyMapping.Category#GAMEPLAY}. */
    public static final KeyMapping KEY = new KeyMapping(
            "key.melnevex_core.dowse",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYBOARD,
            InputConstants.KEY_P,
            KeyMapping.Category.GAMEPLAY);

    /** Held ticks at which a hold reaches level 2. */
    static final int HOLD_TICKS = 10;
    /** Held ticks at which a hold reaches level 3 and fires. */
    static final int LONG_HOLD_TICKS = 25;
    /** Ticks over which a reveal fades out at the end of its life. */
    static final int FADE_TICKS = 40;

    /** Outline colour for revealed blocks. */
    private static final int OUTLINE = 0xFFFFC34A;
    /** Translucent fill for haze cells. */
    private static final int HAZE = 0x40B07CFF;

    /** Ticks the key has been held for the current press, or -1 when no press is charging. */
    private static int held = -1;
    /** This press was refused for lack of goggles; ignored until the key is released. */
    private static boolean refused;
    /** This press already sent its level 3 pulse — held on, it does not ask twice. */
    private static boolean fired;

    /**
     * The level last announced for this press; 0 means none yet, so the first tick of a hold
     * always shows.
     */
    private static int shownLevel;

    private static List<BlockPos> outlines = List.of();
    private static List<BlockPos> haze = List.of();
    /**
     * Game time after which the reveal is gone; MIN_VALUE stands for no reveal.
     */
    private static long glowUntil = Long.MIN_VALUE;
    /**
     * The level the reveal came from; a reveal is dropped as soon as the rendered level is a
     * different object.
     */
    private static @Nullable ClientLevel glowLevel;

    public DowsingGogglesClient(IEventBus bus) {
        bus.addListener((RegisterKeyMappingsEvent event) -> event.register(KEY));
        bus.addListener(DowsingGogglesClient::registerPayloads);

        // Event types are given explicitly because the lambdas do not carry them.
        NeoForge.EVENT_BUS.<ClientTickEvent.Post>addListener(DowsingGogglesClient::tick);
        NeoForge.EVENT_BUS.<ClientPlayerNetworkEvent.LoggingOut>addListener(event -> clear());
    }

    private static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        event.register(DowsingGogglesPayloads.Glow.TYPE, (payload, context) -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) {
                return;
            }
            // Copied so later changes to the payload's lists cannot alter what is drawn.
            outlines = List.copyOf(payload.outlines());
            haze = List.copyOf(payload.haze());
            glowLevel = level;
            // A reveal lives four fade spans, 160 ticks, and spends only the last 40 of them
            // fading.
            glowUntil = level.getGameTime() + FADE_TICKS * 4L;
        });
    }

    private static void clear() {
        outlines = List.of();
        haze = List.of();
        glowLevel = null;
        glowUntil = Long.MIN_VALUE;
        // Leaving the world also ends any charge in progress, so the next session starts with no
        // press pending.
        held = -1;
        fired = false;
        refused = false;
    }

    /** 1 below the hold, 2 at it, 3 at the long hold — the highest threshold wins. */
    static int level(int ticks) {
        // For example, 9 ticks gives 1, 10 gives 2, and 25 or more gives 3.
        return ticks >= LONG_HOLD_TICKS ? 3 : ticks >= HOLD_TICKS ? 2 : 1;
    }

    private static boolean hasGoggles(LocalPlayer player) {
        // Goggles count when worn on the head or held in either hand.
        if (player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof DowsingGogglesItem) {
            return true;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).getItem() instanceof DowsingGogglesItem) {
                return true;
            }
        }
        return false;
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Drain queued clicks; a quick tap may press and release between two ticks.
        boolean clicked = false;
        while (KEY.consumeClick()) {
            clicked = true;
        }
        // Clicks have already been drained above, so none carry over into the next world.
        if (player == null || mc.level == null) {
            clear();
            return;
        }
        // An open screen cancels the charge without firing, but the reveal keeps fading behind the
        // screen.
        if (mc.gui.screen() != null) {
            held = -1;
            fired = false;
            refused = false;
            shownLevel = 0;
            draw(mc.level);
            return;
        }

        boolean down = KEY.isDown();
        if (down) {
            if (refused || fired) {
                // Nothing more until the key is released.
            } else if (held < 0 && !hasGoggles(player)) {
                // No goggles: say so once and ignore the rest of this press.
                refused = true;
                player.sendOverlayMessage(Component.translatable("item.melnevex_core.dowsing_goggles.wear",
                        Component.keybind("key.melnevex_core.dowse")));
            } else {
                // The first counted tick makes held 0, which is still level 1.
                held++;
                int lv = level(held);
                if (lv != shownLevel) {
                    show(player, lv);
                }
                if (lv == 3) {
                    // The top level fires at once; the release has nothing left to send.
                    pulse(3);
                    fired = true;
                }
            }
        } else {
            // On release, fire at the level reached unless the top level already fired.
            // The goggles are not checked again here.
            if (held >= 0 && !fired) {
                // Reaching here requires at least one counted tick, so the lowest value ever sent
                // on release is level 1.
                pulse(level(held));
            } else if (clicked && held < 0 && !refused && !fired && hasGoggles(player)) {
                // A tap too short to be seen as held still pulses level 1.
                pulse(1);
            }
            held = -1;
            fired = false;
            refused = false;
            shownLevel = 0;
        }
        draw(mc.level);
    }

    private static void show(LocalPlayer player, int level) {
        shownLevel = level;
        int cost = DowsingGoggles.cost(level);
        // The message only warns when the cost cannot be paid; the pulse is still sent, and the
        // server decides.
        boolean enough = Tuft.has(player, cost);
        Component text = Component.translatable(enough
                        ? "item.melnevex_core.dowsing_goggles.charge"
                        : "item.melnevex_core.dowsing_goggles.charge_short",
                DowsingGoggles.radius(level), cost, (int) Math.floor(Tuft.get(player)));
        player.sendOverlayMessage(text.copy().withStyle(enough ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.RED));
    }

    private static void pulse(int level) {
        // Resetting here keeps a release after a level 3 fire from sending again; fired also
        // guards that.
        held = -1;
        ClientPacketDistributor.sendToServer(new DowsingGogglesPayloads.Pulse((byte) level));
    }

    private static void draw(ClientLevel level) {
        if (glowLevel == null) {
            return;
        }
        long left = glowUntil - level.getGameTime();
        if (glowLevel != level || left <= 0) {
            outlines = List.of();
            haze = List.of();
            glowLevel = null;
            return;
        }
        // Full strength until the last 40 ticks, then a straight fall, so 20 ticks left gives half
        // alpha.
        float alpha = Math.min(1f, left / (float) FADE_TICKS);
        int stroke = ARGB.multiplyAlpha(OUTLINE, alpha);
        int fill = ARGB.multiplyAlpha(HAZE, alpha);
        try {
            for (BlockPos pos : outlines) {
                // The tiny inflate pushes the outline just outside the block faces so the faces do
                // not cover it.
                Gizmos.cuboid(new AABB(pos).inflate(0.004), GizmoStyle.stroke(stroke, 2f)).setAlwaysOnTop();
            }
            // A haze position marks the minimum corner of a 4-block cube, drawn shrunk by a
            // quarter block on every side.
            int cell = 4;
            for (BlockPos pos : haze) {
                Gizmos.cuboid(
                                new AABB(pos.getX(), pos.getY(), pos.getZ(),
                                        pos.getX() + cell, pos.getY() + cell, pos.getZ() + cell).deflate(0.25),
                                GizmoStyle.fill(fill))
                        .setAlwaysOnTop();
            }
        } catch (IllegalStateException ignored) {
            // Gizmos are not accepted at this point; nothing is drawn this tick.
        }
    }
}
