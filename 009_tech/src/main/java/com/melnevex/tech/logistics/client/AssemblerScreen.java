/*
 * Draws the assembler's screen in two passes: a body pass for plates, a spinning ring and the
 * power bar, and a foreground pass for text, the last crafted item and tooltips. Both passes read
 * live values from the menu. The body pass eases the stored-energy value and the crafting blend on
 * each frame, and the foreground pass prints `stored.shown`, so its text follows that eased value.
 * The blueprint and the status badge are built from the same menu values.
 */
package com.melnevex.tech.logistics.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.logistics.AssemblerBlockEntity;
import com.melnevex.tech.logistics.AssemblerMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Silences the inspection about a parameter always getting one value, since `clip` is only called
 * with 60.
 */
@SuppressWarnings("SameParameterValue")

public final class AssemblerScreen extends UiContainerScreen<AssemblerMenu> {
    /**
     * Column geometry.
     */
    private static final int LEFT_X = 10;
    private static final int LEFT_W = 106;
    private static final int RIGHT_X = 124;
    private static final int RIGHT_W = 106;
    /**
     * Top edge of both the result-icon plate and the hint panel.
     */
    private static final int TOP = 48;
    /**
     * Eased stored energy, updated in `drawBody`; its `shown` value is the number printed in the
     * power section.
     */
    private final UiValue stored = new UiValue();
    /**
     * Blend from 0 to 1 that moves toward 1 while crafting and back toward 0 otherwise; it fades
     * the spinning ring.
     */
    private float busy;

    public AssemblerScreen(AssemblerMenu menu, Inventory inventory, Component title) {
        // Screen is 240 by 190 with a teal accent.
        super(menu, inventory, title, 240, 190, 0xFF3FE0D0);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.assembler." + key, args);
    }

    @Override
    protected String helpTopic() {
        return "storage";
    }

    @Override
    protected UiBlueprint blueprint() {
        // Speed, energy per craft and idle draw are fixed figures, while reach, craft count and
        // current draw come from the menu.
        return new UiBlueprint()
                .port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
                .ports(UiBlueprint.Kind.ITEM, PortMode.BOTH, UiBlueprint.Face.FRONT, UiBlueprint.Face.LEFT,
                        UiBlueprint.Face.RIGHT, UiBlueprint.Face.TOP, UiBlueprint.Face.BOTTOM)
                .ports(UiBlueprint.Kind.DATA, PortMode.BOTH, UiBlueprint.Face.values())
                .spec(Blueprints.label("speed"), UiUnits.rate(4.0, "crafts"))
                .spec(Blueprints.label("per_craft"), UiUnits.joules(4.0))
                .spec(Blueprints.label("draw_idle"), UiUnits.watts(0.5))
                .spec(Blueprints.label("reaches"),
                        Component.translatable("gui.melnevex_tech.assembler.groups", menu.tankGroups()))
                .spec(Blueprints.label("made"), Component.literal(Integer.toString(menu.crafted())))
                .spec(Blueprints.label("draw"), UiUnits.watts(menu.watts()), 0xFF9BE34A)
                .note(Blueprints.note("assembler"));
    }

    @Override
    protected UiStatus status() {
        // The switch has no default, so every `Status` constant needs its own case here or the
        // switch will not compile.
        return switch (menu.status()) {
            case CRAFTING ->
                    new UiStatus(tr("status.crafting"), tr("status.crafting.tip"), 0xFF9BE34A, false);
            case READY -> new UiStatus(tr("status.ready"), tr("status.ready.tip"), 0xFFCDBFA5, false);
            case NO_STORAGE ->
                    new UiStatus(tr("status.no_storage"), tr("status.no_storage.tip"), 0xFFFFB319, true);
            case NO_POWER -> new UiStatus(tr("status.no_power"), tr("status.no_power.tip"), 0xFFFF4D4D, true);
        };
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        stored.update(menu.storedJoules());
        // Approaches the target at rate 3 over the frame time `dt`, so the ring fades in and out
        // instead of popping.
        busy = Ui.approach(busy, menu.status() == AssemblerBlockEntity.Status.CRAFTING ? 1 : 0, 3, dt);

        Ui.roundRect(g, LEFT_X, TOP, 40, 40, 5, 0xFF231F1B); // slot plate for the result icon
        // Skips the ring once it has faded to almost nothing.
        if (busy > 0.02f) {
            for (int d = 0; d < 8; d++) {
                // Eight dots sit PI/4 apart around (30, 68), the centre of the 40 by 40 plate at
                // (10, 48), with radius 17, and the ring turns at 2.2 radians per second.
                double a = Ui.seconds() * 2.2 + d * Math.PI / 4;
                float x = 30 + (float) Math.cos(a) * 17, y = 68 + (float) Math.sin(a) * 17;
                // Alpha rises with the dot index, from 0.25 times `busy` for dot 0 to 0.95 times
                // `busy` for dot 7, which makes the ring look like a tail.
                Ui.disk(g, x, y, 1.1f, Ui.alpha(0xFF3FE0D0, busy * (0.25f + d / 10f)));
            }
        }

        Ui.roundRect(g, RIGHT_X, TOP, RIGHT_W, hintHeight(), 4, 0xFF231F1B);

        // Held to at least 1 so the bar never gets a zero capacity.
        int cap = Math.max(1, menu.capacityJoules());
        // Pulses the bar only when power is missing, at 0.35 plus up to 0.35 scaled by `Ui.pulse`.
        float low = menu.status() == AssemblerBlockEntity.Status.NO_POWER ? 0.35f + 0.35f * Ui.pulse(1.4f) : 0;
        UiBar.draw(g, 70, imageHeight - 30, 70, 9, stored, cap, 0xFF5FB8FF, false, low, false, 0, 0);
    }

