package com.melnevex.magic.client.desk;

import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.MagicAttributes;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.cast.SpellPrice;
import com.melnevex.magic.client.GlyphIcons;
import com.melnevex.magic.client.MagicMoments;
import com.melnevex.magic.desk.RuneDeskMenu;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.net.MagicNetwork;
import com.melnevex.magic.progress.Access;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The rune desk.
 *
 * <p>Glyphs are picked from the palette into a chain. The sheet shows the chain as lines: one
 * for the form, then one per effect with the augments fastened to it, each with its words and,
 * on hover, its cost. Clicking a token on the sheet erases it.</p>
 *
 * <p>A palette glyph that cannot be written right now is drawn faint and says why on hover; a
 * glyph above the player's arcana level is hatched and shows its requirement.</p>
 *
 * <p>Under the sheet, a gauge shows the tuft reserve, the part a cast would spend, and the
 * overdraw hatched past the reserve's end.</p>
 */
public final class RuneDeskScreen extends UiContainerScreen<RuneDeskMenu> {

    private static final int CELL = 19;

    private static final int TRAY_Y = 41;
    private static final int FORM_X = 10;
    private static final int EFFECT_X = 41;
    private static final int AUGMENT_X = 128;
    private static final int SHEET_X = 158;
    private static final int SHEET_Y = 41;
    private static final int SHEET_W = 162;
    private static final int SHEET_H = 79;
    private static final int TOKENS_W = 58;
    private static final int EX_X = 10;
    private static final int EX_Y = 168;
    private static final int RIGHT_X = 272;

    // ── palette geometry ───────────────────────────────────────────────────

    private record Cell(Glyph glyph, int x, int y) {}

    /** The palette: the common glyphs and those of the school shown, in the registry's order. */
    private List<Cell> PALETTE = List.of();

    private static List<Cell> palette(School school) {
        java.util.List<Cell> out = new java.util.ArrayList<>();
        java.util.function.Predicate<Glyph> shown = g -> g.school() == School.COMMON || g.school() == school;
        List<Glyph> forms = Glyphs.ofKind(Glyph.Kind.FORM).stream().filter(shown).limit(4).toList();
        for (int i = 0; i < forms.size(); i++) out.add(new Cell(forms.get(i), FORM_X + 2, TRAY_Y + 2 + i * CELL));

        // Four rows of four: the common effects first, then the school's.
        List<Glyph> effects = Glyphs.ofKind(Glyph.Kind.EFFECT).stream().filter(shown).limit(16).toList();
        for (int i = 0; i < effects.size(); i++)
            out.add(new Cell(effects.get(i), EFFECT_X + 2 + (i % 4) * CELL, TRAY_Y + 2 + (i / 4) * CELL));

        List<Glyph> augments = Glyphs.ofKind(Glyph.Kind.AUGMENT).stream().filter(shown).limit(3).toList();
        for (int i = 0; i < augments.size(); i++) out.add(new Cell(augments.get(i), AUGMENT_X + 2, TRAY_Y + 2 + i * CELL));
        return List.copyOf(out);
    }

    // ── state ──────────────────────────────────────────────────────────────

    private final List<Glyph> chain = new java.util.ArrayList<>();
    private int trigger;
    private float flash;
    private float press;
    private Glyph pressedGlyph;

    private UiButton inscribe;
    private UiButton triggerButton;
    private UiButton load;
    private UiButton clear;

