/*
 * Draws a character sheet over the world in a fixed 530x252 design space that is scaled down to
 * fit and centered, with mouse events and cursor positions mapped back into that space so widget
 * bounds and hit boxes can use design coordinates. Stat points are first staged in a per-stat
 * pending array by the +/- buttons, then sent to the server on confirm. An optimistic profile
 * shows the spent result until the synced profile matches it or a deadline passes. Each frame,
 * extractBackground refreshes button states, advances the eased XP readout, sparks and card hover,
 * then draws the panel, medallion, totals, race card and stat cards. Tooltips are drawn last, one
 * stratum above.
 */
package com.melnevex.adventure.client.screen;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.rpg.Race;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiIcon;
import com.melnevex.core.client.ui.UiTooltip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Character screen: an animated level medallion with an XP arc and level-up
 * celebration, flanked by the player's model, race, and nine stat cards with
 * point allocation.
 *
 * The effects shown under each rank reflect pending allocations before
 * confirming. Everything is drawn in a fixed 530x252 design space scaled to
 * fit, and hit-testing uses design coordinates.
 */
public final class CharacterScreen extends Screen {
    private static final int W = 530;
    private static final int H = 252;
    /**
     * Left edge of the race card, stat grid and confirm row. COL_W is their shared width, so the
     * grid's three 118-wide cards with 6-px gaps (366) fill it exactly.
     */
    private static final int COL = 152; // stat grid column inside the panel
    private static final int COL_W = 366;
    private static final int CARD_W = 118;
    private static final int CARD_H = 40;

    private static final int MED_X = 78; // medallion center (design space)
    private static final int MED_Y = 150;

    /**
     * Screen restored by onClose, and the parent handed on when RaceScreen is opened from here.
     */
    private final Screen parent;
    /**
     * Points staged per stat, indexed by ordinal and never negative. They only reach the server
     * through confirm(), and are cleared on confirm, on a rejected spend, or by Reset.
     */
    private final int[] pending = new int[AdventureStat.COUNT];
    private final UiButton[] plus = new UiButton[AdventureStat.COUNT];
    private final UiButton[] minus = new UiButton[AdventureStat.COUNT];
    /**
     * Per-card hover blend from 0 to 1, eased toward the target each frame in statCard and used to
     * brighten the frame and icon.
     */
    private final float[] cardHover = new float[AdventureStat.COUNT];
    private final List<Spark> sparks = new ArrayList<>();
    private UiButton raceButton;
    private UiButton reset;
    private UiButton confirm;
    /**
     * Design-to-screen scale and offsets, recomputed in init(). Every dx/dy mapping and
     * applyDesignTransform depend on them.
     */
    private float scale = 1f;
    private float ox;
    private float oy;
    /**
     * Nanosecond time of the first init(), driving the slide-in and the backdrop fade. Later
     * init() calls, such as on resize, keep it so the intro is not replayed.
     */
    private long opened;
    /**
     * Time of the previous background frame, or 0 before the first one, which makes the first dt
     * 0.
     */
    private long lastFrame;

    // Level animation state — the XP arc eases toward the profile's XP, and
    // crossing a level threshold fires the celebration.
    private double shownXp = -1;
    private int shownLevel = -1;
    /**
     * Start of the current level-number pop. At 0 the pop has long elapsed, so the number starts
     * at normal size.
     */
    private long levelPopAt;

    // Optimistic profile while a spend is in flight: projected the instant you
    // confirm, so eased stats animate immediately instead of waiting a network
    // round trip. Discarded (server wins) once the synced value catches up, or
    // when the deadline passes if the server rejected the spend.
    private AdventureProfile optimistic;
    /**
     * Nanosecond deadline, set 3 s ahead in confirm(), after which profile() drops the optimistic
     * projection.
     */
    private long optimisticUntil;

    /**
     * Seconds since the last frame, capped at 0.1 in extractBackground. All easing, hover and
     * spark motion scale by it, so a stall cannot make them jump far.
     */
    private float dt;

    /**
     * s holds x, y, x velocity, y velocity and remaining life in seconds. The array is changed in
     * place by animateXp, so the record stays the same while the spark moves.
     */
    private record Spark(float[] s, int color) {}