    /**
     * Height of the right column's hint panel, above the power section.
     */
    private int hintHeight() {
        // 44 is the power section's offset from the bottom, 10 is a gap and 48 is `TOP`. At a
        // height of 190 the panel is 88 tall and ends 10 above the power section.
        return imageHeight - 44 - 10 - 48;
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        section(g, LEFT_X, 34, LEFT_W, tr("made"), 0xFF3FE0D0);
        section(g, RIGHT_X, 34, RIGHT_W, tr("use"), 0xFF3FE0D0);

        ItemStack last = menu.lastMade();
        if (!last.isEmpty()) {
            // The 16-pixel item icon is drawn at double scale, so it fills 32 pixels inside the
            // 40-pixel plate with a 4-pixel margin. Popping the matrix keeps the scale from
            // leaking into later drawing.
            g.pose().pushMatrix();
            g.pose().translate(LEFT_X + 4f, TOP + 4f);
            g.pose().scale(2f, 2f);
            g.item(last, 0, 0);
            g.pose().popMatrix();
            // The item name is cut to 60 pixels so it stays within the left column next to the
            // icon.
            Ui.text(g, font, Component.literal(clip(last.getHoverName().getString(), 60)),
                    LEFT_X + 46, TOP + 6, 0xFFF1E6D0);
            tip(LEFT_X, TOP, 40, 40, 0xFF3FE0D0, tr("made"), last.getHoverName());
        } else {
            Ui.text(g, font, tr("nothing"), LEFT_X + 46, TOP + 6, 0xFFCDBFA5);
        }
        Ui.text(g, font, tr("crafts", menu.crafted()), LEFT_X + 46, TOP + 18, 0xFFCDBFA5);
        tip(LEFT_X + 44, TOP + 16, LEFT_W - 44, 12, 0xFF3FE0D0,
                tr("crafts", menu.crafted()), tr("crafts.tip"));

        // tanks and hint
        Ui.text(g, font, tr("tanks", menu.tankGroups()), LEFT_X, 98,
                menu.tankGroups() > 0 ? 0xFFB78CFF : 0xFFFFB319);
        tip(LEFT_X, 96, LEFT_W, 12, 0xFFB78CFF, tr("tanks", menu.tankGroups()), tr("tanks.tip"));
        // The hint wraps to 96 pixels, and only as many 10-pixel lines as the panel holds are
        // drawn: 8 at a height of 190. Any further lines are dropped.
        List<FormattedCharSequence> hint = font.split(tr("hint"), RIGHT_W - 10);
        for (int i = 0; i < Math.min(hintHeight() / 10, hint.size()); i++) {
            g.text(font, hint.get(i), RIGHT_X + 5, TOP + 5 + i * 10, 0xFFCDBFA5, false);
        }

        // power
        int by = imageHeight - 44;
        section(g, LEFT_X, by, imageWidth - 20, tr("power"), 0xFF5FB8FF);
        Component w = Component.translatable("gui.melnevex_tech.unit.watts",
                String.format(Locale.ROOT, "%.1f", menu.watts()));
        Ui.text(g, font, w, LEFT_X + 2, by + 16, 0xFFF1E6D0);
        Component j = Component.translatable("gui.melnevex_tech.generator.stored_of",
                Math.round(stored.shown), menu.capacityJoules());
        UiBar.label(g, font, j, 105, by + 15, 0xFFF1E6D0);
        // The crafting rate is shown as a fixed 4, matching the blueprint's speed.
        Ui.textRight(g, font, tr("rate", 4), imageWidth - 12, by + 16, 0xFFCDBFA5, false);
        tip(LEFT_X, by - 2, imageWidth - 20, 30, 0xFF5FB8FF, tr("power"), tr("power.tip"));
    }

    /**
     * Drops one trailing character at a time until the text plus an ellipsis fits. At least one
     * character is kept, so a very narrow width can still be exceeded.
     */
    private String clip(String s, int width) {
        if (font.width(s) <= width) {
            return s;
        }
        while (s.length() > 1 && font.width(s + "\u2026") > width) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "\u2026";
    }
}
