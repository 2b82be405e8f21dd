package com.melnevex.portals.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.portals.dim.planet.PlanetBiome;
import com.melnevex.portals.dim.planet.PlanetBiomeSource;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.neoforge.client.event.RegisterPresetEditorsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.jspecify.annotations.Nullable;

/**
 * The "Customize World" screen for the {@code melnevex_portals:planet} world type.
 *
 * <p>The map redraws in the background whenever a setting changes, so the effect of a
 * setting can be seen before the world is created. "New map" rolls a new world seed.</p>
 */
public final class PlanetPresetScreen extends Screen {

    /**
     * Choices the size dial cycles through; a world whose size is not listed gets its own value
     * merged in by withCurrent.
     */
    private static final List<Integer> SIZES = List.of(1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024);
    /**
     * Sea share choices in percent; like SIZES, an unlisted current value is merged in so the dial
     * can show it.
     */
    private static final List<Integer> SEAS = List.of(0, 10, 20, 30, 40, 45, 50, 55, 60, 65, 70, 80, 90, 95);
    private static final List<Integer> CONTINENTS = List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
    private static final List<Boolean> ON_OFF = List.of(true, false);

    /**
     * Fallback when the overworld generator is not a planet generator. Its seed field is 0, and
     * the preview combines it with the world seed through PlanetWorlds.terrainSeed.
     */
    static final PlanetSettings DEFAULT = new PlanetSettings(
            0L, 256, 256, PlanetSettings.Terrain.HILLS,
            PlanetSettings.Climate.PLANET, 55, true, true, 2, 5, true,
            PlanetSettings.BiomeSize.NORMAL);

    /** Resolution of the map we draw: big enough to read, small enough to be free. */
    private static final int MAP_PIXELS = 256;

    /**
     * Vertical step between dial rows, which is the button height plus a 3 pixel gap.
     */
    private static final int ROW = 21;
    private static final int BUTTON_H = 18;
    private static final int PAD = 6;

    private final CreateWorldScreen parent;
    private long worldSeed;
    private PlanetSettings settings;
    private final List<PlanetChoice<?>> choices = new ArrayList<>();
    private final PlanetMapTexture texture = new PlanetMapTexture("customize");

    private @Nullable CompletableFuture<Preview> drawing;
    private @Nullable Preview shown;

    private int panelX, panelY, panelW, panelH;
    private int mapAreaX, mapAreaY, mapAreaW, mapAreaH;

    /**
     * The create-world screen that was last switched to Planet, so each screen is
     * defaulted only once.
     */
    private static WeakReference<CreateWorldScreen> defaulted =
            new WeakReference<>(null);

    /**
     * Attaches this screen to the planet world type, so the create-world screen opens it from its
     * Customize button.
     */
    static void register(RegisterPresetEditorsEvent event) {
        event.register(PlanetWorlds.WORLD_TYPE, PlanetPresetScreen::new);
    }

    /**
     * Switches a newly opened create-world screen to the planet type. The weak reference lets each
     * screen be handled once without holding a closed screen in memory.
     */
    static void preferPlanet(ScreenEvent.Opening event) {
        if (!(event.getNewScreen() instanceof CreateWorldScreen screen)) return;
        // Reopening the same screen, for example on return from this editor, must not undo a type
        // the player picked in the meantime.
        if (defaulted.get() == screen) return;
        defaulted = new WeakReference<>(screen);

        WorldCreationUiState state = screen.getUiState();
        Holder<WorldPreset> type =
                state.getWorldType().preset();
        var seed = state.getSeed();
        // Only the default world type with no seed typed in: a type the player chose
        // deliberately is left alone.
        if (seed.isEmpty() && type != null
                && type.is(WorldPresets.NORMAL)) {
            // If the preset list has no planet entry, the world type is left unchanged.
            state.getNormalPresetList().stream()
                    .filter(entry -> entry.preset() != null
                            && entry.preset().is(PlanetWorlds.WORLD_TYPE))
                    .findFirst()
                    .ifPresent(state::setWorldType);
        }
    }

    private PlanetPresetScreen(CreateWorldScreen parent, WorldCreationContext context) {
        super(Component.translatable("melnevex_portals.planet.customize.title"));
        this.parent = parent;
        this.worldSeed = context.options().seed();

        // Resume from the generator's current settings rather than from the defaults.
        ChunkGenerator overworld = context.selectedDimensions().overworld();
        // When reopened after Done, the editor shows the settings that were applied rather than
        // falling back to the defaults.
        this.settings = overworld instanceof PlanetChunkGenerator planet
                ? planet.settings().current()
                : DEFAULT;
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("melnevex_portals.planet.customize." + key, args);
    }

