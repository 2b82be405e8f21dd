/*
 * Builds the item or fluid controller's panel from values synced into its menu. The blueprint
 * lists ports and specs, and status turns the controller state into a coloured label. drawBody
 * paints the cell backgrounds, the moving route pips and the charge bar, and drawForeground lays
 * text, icons and tooltips over them. Text goes through tr, which picks fluid or item wording per
 * key from menu.fluid(). stored and flow are advanced only in drawBody, so the joule label in
 * drawForeground shows whatever value drawBody last set.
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
import com.melnevex.tech.logistics.ItemControllerBlockEntity;
import com.melnevex.tech.logistics.ItemControllerMenu;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

/**
 * The item or fluid controller's screen: a {@link #blueprint()} of its ports, the endpoint list,
 * the routes, and the power it draws. The fluid controller uses the same screen with its own
 * wording.
 *
 * @see ItemControllerMenu
 */
public final class ItemControllerScreen extends UiContainerScreen<ItemControllerMenu> {

    /**
     * Two equal columns: the left holds the endpoint list and the right the route cells, and 10 +
     * 106 = 116 leaves an 8-pixel gap before 124.
     */
    private static final int LEFT_X = 10, LEFT_W = 106;
    private static final int RIGHT_X = 124, RIGHT_W = 106;
    /**
     * Endpoint rows start at y 48 and step 18, so five rows end at 48 + 5 * 18 = 138, which is
     * where the "more" label is drawn.
     */
    private static final int LIST_Y = 48, ROW = 18, ROWS = 5;

    /**
     * Smoothed joule reading: drawBody feeds it the synced value each frame, and its shown field
     * is what the bar and the joule label display.
     */
    private final UiValue stored = new UiValue();
    /**
     * Fade level that Ui.approach moves toward 1 while moving and toward 0 otherwise; it gates the
     * route pips and sets their alpha.
     */
    private float flow;