    public CharacterScreen(Screen parent) {
        super(Component.translatable("gui.melnevex_adventure.character"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // A zero field means the first init(). This starts the open animation once.
        if (opened == 0) opened = System.nanoTime();
        // Fits the design size into the window minus a 4-px margin on each side, and never
        // enlarges past 1. For example, a 400x300 window gives min(392/530, 292/252) ≈ 0.74, and
        // ox = (400 − 392)/2 = 4.
        scale = Math.min(1f, Math.min((this.width - 8) / (float) W, (this.height - 8) / (float) H));
        ox = (this.width - W * scale) / 2f;
        oy = (this.height - H * scale) / 2f;
        // init() can run again on resize, so old widgets are removed before every button is
        // rebuilt with design coordinates.
        clearWidgets();

        addRenderableWidget(
                new UiButton(W - 24, 6, 16, 16, Component.empty(), UiButton.Style.GHOST, () -> 0xFFCDBFA5, this::onClose)
                        .icon(UiIcon.CROSS, 10));

        int by = 50;
        int bx = W - 20;
        // The button tints in the race color, or gold when no race is chosen. Its label is swapped
        // by refreshWidgets.
        raceButton = addRenderableWidget(new UiButton(
                bx - 72,
                by,
                72,
                18,
                Component.translatable("gui.melnevex_adventure.open_race"),
                UiButton.Style.PRIMARY,
                () -> race() == null ? 0xFFFFB319 : race().color(),
                () -> minecraft.gui.setScreen(new RaceScreen(this))));

        // Each stat gets a minus button at 78 and a plus button at 97 px from its card's left
        // edge, 25 px down. These offsets sit inside the 42-px right strip that the tooltip hover
        // leaves out.
        for (AdventureStat stat : AdventureStat.VALUES) {
            int i = stat.ordinal();
            int cx = cardX(i);
            int cy = cardY(i);
            minus[i] = addRenderableWidget(new UiButton(
                            cx + CARD_W - 40,
                            cy + 25,
                            17,
                            13,
                            Component.empty(),
                            UiButton.Style.GHOST,
                            stat::color,
                            () -> adjust(stat, -1))
                    .icon(UiIcon.MINUS, 9));
            plus[i] = addRenderableWidget(new UiButton(
                            cx + CARD_W - 21,
                            cy + 25,
                            17,
                            13,
                            Component.empty(),
                            UiButton.Style.GHOST,
                            stat::color,
                            () -> adjust(stat, 1))
                    .icon(UiIcon.PLUS, 9));
        }

        // Reset only clears the staged points. The next refreshWidgets call, at the next frame,
        // updates the button states.
        reset = addRenderableWidget(new UiButton(
                COL + COL_W - 146,
                H - 24,
                58,
                18,
                Component.translatable("gui.melnevex_adventure.reset"),
                UiButton.Style.SECONDARY,
                () -> 0xFFCDBFA5,
                () -> Arrays.fill(pending, 0)));
        confirm = addRenderableWidget(new UiButton(
                COL + COL_W - 84,
                H - 24,
                84,
                18,
                Component.translatable("gui.melnevex_adventure.confirm"),
                UiButton.Style.PRIMARY,
                () -> 0xFFFFB319,
                this::confirm));
        // Sets the initial active flags and labels, because the buttons above are created without
        // regard to the points available.
        refreshWidgets();
    }

    /**
     * Lays cards out three per row with 6-px gaps. For example, i = 4 is column 1, row 1, giving x
     * = 152 + 124 = 276 and y = 90 + 46 = 136.
     */
    private static int cardX(int i) {
        return COL + (i % 3) * (CARD_W + 6);
    }

    private static int cardY(int i) {
        return 90 + (i / 3) * (CARD_H + 6);
    }

    /**
     * Returns null when there is no player, or when the player has no RPG data or no race, so
     * callers treat all three cases as "no race".
     */
    private Race race() {
        return minecraft.player == null
                ? null
                : minecraft.player.getExistingData(RpgData.RPG).map(RpgState::raceOrNull).orElse(null);
    }

    /**
     * Has a side effect: it clears the optimistic projection once it no longer applies. Every
     * caller (refreshWidgets, adjust, confirm, each frame's draw and the tooltip) sees the same
     * choice for that moment. A missing player or missing data reads as AdventureProfile.NEW.
     */
    private AdventureProfile profile() {
        AdventureProfile synced = minecraft.player == null
                ? AdventureProfile.NEW
                : AdventureData.peek(minecraft.player).orElse(AdventureProfile.NEW);
        // The optimistic projection defers to whatever the server now sends
        // (i.e. it caught up), or to the clock if a rejected spend made the
        // synced value never arrive.
        if (optimistic != null && (synced.equals(optimistic) || System.nanoTime() > optimisticUntil)) {
            optimistic = null;
        }
        return optimistic != null ? optimistic : synced;
    }

    private int pendingTotal() {
        return Arrays.stream(pending).sum();
    }

    /**
     * Plus is enabled only while unstaged points remain and the staged rank stays below the stat's
     * cap. Minus is enabled only while that stat has staged points. The confirm label shows the
     * staged total.
     */
    private void refreshWidgets() {
        AdventureProfile p = profile();
        int free = p.unspent() - pendingTotal();
        for (AdventureStat stat : AdventureStat.VALUES) {
            int i = stat.ordinal();
            plus[i].active = free > 0 && p.rank(stat) + pending[i] < stat.maxRank();
            minus[i].active = pending[i] > 0;
        }
        int total = pendingTotal();
        reset.active = total > 0;
        confirm.active = total > 0;
        confirm.setMessage(total > 0
                ? Component.translatable("gui.melnevex_adventure.confirm_n", total)
                : Component.translatable("gui.melnevex_adventure.confirm"));
        raceButton.setMessage(Component.translatable(
                race() == null ? "gui.melnevex_adventure.choose_race" : "gui.melnevex_adventure.open_race"));
    }

    /**
     * Shift makes a click move 5 points. Adding is clamped by both the free points and the rank
     * left before the cap. For example, with 3 unspent, 1 already staged elsewhere, cap 10, rank 8
     * and 1 staged here, room = min(2, 1) = 1, so Shift+plus adds 1. Negative room adds nothing,
     * and removal stops at 0.
     */
    private void adjust(AdventureStat stat, int direction) {
        int i = stat.ordinal();
        int step = minecraft.hasShiftDown() ? 5 : 1;
        AdventureProfile p = profile();
        if (direction > 0) {
            int room = Math.min(p.unspent() - pendingTotal(), stat.maxRank() - p.rank(stat) - pending[i]);
            pending[i] += Math.max(0, Math.min(step, room));
        } else {
            pending[i] = Math.max(0, pending[i] - step);
        }
        refreshWidgets();
    }

    private void confirm() {
        // The spend is checked on the shown profile first. If spend returns empty, the staged
        // points are dropped and no packet is sent.
        java.util.Optional<AdventureProfile> next = profile().spend(pending);
        if (next.isEmpty()) {
            Arrays.fill(pending, 0);
            return;
        }
        // The packet carries one boxed count per stat, in ordinal order, the same order as
        // pending.
        ClientPacketDistributor.sendToServer(
                new AdventureNetwork.SpendPoints(Arrays.stream(pending).boxed().toList()));
        // Project the result now so the bar and rank numbers glide to their new
        // values this frame; the network reconciles when it lands.
        optimistic = next.get();
        optimisticUntil = System.nanoTime() + 3_000_000_000L;
        // Cleared after the projection is built, since spend() above was given this array.
        Arrays.fill(pending, 0);
        minecraft.getSoundManager()
                .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                        net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 1f));
        refreshWidgets();
    }