    @Override
    protected void init() {
        // init runs again when the window is resized, so old dials are dropped before new ones are
        // added.
        this.choices.clear();

        // The button width follows the screen width.
        int buttonW = this.width >= 560 ? 100 : 90;
        int contentW = buttonW * 2 + 4;
        int panelContent = contentW;
        panelW = panelContent + PAD * 2;
        // Eight rows, the heading line and the padding.
        panelH = 8 * ROW + 12 + 12;
        // Centre the panel vertically, below the title.
        panelX = 10;
        // The panel never starts above y = 26, which keeps it clear of the title drawn at y = 9
        // even on short windows.
        panelY = Math.max(26, (this.height - 30 - panelH) / 2 + 6);

        int x = panelX + PAD;
        // The 12 pixels leave room for the heading drawn in extractBackground.
        int y = panelY + PAD + 12;

        // World style first: it is the easiest part for a player to reason about.
        choice(
                x, y, contentW,
                tr("style"), Arrays.asList(Style.values()), () -> Style.of(settings),
                s -> tr("style." + s.id()), s -> tr("style." + s.id() + ".tip"),
                s -> change(s.apply(settings)));
        y += ROW;

        choice(
                x, y, buttonW,
                tr("size"), withCurrent(SIZES, settings.sizeX()), settings::sizeX,
                n -> tr("size.value", n),
                n -> tr("size.tip", Ui.grouped(n * 16L)),
                n -> change(Shape.of(settings).apply(settings.withSize(n, n))));
        choice(
                x + buttonW + 4, y, buttonW,
                tr("shape"), Arrays.asList(Shape.values()), () -> Shape.of(settings),
                s -> tr("shape." + s.id()), s -> tr("shape." + s.id() + ".tip"),
                s -> change(s.apply(settings)));
        y += ROW;

        choice(
                x, y, buttonW,
                tr("continents"), CONTINENTS, settings::continents,
                n -> Component.literal(Integer.toString(n)),
                n -> tr("continents.tip"),
                n -> change(settings.withContinents(n)));
        choice(
                x + buttonW + 4, y, buttonW,
                tr("ocean"), withCurrent(SEAS, settings.ocean()), settings::ocean,
                n -> tr("ocean.value", n),
                n -> tr("ocean.tip"),
                n -> change(settings.withOcean(n)));
        y += ROW;

        choice(
                x, y, contentW,
                tr("terrain"), Arrays.asList(PlanetSettings.Terrain.values()), settings::terrain,
                t -> Component.translatable("melnevex_portals.planet.terrain." + t.id()),
                t -> tr("terrain." + t.id() + ".tip"),
                t -> change(settings.withTerrain(t)));
        y += ROW;

        choice(
                x, y, contentW,
                tr("climate"), Arrays.asList(PlanetSettings.Climate.values()), settings::climate,
                c -> Component.translatable("melnevex_portals.planet.climate." + c.id()),
                c -> tr("climate." + (c.bands() ? "planet" : "band") + ".tip",
                        Component.translatable("melnevex_portals.planet.climate." + c.id())),
                c -> change(settings.withClimate(c)));
        y += ROW;

        choice(
                x, y, buttonW,
                tr("biomes"), Arrays.asList(PlanetSettings.BiomeSize.values()), settings::biomes,
                b -> tr("biomes." + b.id()),
                b -> tr("biomes.tip"),
                b -> change(settings.withBiomes(b)));
        choice(
                x + buttonW + 4, y, buttonW,
                tr("rivers"), ON_OFF, settings::rivers,
                PlanetPresetScreen::onOff,
                b -> tr("rivers.tip"),
                b -> change(settings.withRivers(b)));
        y += ROW;

        choice(
                x, y, buttonW,
                tr("caves"), ON_OFF, settings::caves,
                PlanetPresetScreen::onOff,
                b -> tr("caves.tip"),
                b -> change(settings.withCaves(b)));
        choice(
                x + buttonW + 4, y, buttonW,
                tr("structures"), ON_OFF, settings::structures,
                PlanetPresetScreen::onOff,
                b -> tr("structures.tip"),
                b -> change(settings.withStructures(b)));
        y += ROW;

        UiButton newMap = new UiButton(x, y, contentW, BUTTON_H, tr("new_map"),
                UiButton.Style.SECONDARY, () -> 0xFFFFB319, this::reroll);
        newMap.setTooltip(Tooltip.create(tr("new_map.tip")));
        addRenderableWidget(newMap);

        // Both footer buttons share this row, and the map area ends 32 pixels above it to leave
        // room for the two ticker lines.
        int bottom = this.height - 26;
        UiButton applyButton = new UiButton(this.width - 10 - 90, bottom, 90, 20,
                CommonComponents.GUI_DONE, UiButton.Style.PRIMARY, () -> 0xFFFFB319, () -> {
                    apply();
                    onClose();
                });
        addRenderableWidget(applyButton);

        addRenderableWidget(new UiButton(this.width - 10 - 90 - 6 - 90, bottom, 90, 20,
                CommonComponents.GUI_CANCEL, UiButton.Style.SECONDARY, () -> 0xFFFFB319, this::onClose));

        mapAreaX = panelX + panelW + 14;
        mapAreaY = 28;
        // This can be small or negative on narrow windows; mapRect scales by it without clamping.
        mapAreaW = this.width - 12 - mapAreaX;
        mapAreaH = bottom - 32 - mapAreaY;
    }

