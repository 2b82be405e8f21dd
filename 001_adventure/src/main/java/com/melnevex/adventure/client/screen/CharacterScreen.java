package com.melnevex.adventure.client.screen;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.progression.LevelGrowth;
import com.melnevex.adventure.progression.StatAttributes;
import com.melnevex.adventure.rpg.AdventureAttributes;
import com.melnevex.adventure.rpg.Race;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiIcon;
import com.melnevex.core.client.ui.UiTooltip;
import com.melnevex.core.resist.CoreResist;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistMath;
import com.melnevex.core.resist.ResistRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The character screen: level medallion, race card, and a page of stat or resistance cards on which
 * unspent points are queued and then bought in one packet.
 *
 * <p>The card is drawn in a fixed 530×252 design space and scaled to fit the window, never above
 * 1:1. Mouse input is mapped back into that space before the base class dispatches it, so the
 * widgets keep their design-space positions.</p>
 *
 * <p>Animations run off a real-time delta clock. Holding shift moves five points at a time.</p>
 */
public final class CharacterScreen extends Screen {
  private static final int W = 530, H = 252;

  /** Right column: left edge and width of the race card and the card grid. */
  private static final int COL = 152, COL_W = 366;
  private static final int CARD_W = 118, CARD_H = 40;

  private static final AdventureStat[] STATS = AdventureStat.stats();
  private static final AdventureStat[] RESISTANCES = AdventureStat.resistances();
  /** The shared cap every resistance bar is drawn against. */
  private static final double BAR_MAX = 100;

  /** Width of each tab button. */
  private static final int TAB_W = 74;

  /** The tab survives the screen closing, so it returns to the page it was on. */
  private static Tab lastTab = Tab.STATS;

  private enum Tab { STATS, RESISTANCES }

  private final Screen parent;
  private Tab tab = lastTab;
  private UiButton statsTab, resistTab;
  /** Points queued on the screen but not yet sent; Confirm buys them all. */
  private final int[] pending = new int[AdventureStat.COUNT];
  private final UiButton[] plus = new UiButton[AdventureStat.COUNT];
  private final UiButton[] minus = new UiButton[AdventureStat.COUNT];
  private final float[] cardHover = new float[AdventureStat.COUNT];
  private UiButton raceButton, reset, confirm;

  /** Design-to-screen scale and offset. */
  private float scale = 1, ox, oy;
  /** Set on the first init only, so a resize does not replay the opening slide. */
  private long opened;
  /** nanoTime of the last extracted frame, for the real-time delta. */
  private long lastFrame;
  /** nanoTime the level last rose, for the number's pop. */
  private long levelPopAt;
  /**
   * The profile we just sent, shown until the synced profile matches it or the deadline below
   * passes.
   */
  private AdventureProfile optimistic;
  /** nanoTime after which the optimistic profile is abandoned for whatever the server says. */
  private long optimisticUntil;

  /** Displayed xp and level, eased toward the synced profile. */
  private double shownXp = -1;
  private int shownLevel = -1;
  /** Particles spawned at the ring when the level goes up. */
  private final List<Spark> sparks = new ArrayList<>();
  private float dt;

  private record Spark(float[] p /* x,y,vx,vy,life */, int color) {}

  public CharacterScreen(Screen parent) {
    super(Component.translatable("gui.melnevex_adventure.character"));
    this.parent = parent;
  }

  /** Open onto the resistance page. */
  public CharacterScreen showResistances() {
    tab = Tab.RESISTANCES;
    return this;
  }

  @Override
  protected void init() {
    // opened stays non-zero after the first init, so reopening the screen through a resize keeps
    // the slide and fade timings already in progress.
    if (opened == 0) {
      opened = System.nanoTime();
    }

    // Fit the whole card, never above 1:1.
    scale = Math.min(1f, Math.min((width - 8) / (float) W, (height - 8) / (float) H));
    ox = (width - W * scale) / 2f;
    oy = (height - H * scale) / 2f;

    // init runs again on every resize, so the old widgets are cleared before they are rebuilt at
    // the new layout.
    clearWidgets();

    // Close, in the top-right corner.
    addRenderableWidget(new UiButton(W - 24, 6, 16, 16, Component.empty(), UiButton.Style.GHOST, () -> 0xFFCDBFA5,
        this::onClose).icon(UiIcon.CROSS, 10));

    // Right column top: the race. Active race colors; the button says what it will do.
    int by = 50;
    int bx = W - 20;
    raceButton = addRenderableWidget(new UiButton(bx - 72, by, 72, 18,
        Component.translatable("gui.melnevex_adventure.open_race"), UiButton.Style.PRIMARY,
        () -> race() == null ? 0xFFFFB319 : race().color(), () -> minecraft.gui.setScreen(new RaceScreen(this))));

    // Stats / Resistances tabs, side by side in the header row.
    int tabX = 189;
    statsTab = addRenderableWidget(new UiButton(tabX, 7, TAB_W, 15,
        Component.translatable("gui.melnevex_adventure.tab.stats"), UiButton.Style.SECONDARY, () -> 0xFFFFB319,
        () -> show(Tab.STATS)).selected(() -> tab == Tab.STATS));
    resistTab = addRenderableWidget(new UiButton(tabX + TAB_W + 4, 7, TAB_W, 15,
        Component.translatable("gui.melnevex_adventure.tab.resistances"), UiButton.Style.SECONDARY, () -> 0xFFFFB319,
        () -> show(Tab.RESISTANCES)).selected(() -> tab == Tab.RESISTANCES));

    // Per-card +/- buttons at each card's bottom-right; refreshWidgets shows them only for buyable
    // stats on the open tab.
    for (AdventureStat stat : AdventureStat.VALUES) {
      int i = stat.ordinal();
      // Each card is placed by its slot within its own tab's group, so stats and resistances reuse
      // the same grid positions and are told apart only by visibility.
      int cx = cardX(slot(stat)), cy = cardY(slot(stat));
      // Painted in the stat's own color.
      minus[i] = addRenderableWidget(new UiButton(cx + CARD_W - 40, cy + 25, 17, 13, Component.empty(),
          UiButton.Style.GHOST, stat::color, () -> adjust(stat, -1))
          .icon(UiIcon.MINUS, 9));
      plus[i] = addRenderableWidget(new UiButton(cx + CARD_W - 21, cy + 25, 17, 13, Component.empty(),
          UiButton.Style.GHOST, stat::color, () -> adjust(stat, 1))
          .icon(UiIcon.PLUS, 9));
    }

    // Reset and Confirm share the row at the bottom of the card grid: both move points.
    int ry = 228;
    reset = addRenderableWidget(new UiButton(COL + COL_W - 146, ry, 58, 18,
        Component.translatable("gui.melnevex_adventure.reset"), UiButton.Style.SECONDARY, () -> 0xFFCDBFA5,
        () -> Arrays.fill(pending, 0)));
    confirm = addRenderableWidget(new UiButton(COL + COL_W - 84, ry, 84, 18,
        Component.translatable("gui.melnevex_adventure.confirm"), UiButton.Style.PRIMARY, () -> 0xFFFFB319,
        this::confirm));
    refreshWidgets();
  }