    /** Levels the staged points would add in the medallion preview; always 0,
     * so the preview arc stays hidden. */
    private int previewLevels() {
        return 0;
    }

    /**
     * Inverse of applyDesignTransform, ignoring the slide offset. Screen pixel (ox, oy) maps to
     * design (0, 0), and one design unit spans scale pixels.
     */
    private double dx(double x) {
        return (x - ox) / scale;
    }

    private double dy(double y) {
        return (y - oy) / scale;
    }

    private MouseButtonEvent toDesign(MouseButtonEvent e) {
        return new MouseButtonEvent(dx(e.x()), dy(e.y()), e.buttonInfo());
    }

    // Pointer events are mapped into design space before reaching the widgets.
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(toDesign(event), doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(toDesign(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double mx, double my) {
        // Drag deltas are distances, so they are only divided by scale and not offset.
        return super.mouseDragged(toDesign(event), mx / scale, my / scale);
    }

    @Override
    public void mouseMoved(double x, double y) {
        super.mouseMoved(dx(x), dy(y));
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        return super.mouseScrolled(dx(x), dy(y), sx, sy);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        var pose = g.pose();
        pose.pushMatrix();
        applyDesignTransform(g);
        // Cursor floored into design space for the widgets and the tooltip hit tests, which are
        // all in design units.
        int mx = (int) Math.floor(dx(mouseX));
        int my = (int) Math.floor(dy(mouseY));
        super.extractRenderState(g, mx, my, a); // draws the background and widgets
        // The new stratum puts the tooltip above the widgets drawn by the super call.
        g.nextStratum();
        tooltip(g, mx, my);
        pose.popMatrix();
    }

    /** The scaled design space: center the output, settle-slide in on open. */
    private void applyDesignTransform(GuiGraphicsExtractor g) {
        float age = (System.nanoTime() - opened) / 1e9f;
        // Starts 10 design px lower and eases up to rest over 0.30 s.
        float slide = (1f - Ui.easeOutCubic(age / 0.30f)) * 10f;
        g.pose().translate(ox, oy + slide);
        g.pose().scale(scale, scale);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        long now = System.nanoTime();
        // A first frame counts as 0 s, and a long gap is capped at 0.1 s, so easing and sparks
        // cannot jump after a stall.
        dt = lastFrame == 0 ? 0f : Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;
        // Fades the backdrop in over 0.20 s from the first open.
        float fade = Ui.easeOutCubic(((now - opened) / 1e9f) / 0.20f);

        // An optimistic projection expiring must also revert the +/-/confirm
        // states staged against it — the staging handlers only refresh on user
        // input, so the deadline would otherwise never reach the widgets.
        refreshWidgets();
        // Read once per frame and passed to the header, medallion, race card and stat cards so
        // they all agree. It runs after refreshWidgets, which may already have dropped an expired
        // projection.
        AdventureProfile p = profile();
        // Must run before the medallion and stat cards draw, since it advances shownXp, the sparks
        // and the dt-based motion they use.
        animateXp(p);

        // Blur the world behind, honoring the player's blur option.
        if (minecraft.options.getMenuBackgroundBlurriness() >= 1) {
            g.blurBeforeThisStratum();
        }
        // Covers the whole window, not the design panel, so it runs before the design transform is
        // pushed.
        g.fill(0, 0, this.width, this.height, Ui.alpha(0xB8_040609, fade));

        var pose = g.pose();
        pose.pushMatrix();
        applyDesignTransform(g);
        int mx = (int) Math.floor(dx(mouseX));
        int my = (int) Math.floor(dy(mouseY));
        Ui.panel(g, 0, 0, W, H, 7, 0xFF0E0C0A, 0xFF2A2621, 0xFF1C1915);
        header(g, p);
        portrait(g, mouseX, mouseY);
        pose.popMatrix();

        // The medallion, totals, race card, stat cards and hint go one stratum
        // above the panel, header and portrait.
        g.nextStratum();
        pose.pushMatrix();
        applyDesignTransform(g);
        medallion(g, p);
        totals(g);
        raceCard(g, p);
        for (AdventureStat stat : AdventureStat.VALUES) statCard(g, stat, p, mx, my);
        Ui.text(g, font, Component.translatable("gui.melnevex_adventure.shift_hint"), COL, H - 19, 0xFFA0937D);
        pose.popMatrix();
    }

    private void header(GuiGraphicsExtractor g, AdventureProfile p) {
        UiIcon.PERSON.drawScaled(g, 17, 14, 14f, 0xFFFFB319);
        Ui.eyebrow(g, font, Component.translatable("gui.melnevex_adventure.eyebrow").getString(), 30, 7, 0xFFFFB319);
        String name = minecraft.player == null ? "" : minecraft.player.getName().getString();
        // Player name followed by the rank title for the current level.
        Component rank = Component.translatable("gui.melnevex_adventure.rank." + rankTier(p.level()));
        g.text(font, Component.literal(name + "  ·  ").append(rank), 30, 17, 0xFFCDBFA5, false);

        // Points still free after staging. The chip pulses and turns gold only while this is
        // positive, and uses a singular key for exactly one point.
        int points = p.unspent() - pendingTotal();
        Component chip = points > 0
                ? Component.translatable(
                        points == 1 ? "gui.melnevex_adventure.chip_one" : "gui.melnevex_adventure.chip", points)
                : Component.translatable("gui.melnevex_adventure.chip_none");
        int cw = font.width(chip) + 22;
        // The chip is right-aligned 30 px from the panel edge, leaving room for the 16-px close
        // button at W − 24.
        int cx = W - 30 - cw;
        int cy = 7;
        if (points > 0) {
            float beat = Ui.pulse(1.8f);
            Ui.roundRect(g, cx, cy, cw, 14, 7, 0xFFC77F00);
            Ui.roundGradient(g, cx + 1, cy + 1, cw - 2, 12, 6, 0xFF3A2C12, 0xFF1C150A);
            UiIcon.STAR.drawScaled(g, cx + 10, cy + 7, 10f, Ui.mix(0xFFFFB319, 0xFFFFE0A0, beat));
            g.text(font, chip, cx + 17, cy + 3, 0xFFFFE0A0, false);
        } else {
            Ui.roundRect(g, cx, cy, cw, 14, 7, 0xFF3A342C);
            Ui.roundRect(g, cx + 1, cy + 1, cw - 2, 12, 6, 0xFF231F1B);
            UiIcon.STAR.drawScaled(g, cx + 10, cy + 7, 10f, 0xFFA0937D);
            g.text(font, chip, cx + 17, cy + 3, 0xFFA0937D, false);
        }
        Ui.rule(g, 10, 28, W - 20, Ui.alpha(0xFFFFB319, 0.55f));
    }

    private void portrait(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Ui.well(g, 12, 36, 132, 106, 5);
        if (minecraft.player != null) {
            // The model follows the mouse inside the well's screen-space
            // rectangle; the size has a floor so small GUI scales keep it visible.
            int x0 = Math.round(ox + (12 + 2) * scale);
            int y0 = Math.round(oy + (36 + 2) * scale);
            int x1 = Math.round(ox + (12 + 132 - 2) * scale);
            int y1 = Math.round(oy + 126 * scale);
            net.minecraft.client.gui.screens.inventory.InventoryScreen.extractEntityInInventoryFollowsMouse(
                    g,
                    x0,
                    y0,
                    x1,
                    y1,
                    Math.max(12, Math.round(34f * scale)),
                    0.0625f,
                    mouseX,
                    mouseY,
                    minecraft.player);
        }
    }

    // --- Level animation ------------------------------------------------------

    /** Eases the displayed XP toward the real profile, celebrates threshold
     *  crossings, and moves the sparks. */
    private void animateXp(AdventureProfile p) {
        // First call only: takes the real values as shown values so opening the screen neither
        // animates nor celebrates.
        if (shownXp < 0) {
            shownXp = p.xp();
            shownLevel = p.level();
            return;
        }
        double target = p.xp();
        double diff = target - shownXp;
        if (Math.abs(diff) < 0.5) {
            shownXp = target;
        } else {
            // Combines an exponential ease with a linear floor of 12 XP per second so small gaps
            // still close. For example, a 100 XP gap at dt = 0.05 moves 100·(1 − e^−0.16) ≈ 14.8
            // plus 0.6, so about 15.4 in that frame. Gaps under 0.5 snap to the target.
            shownXp += diff * (1 - Math.exp(-3.2 * dt))
                    + Math.signum(diff) * Math.min(Math.abs(diff), 12f * dt);
        }
        // Level comes from the eased XP, not the profile, so the celebration fires when the arc
        // visibly crosses a threshold. Crossing several levels in one frame fires one burst and
        // one sound.
        int level = AdventureLevels.levelFor((long) shownXp);
        if (level > shownLevel) {
            levelPopAt = System.nanoTime();
            burst(MED_X, MED_Y, 18, 0xFFFFB319);
            minecraft.getSoundManager()
                    .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                            net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                            1.1f + 0.02f * (level % 10), 0.8f));
        }
        // Also follows the level downward, which fires nothing, so a later climb celebrates again.
        shownLevel = level;
        // Walks the list backward so removing a dead spark does not skip the next one. Positive y
        // is down, so the 30/s² term pulls sparks down.
        for (int i = sparks.size() - 1; i >= 0; i--) {
            float[] s = sparks.get(i).s();
            s[0] += s[2] * dt;
            s[1] += s[3] * dt;
            s[3] += 30f * dt; // gravity
            s[4] -= dt;
            if (s[4] <= 0) sparks.remove(i);
        }
    }