    private <T> void choice(int x, int y, int w, Component name, List<T> values,
            Supplier<T> current, Function<T, Component> label, Function<T, Component> help, Consumer<T> set) {
        this.choices.add(addRenderableWidget(
                new PlanetChoice<>(x, y, w, BUTTON_H, name, values, current, label, help, set)));
    }

    private static Component onOff(boolean value) {
        return value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF;
    }

    /** A value the menu does not list is added in order, so cycling starts from where we are. */
    private static List<Integer> withCurrent(List<Integer> values, int current) {
        // The list is returned as is when it already holds the value, so the constant lists are
        // only read and never changed.
        if (values.contains(current)) return values;
        List<Integer> out = new ArrayList<>(values);
        out.add(current);
        out.sort(Integer::compare);
        return out;
    }

    private void change(PlanetSettings next) {
        this.settings = next;
        // Synchronise every dial, since one change can move the values others show.
        this.choices.forEach(PlanetChoice::refresh);
    }

    /** Take a style without going through a dial. */
    void demo(Style style) {
        // Unlike change, this does not refresh the dials. The map still redraws, because
        // keepMapCurrent compares settings on every frame.
        this.settings = style.apply(this.settings);
    }

    private void reroll() {
        this.worldSeed = WorldOptions.randomSeed();
        // The seed is written back into the create-world state so the created world uses the same
        // seed as the preview.
        this.parent.getUiState().setSeed(Long.toString(this.worldSeed));
    }

    private void apply() {
        // Replace the overworld generator with a planet generator built from the chosen settings.
        PlanetSettings chosen = settings.current();
        parent.getUiState().updateDimensions((registries, dimensions) ->
                dimensions.replaceOverworldGenerator((RegistryAccess.Frozen) registries,
                        new PlanetChunkGenerator(
                                new PlanetBiomeSource(((RegistryAccess.Frozen) registries)
                                        .lookupOrThrow(Registries.BIOME), chosen),
                                chosen, true)));
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public void removed() {
        // Give the preview texture back when the screen closes.
        this.texture.close();
    }

    // --- map -------------------------------------------------------------------

    private void keepMapCurrent() {
        // Only one drawing runs at a time. A finished result is taken here, on the render thread,
        // before a new one is started.
        if (this.drawing != null && this.drawing.isDone()) {
            Preview done = this.drawing.getNow(null);
            this.drawing = null;
            // An exceptional future gives null from getNow, so a failed draw leaves the old map on
            // screen.
            if (done != null) {
                this.texture.show(done.map());
                this.shown = done;
            }
        }

        boolean upToDate = this.shown != null
                && this.shown.settings().equals(this.settings)
                && this.shown.seed() == this.worldSeed;
        // Settings that change while a drawing runs are picked up on the next frame after it
        // finishes, because the stale Preview no longer matches.
        if (upToDate || this.drawing != null) return;

        // The settings and seed are read before going async, so the Preview records exactly what
        // it was drawn from.
        PlanetSettings wanted = this.settings;
        // The map uses the same terrain seed PlanetWorlds derives at world build,
        // rastered at a fixed preview size.
        PlanetSettings s = wanted.current();
        long seed = this.worldSeed;
        this.drawing = CompletableFuture.supplyAsync(() -> {
            PlanetModel model = new PlanetModel(s.withSeed(
                    PlanetWorlds.terrainSeed(seed, s.seed())));
            return new Preview(PlanetMap.render(model, MAP_PIXELS), model.arrival(), wanted, seed);
        }, Util.backgroundExecutor());
    }

    /** Where the drawn map sits inside the map area, honouring its aspect ratio. */
    private int[] mapRect(PlanetMap map) {
        double scale = Math.min(
                (double) mapAreaW / map.width, (double) mapAreaH / map.height);
        // The fitted size is truncated. A 256x128 map in a 300x300 area scales by about 1.17 to
        // 300x150, centred with a 75 pixel margin above and below.
        int w = (int) (map.width * scale);
        int h = (int) (map.height * scale);
        return new int[] {mapAreaX + (mapAreaW - w) / 2, mapAreaY + (mapAreaH - h) / 2, w, h};
    }

    // --- rendering -------------------------------------------------------------

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        Ui.panel(graphics, panelX, panelY, panelW, panelH);
        Ui.eyebrow(graphics, this.font, tr("settings").getString().toUpperCase(Locale.ROOT),
                panelX + PAD + 1, panelY + PAD, 0xFFA0937D);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Called every frame, so polling the background drawing needs no callback.
        keepMapCurrent();

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 9, 0xFFF1E6D0);