    // The tuft gauge, under the sheet.
    private static final int TUFT_Y = 125;
    private static final int TUFT_W = 126;
    public RuneDeskScreen(RuneDeskMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 330, 236, 0xFFB78CFF);
        PALETTE = palette(null);
        // Opens with the first example already drafted, so the examples must not be empty.
        chain.addAll(SpellExamples.all().getFirst().spell().glyphs());
    }

    /** Show this school's glyphs in the palette beside the common ones. */
    public RuneDeskScreen showing(School school) {
        PALETTE = palette(school);
        return this;
    }

    /** Replace the chain with the given glyphs. */
    public RuneDeskScreen draft(Glyph... glyphs) {
        chain.clear();
        chain.addAll(List.of(glyphs));
        return this;
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_magic.desk." + key, args);
    }

    @Override
    protected String helpTopic() { return "magic"; }

    private int arcana() {
        return Grimoire.arcana(minecraft.player);
    }

    private Spell.Trigger[] triggers() {
        return RuneDeskMenu.triggers(menu.target());
    }

    // ── the sentence ───────────────────────────────────────────────────────

    /** The spell the chain says right now. */
    private Spell spell() {
        Spell.Trigger[] t = triggers();
        // Wraps trigger into the current target's trigger list, so a count left high or negative
        // by repeated clicks, or by a target with fewer triggers, still picks a valid entry.
        return new Spell(chain, t[Math.floorMod(trigger, t.length)]);
    }

    /** Cost multiplier left after the arcana perk. */
    private double discount() {
        return 1.0 - CasterProgress.get().discount(minecraft.player);
    }

    /** The gauge's read-off: what a cast would spend at the desk's place right now (0 without a form). */
    private double castCost() {
        return hasForm() ? SpellPrice.of(minecraft.player, spell(), MagicMoments.deskPlace()).estimate() : 0.0;
    }

    @Override
    protected void init() {
        super.init();
        // Clear, above the sheet's right edge.
        clear = addRenderableWidget(new UiButton(leftPos + SHEET_X + SHEET_W - 34, topPos + SHEET_Y - 13, 34, 11,
                tr("clear"), UiButton.Style.GHOST, () -> 0xFFCDBFA5, chain::clear));
        load = addRenderableWidget(new UiButton(leftPos + RIGHT_X, topPos + 159, 50, 14, tr("load"),
                UiButton.Style.SECONDARY, () -> 0xFF5FB8FF, this::load));
        triggerButton = addRenderableWidget(new UiButton(leftPos + RIGHT_X, topPos + 181, 50, 14, Component.empty(),
                UiButton.Style.SECONDARY, () -> 0xFFFFB319, () -> trigger++));
        inscribe = addRenderableWidget(new UiButton(leftPos + 250, topPos + 210, 72, 20, tr("inscribe"),
                UiButton.Style.PRIMARY, () -> 0xFFB78CFF,
                () -> { ClientPacketDistributor.sendToServer(new MagicNetwork.Inscribe(spell())); flash = 1f; }));
    }

    private Spell onItem() {
        return menu.target().get(MagicContent.SPELL.get());
    }

    private void load() {
        Spell on = onItem();
        // Leaves the chain unchanged when the item carries no spell.
        if (on == null) return;
        chain.clear();
        chain.addAll(on.glyphs());
        // Same fallback as with examples: a trigger the target does not offer selects the first
        // one.
        trigger = Math.max(0, java.util.Arrays.asList(triggers()).indexOf(on.trigger()));
    }

    private boolean hasForm() {
        return !chain.isEmpty() && chain.getFirst().kind() == Glyph.Kind.FORM;
    }

    /**
     * Why the palette will not take this glyph, or null when it will. One reason per glyph:
     * room first, then shape.
     */
    private String blocked(Glyph g) {
        // A second form replaces the first rather than being refused.
        boolean replacesForm = g.kind() == Glyph.Kind.FORM && hasForm();
        // Eight glyphs is the cap, also used for the caret in drawSheet. Swapping a form does not
        // grow the chain, so it is still allowed when the chain is full.
        if (chain.size() >= Spell.MAX_GLYPHS && !replacesForm) return "full";
        // The grimoire decides which glyphs this player may write.
        if (minecraft.player != null && Access.whyNotWrite(minecraft.player, g) != null) return "unlearnt";
        return switch (g.kind()) {
            case FORM -> null;
            case EFFECT -> hasForm() ? null : "needs_form";
            case AUGMENT -> {
                // WIDEN modifies the form and needs only a form. The other augments attach to an
                // effect and need one somewhere in the chain.
                if (g.augmentsForm()) yield hasForm() ? null : "needs_form";
                yield chain.stream().anyMatch(c -> c.kind() == Glyph.Kind.EFFECT) ? null : "needs_effect";
            }
        };
    }

    /** Append a glyph. A second form replaces the first. */
    private void write(Glyph g) {
        if (blocked(g) != null) return;
        if (g.kind() == Glyph.Kind.FORM) {
            // Slot 0 is where hasForm looks, so a new form overwrites or is inserted there instead
            // of being appended, which keeps the chain starting with its form.
            if (hasForm()) chain.set(0, g);
            else chain.addFirst(g);
        } else {
            chain.add(g);
        }
        pressedGlyph = g;
        press = 1f;
    }

    /** Erase a glyph; erasing an effect also removes the amplify/extend glyphs right after it. */
    private void erase(int i) {
        Glyph g = chain.remove(i);
        if (g.kind() != Glyph.Kind.EFFECT) return;
        // Only AMPLIFY and EXTEND travel with the removed effect; WIDEN belongs to the form's line
        // and stays. The index does not advance, because each removal shifts the next glyph into
        // i.
        while (i < chain.size() && chain.get(i).isAugment() && !chain.get(i).augmentsForm()) {
            chain.remove(i);
        }
    }

    /**
     * One line of the sentence: the form that opens it (if any), or an effect with its
     * augments fastened to it. Shared by the sheet's click handling, its painting, and its
     * tooltips, so they all agree on where each token is.
     */
    private record Clause(Glyph head, List<Integer> glyphs, Component words, Component sentence, double cost) {}

    /** The sentence, broken into lines (one line = the form or one effect). */
    private java.util.List<Clause> clauses() {
        Spell s = spell();
        // Falls back to a power of 1 when there is no player, so the descriptions can still be
        // built.
        double power = minecraft.player == null ? 1.0
                : minecraft.player.getAttributeValue(MagicAttributes.SPELL_POWER);
        java.util.List<Component> said = s.describe(power);
        java.util.List<Spell.Step> steps = s.steps();

        java.util.List<Clause> out = new java.util.ArrayList<>();
        // The form's line holds the form, every WIDEN, and any augment written before the
        // first effect.
        java.util.List<Integer> formGlyphs = new java.util.ArrayList<>();
        boolean effect = false;
        for (int i = 0; i < chain.size(); i++) {
            Glyph g = chain.get(i);
            if (g.kind() == Glyph.Kind.EFFECT) effect = true;
            // An augment written before any effect cannot attach to one, so it is shown on the
            // form's line. This mirrors the effect loop below, which only gathers augments after
            // an effect.
            if (g.kind() == Glyph.Kind.FORM || g.augmentsForm()
                    || (g.kind() == Glyph.Kind.AUGMENT && !effect)) formGlyphs.add(i);
        }
        Glyph form = hasForm() ? chain.getFirst() : null;
        Component formWords = form == null ? Component.empty()
                : Component.translatable("spell.melnevex_magic.short." + form.id().getPath(),
                        form.form().words(s));
        // The form's line also carries the cost of its WIDEN glyphs.
        out.add(new Clause(form,
                formGlyphs,
                formWords,
                form == null ? Component.empty() : said.getFirst(),
                form == null ? 0 : s.formCost() * discount()));

        int step = 0;
        for (int i = 0; i < chain.size(); i++) {
            if (chain.get(i).kind() != Glyph.Kind.EFFECT) continue;
            // A mutable copy, because the augments that follow are appended to it.
            java.util.List<Integer> glyphs = new java.util.ArrayList<>(java.util.List.of(i));
            for (int j = i + 1; j < chain.size() && chain.get(j).kind() == Glyph.Kind.AUGMENT; j++) {
                if (!chain.get(j).augmentsForm()) glyphs.add(j); // widen reads on the form's line
            }
            // One step per effect, in chain order.
            Spell.Step st = steps.get(step);
            String amount = Spell.amount(st, power);
            // Drop a trailing ".0" from whole amounts.
            if (amount.endsWith(".0")) amount = amount.substring(0, amount.length() - 2);
            out.add(new Clause(st.effect(), glyphs,
                    Component.translatable("spell.melnevex_magic.short." + st.effect().id().getPath(), amount),
                    1 + step < said.size() ? said.get(1 + step) : Component.empty(), s.stepCost(st) * discount()));
            step++;
        }
        return out;
    }

    /** Row height for a clause count: comfortable at one line, compressed as lines accumulate. */
    private int rowHeight(int rows) {
        // Divides the sheet's inner height by the line count, capped at CELL; with 5 lines, (79 -
        // 4) / 5 = 15. Math.max guards a zero count.
        return Math.min(CELL, (SHEET_H - 4) / Math.max(1, rows));
    }

    /** Token x on a sheet line; a line that would overflow squeezes its tokens closer. */
    private static int tokenX(Clause clause, int k, int size) {
        // Shifts every token one slot right when there is no form, so the dashed placeholder drawn
        // by drawSheet is not covered.
        int k0 = clause.head == null ? 1 : 0; // without a form, the first slot is left for its placeholder
        int count = clause.glyphs.size() + k0;
        int gap = size + 1;
        // Keeps the natural pitch while the tokens fit in TOKENS_W, otherwise spreads them so the
        // last token ends at the edge. For example, size 17 and 5 tokens need 90 > 58, so the
        // pitch becomes (58 - 17) / 4 = 10.
        int pitch = count * gap <= TOKENS_W ? gap : (TOKENS_W - size) / Math.max(1, count - 1);
        return SHEET_X + 3 + (k + k0) * pitch;
    }

    // ── input ──────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double x = event.x() - leftPos;
        double y = event.y() - topPos;
        // Palette first, then sheet tokens, then examples. The first hit consumes the click;
        // anything else goes to the superclass (slots and widgets).
        for (Cell c : PALETTE) {
            // Cells are CELL - 1 wide, leaving a one-pixel gap between neighbours that belongs to
            // no glyph.
            if (x >= c.x && x < c.x + CELL - 1 && y >= c.y && y < c.y + CELL - 1) {
                write(c.glyph);
                return true;
            }
        }
        // The sentence is also the erase target — click a token, lose a word.
        java.util.List<Clause> clauses = clauses();
        int rowH = rowHeight(clauses.size());
        int size = Math.min(CELL - 2, rowH - 2);
        for (int r = 0; r < clauses.size(); r++) {
            Clause clause = clauses.get(r);
            java.util.List<Integer> glyphs = clause.glyphs;
            int ry = SHEET_Y + 2 + r * rowH;
            // Scans backwards so that, where squeezed tokens overlap, the later one (drawn on top)
            // is hit first.
            for (int k = glyphs.size() - 1; k >= 0; k--) {
                int tx = tokenX(clause, k, size);
                if (x >= tx && x < tx + size && y >= ry && y < ry + size) {
                    erase(glyphs.get(k));
                    return true;
                }
            }
        }
        for (int i = 0; i < SpellExamples.all().size(); i++) {
            if (x >= exampleX(i) && x < exampleX(i) + 16 && y >= exampleY(i) && y < exampleY(i) + 16) {
                var ex = SpellExamples.all().get(i);
                chain.clear();
                chain.addAll(ex.spell().glyphs());
                // Falls back to trigger 0 when the example's trigger is not offered for the
                // current target, because indexOf returns -1.
                trigger = Math.max(0, java.util.Arrays.asList(triggers()).indexOf(ex.spell().trigger()));
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    private static int exampleX(int i) { return EX_X + (i % 4) * 18; }
    private static int exampleY(int i) { return EX_Y + (i / 4) * 18; }

    // ── the frame ──────────────────────────────────────────────────────────

    @Override
    protected UiStatus status() {
        Spell s = spell();
        Spell.Problem problem = s.problem();
        // Checks run in order and the first failure wins: a malformed draft, then arcana, then a
        // missing item, then a missing shard.
        if (problem != null) return new UiStatus(tr("status.draft"), problem.text(), 0xFFCDBFA5, false);
        if (arcana() < s.arcanaNeeded()) return new UiStatus(tr("status.arcana"), tr("status.arcana.tip", s.arcanaNeeded()), 0xFFFFB319, true);
        if (menu.target().isEmpty()) return new UiStatus(tr("status.item"), Component.translatable("spell.melnevex_magic.problem.no_item"), 0xFFFFB319, true);
        if (!menu.shards().is(MagicContent.TUFT_SHARD.get())) return new UiStatus(tr("status.shard"), Component.translatable("spell.melnevex_magic.problem.shard"), 0xFFFFB319, true);
        return new UiStatus(tr("status.ready"), tr("status.ready.tip", menu.target().getHoverName()), 0xFF9BE34A, false);
    }

    @Override
    protected int slotAccent(Slot slot) {
        // Slot 0 is the item being inscribed and slot 1 is the shard, matching slotExample and the
        // checks on menu.target() and menu.shards().
        return slot.index == 0 ? 0xFFB78CFF : slot.index == 1 ? 0xFF5FB8FF : 0;
    }

    @Override
    protected ItemStack slotExample(Slot slot) {
        return slot.index == 0 ? new ItemStack(MagicContent.TUFT_WAND.get())
                : slot.index == 1 ? new ItemStack(MagicContent.TUFT_SHARD.get()) : ItemStack.EMPTY;
    }

    @Override
    protected void drawBackdrop(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Ui.well(g, FORM_X, TRAY_Y, 22, CELL * 4 + 3, 3);
        Ui.well(g, EFFECT_X, TRAY_Y, CELL * 4 + 3, CELL * 4 + 3, 3);
        Ui.well(g, AUGMENT_X, TRAY_Y, 22, CELL * 3 + 3, 3);
        chevron(g, EFFECT_X - 6, TRAY_Y + CELL * 2, 0xFF5A5046);
        chevron(g, AUGMENT_X - 5, TRAY_Y + CELL * 1 + CELL / 2, 0xFF5A5046);
        Ui.well(g, SHEET_X, SHEET_Y, SHEET_W, SHEET_H, 3);
    }

    private static void chevron(GuiGraphicsExtractor g, int x, int cy, int color) {
        for (int i = 0; i < 3; i++) {
            g.fill(x + i, cy - 2 + i, x + i + 1, cy - 1 + i, color);
            g.fill(x + i, cy + 2 - i, x + i + 1, cy + 3 - i, color);
        }
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Both animations decay toward 0 each frame. The inscribe flash fades slowly and the key
        // press fades fast.
        flash = Ui.approach(flash, 0, 1.6f, dt);
        press = Ui.approach(press, 0, 6f, dt);
        int arcana = arcana();
        for (Cell c : PALETTE) {
            boolean over = mouseX >= c.x && mouseX < c.x + CELL - 1 && mouseY >= c.y && mouseY < c.y + CELL - 1;
            glyphTile(g, c.glyph, c.x, c.y, CELL - 1,
                    blocked(c.glyph) == null, c.glyph.arcana() > arcana, over,
                    c.glyph == pressedGlyph ? press : 0f);
        }
        drawSheet(g, mouseX, mouseY);
        drawTuft(g);
        for (int i = 0; i < SpellExamples.all().size(); i++) {
            var ex = SpellExamples.all().get(i);
            int x = exampleX(i), y = exampleY(i);
            boolean over = mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16;
            // Outlines the example whose glyphs exactly equal the current chain.
            boolean current = ex.spell().glyphs().equals(chain);
            Glyph first = ex.spell().steps().getFirst().effect();
            glyphTile(g, first, x, y, 16, true, false, over, 0f);
            if (current) Ui.roundOutline(g, x - 2, y - 2, 20, 20, 2, 0xFFB78CFF);
        }
    }

    /** A palette tile: raised and keycap-chamfered when available, faint when not. */
    private void glyphTile(GuiGraphicsExtractor g, Glyph glyph, int x, int y, int size, boolean raised, boolean locked, boolean over, float sink) {
        int color = glyph.color();
        float iconSize = size * 0.68f;
        if (!raised) {
            // Not writable right now: only a faint icon.
            GlyphIcons.draw(g, glyph,
                    x + size / 2f, y + size / 2f, iconSize,
                    Ui.alpha(color, over ? 0.45f : 0.25f));
            return;
        }
        // Hover lifts the key by a pixel, and a fresh press sinks it by a pixel. The two are
        // exclusive at the 0.5 threshold, so the key never lifts and sinks at once.
        int lift = over && sink < 0.5f ? 1 : 0;
        int yy = y - lift + (sink > 0.5f ? 1 : 0);
        Ui.chamfer(g, x + 1, y + 2, size, size, 1, 0x99000000); // the key's drop shadow
        Ui.chamfer(g, x, yy, size, size, 1, over ? Ui.mix(0xFF0E0C0A, color, 0.8f) : 0xFF0E0C0A);
        g.fill(x + 1, yy + 1, x + size - 1, yy + size - 1, Ui.mix(0xFF3A342C, color, over ? 0.26f : 0.12f));
        g.fill(x + 1, yy + size - 2, x + size - 1, yy + size - 1, Ui.shade(color, locked ? 0.45f : 0.8f));
        if (locked) {
            Ui.hatch(g, x + 1, yy + 1, size - 2, size - 3, Ui.alpha(0xFF0E0C0A, 0.55f), 3);
        }
        // Pixel icon, lifted on the keycap with it, so the key travels as one.
        GlyphIcons.draw(g, glyph,
                x + size / 2f, yy + (size - 1) / 2f, iconSize,
                locked ? Ui.alpha(color, 0.55f) : color);
    }

    private void drawSheet(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        java.util.List<Clause> clauses = clauses();
        int rowH = rowHeight(clauses.size());
        int size = Math.min(CELL - 2, rowH - 2);
        int wordsX = SHEET_X + SHEET_W / 2 - 16;
        int lastX = SHEET_X + 3, lastY = SHEET_Y + 2;

        for (int r = 0; r < clauses.size(); r++) {
            Clause clause = clauses.get(r);
            int ry = SHEET_Y + 2 + r * rowH;
            if (r > 0) Ui.rule(g, wordsX, ry - 1, SHEET_X + SHEET_W - 4 - wordsX, 0xFF3A342C);
            if (clause.head == null) dashed(g, SHEET_X + 3, ry, size, size, 0xFFA0937D); // a form waits
            for (int k = 0; k < clause.glyphs.size(); k++) {
                int i = clause.glyphs.get(k);
                int tx = tokenX(clause, k, size);
                Glyph glyph = chain.get(i);
                boolean over = mouseX >= tx && mouseX < tx + size && mouseY >= ry && mouseY < ry + size;
                token(g, glyph, tx, ry, size, over);
                lastX = tx + size;
                lastY = ry;
            }
            if (clause.head == null && clause.glyphs.isEmpty()) {
                lastX = SHEET_X + 3 + size; // caret after the empty form slot
                lastY = ry;
            }
            // The line's words, after a leader of dots.
            int wordsY = ry + (size - 8) / 2 + 1;
            // With no tokens, the dot leader starts after the empty form slot.
            int end = clause.glyphs.isEmpty() ? SHEET_X + 3 + size
                    : tokenX(clause, clause.glyphs.size() - 1, size) + size;
            if (!clause.words.getString().isEmpty()) {
                for (int dx = end + 3; dx < wordsX - 3; dx += 3) g.fill(dx, wordsY + 6, dx + 1, wordsY + 7, 0xFF5A5046);
            }
            g.text(font, Ui.clip(font, clause.words.getString(), SHEET_X + SHEET_W - 5 - wordsX),
                    wordsX, wordsY, 0xFFF1E6D0, false);
        }
        // The caret blinks only while there is room for another glyph, matching the cap of 8 in
        // blocked.
        if (chain.size() < Spell.MAX_GLYPHS && Ui.beat(1.1f)) {
            g.fill(lastX + 1, lastY + 1, lastX + 2, lastY + size - 1, 0xFFB78CFF);
        }
    }

    /** A sheet token: a small chamfered keycap with a ledge along its bottom. */
    private void token(GuiGraphicsExtractor g, Glyph glyph, int x, int y, int size, boolean over) {
        int color = glyph.color();
        Ui.chamfer(g, x, y, size, size, 1, over ? 0xFFFF4D4D : 0xFF0E0C0A);
        int face = Ui.mix(Ui.mix(0xFF3A342C, color, 0.2f), color, flash * 0.85f);
        g.fill(x + 1, y + 1, x + size - 1, y + size - 1, over ? Ui.mix(face, 0xFFFF4D4D, 0.25f) : face);
        g.fill(x + 1, y + size - 2, x + size - 1, y + size - 1, Ui.shade(color, 0.8f));
        // The icon turns dark while the inscribe flash lights the face.
        GlyphIcons.draw(g, glyph,
                x + size / 2f, y + (size - 1) / 2f, size * 0.72f,
                flash > 0.4f ? 0xFF0E0C0A : color);
    }

    private static void dashed(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        for (int i = 0; i < w; i += 3) {
            g.fill(x + i, y, x + Math.min(i + 2, w), y + 1, color);
            g.fill(x + i, y + h - 1, x + Math.min(i + 2, w), y + h, color);
        }
        for (int i = 0; i < h; i += 3) {
            g.fill(x, y + i, x + 1, y + Math.min(i + 2, h), color);
            g.fill(x + w - 1, y + i, x + w, y + Math.min(i + 2, h), color);
        }
    }

    /** The tuft gauge: the reserve, the part a cast would spend, and the overdraw hatched past
     *  the reserve where a cast would take more than it holds. */
    private void drawTuft(GuiGraphicsExtractor g) {
        if (minecraft.player == null) return;
        float have = Tuft.get(minecraft.player);
        // A max of at least 1 keeps the ratios below from dividing by zero.
        float max = Math.max(1f, Tuft.max(minecraft.player));
        double cost = castCost();
        int x = SHEET_X, w = TUFT_W;
        Ui.well(g, x, TUFT_Y, w, 7, 1);
        int inner = w - 2;
        int haveW = Math.round(inner * Math.min(1f, have / max));
        int costW = (int) Math.round(inner * Math.min(1, cost / max));
        g.fill(x + 1, TUFT_Y + 1, x + 1 + haveW, TUFT_Y + 5, 0xFFB78CFF);
        // The spent part is painted over the right end of the reserve, so the purple that remains
        // shows what would be left after a cast.
        int spendFrom = Math.max(0, haveW - costW);
        g.fill(x + 1 + spendFrom, TUFT_Y + 1, x + 1 + haveW, TUFT_Y + 5, 0xFFFFB319);
        // Any cost beyond the reserve is hatched, clamped to the inner width of the gauge.
        if (costW > haveW) {
            Ui.hatch(g, x + 1 + haveW, TUFT_Y + 1, Math.min(inner, costW) - haveW, 4, 0xFFFF4D4D, 2);
        }
        GlyphIcons.draw(g, GlyphIcons.TUFT, x + w + 8, TUFT_Y + 3, 10, 0xFFB78CFF);
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int arcana = arcana();
        Spell s = spell();
        MutableComponent arcanaText = tr("arcana", arcana);
        int arcanaW = font.width(arcanaText);
        section(g, FORM_X, TRAY_Y - 11, AUGMENT_X + 22 - FORM_X - arcanaW - 4, tr("glyphs"), 0xFFB78CFF);
        Ui.textRight(g, font, arcanaText, AUGMENT_X + 22, TRAY_Y - 12, 0xFFB78CFF, false);
        // Narrows the spell header while the chain is non-empty, to leave room for the clear
        // button above the sheet's right edge.
        section(g, SHEET_X, SHEET_Y - 11, SHEET_W - (chain.isEmpty() ? 0 : 38), tr("spell"), 0xFFB78CFF);
        section(g, EX_X, EX_Y - 11, 70, tr("examples"), 0xFFCDBFA5);

        // The cost number beside the gauge; red when it is more than the full reserve.
        double cost = castCost();
        // The number turns red only when the cost exceeds the full reserve, not the current one.
        // The gauge's hatching shows the case where the current reserve falls short.
        g.text(font, String.format(java.util.Locale.ROOT, "%.0f", cost), SHEET_X + TUFT_W + 14, TUFT_Y - 1,
                minecraft.player != null && cost > Tuft.max(minecraft.player)
                        ? 0xFFFF4D4D : 0xFFF1E6D0, false);

        // The trigger button wears its mode.
        Spell.Trigger[] t = triggers();
        Spell.Trigger chosen = t[Math.floorMod(trigger, t.length)];
        Component when = Component.translatable("spell.melnevex_magic.trigger_short." + chosen.id());
        triggerButton.setMessage(when);
        // With a single trigger there is nothing to cycle, so the button is hidden and the mode is
        // drawn as plain text in its place.
        triggerButton.visible = t.length > 1;
        if (t.length == 1) Ui.textCentered(g, font, when, RIGHT_X + 25, 184, 0xFFCDBFA5, false);

        Spell on = onItem();
        // Load is offered only when the item holds a spell that differs from the draft.
        load.visible = on != null && !on.glyphs().equals(chain);
        clear.visible = !chain.isEmpty();

        // Mirrors the status() checks, so the button is enabled exactly when the status reads
        // ready.
        inscribe.active = s.valid() && !menu.target().isEmpty()
                && menu.shards().is(MagicContent.TUFT_SHARD.get())
                && arcana >= s.arcanaNeeded();

        //----- tooltips -----

        tip(FORM_X, TRAY_Y - 13, 140, 10, 0xFFB78CFF, tr("arcana", arcana), tr("arcana.tip"));
        java.util.List<Clause> clauses = clauses();
        int rowH = rowHeight(clauses.size());
        int size = Math.min(CELL - 2, rowH - 2);
        tip(SHEET_X, SHEET_Y, SHEET_W, SHEET_H, 0xFFB78CFF, tr("spell"), tr("spell.tip"));

        // What each line and each token is.
        for (int r = 0; r < clauses.size(); r++) {
            Clause clause = clauses.get(r);
            int ry = SHEET_Y + 2 + r * rowH;
            if (clause.head != null) {
                tip(SHEET_X + 1, ry, 160, rowH, clause.head.color(),
                        Component.translatable(clause.head.langKey()).withColor(clause.head.color()),
                        clause.sentence,
                        tr("glyph_cost", String.format(java.util.Locale.ROOT, "%.0f", clause.cost))
                                .withColor(0xFFA0937D));
            }
            for (int k = 0; k < clause.glyphs.size(); k++) {
                Glyph glyph = chain.get(clause.glyphs.get(k));
                tip(tokenX(clause, k, size), ry, size, size, 0xFFFF4D4D,
                        Component.translatable(glyph.langKey()).withColor(glyph.color()),
                        tr(glyph.kind() == Glyph.Kind.EFFECT ? "take_out.effect" : "take_out").withColor(0xFFA0937D));
            }
        }

        for (Cell c : PALETTE) {
            String why = blocked(c.glyph);
            boolean locked = c.glyph.arcana() > arcana;
            tip(c.x, c.y, CELL - 1, CELL - 1, c.glyph.color(),
                    Component.translatable(c.glyph.langKey()).withColor(c.glyph.color()),
                    Component.translatable(c.glyph.langKey() + ".desc"),
                    // Augments other than WIDEN show a "multiplies" line instead of a flat cost.
                    c.glyph.kind() == Glyph.Kind.AUGMENT && !c.glyph.augmentsForm()
                            ? tr("multiplies")
                            : tr("glyph_cost", c.glyph.cost()),
                    why != null ? tr("why." + why).withColor(0xFFFFB319)
                            : locked ? tr("needs_arcana", c.glyph.arcana()).withColor(0xFFFFB319)
                            : tr(c.glyph.kind() == Glyph.Kind.FORM && hasForm() ? "click_form" : "click_add")
                                    .withColor(0xFFA0937D));
        }
        for (int i = 0; i < SpellExamples.all().size(); i++) {
            var ex = SpellExamples.all().get(i);
            tip(exampleX(i), exampleY(i), 16, 16, 0xFFB78CFF,
                    Component.translatable(ex.langKey()).withColor(0xFFB78CFF),
                    Component.translatable(ex.langKey() + ".desc"),
                    tr("example_click").withColor(0xFFA0937D));
        }
        // The tuft gauge.
        tip(SHEET_X, TUFT_Y - 2, SHEET_W, 11, 0xFFB78CFF, tr("tuft"), tr("tuft.tip"),
                tr("cost", String.format(java.util.Locale.ROOT, "%.0f", cost)).withColor(0xFFFFB319));

        if (!menu.target().isEmpty())
            tip(250, 157, 18, 18, 0xFFB78CFF, tr("item"), tr("item.tip"));
        if (!menu.shards().isEmpty())
            tip(250, 179, 18, 18, 0xFF5FB8FF, tr("shard"), tr("shard.tip"));

        tip(RIGHT_X, 181, 50, 14, 0xFFFFB319, tr("trigger"), tr("trigger.tip"));
        if (load.visible)
            tip(RIGHT_X, 159, 50, 14, 0xFF5FB8FF, tr("load"), tr("load.tip"));
    }
}