    private void burst(float x, float y, int count, int color) {
        for (int i = 0; i < count; i++) {
            // Angles are spread evenly around the circle with up to 0.3 rad of random jitter.
            // Speeds are 40–90 with a 20-unit upward kick, and life is 0.6–1.0 s. Every third
            // spark uses the pale highlight color instead of the given one.
            double angle = 2 * Math.PI * i / count + Math.random() * 0.3;
            float speed = 40f + (float) Math.random() * 50f;
            sparks.add(new Spark(
                    new float[] {
                        x,
                        y,
                        (float) Math.cos(angle) * speed,
                        (float) Math.sin(angle) * speed - 20f,
                        0.6f + (float) Math.random() * 0.4f
                    },
                    i % 3 == 0 ? 0xFFFFE0A0 : color));
        }
    }

    // --- Level medallion ------------------------------------------------------

    private void medallion(GuiGraphicsExtractor g, AdventureProfile p) {
        // Uses the eased XP rather than the profile, so the number, arc and readout below move
        // together during the animation.
        long xp = (long) shownXp;
        int level = AdventureLevels.levelFor(xp);
        float progress = AdventureLevels.progress(xp);
        float pop = Ui.easeOutCubic(((System.nanoTime() - levelPopAt) / 1e9f) / 0.5f);
        // The number starts 22% larger at a level-up and eases back to normal size over 0.5 s.
        float popScale = 1f + 0.22f * (1f - pop);

        int unspent = p.unspent() - pendingTotal();
        // The outer rim pulses between two golds only while free points remain.
        Ui.disk(g, MED_X, MED_Y, 24, unspent > 0 ? Ui.mix(0xFFC77F00, 0xFFFFB319, Ui.pulse(1.8f)) : 0xFFC77F00);
        Ui.disk(g, MED_X, MED_Y, 23, 0xFF1C1915);
        Ui.ring(g, MED_X, MED_Y, 17.5f, 21f, 0xFF3A342C);

        // Progress arc from 12 o'clock.
        double start = -Math.PI / 2;
        if (progress > 0) {
            Ui.arc(g, MED_X, MED_Y, 17.5f, 21f, start, start + 2 * Math.PI * progress, 0xFFFFB319);
        }
        // Staged XP ghost: a pulsing arc up to where the preview would reach.
        int preview = previewLevels();
        if (preview > 0) {
            long gain = 0;
            long target = Math.min(AdventureLevels.maxXp(), p.xp() + gain);
            int targetLevel = AdventureLevels.levelFor(target);
            int ghost = Ui.alpha(0xFF8CF03C, 0.45f + 0.35f * Ui.pulse(0.9f));
            if (targetLevel > level) {
                // Crossing into the next level: complete this one's arc and
                // call out the level you'd reach.
                Ui.arc(g, MED_X, MED_Y, 17.5f, 21f,
                        start + 2 * Math.PI * progress, start + 2 * Math.PI, ghost);
                Component up = Component.literal("→ " + targetLevel);
                Ui.textOutlined(g, font, up, MED_X + 27, MED_Y - 4, 0xFF8CF03C, 0xC0000000);
            } else {
                float tp = AdventureLevels.progress(target);
                Ui.arc(g, MED_X, MED_Y, 17.5f, 21f,
                        start + 2 * Math.PI * progress, start + 2 * Math.PI * tp, ghost);
            }
        }

        // The level number, popping on level-up.
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(MED_X, MED_Y);
        pose.scale(popScale, popScale);
        Component num = Component.literal(Integer.toString(level));
        // Three-digit levels use a 1.5 scale so they fit inside the ring. The y offset −4·s + 1
        // centers the glyphs vertically, for example −7 at scale 2.
        float s = level >= 100 ? 1.5f : 2.0f;
        Ui.textScaledCentered(g, font, num, 0, -4 * s + 1, s, 0xFFFFE0A0, true);
        pose.popMatrix();

        for (Spark spark : sparks) {
            float[] st = spark.s();
            // Remaining life, clamped to 0..1, sets both the fade and the size. The 45° rotation
            // turns each square into a diamond from 2.0 units across each half down to 0.4.
            float life = Math.clamp(st[4], 0f, 1f);
            float size = 1.6f * life + 0.4f;
            pose.pushMatrix();
            pose.translate(st[0], st[1]);
            pose.rotate((float) (Math.PI / 4));
            Ui.fillF(g, -size, -size, size, size, Ui.alpha(spark.color(), life));
            pose.popMatrix();
        }

        // Below: the bar's exact numbers and the climb.
        Component xpLine = p.maxed()
                ? Component.translatable("gui.melnevex_adventure.xp_max")
                : Component.translatable(
                        "gui.melnevex_adventure.xp",
                        Ui.grouped(AdventureLevels.intoLevel(xp)),
                        Ui.grouped(AdventureLevels.spanOfLevel(xp)));
        Ui.textCentered(g, font, xpLine, MED_X, MED_Y + 28, 0xFFCDBFA5, false);
        if (!p.maxed()) {
            long left = AdventureLevels.totalForLevel(level + 1) - xp;
            Ui.textCentered(
                    g,
                    font,
                    Component.translatable("gui.melnevex_adventure.to_next", Ui.grouped(left), level + 1),
                    MED_X,
                    MED_Y + 39,
                    0xFFA0937D,
                    false);
        }
    }