        Preview preview = this.shown;
        if (preview == null || !this.texture.ready()) {
            graphics.centeredText(this.font, tr("drawing"),
                    mapAreaX + mapAreaW / 2, mapAreaY + mapAreaH / 2, 0xFFCDBFA5);
        } else {
            PlanetMap map = preview.map();
            int[] r = mapRect(map);
            int x = r[0], y = r[1], w = r[2], h = r[3];

            // Drop shadow, then a dark backing so a transparent edge never shows
            // the backdrop through.
            graphics.fill(x + 3, y + 3, x + w + 3 + 1, y + h + 3 + 1, 0x99000000);
            graphics.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF0E0C0A);

            graphics.blit(this.texture.id(), x, y, x + w, y + h, 0, 1, 0, 1);

            // Dim the old map while a new one is being drawn.
            if (this.drawing != null) graphics.fill(x, y, x + w, y + h, 0x66000000);

            // Continent names, so "where did I spawn" has an answer in words.
            for (PlanetMap.Label label : map.labels) {
                // Label coordinates are in map pixels and are scaled to the on-screen size of the
                // map.
                int lx = x + Math.round(label.x() * w / map.width);
                int ly = y + Math.round(label.y() * h / map.height);
                Component name = Component.literal(label.name());
                Ui.textOutlined(graphics, this.font, name,
                        lx - this.font.width(name) / 2, ly - 4, 0xFFF1E6D0, 0xFF000000);
            }

            // Where this world places the player.
            int sx = x + (int) ((long) preview.arrival()[0] * w / map.blocksX);
            int sy = y + (int) ((long) preview.arrival()[2] * h / map.blocksZ);
            spawnMarker(graphics, sx, sy);

            // Two ticker lines below the map: the world size, then what lies under the cursor.
            int info = y + h + 6;
            // From the map's left edge to the right edge of the map area.
            int room = (mapAreaX + mapAreaW) - x;
            PlanetSettings s = preview.settings();
            Component size = tr("blocks", Ui.grouped(s.blocksX()), Ui.grouped(s.blocksZ()),
                    Math.max(1, Math.round(s.blocksX() / 4.3f / 60f)));
            Ui.ticker(graphics, this.font, size.getString(), x, info, room, 0xFFCDBFA5);

