package com.melnevex.portals.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.portals.dim.planet.PlanetBiome;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.map.WorldMapPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The world map of the player's current dimension. Left-drag pans, the wheel
 * zooms about the cursor, right-click names a spot, shift-right-click on a pin
 * removes it. The map repeats, so every pin, label and player is drawn on
 * every copy in view.
 */
public final class WorldMapScreen extends Screen {

    /** Height of the top strip (title and cursor readout). */
    private static final int HEADER = 22;
    /** Height of the bottom strip (buttons and ticker). */
    private static final int FOOTER = 28;
    /** Ticks between map requests while the screen is open. */
    private static final int HEARTBEAT = 100;

    private final PlanetMapTexture texture = new PlanetMapTexture("world_map");
    private final Identifier dimension;
    private long shownKey;
    private double centerX;
    private double centerZ;
    /** Screen pixels per block; negative until fitted to the window on the first frame with a map. */
    private double scale = -1;
    private boolean dragging;
    private int ticks;
    private double markX;
    private double markZ;
    private @Nullable EditBox naming;
    /** The naming row's buttons, so closing the row removes them too. */
    private final List<UiButton> markButtons = new ArrayList<>();
    private @Nullable String demoName;

    public WorldMapScreen() {
        super(Component.translatable("melnevex_portals.world_map.title"));
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a player the map falls back to the overworld and the view center stays at 0, 0.
        this.dimension = player != null
                ? player.level().dimension().identifier()
                : Identifier.withDefaultNamespace("overworld");
        if (player != null) {
            this.centerX = player.getX();
            this.centerZ = player.getZ();
        }
        WorldMapClient.Held held = WorldMapClient.map(dimension);
        // Sends the key of the map we already hold (0 = none).
        ClientPacketDistributor.sendToServer(
                new WorldMapPayloads.Request(true, held != null ? held.key() : 0L));
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("melnevex_portals.world_map." + key, args);
    }

    @Override
    protected void init() {
        // init runs again on resize, with fresh widgets.
        markButtons.clear();
        int y = height - FOOTER + 5;
        int x = 8;

        addRenderableWidget(new UiButton(x, y, 70, 18, tr("center"), UiButton.Style.SECONDARY,
                () -> 0xFFFFB319, this::centerOnMe));
        x += 70 + 6;

        // Mark the player's own position.
        addRenderableWidget(new UiButton(x, y, 100, 18, tr("mark_here"), UiButton.Style.SECONDARY,
                () -> 0xFFFFB319, () -> {
                    LocalPlayer player = minecraft.player;
                    if (player != null) {
                        startNaming(player.getX(), player.getZ());
                    }
                }));
        x += 100 + 6;

        // Zoom buttons keep the view center fixed.
        addRenderableWidget(new UiButton(x, y, 18, 18, Component.literal("-"), UiButton.Style.SECONDARY,
                () -> 0xFFFFB319, () -> zoom(2.0 / 3.0)));
        addRenderableWidget(new UiButton(x + 18 + 4, y, 18, 18, Component.literal("+"),
                UiButton.Style.SECONDARY, () -> 0xFFFFB319, () -> zoom(1.5)));

        // Reopen the naming row with its text after a rebuild, or with the demo's name.
        String typed = naming != null ? naming.getValue() : demoName;
        demoName = null;
        if (typed != null) {
            naming = null;
            startNaming(markX, markZ);
            // naming is never null here because startNaming just set it.
            naming.setValue(typed);
        }
    }

    private int mapTop() {
        return HEADER;
    }

    private int mapBottom() {
        return height - FOOTER;
    }

    /** Zooms about the view center; does nothing until a map is held. */
    private void zoom(double factor) {
        WorldMapClient.Held held = held();
        if (held == null || held.map() == null) {
            return;
        }
        scale = clampScale(scale * factor, held.map());
    }