  /** Card layout, one source of truth shared by init() and rendering. */
  private static int cardX(int i) {
    return COL + (i % 3) * (CARD_W + 6);
  }

  private static int cardY(int i) {
    return 90 + (i / 3) * (CARD_H + 6);
  }

  /** A stat's place in the column that shows it, so either tab packs its cards to the top-left. */
  private static int slot(AdventureStat stat) {
    AdventureStat[] group = stat.resistance() ? RESISTANCES : STATS;
    for (int i = 0; i < group.length; i++) {
      if (group[i] == stat) return i;
    }
    // A stat found in neither group falls back to slot 0 and would overlap the first card.
    return 0;
  }

  /** Resistances share the card grid with stats; each tab shows only its own page. */
  private boolean shown(AdventureStat stat) {
    return stat.resistance() == (tab == Tab.RESISTANCES);
  }

  private AdventureStat[] tabStats() {
    return tab == Tab.RESISTANCES ? RESISTANCES : STATS;
  }

  private void show(Tab next) {
    lastTab = next;
    tab = next;
    refreshWidgets();
  }

  private Race race() {
    return minecraft.player == null ? null
        : minecraft.player.getExistingData(RpgData.RPG).map(RpgState::raceOrNull).orElse(null);
  }

  /** Synced, but optimistic about points we just spent until it catches up. */
  private AdventureProfile profile() {
    AdventureProfile synced = minecraft.player == null
        ? AdventureProfile.NEW
        : AdventureData.peek(minecraft.player).orElse(AdventureProfile.NEW);
    // The optimistic profile is dropped on the first frame the synced profile equals it, or once
    // the deadline passes, so a refused spend still falls back to the server's state after at most
    // three seconds.
    if (optimistic != null && (synced.equals(optimistic) || System.nanoTime() > optimisticUntil)) {
      optimistic = null;
    }
    return optimistic != null ? optimistic : synced;
  }

  private int pendingTotal() {
    return Arrays.stream(pending).sum();
  }

  /** Buttons track the profile, so this runs every frame as well as after each change. */
  private void refreshWidgets() {
    AdventureProfile p = profile();
    int free = p.unspent() - pendingTotal();
    for (AdventureStat stat : AdventureStat.VALUES) {
      int i = stat.ordinal();
      // Only buyable stats on the open tab get +/- buttons.
      boolean visible = shown(stat) && stat.buyable();
      minus[i].visible = visible;
      plus[i].visible = visible;
      // Plus needs a free point and room below the cap, counting what is already pending on this
      // stat.
      plus[i].active = visible && free > 0 && p.rank(stat) + pending[i] < stat.maxRank();
      minus[i].active = visible && pending[i] > 0;
    }
    int total = pendingTotal();
    reset.active = total > 0;
    confirm.active = total > 0;
    confirm.setMessage(total > 0
        ? Component.translatable("gui.melnevex_adventure.confirm_n", total)
        : Component.translatable("gui.melnevex_adventure.confirm"));
    // The button opens the race screen in both cases; the label says what it will do.
    raceButton.setMessage(Component.translatable(race() == null
        ? "gui.melnevex_adventure.choose_race" : "gui.melnevex_adventure.open_race"));
  }

  /** Queue {@code direction} ranks (5 with shift held) — nothing is sent until Confirm. */
  private void adjust(AdventureStat stat, int direction) {
    int i = stat.ordinal();
    int step = minecraft.hasShiftDown() ? 5 : 1;
    AdventureProfile p = profile();
    if (direction > 0) {
      // Never pend more ranks than the unspent points can actually buy.
      int room = Math.min(p.unspent() - pendingTotal(), stat.maxRank() - p.rank(stat) - pending[i]);
      // A shift step of 5 is cut to the room, and negative room counts as zero, so a queue never
      // grows past what can be bought.
      pending[i] += Math.max(0, Math.min(step, room));
    } else {
      // Removing ranks clamps at zero, so a shift step on 2 pending leaves 0, not -3.
      pending[i] = Math.max(0, pending[i] - step);
    }
    refreshWidgets();
  }