            if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h) {
                // Converts the screen pixel back to a map pixel. The bounds check above keeps i
                // and j within 0 to width-1 and 0 to height-1.
                int i = (mouseX - x) * map.width / w;
                int j = (mouseY - y) * map.height / h;
                Ui.ticker(graphics, this.font, hover(map, i, j).getString(),
                        x, info + 11, room, 0xFFF1E6D0);
            } else {
                Ui.ticker(graphics, this.font, tr("edge").getString(),
                        x, info + 11, room, 0xFFA0937D);
            }
        }

        // The seed the world will be built from: small, dim, in the bottom left.
        graphics.text(this.font, tr("seed", Long.toString(this.worldSeed)),
                10, this.height - 20, 0xFFA0937D, false);
    }

    private static Component hover(PlanetMap map, int i, int j) {
        PlanetBiome biome = map.biomeAt(i, j);
        // The half pixel offset reports the block at the centre of the hovered map pixel.
        int bx = (int) ((i + 0.5) * map.blocksX / map.width);
        int bz = (int) ((j + 0.5) * map.blocksZ / map.height);

        int continent = map.continentAt(i, j);
        String name = map.labels.stream()
                .filter(l -> l.continent() == continent)
                .map(PlanetMap.Label::name)
                .findFirst().orElse(null);

        // Land with no named continent reads as an island, and unnamed sea reads as open sea.
        Component where = name != null
                ? Component.literal(name)
                : tr(biome.isSea() ? "open_sea" : "island");
        return tr("hover", where,
                Component.translatable("biome.minecraft." + biome.vanillaPath), bx, bz);
    }

    /**
     * A diamond spawn marker: a dark outline, then a bright fill, so it reads over any ground.
     */
    static void spawnMarker(GuiGraphicsExtractor graphics, int x, int y) {
        // The upper half of the outline diamond, one row per step, with a half-width of 3
        // shrinking to 0.
        for (int d = 0; d <= 3; d++) {
            graphics.fill(x - (3 - d), y - d - 1, x + (3 - d) + 1, y - d, 0xFF0E0C0A);
        }
        for (int d = 0; d <= 3; d++) {
            graphics.fill(x - (3 - d), y + d - 1, x + (3 - d) + 1, y + d, 0xFF0E0C0A);
        }
        // The bright fill uses a half-width one less than the outline, so a one-pixel dark rim
        // stays around it.
        for (int d = 0; d <= 2; d++) {
            graphics.fill(x - (2 - d), y - d - 1, x + (2 - d) + 1, y - d, 0xFFFFB319);
        }
        for (int d = 0; d <= 2; d++) {
            graphics.fill(x - (2 - d), y + d - 1, x + (2 - d) + 1, y + d, 0xFFFFB319);
        }
    }

    /**
     * Named worlds. Each is a handful of coordinated settings, so a player chooses a
     * world the way they would talk about it: "archipelago", not "7 continents at 65% sea".
     */
    enum Style {
        CONTINENTS(5, 55, PlanetSettings.Terrain.HILLS),
        PANGAEA(1, 45, PlanetSettings.Terrain.HILLS),
        ARCHIPELAGO(7, 65, PlanetSettings.Terrain.ISLANDS),
        HIGHLANDS(4, 50, PlanetSettings.Terrain.MOUNTAINS),
        FLATLANDS(3, 40, PlanetSettings.Terrain.FLAT),
        WATER(2, 85, PlanetSettings.Terrain.ISLANDS),
        /** Settings that match no named style. */
        CUSTOM(0, 0, null);

        final int continents;
        final int ocean;
        final PlanetSettings.@Nullable Terrain terrain;

        Style(int continents, int ocean, PlanetSettings.@Nullable Terrain terrain) {
            this.continents = continents;
            this.ocean = ocean;
            this.terrain = terrain;
        }

        PlanetSettings apply(PlanetSettings s) {
            // CUSTOM has no terrain, so choosing it leaves the settings unchanged.
            if (this.terrain == null) return s;
            return s.withContinents(this.continents).withOcean(this.ocean)
                    .withTerrain(this.terrain).withRivers(true);
        }

        /** The style that names these settings, or {@link #CUSTOM}. */
        static Style of(PlanetSettings s) {
            for (Style style : values()) {
                // Every named style also requires rivers to be on, so turning rivers off shows
                // CUSTOM.
                if (style.terrain != null
                        && style.continents == s.continents()
                        && style.ocean == s.ocean()
                        && style.terrain == s.terrain()
                        && s.rivers()) {
                    return style;
                }
            }
            return CUSTOM;
        }

        String id() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    /** Whether the world is square, or twice as wide as it is long. */
    enum Shape {
        SQUARE, WIDE;

        static Shape of(PlanetSettings s) {
            // Only an exact 2:1 ratio counts as wide. A size of 1 by 1 is square, because 1 / 2 is
            // clamped back up to 1 by apply.
            return s.sizeZ() * 2 == s.sizeX() ? WIDE : SQUARE;
        }

        PlanetSettings apply(PlanetSettings s) {
            // Integer halving: a width of 1024 gives a length of 512, and a width of 1 gives a
            // length of 1.
            return s.withSize(s.sizeX(), this == WIDE ? Math.max(1, s.sizeX() / 2) : s.sizeX());
        }

        String id() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    /** A finished drawing, kept whole so the land can be hovered. */
    private record Preview(PlanetMap map, int[] arrival, PlanetSettings settings, long seed) {
    }
}