    /**
     * Limits the scale: out to half the scale at which one whole map fits the
     * map area, in to four screen pixels per block.
     */
    private double clampScale(double s, PlanetMap map) {
        // The smaller of the two ratios fits the whole map in both directions; with a
        // 400-pixel-wide area and a 2000-block map that is 0.2, so the lower bound is 0.1.
        double fit = Math.min(width / (double) map.blocksX, (double) (mapBottom() - mapTop()) / map.blocksZ);
        // If fit * 0.5 exceeded 4.0 on a tiny map, Mth.clamp would still return a value in range
        // only when the bounds are ordered.
        return Mth.clamp(s, fit * 0.5, 4.0);
    }

    private void centerOnMe() {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        centerX = player.getX();
        centerZ = player.getZ();
    }

    private WorldMapClient.@Nullable Held held() {
        return WorldMapClient.map(dimension);
    }

    private void startNaming(double x, double z) {
        markX = x;
        markZ = z;
        // Leaves 150 pixels for the two 50-pixel buttons and margins; 108 is the buttons plus
        // their gaps.
        int w = Math.min(180, width - 150);
        int bx = (width - (w + 108)) / 2;
        int by = namingTop() + 5;
        naming = this.addRenderableWidget(new EditBox(font, bx, by, w, 18, tr("name")));
        naming.setMaxLength(32);
        naming.setHint(tr("name.hint"));
        setFocused(naming);
        // Save and cancel buttons, kept in markButtons so every close path removes them.
        markButtons.add(this.addRenderableWidget(new UiButton(bx + w + 4, by, 50, 18, tr("save"),
                UiButton.Style.PRIMARY, () -> 0xFFFFB319, this::saveMark)));
        markButtons.add(this.addRenderableWidget(new UiButton(bx + w + 4 + 54, by, 50, 18, tr("cancel"),
                UiButton.Style.SECONDARY, () -> 0xFFFFB319, this::stopNaming)));
    }

    /** Top of the naming panel, just above the bottom strip. */
    private int namingTop() {
        return mapBottom() - 34;
    }

    private void saveMark() {
        if (naming == null) {
            return;
        }
        String name = naming.getValue().strip();
        if (!name.isEmpty()) {
            // Id -1 asks for a new mark.
            ClientPacketDistributor.sendToServer(new WorldMapPayloads.Edit(-1, name, Mth.floor(markX),
                    Mth.floor(markZ)));
        }
        stopNaming();
    }

    private void stopNaming() {
        if (naming != null) {
            removeWidget(naming);
        }
        markButtons.forEach(this::removeWidget);
        markButtons.clear();
        naming = null;
    }

    /** Frame the given spot. */
    void demoCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    /** Open the naming row, a little off center, with a name already typed once init runs. */
    void demoNaming(String name) {
        this.markX = centerX + 40;
        this.markZ = centerZ + 30;
        this.demoName = name;
    }