    // --- Totals card ----------------------------------------------------------

    /** Compact readout of the player's current attribute totals, one per stat,
     * in three fixed columns. */
    private static final int[] TOTAL_COL = {16, 60, 104};

    /**
     * Nine entries in a 3x3 grid at the TOTAL_COL x positions, 13 px per row from y 208, inside
     * the well below the portrait.
     */
    private void totals(GuiGraphicsExtractor g) {
        Ui.well(g, 12, 202, 132, 44, 5);
        for (AdventureStat stat : AdventureStat.VALUES) {
            int i = stat.ordinal();
            int x = TOTAL_COL[i % 3];
            int y = 208 + (i / 3) * 13;
            AdventureIcons.stat(g, stat, x + 4, y + 3.5f, 9f, stat.color());
            g.text(font, totalValue(stat), x + 11, y, 0xFFF1E6D0, false);
        }
    }

    /** Index of the totals row under the cursor, or -1 (tooltip targeting). */
    private int totalAt(int mx, int my) {
        for (int i = 0; i < AdventureStat.COUNT; i++) {
            int x = TOTAL_COL[i % 3];
            int y = 208 + (i / 3) * 13;
            // Each hit box starts 2 px before and above the icon and is 44x12, matching the layout
            // in totals().
            if (mx >= x - 2 && mx < x + 42 && my >= y - 2 && my < y + 10) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows the player's live attribute values, not the profile's ranks. The switch covers every
     * stat, and with no player every entry reads "-".
     */
    private String totalValue(AdventureStat stat) {
        net.minecraft.client.player.LocalPlayer player = minecraft.player;
        if (player == null) return "-";
        return switch (stat) {
            case VITALITY -> trim(player.getMaxHealth());
            case DEFENSE -> trim(player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR));
            case TOUGHNESS -> trim(player.getAttributeValue(
                    net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS));
            case MIGHT -> trim(player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE));
            // Shown relative to 0.1 movement speed, so 0.1 reads "100%" and 0.13 reads "130%".
            // Industry and precision are plain ×100 percentages.
            case AGILITY -> Math.round(player.getAttributeValue(
                            net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)
                    / 0.1 * 100) + "%";
            case INDUSTRY -> Math.round(player.getAttributeValue(
                            net.minecraft.world.entity.ai.attributes.Attributes.BLOCK_BREAK_SPEED)
                    * 100) + "%";
            case FOCUS -> trim(player.getAttributeValue(
                    com.melnevex.adventure.rpg.AdventureAttributes.MAX_TUFT));
            case PRECISION -> Math.round(player.getAttributeValue(
                            com.melnevex.adventure.rpg.AdventureAttributes.CRIT_CHANCE)
                    * 100) + "%";
            case FORTUNE -> trim(player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.LUCK));
        };
    }

    /**
     * Values within 0.05 of a whole number print as integers, for example 20.04 → "20". Anything
     * else gets one decimal in the root locale, so the separator is always a dot, for example 4.5
     * → "4.5".
     */
    private static String trim(double v) {
        return Math.abs(v - Math.rint(v)) < 0.05
                ? Long.toString(Math.round(v))
                : String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    // --- Race card ------------------------------------------------------------

    private void raceCard(GuiGraphicsExtractor g, AdventureProfile p) {
        int x = COL;
        int y = 36;
        int w = COL_W;
        int h = 46;
        Race race = race();
        int color = race == null ? 0xFFFFB319 : race.color();

        // The frame is tinted 30% toward the race color, or toward gold with no race, so the card
        // matches the race button.
        Ui.roundRect(g, x, y, w, h, 5, Ui.mix(0xFF0E0C0A, color, 0.30f)); // colored frame
        Ui.roundGradient(g, x + 1, y + 1, w - 2, h - 2, 4, 0xFF2A2621, 0xFF231F1B);
        // The emblem badge, in the race's color.
        Ui.roundRect(g, x + 8, y + 8, 30, 30, 5, Ui.shade(color, 0.5f));
        Ui.roundGradient(g, x + 9, y + 9, 28, 28, 4, Ui.shade(color, 0.30f), Ui.shade(color, 0.13f));
        if (race != null) {
            AdventureIcons.rpg(g, AdventureIcons.Rpg.race(race), x + 23, y + 23, 20f, color);
        } else {
            UiIcon.PERSON.drawScaled(g, x + 23, y + 23, 16f, color);
        }
        Ui.eyebrow(g, font, Component.translatable("gui.melnevex_adventure.race.eyebrow").getString(), x + 46, y + 7, color);
        Component name = race == null
                ? Component.translatable("gui.melnevex_adventure.race.none")
                : Component.translatable(race.langKey());
        g.text(font, name, x + 46, y + 19, race == null ? 0xFFFFE0A0 : 0xFFF1E6D0, false);
        Component line = race == null
                ? Component.translatable("gui.melnevex_adventure.race.pick")
                : Component.translatable("gui.melnevex_adventure.xp_auto");
        g.text(font, line, x + 46, y + 31, 0xFFA0937D, false);
    }

    // --- Stat cards -----------------------------------------------------------

    // Rank title tier for a level; keys gui.melnevex_adventure.rank.<tier>.
    private static int rankTier(int level) {
        // Thresholds 5, 15, 30, 50, 75 and 100 give tiers 0 to 6. For example, level 42 gives tier
        // 3.
        if (level >= 100) return 6;
        if (level >= 75) return 5;
        if (level >= 50) return 4;
        if (level >= 30) return 3;
        if (level >= 15) return 2;
        if (level >= 5) return 1;
        return 0;
    }

    private void statCard(GuiGraphicsExtractor g, AdventureStat stat, AdventureProfile p, int mx, int my) {
        int i = stat.ordinal();
        int x = cardX(i);
        int y = cardY(i);
        int w = CARD_W;
        int h = CARD_H;
        int color = stat.color();
        // Hover here covers the whole card, buttons included, unlike the narrower tooltip area.
        boolean over = mx >= x && mx < x + w && my >= y && my < y + h;
        cardHover[i] = Ui.approach(cardHover[i], over ? 1f : 0f, 14f, dt);
        float hv = cardHover[i];

        int rank = p.rank(stat);
        int add = pending[i];
        // Rank after staging. The number, the effect line and the bar all preview this value, in
        // green while points are staged.
        int after = rank + add;
        Ui.roundRect(
                g,
                x,
                y,
                w,
                h,
                5,
                Ui.mix(0xFF0E0C0A, color, 0.12f + 0.5f * hv + (add > 0 ? 0.30f : 0f))); // pending → brighter
        Ui.roundGradient(g, x + 1, y + 1, w - 2, h - 2, 4, Ui.mix(0xFF2A2621, color, 0.04f + 0.05f * hv), 0xFF231F1B);

        // Emblem badge in the stat's color, icon inside.
        Ui.roundRect(g, x + 6, y + 6, 22, 22, 4, Ui.shade(color, 0.55f));
        Ui.roundGradient(g, x + 7, y + 7, 20, 20, 3, Ui.shade(color, 0.32f), Ui.shade(color, 0.15f));
        AdventureIcons.stat(g, stat, x + 17, y + 17, 16f, Ui.shade(color, 1.10f + 0.15f * hv));

        // Name + rank, then this rank's concrete effect in its own line so long
        // effect strings never collide with the rank numbers. Keys:
        // gui.melnevex_adventure.<id> / .desc / .effect.
        net.minecraft.network.chat.MutableComponent rankText =
                Component.literal(Integer.toString(after)).withColor(add > 0 ? 0xFF9BE34A : 0xFFCDBFA5);
        rankText.append(Component.literal("/" + stat.maxRank()).withColor(0xFFA0937D));
        Ui.textRight(g, font, rankText, x + w - 4, y + 6, 0xFFFFFFFF, false);
        // Space left for the name after the 33-px badge column, a 4-px tail inset and the rank
        // text, which works out to 80 px minus the rank text width. A 20-px rank text leaves 60 px
        // before Ui.clip cuts the name.
        int nameRoom = (w - 33) - 4 - font.width(rankText) - 2 + 1; // badge, gap, tail inset
        g.text(
                font,
                Ui.clip(font, Component.translatable(stat.langKey()).getString(), nameRoom),
                x + 33,
                y + 6,
                0xFFF1E6D0,
                false);
        String effect = Component.translatable(stat.langKey() + ".effect", stat.format(after))
                .getString();
        Ui.ticker(
                g,
                font,
                effect,
                x + 33,
                y + 17,
                w - 33 - 5,
                add > 0 ? 0xFF9BE34A : after > 0 ? 0xFFCDBFA5 : 0xFFA0937D);

        // Rank bar: current fill solid, pending gains pulse, 5-point ticks.
        int bx = x + 33;
        int by = y + 30;
        // A 41-px bar that stops before the +/- buttons. Rank 5 of 20 fills round(10.25) = 10 px.
        // With 3 staged, after = 8 gives round(16.4) = 16, so px 10–16 pulse as the pending part.
        int bw = w - 33 - 44;
        int bh = 4;
        Ui.roundRect(g, bx - 1, by - 1, bw + 2, bh + 2, 2, 0xFF3A342C);
        g.fill(bx, by, bx + bw, by + bh, 0xFF15130F);
        int fw = Math.round((float) bw * rank / stat.maxRank());
        int pw = Math.round((float) bw * after / stat.maxRank());
        if (pw > fw) {
            g.fill(bx + fw, by, bx + pw, by + bh, Ui.mix(color, 0xFFFFFFFF, 0.25f + 0.35f * Ui.pulse(0.9f)));
        }
        if (fw > 0) {
            g.fill(bx, by, bx + fw, by + bh, color);
            g.fill(bx, by + bh - 1, bx + fw, by + bh, Ui.shade(color, 0.70f));
        }
        // Dark ticks every 5 ranks strictly below the cap, so a cap of 20 gets ticks at 5, 10 and
        // 15 and none at the full end.
        for (int r = 5; r < stat.maxRank(); r += 5) {
            int tx = bx + Math.round((float) bw * r / stat.maxRank());
            g.fill(tx, by, tx + 1, by + bh, 0x70000000);
        }
    }

    // --- Tooltips -------------------------------------------------------------

    private void tooltip(GuiGraphicsExtractor g, int mx, int my) {
        // The checks below run in order and a later match replaces an earlier one. The medallion
        // wins over the race card, the race card over the totals, and the totals over the stat
        // cards. With no match, no tooltip is drawn.
        List<Component> lines = null;
        int accent = 0xFFFFB319;
        AdventureProfile p = profile(); // optimistic projection, so hover matches what the card shows
        for (AdventureStat stat : AdventureStat.VALUES) {
            int i = stat.ordinal();
            int x = cardX(i);
            int y = cardY(i);
            // The card's right edge holds the +/- buttons, so it is left out
            // of the hover area.
            if (mx >= x && mx < x + CARD_W - 42 && my >= y && my < y + CARD_H) {
                lines = List.of(
                        Component.translatable(stat.langKey()).withColor(stat.color()),
                        Component.translatable(stat.langKey() + ".desc"),
                        Component.translatable(
                                        "gui.melnevex_adventure.rank_line",
                                        p.rank(stat),
                                        stat.maxRank(),
                                        stat.format(1))
                                .withColor(0xFFA0937D));
                accent = stat.color();
            }
        }
        int total = totalAt(mx, my);
        if (total >= 0) {
            AdventureStat stat = AdventureStat.VALUES[total];
            lines = List.of(
                    Component.translatable("gui.melnevex_adventure.total." + stat.id()).withColor(stat.color()),
                    Component.translatable("gui.melnevex_adventure.total.hint").withColor(0xFFA0937D));
            accent = stat.color();
        }
        // Targets only the left 150 px of the race card, across its full 46-px height.
        if (mx >= COL && mx < COL + 150 && my >= 36 && my < 82) {
            Race race = race();
            lines = race == null
                    ? List.of(
                            Component.translatable("gui.melnevex_adventure.race.none").withColor(0xFFFFB319),
                            Component.translatable("gui.melnevex_adventure.race.pick_tip"))
                    : List.of(
                            Component.translatable(race.langKey()).withColor(race.color()),
                            Component.translatable(race.langKey() + ".passive"),
                            Component.translatable("gui.melnevex_adventure.xp_auto.tip")
                                    .withColor(0xFFA0937D));
            accent = race == null ? 0xFFFFB319 : race.color();
        }
        // A circle of radius 24, the size of the medallion's outer disk. This entry keeps the
        // default gold accent.
        if (Math.hypot(mx - MED_X, my - MED_Y) <= 24) {
            lines = List.of(
                    Component.translatable("gui.melnevex_adventure.level.title", p.level())
                            .withColor(0xFFFFB319),
                    Component.translatable(
                            "gui.melnevex_adventure.level.tip1",
                            Integer.valueOf(p.earned()),
                            Integer.valueOf(p.spent())),
                    Component.translatable("gui.melnevex_adventure.level.tip2")
                            .withColor(0xFFA0937D));
        }
        if (lines != null) {
            // W and H are passed so the tooltip is placed within the design panel rather than the
            // full window.
            UiTooltip.draw(g, font, lines, mx, my, accent, W, H);
        }
    }

    @Override
    public void onClose() {
        // Goes back to whatever screen opened this one instead of closing to the game.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game is not paused while this screen is open.
        return false;
    }
}