  /** Spend every queued point in one packet. */
  private void confirm() {
    // spend() validates the whole queue against the current profile; when it returns empty, the
    // queue is discarded and nothing is sent.
    Optional<AdventureProfile> next = profile().spend(pending);
    if (next.isEmpty()) {
      Arrays.fill(pending, 0);
      return;
    }
    // The packet carries one entry per stat in ordinal order, zeros included, so the server gets
    // the whole pending array in a single message.
    ClientPacketDistributor.sendToServer(new AdventureNetwork.SpendPoints(Arrays.stream(pending).boxed().toList()));
    optimistic = next.get();
    // Show the local result for up to three seconds while the sync catches up.
    optimisticUntil = System.nanoTime() + 3_000_000_000L;
    Arrays.fill(pending, 0);
    minecraft.getSoundManager().play(
        SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f, 1.0f));
    refreshWidgets();
  }

  /** Levels a queued spend would add to the medallion preview; none at present. */
  private int previewLevels() {
    return 0;
  }

  // ---- coordinate mapping --------------------------------------------------------------------

  private double dx(double x) {
    return (x - ox) / scale;
  }

  private double dy(double y) {
    return (y - oy) / scale;
  }

  private MouseButtonEvent toDesign(MouseButtonEvent e) {
    // Screen coordinates become design coordinates by undoing the offset and then the scale. The
    // slide-in offset is not undone, so clicks during the first 0.3 s can land up to 10 units off.
    return new MouseButtonEvent(dx(e.x()), dy(e.y()), e.buttonInfo());
  }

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
    // Drag deltas are distances, not positions, so they are only divided by the scale and not
    // shifted by the offset.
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

  // ---- rendering -----------------------------------------------------------------------------

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
    // Widgets and tooltips are drawn in design space, with the mouse mapped into it.
    var pose = g.pose();
    pose.pushMatrix();
    applyDesignTransform(g);
    // Floor rather than a cast, so negative design coordinates left of or above the card do not
    // round toward zero into column or row 0.
    int mx = (int) Math.floor(dx(mouseX)), my = (int) Math.floor(dy(mouseY));
    super.extractRenderState(g, mx, my, a);
    // Tooltips go on a later stratum so they draw over the widgets.
    g.nextStratum();
    tooltip(g, mx, my);
    pose.popMatrix();
  }

  /** Maps the design space onto the screen, with a short slide-in after opening. */
  private void applyDesignTransform(GuiGraphicsExtractor g) {
    float age = (System.nanoTime() - opened) / 1e9f;
    // The slide starts 10 design units low and eases to 0 over 0.3 s.
    float slide = (1 - Ui.easeOutCubic(age / 0.3f)) * 10;
    g.pose().translate(ox, oy + slide);
    g.pose().scale(scale, scale);
  }

  @Override
  public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
    long now = System.nanoTime();
    // The first frame gets a zero delta, and later deltas cap at 0.1 s, so a stall or a return
    // from another screen cannot throw animations or sparks forward in one step.
    dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1e9f);
    lastFrame = now;
    float fade = Ui.easeOutCubic(((now - opened) / 1e9f) / 0.2f);

    // The refresh runs before any drawing, so widget states match the profile this frame draws.
    refreshWidgets();
    AdventureProfile p = profile();
    animateXp(p);
    if (minecraft.options.getMenuBackgroundBlurriness() >= 1) {
      g.blurBeforeThisStratum();
    }
    g.fill(0, 0, width, height, Ui.alpha(0xB8040609, fade));
    var pose = g.pose();
    pose.pushMatrix();
    applyDesignTransform(g);
    int mx = (int) Math.floor(dx(mouseX)), my = (int) Math.floor(dy(mouseY));

    Ui.panel(g, 0, 0, W, H, 7, 0xFF0E0C0A, 0xFF2A2621, 0xFF1C1915);
    header(g, p);
    // portrait is called inside the design transform but takes the raw screen mouse, because the
    // entity is drawn in screen pixels.
    portrait(g, mouseX, mouseY);
    pose.popMatrix();
    // The panel and the portrait are on one stratum and everything after is on the next, so the
    // medallion, cards and text draw over the entity.
    g.nextStratum();
    pose.pushMatrix();
    applyDesignTransform(g);
    medallion(g, p);
    totals(g);
    raceCard(g, p);
    if (tab == Tab.RESISTANCES) {
      for (AdventureStat stat : RESISTANCES) {
        resistCard(g, stat, p, mx, my);
      }
      // The grid's first free slot explains resistances once for the whole page.
      resistLegend(g, RESISTANCES.length);
    } else {
      for (AdventureStat stat : STATS) {
        statCard(g, stat, p, mx, my);
      }
    }
    Ui.text(g, font, Component.translatable("gui.melnevex_adventure.shift_hint"),
        COL, 233, 0xFFA0937D);
    pose.popMatrix();
  }

  /**
   * The heading: name and rank on the left, the unspent-points chip on the right, pulsing while
   * points are waiting.
   */
  private void header(GuiGraphicsExtractor g, AdventureProfile p) {
    UiIcon.PERSON.drawScaled(g, 17, 14, 14, 0xFFFFB319);
    Ui.eyebrow(g, font, Component.translatable("gui.melnevex_adventure.eyebrow").getString(), 30, 7, 0xFFFFB319);
    // Name and rank on one line below the eyebrow.
    String name = minecraft.player == null ? "" : minecraft.player.getName().getString();
    Component rank = Component.translatable("gui.melnevex_adventure.rank." + rankTier(p.level()));
    String line = name + "  ·  " + rank.getString();
    g.text(font, Ui.clip(font, line, 153), 30, 17, 0xFFCDBFA5, false);

    int points = p.unspent() - pendingTotal();
    Component chip = points > 0
        ? Component.translatable(points == 1 ? "gui.melnevex_adventure.chip_one" : "gui.melnevex_adventure.chip", points)
        : Component.translatable("gui.melnevex_adventure.chip_none");
    int cw = font.width(chip) + 22;
    int cx = W - 12 - 18 - cw, cy = 7;
    if (points > 0) {
      // The star pulses by recolouring while points are waiting.
      float beat = Ui.pulse(1.8f);
      Ui.roundRect(g, cx, cy, cw, 14, 7, 0xFFC77F00);
      Ui.roundGradient(g, cx + 1, cy + 1, cw - 2, 12, 6, 0xFF3A2C12, 0xFF1C150A);
      UiIcon.STAR.drawScaled(g, cx + 10, cy + 7, 10, Ui.mix(0xFFFFB319, 0xFFFFE0A0, beat));
      g.text(font, chip, cx + 17, cy + 3, 0xFFFFE0A0, false);
    } else {
      Ui.roundRect(g, cx, cy, cw, 14, 7, 0xFF3A342C);
      Ui.roundRect(g, cx + 1, cy + 1, cw - 2, 12, 6, 0xFF231F1B);
      UiIcon.STAR.drawScaled(g, cx + 10, cy + 7, 10, 0xFFA0937D);
      g.text(font, chip, cx + 17, cy + 3, 0xFFA0937D, false);
    }
    Ui.rule(g, 10, 28, W - 20, Ui.alpha(0xFFFFB319, 0.55f));
  }

  /** The player entity, posed in the well and following the mouse. */
  private void portrait(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    Ui.well(g, 12, 36, 132, 106, 5);
    if (minecraft.player != null) {
      // The entity renders in screen pixels, so map the well's bounds out of design space.
      int x0 = Math.round(ox + 14 * scale), y0 = Math.round(oy + 38 * scale);
      int x1 = Math.round(ox + 142 * scale), y1 = Math.round(oy + 126 * scale);
      InventoryScreen.extractEntityInInventoryFollowsMouse(g, x0, y0, x1, y1,
          Math.max(12, Math.round(34 * scale)), 0.0625f, mouseX, mouseY, minecraft.player);
    }
  }

  // ---- the level ring ------------------------------------------------------------------------

  /**
   * Ease the displayed xp toward the synced value, fire the "level up" burst when the shown level
   * rises, and advance the particles.
   */
  private void animateXp(AdventureProfile p) {
    // A negative shownXp means this is the first frame. The display snaps to the profile without a
    // burst, so opening the screen never plays a level-up.
    if (shownXp < 0) {
      shownXp = p.xp();
      shownLevel = p.level();
      return;
    }
    double diff = p.xp() - shownXp;
    // Within half a point the display snaps to the target, so the easing ends exactly on it.
    if (Math.abs(diff) < 0.5) {
      shownXp = p.xp();
    } else {
      // Exponential approach plus a small constant speed so the tail does not crawl.
      shownXp += diff * (1 - Math.exp(-3.2 * dt)) + Math.signum(diff) * Math.min(Math.abs(diff), 12 * dt);
    }

    int level = AdventureLevels.levelFor((long) shownXp);
    // Any rise in the shown level fires one burst, even when several levels are crossed in one
    // frame. A falling xp only lowers shownLevel, with no effect.
    if (level > shownLevel) {
      levelPopAt = System.nanoTime();
      burst(MED_X, MED_Y, 18, 0xFFFFB319);
      minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
          SoundEvents.AMETHYST_BLOCK_CHIME, 1.1f + 0.02f * (level % 10), 0.8f));
    }
    shownLevel = level;

    // Simple ballistic particles: gravity out of the ring, fade as the life runs down.
    for (int i = sparks.size() - 1; i >= 0; i--) {
      float[] s = sparks.get(i).p();
      s[0] += s[2] * dt;
      s[1] += s[3] * dt;
      // A positive y velocity points down on screen, so adding 30·dt per frame pulls sparks
      // downward.
      s[3] += 30 * dt;
      s[4] -= dt;
      if (s[4] <= 0) {
        sparks.remove(i);
      }
    }
  }

  private void burst(float x, float y, int count, int color) {
    for (int i = 0; i < count; i++) {
      // The particles are spread evenly around the circle with up to 0.3 rad of jitter. The extra
      // -20 on vy lifts each spark before gravity takes over.
      double angle = 2 * Math.PI * i / count + Math.random() * 0.3;
      float speed = 40 + (float) Math.random() * 50;
      sparks.add(new Spark(new float[]{x, y, (float) Math.cos(angle) * speed,
          (float) Math.sin(angle) * speed - 20, 0.6f + (float) Math.random() * 0.4f},
          i % 3 == 0 ? 0xFFFFE0A0 : color));
    }
  }

  /** Center of the level medallion. */
  private static final int MED_X = 78, MED_Y = 150;

  private void medallion(GuiGraphicsExtractor g, AdventureProfile p) {
    // The medallion is drawn from the eased xp, not the profile, so the ring, the number and the
    // xp text animate together.
    long xp = (long) shownXp;
    int level = AdventureLevels.levelFor(xp);
    float progress = AdventureLevels.progress(xp);
    // levelPopAt is zero until the first level-up, so the pop has already finished and the number
    // stays at scale 1.
    float pop = Ui.easeOutCubic(((System.nanoTime() - levelPopAt) / 1e9f) / 0.5f);
    float popScale = 1 + 0.22f * (1 - pop);

    float x = MED_X, y = MED_Y, outer = 24, inner = 17.5f;
    boolean unspent = p.unspent() - pendingTotal() > 0;

    // Backing disc: pulsing edge while points await, soft fill always, and the ring's track.
    Ui.disk(g, x, y, outer, unspent ? Ui.mix(0xFFC77F00, 0xFFFFB319, Ui.pulse(1.8f)) : 0xFFC77F00);
    Ui.disk(g, x, y, outer - 1, 0xFF1C1915);
    Ui.ring(g, x, y, inner, inner + 3.5f, 0xFF3A342C);

    // The level ring, starting at 12 o'clock.
    double start = -Math.PI / 2, end = start + 2 * Math.PI * progress;
    if (progress > 0) {
      Ui.arc(g, x, y, inner, inner + 3.5f, start, end, 0xFFFFB319);
    }

    // Ghost arc for a previewed gain, ending where it would land.
    int preview = previewLevels();
    if (preview > 0) {
      // The gain is fixed at 0, and previewLevels always returns 0, so this ghost branch never
      // draws at present.
      long gain = 0;
      long target = Math.min(AdventureLevels.maxXp(), p.xp() + gain);
      int targetLevel = AdventureLevels.levelFor(target);
      int ghost = Ui.alpha(0xFF8CF03C, 0.45f + 0.35f * Ui.pulse(0.9f));
      if (targetLevel > level) {
        // Crosses a level boundary: fill the track to the end and label what it turns into.
        Ui.arc(g, x, y, inner, inner + 3.5f, start + 2 * Math.PI * progress, start + 2 * Math.PI, ghost);
        Component up = Component.literal("→ " + targetLevel);
        Ui.textOutlined(g, font, up, (int) x + 27, (int) y - 4, 0xFF8CF03C, 0xC0000000);
      } else {
        float tp = AdventureLevels.progress(target);
        Ui.arc(g, x, y, inner, inner + 3.5f, start + 2 * Math.PI * progress, start + 2 * Math.PI * tp, ghost);
      }
    }

    // The big number, scaled from the medallion's center.
    var pose = g.pose();
    pose.pushMatrix();
    pose.translate(x, y);
    pose.scale(popScale, popScale);
    Component number = Component.literal(Integer.toString(level));
    float s = level >= 100 ? 1.5f : 2f;   // three digits outgrow the disc otherwise
    Ui.textScaledCentered(g, font, number, 0, -4 * s + 1, s, 0xFFFFE0A0, true);
    pose.popMatrix();

    for (Spark spark : sparks) {
      float[] sp = spark.p();
      // Life starts between 0.6 and 1.0 and is clamped to [0, 1], so the size shrinks from about 2
      // to 0.4 while the alpha fades.
      float life = Math.clamp(sp[4], 0, 1);
      float size = 1.6f * life + 0.4f;
      pose.pushMatrix();
      pose.translate(sp[0], sp[1]);
      pose.rotate((float) (Math.PI / 4));
      Ui.fillF(g, -size, -size, size, size, Ui.alpha(spark.color(), life));
      pose.popMatrix();
    }

    Component xpLine = p.maxed()
        ? Component.translatable("gui.melnevex_adventure.xp_max")
        : Component.translatable("gui.melnevex_adventure.xp",
            Ui.grouped(AdventureLevels.intoLevel(xp)), Ui.grouped(AdventureLevels.spanOfLevel(xp)));
    Ui.textCentered(g, font, xpLine, MED_X, 178, 0xFFCDBFA5, false);
    if (!p.maxed()) {
      // The remaining xp is counted from the eased value, so it counts down with the ring rather
      // than jumping.
      long left = AdventureLevels.totalForLevel(level + 1) - xp;
      Ui.textCentered(g, font,
          Component.translatable("gui.melnevex_adventure.to_next", Ui.grouped(left), level + 1),
          MED_X, 189, 0xFFA0937D, false);
    }
  }

  /** Left edges of the three columns of totals. */
  private static final int[] TOTAL_COL = {16, 60, 104};

  /** Live attribute totals for the open tab, three per row. */
  private void totals(GuiGraphicsExtractor g) {
    Ui.well(g, 12, 202, 132, 44, 5);
    AdventureStat[] shown = tabStats();
    for (int i = 0; i < shown.length; i++) {
      AdventureStat stat = shown[i];
      // The totals sit in three columns of 13-unit rows. totalAt repeats this layout for hit
      // testing, so the two must change together.
      int x = TOTAL_COL[i % 3], y = 208 + (i / 3) * 13;
      AdventureIcons.stat(g, stat, x + 4, y + 3.5f, 9, stat.color());
      g.text(font, totalValue(stat), x + 11, y, 0xFFF1E6D0, false);
    }
  }

  /** Index of the total under the point, or -1. */
  private int totalAt(int mx, int my) {
    for (int i = 0; i < tabStats().length; i++) {
      int x = TOTAL_COL[i % 3], y = 208 + (i / 3) * 13;
      // The hit box is 44 by 12, starting 2 units above and to the left of each total.
      if (mx >= x - 2 && mx < x + 42 && my >= y - 2 && my < y + 10) {
        return i;
      }
    }
    return -1;
  }

  /** What the player actually has right now, read from the live attributes. */
  private String totalValue(AdventureStat stat) {
    var player = minecraft.player;
    if (player == null) {
      return "-";
    }
    return switch (stat) {
      case VITALITY -> trim(player.getMaxHealth());
      case DEFENSE -> trim(player.getAttributeValue(Attributes.ARMOR));
      case TOUGHNESS -> trim(player.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
      case MIGHT -> trim(player.getAttributeValue(Attributes.ATTACK_DAMAGE));
      // Movement speed is shown as a percent of 0.10, so a speed of 0.13 reads as 130%.
      case AGILITY -> Math.round(player.getAttributeValue(Attributes.MOVEMENT_SPEED) / 0.10 * 100) + "%";
      // Break speed is a multiplier, so 1.0 reads as 100%.
      case INDUSTRY -> Math.round(player.getAttributeValue(Attributes.BLOCK_BREAK_SPEED) * 100) + "%";
      case FOCUS -> trim(player.getAttributeValue(AdventureAttributes.MAX_TUFT));
      case PRECISION -> Math.round(player.getAttributeValue(AdventureAttributes.CRIT_CHANCE) * 100) + "%";
      case FORTUNE -> trim(player.getAttributeValue(Attributes.LUCK));
      // Every stat not named above is read as a resistance attribute, which returns 0 when there
      // is no matching kind.
      default -> trim(resistValue(stat));
    };
  }

  private static String trim(double v) {
    // A value within 0.05 of a whole number prints as an integer. Anything else gets one decimal
    // with the ROOT locale, so the decimal mark is always a dot.
    return Math.abs(v - Math.rint(v)) < 0.05
        ? Long.toString(Math.round(v)) : String.format(java.util.Locale.ROOT, "%.1f", v);
  }

  // ---- the race panel (accent border, gradient fill, icon well) ------------------------------

  private void raceCard(GuiGraphicsExtractor g, AdventureProfile p) {
    int x = COL, y = 36, w = COL_W, h = 46;
    Race race = race();
    int color = race == null ? 0xFFFFB319 : race.color();

    // A fill with an accent edge tinted by the race color.
    Ui.roundRect(g, x, y, w, h, 5, Ui.mix(0xFF0E0C0A, color, 0.3f));
    Ui.roundGradient(g, x + 1, y + 1, w - 2, h - 2, 4, 0xFF2A2621, 0xFF231F1B);

    // Icon well: a dark tile with the race's glyph in its color.
    Ui.roundRect(g, x + 8, y + 8, 30, 30, 5, Ui.shade(color, 0.5f));
    Ui.roundGradient(g, x + 9, y + 9, 28, 28, 4, Ui.shade(color, 0.3f), Ui.shade(color, 0.13f));
    if (race != null) {
      AdventureIcons.rpg(g, AdventureIcons.Rpg.race(race), x + 23, y + 23, 20, color);
    } else {
      UiIcon.PERSON.drawScaled(g, x + 23, y + 23, 16, color);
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

  // ---- stat cards ------------------------------------------------------------------------------

  private void statCard(GuiGraphicsExtractor g, AdventureStat stat, AdventureProfile p, int mx, int my) {
    // Stat cards are placed by ordinal, while the buttons in init and the tooltip use slot(stat);
    // the two agree only while the STATS group keeps ordinal order from zero.
    int i = stat.ordinal(), x = cardX(i), y = cardY(i), w = CARD_W, h = CARD_H;
    int color = stat.color();
    boolean over = mx >= x && mx < x + w && my >= y && my < y + h;
    cardHover[i] = Ui.approach(cardHover[i], over ? 1 : 0, 14, dt);
    float hv = cardHover[i];

    int rank = p.rank(stat), add = pending[i], after = rank + add;
    int grown = LevelGrowth.ranks(stat, p.level());

    // Border tinted by the stat color, brighter on hover and while points are pending.
    Ui.roundRect(g, x, y, w, h, 5, Ui.mix(0xFF0E0C0A,
        color, 0.12f + 0.5f * hv + (add > 0 ? 0.3f : 0)));
    Ui.roundGradient(g, x + 1, y + 1, w - 2, h - 2, 4,
        Ui.mix(0xFF2A2621, color, 0.04f + 0.05f * hv), 0xFF231F1B);

    // Icon well: the stat's own glyph in a tinted tile.
    Ui.roundRect(g, x + 6, y + 6, 22, 22, 4, Ui.shade(color, 0.55f));
    Ui.roundGradient(g, x + 7, y + 7, 20, 20, 3, Ui.shade(color, 0.32f), Ui.shade(color, 0.15f));
    AdventureIcons.stat(g, stat, x + 17, y + 17, 16, Ui.shade(color, 1.1f + 0.15f * hv));

    // Rank readout on the right; the name clips to the space left of it, the effect line to the
    // rest of the card.
    String rankStr = Integer.toString(after);
    MutableComponent rankText = Component.literal(rankStr)
        .withColor(add > 0 ? 0xFF9BE34A : 0xFFCDBFA5);
    rankText.append(Component.literal("/" + stat.maxRank()).withColor(0xFFA0937D));
    if (grown > 0) {
      rankText.append(Component.literal(" +" + grown).withColor(0xFF8CF03C));
    }
    Ui.textRight(g, font, rankText, x + w - 4, y + 6, -1, false);
    // The name gets the width left after the 33-unit icon gutter, the 4-unit right margin, the
    // rank text and a 2-unit gap, plus 1 more unit.
    int nameRoom = (w - 33 - 4) - font.width(rankText) - 2 + 1;
    g.text(font, Ui.clip(font, Component.translatable(stat.langKey()).getString(), nameRoom),
        x + 33, y + 6, 0xFFF1E6D0, false);
    String effect = Component.translatable(stat.langKey() + ".effect", stat.formatTotal(after + grown)).getString();
    Ui.ticker(g, font, effect, x + 33, y + 17, w - 33 - 5,
        add > 0 ? 0xFF9BE34A : after > 0 ? 0xFFCDBFA5 : 0xFFA0937D);

    int bx = x + 33, by = y + 30, bw = w - 33 - 44;   // room for the +/- pair
    int bh = 4;
    Ui.roundRect(g, bx - 1, by - 1, bw + 2, bh + 2, 2, 0xFF3A342C);
    g.fill(bx, by, bx + bw, by + bh, 0xFF15130F);
    // The bar is rank over maxRank. A maxRank of 0 gives a float NaN or infinity here, which
    // Math.round turns into 0 or a clamped int.
    int fw = Math.round(bw * (float) rank / stat.maxRank());
    int pw = Math.round(bw * (float) after / stat.maxRank());
    if (pw > fw) {
      // What you are about to buy, pulsing where it will land.
      g.fill(bx + fw, by, bx + pw, by + bh, Ui.mix(color, 0xFFFFFFFF, 0.25f + 0.35f * Ui.pulse(0.9f)));
    }
    if (fw > 0) {
      g.fill(bx, by, bx + fw, by + bh, color);
      g.fill(bx, by + bh - 1, bx + fw, by + bh, Ui.shade(color, 0.7f));
    }
    // A tick every fifth rank.
    for (int r = 5; r < stat.maxRank(); r += 5) {
      int tx = bx + Math.round(bw * (float) r / stat.maxRank());
      g.fill(tx, by, tx + 1, by + bh, 0x70000000);
    }
  }

  // ---- resistance cards --------------------------------------------------------------------------

  /**
   * Same card, one page over. The number up front is the live attribute value, and every bar reads
   * against the same 100.
   */
  private void resistCard(GuiGraphicsExtractor g, AdventureStat stat, AdventureProfile p, int mx, int my) {
    // Resistance cards are placed by slot, not ordinal, so they pack from the first grid cell even
    // though their ordinals come after the stats.
    int i = stat.ordinal(), s = slot(stat), x = cardX(s), y = cardY(s), w = CARD_W, h = CARD_H;
    int color = stat.color();
    boolean over = mx >= x && mx < x + w && my >= y && my < y + h;
    // cardHover is indexed by ordinal, so stat and resistance cards never share a hover value.
    cardHover[i] = Ui.approach(cardHover[i], over ? 1 : 0, 14, dt);
    float hv = cardHover[i];

    int add = pending[i];
    double grown = LevelGrowth.bonus(stat, p.level());
    double bought = stat.bonus(p.rank(stat));
    double adding = stat.bonus(p.rank(stat) + add) - bought;
    // total adds only what the queued ranks would add. The bought ranks and level growth are
    // assumed to be inside the live attribute already.
    double total = resistValue(stat) + adding;
    // Whatever the live attribute holds beyond level growth and bought ranks.
    double other = Math.max(0, resistValue(stat) - grown - bought);

    // Same materials as the stat card.
    Ui.roundRect(g, x, y, w, h, 5, Ui.mix(0xFF0E0C0A,
        color, 0.12f + 0.5f * hv + (add > 0 ? 0.3f : 0)));
    Ui.roundGradient(g, x + 1, y + 1, w - 2, h - 2, 4,
        Ui.mix(0xFF2A2621, color, 0.04f + 0.05f * hv), 0xFF231F1B);

    Ui.roundRect(g, x + 6, y + 6, 22, 22, 4, Ui.shade(color, 0.55f));
    Ui.roundGradient(g, x + 7, y + 7, 20, 20, 3, Ui.shade(color, 0.32f), Ui.shade(color, 0.15f));
    AdventureIcons.stat(g, stat, x + 17, y + 17, 16, Ui.shade(color, 1.1f + 0.15f * hv));

    // The live value first; the rank follows only for stats that can be bought.
    MutableComponent head = Component.literal(trim(total))
        .withColor(add > 0 ? 0xFF9BE34A : total < 0 ? 0xFFFF4D4D : color);
    if (stat.buyable()) {
      head.append(Component.literal(" " + (p.rank(stat) + add) + "/" + stat.maxRank()).withColor(0xFFA0937D));
    }
    Ui.textRight(g, font, head, x + w - 4, y + 6, -1, false);
    int nameRoom = (w - 33 - 4) - font.width(head) - 2 + 1;
    g.text(font, Ui.clip(font, Component.translatable(stat.langKey()).getString(), nameRoom),
        x + 33, y + 6, 0xFFF1E6D0, false);
    Ui.ticker(g, font, resistLine(stat, total).getString(),
        x + 33, y + 17, w - 33 - 5, add > 0 ? 0xFF9BE34A : total != 0 ? 0xFFCDBFA5 : 0xFFA0937D);

    // One scale for every band: grown, bought, pending, then anything from other sources.
    int bx = x + 33, by = y + 30, bw = stat.buyable() ? w - 33 - 44 : w - 33 - 6;
    int bh = 4;
    Ui.roundRect(g, bx - 1, by - 1, bw + 2, bh + 2, 2, 0xFF3A342C);
    g.fill(bx, by, bx + bw, by + bh, 0xFF15130F);
    // The bands are cumulative and each is clamped to BAR_MAX, so anything past 100 is cut off at
    // the bar's end. Each later band draws only where it adds width.
    int a = px(bw, grown), b = px(bw, grown + bought), c = px(bw, grown + bought + adding),
        d = px(bw, grown + bought + adding + other);
    if (a > 0) {
      g.fill(bx, by, bx + a, by + bh, Ui.shade(color, 0.55f));        // grown: from the level
    }
    if (b > a) {
      g.fill(bx + a, by, bx + b, by + bh, color);                     // bought: the ranks paid for
    }
    if (c > b) {
      g.fill(bx + b, by, bx + c, by + bh, Ui.mix(color, 0xFFFFFFFF, 0.25f + 0.35f * Ui.pulse(0.9f)));
    }
    if (d > c) {
      // Other sources, hatched so they read apart from what the player chose.
      g.fill(bx + c, by, bx + d, by + bh, Ui.mix(color, 0xFFF1E6D0, 0.55f));
      Ui.hatch(g, bx + c, by, d - c, bh, 0x55000000, 2);
    }
    if (d > 0) {
      g.fill(bx, by + bh - 1, bx + d, by + bh, 0x40000000);
    }
    // Quarter marks, the 75 mark darker.
    for (int mark = 25; mark < BAR_MAX; mark += 25) {
      int tx = bx + px(bw, mark);
      g.fill(tx, by, tx + 1, by + bh, mark == 75 ? 0xC0000000 : 0x70000000);
    }
  }

  private void resistLegend(GuiGraphicsExtractor g, int firstFree) {
    int x = cardX(firstFree), y = cardY(firstFree);
    // The legend stretches from its grid slot to the panel's right inner edge, 12 units from the
    // edge.
    int w = (W - 12) - x, h = CARD_H;
    Ui.roundRect(g, x, y, w, h, 5, 0xFF3A342C);
    Ui.roundRect(g, x + 1, y + 1, w - 2, h - 2, 4, 0xFF1C1915);
    for (int n = 0; n < 3; n++) {
      Ui.ticker(g, font, Component.translatable("gui.melnevex_adventure.resist.legend." + n).getString(),
          x + 7, y + 5 + n * 11, w - 14, n == 0 ? 0xFFCDBFA5 : 0xFFA0937D);
    }
  }

  private static int px(int width, double value) {
    // A value of 50 on an 80-unit bar fills 40 units. Negative values draw nothing.
    return (int) Math.round(width * Math.clamp(value, 0, BAR_MAX) / BAR_MAX);
  }

  /** The live attribute value behind a resistance stat, or 0. */
  private double resistValue(AdventureStat stat) {
    var player = minecraft.player;
    ResistKind kind = StatAttributes.resistKind(stat);
    // A stat with no resistance kind, or a player without the attribute, reads as 0.
    if (player == null || kind == null) {
      return 0;
    }
    var instance = player.getAttribute(kind.attribute());
    return instance == null ? 0 : instance.getValue();
  }

  /**
   * The card's one-line summary: the percentage the resistance weakens or strengthens effects, and
   * the blockable effects it currently stops.
   */
  private Component resistLine(AdventureStat stat, double total) {
    int percent = ResistMath.percent(total);
    Component first = total > 0
        ? Component.translatable("gui.melnevex_adventure.resist.weaker", percent)
        : total < 0 ? Component.translatable("gui.melnevex_adventure.resist.stronger", -percent)
            : Component.translatable(stat.buyable()
                ? "gui.melnevex_adventure.resist.none" : "gui.melnevex_adventure.resist.shielding");

    List<Blockable> blocked = blockable(stat).stream()
        .filter(b -> ResistMath.blocks(total, b.strength()))
        .toList();
    if (blocked.isEmpty()) {
      return first;
    }
    List<String> names = blocked.stream().map(b -> b.name().getString()).toList();
    return Component.translatable("gui.melnevex_adventure.resist.line",
        first, Component.translatable("gui.melnevex_adventure.resist.blocks", String.join(", ", names)));
  }

  /** One effect this card can stop, and how strong it is. */
  private record Blockable(Component name, double strength) {}

  /** The blockable effects resisted by this stat's kind, weakest first. */
  private static List<Blockable> blockable(AdventureStat stat) {
    ResistKind kind = StatAttributes.resistKind(stat);
    List<Blockable> out = new ArrayList<>();
    if (kind == null) {
      return out;
    }
    for (var e : BuiltInRegistries.MOB_EFFECT.getDataMap(CoreResist.RESISTED_BY).entrySet()) {
      ResistRule rule = e.getValue();
      if (rule.resistance() != kind || !rule.blockable()) {
        continue;
      }
      MobEffect effect = BuiltInRegistries.MOB_EFFECT.getValue(e.getKey());
      if (effect != null) {
        // The strength is taken at amplifier 0, so the list shows each effect at its lowest level.
        out.add(new Blockable(effect.getDisplayName(), rule.strengthAt(0)));
      }
    }
    // The registry's data map has no useful order, so the list is sorted weakest first before
    // display.
    out.sort(java.util.Comparator.comparingDouble(Blockable::strength));
    return out;
  }

  // ---- tooltips ----------------------------------------------------------------------------

  private void tooltip(GuiGraphicsExtractor g, int mx, int my) {
    List<Component> lines = null;
    int accent = 0xFFFFB319;
    AdventureProfile p = profile();

    // Each check below overwrites lines, so the last region that matches wins. The medallion has
    // the highest priority, then the race card, totals, the legend and the cards.
    for (AdventureStat stat : tabStats()) {
      int x = cardX(slot(stat)), y = cardY(slot(stat));
      // Buyable cards leave their right 42 units to the +/- buttons, so hovering them shows no
      // card tooltip.
      if (mx >= x && mx < x + CARD_W - (stat.buyable() ? 42 : 0) && my >= y && my < y + CARD_H) {
        lines = stat.resistance() ? resistTip(stat, p) : statTip(stat, p);
        accent = stat.color();
      }
    }
    // The legend card.
    if (tab == Tab.RESISTANCES && mx >= cardX(RESISTANCES.length) && mx < W - 12
        && my >= cardY(RESISTANCES.length) && my < cardY(RESISTANCES.length) + CARD_H) {
      lines = List.of(
          Component.translatable("gui.melnevex_adventure.resist.title").withColor(0xFFFFB319),
          Component.translatable("gui.melnevex_adventure.resist.tip1"),
          Component.translatable("gui.melnevex_adventure.resist.tip2"),
          Component.translatable("gui.melnevex_adventure.resist.tip3").withColor(0xFFA0937D));
    }
    int total = totalAt(mx, my);
    if (total >= 0) {
      AdventureStat stat = tabStats()[total];
      lines = stat.resistance() ? List.of(
              Component.translatable(stat.langKey()).withColor(stat.color()),
              Component.translatable("gui.melnevex_adventure.total.resist").withColor(0xFFA0937D))
          : List.of(Component.translatable("gui.melnevex_adventure.total." + stat.id()).withColor(stat.color()),
              Component.translatable("gui.melnevex_adventure.total.hint").withColor(0xFFA0937D));
      accent = stat.color();
    }
    // The race card's hit area is only its left 150 units, which keeps the tooltip off the race
    // button.
    if (mx >= COL && mx < COL + 150 && my >= 36 && my < 82) {
      Race race = race();
      lines = race == null
          ? List.of(Component.translatable("gui.melnevex_adventure.race.none").withColor(0xFFFFB319),
              Component.translatable("gui.melnevex_adventure.race.pick_tip"))
          : List.of(Component.translatable(race.langKey()).withColor(race.color()),
              Component.translatable(race.langKey() + ".passive"),
              Component.translatable("gui.melnevex_adventure.xp_auto.tip").withColor(0xFFA0937D));
      accent = race == null ? 0xFFFFB319 : race.color();
    }
    // This is a circle hit test matching the medallion's outer radius of 24.
    if (Math.hypot(mx - MED_X, my - MED_Y) <= 24) {
      lines = List.of(
          Component.translatable("gui.melnevex_adventure.level.title", p.level()).withColor(0xFFFFB319),
              Component.translatable("gui.melnevex_adventure.level.tip1", p.earned(), p.spent()),
          Component.translatable("gui.melnevex_adventure.level.growth"),
          Component.translatable("gui.melnevex_adventure.level.tip2").withColor(0xFFA0937D));
    }
    if (lines != null) {
      // W and H are passed as the tooltip bounds, because it is drawn in design space.
      UiTooltip.draw(g, font, lines, mx, my, accent, W, H);
    }
  }

  private List<Component> statTip(AdventureStat stat, AdventureProfile p) {
    List<Component> lines = new ArrayList<>(List.of(
        Component.translatable(stat.langKey()).withColor(stat.color()),
        Component.translatable(stat.langKey() + ".desc"),
        Component.translatable("gui.melnevex_adventure.rank_line",
            p.rank(stat), stat.maxRank(), stat.format(1)).withColor(0xFFA0937D)));
    growthLine(stat, p).ifPresent(lines::add);
    return lines;
  }

  /**
   * A resistance has three possible sources and the card only has one number, so say where it came
   * from.
   */
  private List<Component> resistTip(AdventureStat stat, AdventureProfile p) {
    double grown = LevelGrowth.bonus(stat, p.level());
    double bought = stat.bonus(p.rank(stat));
    double live = resistValue(stat);
    List<Component> lines = new ArrayList<>(List.of(
        Component.translatable(stat.langKey()).withColor(stat.color()),
        Component.translatable(stat.langKey() + ".desc"),
        Component.translatable("gui.melnevex_adventure.resist.sources",
            trim(grown), trim(bought), trim(live - grown - bought)).withColor(0xFFCDBFA5)));
    // Each blockable effect with the strength it comes in at.
    List<Blockable> blockable = blockable(stat);
    if (!blockable.isEmpty()) {
      List<String> parts = blockable.stream()
          .map(b -> b.name().getString() + " " + trim(b.strength())).toList();
      lines.add(Component.translatable("gui.melnevex_adventure.resist.blocks_at",
          String.join(", ", parts)).withColor(0xFFCDBFA5));
    }
    lines.add(stat.buyable()
        ? Component.translatable("gui.melnevex_adventure.rank_line",
            p.rank(stat), stat.maxRank(), stat.format(1)).withColor(0xFFA0937D)
        : Component.translatable("gui.melnevex_adventure.resist.shielding_tip").withColor(0xFFA0937D));
    growthLine(stat, p).ifPresent(lines::add);
    return lines;
  }

  /** The level-growth rule for a stat that grows with level, spelled out on its card. */
  private static Optional<Component> growthLine(AdventureStat stat, AdventureProfile p) {
    // A growEvery of zero or less means the stat does not grow with level.
    if (stat.growEvery() <= 0) {
      return Optional.empty();
    }
    int next = LevelGrowth.nextLevel(stat, p.level());
    // When nextLevel returns zero or less, no further growth step remains, so the line changes to
    // the finished wording.
    return Optional.of((next > 0
        ? Component.translatable("gui.melnevex_adventure.growth.line",
            stat.growEvery(), LevelGrowth.ranks(stat, p.level()), next)
        : Component.translatable("gui.melnevex_adventure.growth.done",
            stat.growEvery(), LevelGrowth.ranks(stat, p.level()))).withColor(0xFF8CF03C));
  }

  /** The rank title tier for a level; the medallion still shows the numeric level. */
  private static int rankTier(int level) {
    // The thresholds are checked from the highest down, so each level lands in the first tier it
    // reaches.
    if (level >= 100) return 6;
    if (level >= 75) return 5;
    if (level >= 50) return 4;
    if (level >= 30) return 3;
    if (level >= 15) return 2;
    if (level >= 5) return 1;
    return 0;
  }

  @Override
  public void onClose() {
    // Closing returns to the screen this one was opened from instead of closing all screens.
    minecraft.gui.setScreen(parent);
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }
}
