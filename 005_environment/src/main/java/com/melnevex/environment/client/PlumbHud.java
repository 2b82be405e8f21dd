package com.melnevex.environment.client;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.environment.Instrument;
import com.melnevex.environment.InstrumentItem;

import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The plumb readout: while an instrument is held, its reading of the place at the player's eyes
 * stands above the air bar, one row per instrument, refreshed every {@link #PERIOD} ticks. The
 * wind vane shows on its needle and the dive computer on its own readout, so neither has a row.
 */
final class PlumbHud {
    /** Game ticks between readings. */
    static final int PERIOD = 10;
    /** Height of one row, and its gap above the hotbar's status rows. */
    private static final int ROW = 10;
    /**
     * Rows count up from the bottom. Example: guiHeight 240 puts the first row at 240 - 59 - 10 =
     * 171, the next at 161.
     */
    private static final int ABOVE = 59;
    private static final int COLOUR = 0xFFE8E0D0;

    private @Nullable Reading reading;
    /**
     * now - MIN_VALUE would overflow, but reading starts null, so the first frame reads
     * regardless.
     */
    private long readAt = Long.MIN_VALUE;

    void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.gui.hud.isHidden()) return;
        Set<Instrument> held = Instrument.held(player);
        held.remove(Instrument.WIND_VANE);
        held.remove(Instrument.DIVE_COMPUTER);
        if (held.isEmpty()) return;
        long now = mc.level.getGameTime();
        // If game time has gone backwards, it reads again now instead of waiting for the period to
        // pass.
        if (reading == null || now - readAt >= PERIOD || now < readAt) {
            // One reading at the eye block, shared by every row.
            reading = Environment.read(mc.level, BlockPos.containing(player.getEyePosition()));
            readAt = now;
        }
        // The first instrument is drawn lowest, and each further one stacks a row higher.
        int y = g.guiHeight() - ABOVE - ROW;
        for (Instrument instrument : held) {
            Component line = InstrumentItem.message(instrument, reading);
            int x = (g.guiWidth() - mc.font.width(line)) / 2;
            g.text(mc.font, line, x, y, COLOUR, true);
            y -= ROW;
        }
    }
}