    public ItemControllerScreen(ItemControllerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 240, 196, 0xFF3FE0D0);
    }

    /**
     * Only these keys have fluid-specific text; any other key resolves to the shared controller
     * wording for both kinds.
     */
    private static final Set<String> FLUID_WORDING = Set.of(
            "storage.tip", "no_routes.hint", "route.tip", "power.tip",
            "rate", "status.moving.tip", "status.ready.tip", "status.no_pipes.tip", "per_second");

    /** Wording swaps with the kind; layout keys stay shared. */
    private Component tr(String key, Object... args) {
        // For example, "rate" on a fluid controller becomes
        // "gui.melnevex_tech.fluid_controller.rate", while "status.no_power" stays
        // "gui.melnevex_tech.controller.status.no_power" for both kinds.
        String prefix = menu.fluid() && FLUID_WORDING.contains(key)
                ? "gui.melnevex_tech.fluid_controller." : "gui.melnevex_tech.controller.";
        return Component.translatable(prefix + key, args);
    }

    @Override
    protected String helpTopic() {
        return menu.fluid() ? "fluids" : "storage";
    }

    /** Power enters at the back; the other five faces move items or fluid, and every face carries data. */
    @Override
    protected UiBlueprint blueprint() {
        // Data ports are added on all six faces, the back included, on top of the back face's
        // power input.
        boolean fluid = menu.fluid();
        UiBlueprint.Face[] sides = {UiBlueprint.Face.FRONT, UiBlueprint.Face.LEFT,
                UiBlueprint.Face.RIGHT, UiBlueprint.Face.TOP, UiBlueprint.Face.BOTTOM};
        return new UiBlueprint()
                .port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
                .ports(fluid ? UiBlueprint.Kind.FLUID : UiBlueprint.Kind.ITEM, PortMode.BOTH, sides)
                .ports(UiBlueprint.Kind.DATA, PortMode.BOTH, UiBlueprint.Face.values())
                .spec(Blueprints.label("moves"),
                        fluid ? UiUnits.rate(2000.0, "mB") : UiUnits.rate(8.0, "items"))
                .spec(Blueprints.label("routes"), Component.literal(menu.routeCount() + " / "
                        + (fluid ? 2 : 2)))
                .spec(Blueprints.label("reaches"),
                        Component.literal(Integer.toString(menu.endpointCount())))
                .spec(Blueprints.label("draw_idle"), UiUnits.watts(0.5))
                .spec(Blueprints.label("per_move"),
                        fluid ? UiUnits.joules(5.0)
                                : UiUnits.joules(1.0))
                .spec(Blueprints.label("draw"), UiUnits.watts(menu.watts()), 0xFF9BE34A)
                .note(Blueprints.note(fluid ? "fluid_controller" : "item_controller"));
    }

    @Override
    protected UiStatus status() {
        // The switch has no default branch, so every status constant needs its own case; the last
        // flag is true only for NO_PIPES and NO_POWER.
        return switch (menu.status()) {
            case MOVING -> new UiStatus(tr("status.moving"), tr("status.moving.tip"), 0xFF9BE34A, false);
            case READY -> new UiStatus(tr("status.ready"), tr("status.ready.tip"), 0xFFCDBFA5, false);
            case NO_PIPES -> new UiStatus(tr("status.no_pipes"), tr("status.no_pipes.tip"), 0xFFFFB319, true);
            case NO_POWER -> new UiStatus(tr("status.no_power"), tr("status.no_power.tip"), 0xFFFF4D4D, true);
        };
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        stored.update(menu.storedJoules());
        // The approach rate is 3, scaled by the frame time dt, so the pips fade in and out instead
        // of snapping on and off.
        flow = Ui.approach(flow,
                menu.status() == ItemControllerBlockEntity.Status.MOVING ? 1f : 0f, 3f, dt);

        // Endpoint cells, one per listed endpoint.
        for (int i = 0; i < ROWS; i++) {
            int y = LIST_Y + i * ROW;
            boolean has = i < menu.endpoints().size();
            // Rows past the endpoint count still get a faint cell, so five row slots are always
            // visible.
            Ui.roundRect(graphics, LEFT_X, y, LEFT_W, ROW - 2, 3, has ? 0xFF231F1B : 0x40111720);
            // storage endpoints get a small mark at their row's start
            if (has && menu.endpoints().get(i).tank()) {
                // A 1-pixel strip from y + 3 to y + 13, inside the 16-pixel-high cell.
                graphics.fill(LEFT_X, y + 3, LEFT_X + 1, y + ROW - 5, 0xFFB78CFF);
            }
        }

        // Route cells, with pips flowing across while the controller is moving.
        for (int i = 0; i < 2; i++) {
            // Route cells are 32 high on a 36-pixel step, so the two cells cover y 48 to 116.
            int y = LIST_Y + i * 36;
            boolean has = i < menu.routes().size();
            Ui.roundRect(graphics, RIGHT_X, y, RIGHT_W, 32, 4, has ? 0xFF231F1B : 0x40111720);
            // The 0.02 floor skips pips that would be nearly invisible at the end of a fade-out.
            if (has && flow > 0.02f) {
                for (int d = 0; d < 3; d++) {
                    // Three pips a third of a cycle apart, each looping every 1 / 0.8 = 1.25
                    // seconds; at t = 0.5 a pip sits at x = 124 + 8 + 0.5 * 90 = 177.
                    float t = (Ui.seconds() * 0.8f + d / 3.0f) % 1.0f;
                    float x = RIGHT_X + 8 + t * (RIGHT_W - 16);
                    Ui.disk(graphics, x, y + 16, 1.2f, Ui.alpha(0xFF3FE0D0, flow));
                }
            }
        }

        // Power charge bar, pulsing when there is no power.
        int cap = Math.max(1, menu.capacityJoules());
        // While unpowered, the bar's warning strength is 0.35 plus up to 0.35 more, taken from
        // Ui.pulse.
        float low = menu.status() == ItemControllerBlockEntity.Status.NO_POWER
                ? 0.35f + 0.35f * Ui.pulse(1.4f) : 0f;
        UiBar.draw(graphics, 70, imageHeight - 30, 70, 9, stored, cap,
                0xFF5FB8FF, false, low, false, 0f, 0);
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        section(graphics, LEFT_X, 34, LEFT_W, tr("endpoints", menu.endpointCount()), 0xFF3FE0D0);
        section(graphics, RIGHT_X, 34, RIGHT_W, tr("routes", menu.routeCount()), 0xFF3FE0D0);

        // Left: the connected endpoints, each with its icon and kind.
        List<ItemControllerMenu.Shown> endpoints = menu.endpoints();
        // At most five endpoints are drawn; any beyond that are only counted in the "more" label
        // below.
        for (int i = 0; i < Math.min(ROWS, endpoints.size()); i++) {
            ItemControllerMenu.Shown e = endpoints.get(i);
            int y = LIST_Y + i * ROW;
            graphics.item(e.icon(), LEFT_X + 1, y);
            Component name = e.tank() ? tr("storage") : Component.literal(e.name());
            // The name is clipped to the cell width minus the 20-pixel icon offset and 2 pixels of
            // margin, which is 84 pixels.
            Ui.text(graphics, font, Component.literal(
                            clip(name.getString(), LEFT_W - 22)),
                    LEFT_X + 20, y + 4, e.tank() ? 0xFFB78CFF : 0xFFF1E6D0);
            tip(LEFT_X, y, LEFT_W, ROW - 2, 0xFF3FE0D0,
                    e.tank() ? tr("storage") : Component.literal(e.name()),
                    e.icon().getHoverName(), tr(e.tank() ? "storage.tip" : "endpoint.tip"));
        }
        // An empty list gets a centred placeholder; otherwise, with for example 8 endpoints, the
        // label reports 8 - 5 = 3 more.
        if (endpoints.isEmpty()) {
            Ui.textCentered(graphics, font, tr("no_endpoints"), LEFT_X + LEFT_W / 2, 70,
                    0xFFCDBFA5, false);
        } else if (menu.endpointCount() > ROWS) {
            Ui.textRight(graphics, font, tr("more", menu.endpointCount() - ROWS),
                    LEFT_X + LEFT_W, LIST_Y + ROWS * ROW, 0xFFA0937D, false);
        }

        // Right: the routes and what they move, or how to make one.
        List<ItemControllerMenu.ShownRoute> routes = menu.routes();
        for (int i = 0; i < routes.size(); i++) {
            ItemControllerMenu.ShownRoute r = routes.get(i);
            int y = LIST_Y + i * 36;
            // Each route takes two lines: its path at y + 4, and its filter and rate at y + 21.
            String line = clip(r.from() + " → " + r.to(), RIGHT_W - 8);
            Ui.text(graphics, font, Component.literal(line), RIGHT_X + 5, y + 4, 0xFFF1E6D0);
            // A blank filter reads as "anything"; otherwise the minecraft: namespace is dropped,
            // so minecraft:iron_ingot shows as iron_ingot.
            Component what = r.filter().isBlank() ? tr("anything")
                    : Component.literal(r.filter().replace("minecraft:", ""));
            Ui.text(graphics, font, Component.literal(
                            clip(what.getString() + " · " + tr("per_second", r.perSecond()).getString(),
                                    RIGHT_W - 8)),
                    RIGHT_X + 5, y + 21, 0xFFCDBFA5);
            tip(RIGHT_X, y, RIGHT_W, 32, 0xFF3FE0D0,
                    tr("route"), Component.literal(r.from() + " → " + r.to()),
                    tr("route.tip", what, r.perSecond()));
        }
        if (routes.isEmpty()) {
            Ui.textCentered(graphics, font, tr("no_routes"), RIGHT_X + RIGHT_W / 2, 60,
                    0xFFCDBFA5, false);
            // The hint is wrapped to the column width, and each line is centred below the
            // placeholder at 10-pixel spacing from y 74.
            List<FormattedCharSequence> hint =
                    font.split(tr("no_routes.hint"), RIGHT_W - 8);
            for (int i = 0; i < hint.size(); i++) {
                graphics.text(font, hint.get(i), RIGHT_X + RIGHT_W / 2 - font.width(hint.get(i)) / 2,
                        74 + i * 10, 0xFFA0937D, false);
            }
        }

        // The power section is anchored to the panel's bottom edge, so it follows imageHeight.
        int by = imageHeight - 44;
        section(graphics, LEFT_X, by, imageWidth - LEFT_X * 2, tr("power"), 0xFF5FB8FF);
        Component w = Component.translatable("gui.melnevex_tech.unit.watts",
                String.format(Locale.ROOT, "%.1f", menu.watts()));
        Ui.text(graphics, font, w, LEFT_X + 2, by + 16, 0xFFF1E6D0);
        // Reuses the generator's stored_of text, filled with the smoothed value rounded to whole
        // joules.
        Component j = Component.translatable("gui.melnevex_tech.generator.stored_of",
                Integer.valueOf(Math.round(stored.shown)), menu.capacityJoules());
        UiBar.label(graphics, font, j, 105, by + 15, 0xFFF1E6D0);
        // The same figures the blueprint's moves spec shows: 2000 mB for fluid, 8 items otherwise.
        int rate = menu.fluid() ? 2000 : 8;
        Ui.textRight(graphics, font, tr("rate", rate), imageWidth - 12, by + 16,
                0xFFCDBFA5, false);
        tip(LEFT_X, by - 2, imageWidth - LEFT_X * 2, 30, 0xFF5FB8FF,
                tr("power"), tr("power.tip"));
    }

    /**
     * Returns s unchanged if it fits; otherwise it drops one trailing character at a time until s
     * plus an ellipsis fits, stopping at a single character plus the ellipsis.
     */
    private String clip(String s, int width) {
        if (font.width(s) <= width) return s;
        while (s.length() > 1 && font.width(s + "…") > width) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

}