    @Override
    public void tick() {
        // Re-requests every HEARTBEAT ticks with the held key so the server can skip resending an
        // unchanged map.
        if (++ticks % HEARTBEAT == 0) {
            WorldMapClient.Held held = held();
            ClientPacketDistributor.sendToServer(
                    new WorldMapPayloads.Request(true, held != null ? held.key() : 0L));
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While naming, Esc cancels and Enter saves; other keys go to the field.
        if (naming != null) {
            if (event.isEscape()) {
                stopNaming();
                return true;
            }
            if (event.isConfirmation()) {
                saveMark();
                return true;
            }
            return super.keyPressed(event);
        }
        // The open key closes the map again.
        if (WorldMapClient.OPEN.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /** The map is the area between the top and bottom strips. */
    private boolean onMap(double x, double y) {
        return y >= mapTop() && y < mapBottom();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        WorldMapClient.Held held = held();
        if (held != null && held.map() != null && onMap(event.x(), event.y())) {
            // Left button starts a drag.
            if (event.button() == 0) {
                dragging = true;
                return true;
            }
            if (event.button() == 1) {
                // Shift-right on a pin asks the server to remove it.
                WorldMapPayloads.Place pin = placeAt(held, event.x(), event.y());
                if (pin != null && event.hasShiftDown()) {
                    // An empty name and id of the pin asks for removal; the coordinates are not
                    // used for this.
                    ClientPacketDistributor.sendToServer(new WorldMapPayloads.Edit(pin.id(), "", 0, 0));
                    return true;
                }
                // Otherwise name the clicked spot.
                stopNaming();
                startNaming(toBlockX(event.x()), toBlockZ(event.y()));
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) {
            dragging = false;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // scale > 0 guards the division before the first fit has run.
        if (dragging && event.button() == 0 && scale > 0) {
            centerX -= dx / scale;
            centerZ -= dy / scale;
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        WorldMapClient.Held held = held();
        if (held == null || held.map() == null || scrollY == 0 || !onMap(x, y)) {
            return super.mouseScrolled(x, y, scrollX, scrollY);
        }
        // Zoom about the cursor: the block under it stays under it.
        double bx = toBlockX(x);
        double bz = toBlockZ(y);
        scale = clampScale(scale * (scrollY > 0 ? 1.25 : 0.8), held.map());
        // Solving toBlockX(x) == bx for centerX with the new scale keeps the block under the
        // cursor fixed; bx and bz must be read before scale changes.
        centerX = bx - (x - width / 2.0) / scale;
        // Uses mapMiddle, not height / 2, to match toBlockZ; mixing the two would drift the view
        // vertically on each scroll.
        centerZ = bz - (y - mapMiddle()) / scale;
        return true;
    }

    @Override
    public void removed() {
        // Stop the updates and release the texture.
        ClientPacketDistributor.sendToServer(new WorldMapPayloads.Request(false, 0L));
        texture.close();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** The map area's vertical middle, which is not the window's: the strips differ in height. */
    private double mapMiddle() {
        return (mapTop() + mapBottom()) / 2.0;
    }

    /** Screen x to world block x. */
    private double toBlockX(double sx) {
        return centerX + (sx - width / 2.0) / scale;
    }

    /** Screen y to world block z. */
    private double toBlockZ(double sy) {
        return centerZ + (sy - mapMiddle()) / scale;
    }

    /** Receives one screen position. */
    private interface PointOut { void at(int x, int y); }

    /** Calls {@code out} with the screen position of the point on every map copy in view. */
    private void atEveryCopy(PlanetMap map, double x, double z, PointOut out) {
        double halfW = width / 2.0 / scale;
        double halfH = (mapBottom() - mapTop()) / 2.0 / scale;
        // Rounds up to the first copy of the point at or right of the view's left edge, then steps
        // one map width at a time; with blocksX 1000, x 10 and view left -2500 that is 10 + 1000 *
        // ceil(-2.51) = -1990.
        double firstX = x + map.blocksX * Math.ceil((centerX - halfW - x) / map.blocksX);
        double firstZ = z + map.blocksZ * Math.ceil((centerZ - halfH - z) / map.blocksZ);
        // The loop bound includes points exactly on the right or bottom edge, so a point on the
        // seam is drawn on both sides.
        for (double bx = firstX; bx <= centerX + halfW; bx += map.blocksX) {
            for (double bz = firstZ; bz <= centerZ + halfH; bz += map.blocksZ) {
                out.at((int) Math.round(width / 2.0 + (bx - centerX) * scale),
                        (int) Math.round(mapMiddle() + (bz - centerZ) * scale));
            }
        }
    }

    /** The pin under the given screen position on any copy, or null; the array carries the hit out of the lambda. */
    private WorldMapPayloads.@Nullable Place placeAt(WorldMapClient.Held held, double mx, double my) {
        WorldMapPayloads.Place[] found = {null};
        for (WorldMapPayloads.Place place : WorldMapClient.places(dimension)) {
            atEveryCopy(held.map(), place.x() + 0.5, place.z() + 0.5, (x, y) -> {
                // The hit box sits four pixels above the point, matching the pin head that pin
                // draws from y-9 to y-3, so clicks land on the head and not on the stem's foot.
                if (Math.abs(mx - x) <= 4 && Math.abs(my - (y - 4)) <= 5) {
                    // A later pin or copy overwrites an earlier hit, so where pins overlap the
                    // last one in the list wins.
                    found[0] = place;
                }
            });
        }
        return found[0];
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        g.fill(0, 0, width, height, 0xFF15130F);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        WorldMapClient.Held held = held();
        PlanetMap map = held != null ? held.map() : null;
        // Reuploads the texture only when the held map's key changes, not every frame.
        if (map != null && held.key() != shownKey) {
            texture.show(map);
            shownKey = held.key();
        }
        // Fit the whole map into the window the first time one is available.
        if (map != null && scale < 0) {
            // Fits the whole map at 95% of the map area, then clamps; scale stays negative until a
            // map arrives, which mouseDragged checks before dividing by it.
            scale = clampScale(Math.min(width / (double) map.blocksX, (double) (mapBottom() - mapTop()) / map.blocksZ) * 0.95, map);
        }

        if (map != null && texture.ready()) {
            drawMap(g, held, map, mouseX, mouseY);
        } else {
            // No map: none available for this dimension, or still drawing.
            Component why = held != null && !held.available() ? tr("none") : tr("drawing");
            g.centeredText(font, why, width / 2, (int) mapMiddle() - 4, 0xFFCDBFA5);
        }

        // The top and bottom strips with their dividers, over the map.
        g.fill(0, 0, width, HEADER, 0xFF231F1B);
        g.fill(0, HEADER - 1, width, HEADER, 0xFF0E0C0A);
        g.fill(0, mapBottom(), width, height, 0xFF231F1B);
        g.fill(0, mapBottom(), width, mapBottom() + 1, 0xFF0E0C0A);

        // Title, planet name and cursor readout live in the top strip.
        int w = Ui.eyebrow(g, font, tr("title").getString().toUpperCase(Locale.ROOT), 8, 7, 0xFFFFB319);
        g.text(font, planetName(), 8 + w + 8, 7, 0xFFCDBFA5, false);
        if (map != null && onMap(mouseX, mouseY) && naming == null) {
            // floorMod wraps negative and repeated block positions into 0..blocksX-1, so the
            // readout names the same block on every copy.
            int bx = Math.floorMod(Mth.floor(toBlockX(mouseX)), map.blocksX);
            int bz = Math.floorMod(Mth.floor(toBlockZ(mouseY)), map.blocksZ);
            Ui.textRight(g, font, tr("at", bx, bz), width - 8, 7, 0xFFF1E6D0, false);
        }

        if (naming != null) {
            // The panel behind the naming field and its buttons; the widgets are drawn
            // on it by super.extractRenderState below.
            int boxW = Math.min(180, width - 150);
            // Must match the layout in startNaming, 4 + 50 + 4 + 50 = 108, or the panel will not
            // sit behind the widgets.
            int bx = (width - (boxW + 4 + 50 + 4 + 50)) / 2;
            Ui.panel(g, bx - 6, namingTop(), boxW + 4 + 50 + 4 + 50 + 12, 28);
        }

        super.extractRenderState(g, mouseX, mouseY, a);

        // The hint ticker, right of the buttons; hidden while naming.
        if (naming == null) {
            // The button row ends at 8 + 70 + 6 + 100 + 6 + 18 + 4 + 18 = 230, so 242 leaves a
            // gap; moving buttons means changing this.
            int hintX = 242; // past the button row
            Ui.ticker(g, font, tr("hint").getString(), hintX, height - FOOTER + 10, width - 8 - hintX, 0xFFA0937D);
        }
    }

    private Component planetName() {
        if (dimension.getPath().equals("overworld")) {
            return tr("overworld");
        }
        // Other dimensions show their path with underscores as spaces and are not translated.
        return Component.literal(dimension.getPath().replace('_', ' '));
    }

    private void drawMap(GuiGraphicsExtractor g, WorldMapClient.Held held, PlanetMap map, int mouseX, int mouseY) {
        int top = mapTop();
        int bottom = mapBottom();
        double halfW = width / 2.0 / scale;
        double halfH = (bottom - top) / 2.0 / scale;
        // Texture coordinates past 0..1 repeat the map, which is what makes the view wrap without
        // drawing tiles; u is in whole maps, so centerX 1500 on a 1000-block map gives u around
        // 1.5.
        float u0 = (float) ((centerX - halfW) / map.blocksX);
        float u1 = (float) ((centerX + halfW) / map.blocksX);
        float v0 = (float) ((centerZ - halfH) / map.blocksZ);
        float v1 = (float) ((centerZ + halfH) / map.blocksZ);
        g.blit(texture.id(), 0, top, width, bottom, u0, u1, v0, v1);

        g.enableScissor(0, top, width, bottom);
        // Dim everything outside the one map copy centered on the view.
        {
            // Screen bounds of the map copy spanning centerX plus or minus half a map; the side
            // fills skip when the copy already reaches the window edge.
            int lx = (int) Math.round(width / 2.0 - map.blocksX / 2.0 * scale);
            int rx = (int) Math.round(width / 2.0 + map.blocksX / 2.0 * scale);
            int ty = (int) Math.round(mapMiddle() - map.blocksZ / 2.0 * scale);
            int by = (int) Math.round(mapMiddle() + map.blocksZ / 2.0 * scale);
            int dark = 0x70000000;
            if (lx > 0) g.fill(0, top, lx, bottom, dark);
            if (rx < width) g.fill(rx, top, width, bottom, dark);
            // Top and bottom dimming is limited to between lx and rx so it does not darken the
            // corners twice over the side fills.
            if (ty > top) g.fill(Math.max(0, lx), top, Math.min(width, rx), ty, dark);
            if (by < bottom) g.fill(Math.max(0, lx), by, Math.min(width, rx), bottom, dark);
        }
        grid(g, held, map, top, bottom);
        // Continent labels, scaled from map pixels to blocks, on every copy.
        for (PlanetMap.Label label : map.labels) {
            Component name = Component.literal(label.name().toUpperCase(Locale.ROOT));
            atEveryCopy(map, label.x() * map.blocksX / map.width,
                    label.y() * map.blocksZ / map.height,
                    (x, y) -> Ui.textOutlined(g, font, name,
                            x - font.width(name) / 2, y - 4, 0xFFFFE0A0, 0xFF000000));
        }
        atEveryCopy(map, held.spawnX() + 0.5, held.spawnZ() + 0.5,
                (x, y) -> PlanetPresetScreen.spawnMarker(g, x, y));

        LocalPlayer me = minecraft.player;
        WorldMapPayloads.Place hoveredPlace = placeAt(held, mouseX, mouseY);
        // Everyone's pins on every copy; the player's own in gold, others in blue.
        for (WorldMapPayloads.Place place : WorldMapClient.places(dimension)) {
            boolean mine = me != null && place.owner().equals(me.getUUID());
            atEveryCopy(map, place.x() + 0.5, place.z() + 0.5,
                    (x, y) -> pin(g, place.name(), x, y, mine ? 0xFFFFB319 : 0xFF5FB8FF));
        }
        // Other players, on every copy too.
        WorldMapPayloads.Marker hoveredPlayer = null;
        for (WorldMapPayloads.Marker other : WorldMapClient.players(dimension)) {
            PlayerInfo info = minecraft.getConnection() != null
                    ? minecraft.getConnection().getPlayerInfo(other.id()) : null;
            // Set by the lambda when the cursor is over any copy of this player.
            WorldMapPayloads.Marker[] overCopy = {null};
            atEveryCopy(map, other.x() + 0.5, other.z() + 0.5, (x, y) -> {
                // A framed head, or a plain square without player info.
                g.fill(x - 5, y - 5, x + 5, y + 5, 0xFF0E0C0A);
                if (info != null) {
                    PlayerFaceExtractor.extractRenderState(g, info.getSkin(), x - 4, y - 4, 8);
                } else {
                    g.fill(x - 4, y - 4, x + 4, y + 4, 0xFFB4C2CE);
                }
                if (Math.abs(mouseX - x) <= 5 && Math.abs(mouseY - y) <= 5) {
                    overCopy[0] = other;
                }
            });
            // Keeps an earlier hovered player if this one is not hovered, so hoveredPlayer ends as
            // the last hovered player in the list.
            if (overCopy[0] != null) {
                hoveredPlayer = overCopy[0];
            }
        }
        // The local player as an arrow turned the way they face, on every copy.
        if (me != null) {
            float yaw = me.getYRot();
            atEveryCopy(map, me.getX(), me.getZ(), (x, y) -> arrow(g, x, y, yaw));
        }
        // The spot being named, as a blinking pin.
        if (naming != null) {
            atEveryCopy(map, markX, markZ,
                    (x, y) -> pin(g, "", x, y, Ui.beat(0.6f) ? 0xFFFFB319 : 0xFFFFE0A0));
        }
        g.disableScissor();

        // Hover tooltip, suppressed while naming. A pin comes first, then a player,
        // then spawn, then the biome and continent under the cursor.
        if (naming == null && onMap(mouseX, mouseY)) {
            List<Component> lines = new ArrayList<>();
            if (hoveredPlace != null) {
                lines.add(Component.literal(hoveredPlace.name()));
                lines.add(tr("marked_by", hoveredPlace.ownerName()));
                // The removal hint is shown only on the player's own pins.
                if (me != null && hoveredPlace.owner().equals(me.getUUID())) {
                    lines.add(tr("remove_hint"));
                }
            } else if (hoveredPlayer != null) {
                lines.add(Component.literal(hoveredPlayer.name()));
            } else if (near(map, held.spawnX() + 0.5, held.spawnZ() + 0.5, mouseX, mouseY)) {
                lines.add(tr("spawn"));
            } else {
                // Wrapped block position scaled to map pixels.
                int i = Mth.floor((double) Math.floorMod(Mth.floor(toBlockX(mouseX)), map.blocksX)
                        * map.width / map.blocksX);
                int j = Mth.floor((double) Math.floorMod(Mth.floor(toBlockZ(mouseY)), map.blocksZ)
                        * map.height / map.blocksZ);
                PlanetBiome biome = map.biomeAt(i, j);
                // The name of the continent under the cursor, if it has a label.
                int continent = map.continentAt(i, j);
                // Only the first label of the continent is used; a continent with no label shows
                // just the biome.
                String land = map.labels.stream()
                        .filter(l -> l.continent() == continent)
                        .map(PlanetMap.Label::name)
                        .findFirst().orElse(null);
                lines.add(Component.translatable("biome.minecraft." + biome.vanillaPath));
                if (land != null) {
                    lines.add(Component.literal(land).withColor(0xFFFFE0A0));
                }
            }
            g.setTooltipForNextFrame(font, lines, Optional.empty(), ItemStack.EMPTY, mouseX, mouseY);
        }
    }

    /** Whether the cursor is within four pixels of the point on any copy. */
    private boolean near(PlanetMap map, double x, double z, int mouseX, int mouseY) {
        boolean[] hit = {false};
        // Any copy within four pixels sets the flag; later misses do not clear it.
        atEveryCopy(map, x, z, (sx, sy) -> hit[0] |= Math.abs(mouseX - sx) <= 4 && Math.abs(mouseY - sy) <= 4);
        return hit[0];
    }

    /**
     * Grid lines with wrapped coordinates, every power-of-two number of blocks
     * (at least 64) that is at least 56 screen pixels apart; plus the dashed
     * equator when the map has bands.
     */
    private void grid(GuiGraphicsExtractor g, WorldMapClient.Held held, PlanetMap map, int top, int bottom) {
        int step = 64;
        // Doubles the grid step until lines are at least 56 pixels apart; the 1 << 20 cap stops
        // the loop when scale is tiny.
        while (step * scale < 56 && step < 1 << 20) {
            step *= 2;
        }
        double left = toBlockX(0);
        double right = toBlockX(width);
        // Starts at the first multiple of step at or right of the left edge; long keeps x from
        // overflowing while stepping.
        for (long x = (long) Math.ceil(left / step) * step; x <= right; x += step) {
            int sx = (int) Math.round(width / 2.0 + (x - centerX) * scale);
            g.fill(sx, top, sx + 1, bottom, 0x28FFFFFF);
            // Labels show the wrapped coordinate, so lines on different copies carry the same
            // numbers.
            g.text(font, Integer.toString((int) Math.floorMod(x, (long) map.blocksX)), sx + 2, top + 3, 0x99FFFFFF, false);
        }
        double upper = toBlockZ(top);
        double lower = toBlockZ(bottom);
        for (long z = (long) Math.ceil(upper / step) * step; z <= lower; z += step) {
            int sy = (int) Math.round(mapMiddle() + (z - centerZ) * scale);
            g.fill(0, sy, width, sy + 1, 0x28FFFFFF);
            g.text(font, Integer.toString((int) Math.floorMod(z, (long) map.blocksZ)), 2, sy + 2, 0x99FFFFFF, false);
        }
        if (!held.bands()) {
            return;
        }
        // The equator, dashed across the window and labeled at the right edge, on every copy.
        atEveryCopy(map, centerX, map.blocksZ / 2.0, (x, y) -> {
            for (int dx = 0; dx < width; dx += 6) {
                g.fill(dx, y, dx + 3, y + 1, 0x66FFE0A0);
            }
            g.text(font, tr("equator"), width - 4 - font.width(tr("equator")), y - 10, 0xCCFFE0A0, false);
        });
    }

    private void pin(GuiGraphicsExtractor g, String name, int x, int y, int color) {
        // Stem and head, then the name with a black outline.
        g.fill(x, y - 4, x + 1, y + 1, 0xFF0E0C0A);
        g.fill(x - 3, y - 9, x + 4, y - 3, 0xFF0E0C0A);
        g.fill(x - 2, y - 8, x + 3, y - 4, color);
        if (!name.isEmpty()) {
            Ui.textOutlined(g, font, Component.literal(name), x + 6, y - 10, 0xFFF1E6D0, 0xFF000000);
        }
    }

    /** An outlined arrow turned the way the player faces. Yaw 0 points south (+z). */
    private static void arrow(GuiGraphicsExtractor g, int x, int y, float yaw) {
        double rad = Math.toRadians(yaw);
        // Yaw 0 gives forward (0, 1), south on screen; yaw 90 gives (-1, 0), west.
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        // The triangle's vertices, in screen space (screen-y is world-z).
        double sx = -fz; // forward rotated a quarter turn for the base width
        double sz = fx;
        triangle(g, x + fx * 8, y + fz * 8, x - fx * 5 + sx * 6, y - fz * 5 + sz * 6,
                x - fx * 5 - sx * 6, y - fz * 5 - sz * 6, 0xFF0E0C0A);
        // The inner gold triangle is smaller by two pixels so the dark one shows as an outline.
        triangle(g, x + fx * 6, y + fz * 6, x - fx * 3.5 + sx * 4, y - fz * 3.5 + sz * 4,
                x - fx * 3.5 - sx * 4, y - fz * 3.5 - sz * 4, 0xFFFFB319);
    }

    /** Scanline fill of a triangle, one pixel row per fill. */
    private static void triangle(GuiGraphicsExtractor g, double ax, double ay, double bx, double by,
                                 double cx, double cy, int color) {
        int y0 = (int) Math.floor(Math.min(ay, Math.min(by, cy)));
        int y1 = (int) Math.ceil(Math.max(ay, Math.max(by, cy)));
        for (int y = y0; y <= y1; y++) {
            // Samples each row at its pixel center so vertices on whole rows are not counted
            // twice.
            double py = y + 0.5;
            double lo = Double.MAX_VALUE;
            double hi = -Double.MAX_VALUE;
            double[][] edges = {{ax, ay, bx, by}, {bx, by, cx, cy}, {cx, cy, ax, ay}};
            for (double[] e : edges) {
                // An edge is crossed only when its ends lie on opposite sides of py, which also
                // skips flat edges and avoids dividing by zero.
                if (py < e[1] != py < e[3]) {
                    double x = e[0] + (py - e[1]) / (e[3] - e[1]) * (e[2] - e[0]);
                    lo = Math.min(lo, x);
                    hi = Math.max(hi, x);
                }
            }
            // Rows with no crossing leave lo above hi and draw nothing.
            if (lo <= hi) {
                g.fill((int) Math.round(lo), y, (int) Math.round(hi), y + 1, color);
            }
        }
    }
}
