/*
 * Lets the player pick a race from a row of cards and sends the pick to the server. The held race
 * comes from the player's attached RPG data. selected holds the card under consideration: layout
 * seeds it, and clickedDesign changes it. On each frame, body re-derives the choose button's
 * enabled state and label from selected, the held race and the lock, draws the cards with eased
 * highlights, and fills the lower panel from the selected race's translation keys. choose() sends
 * the pick, plays a chime and closes the screen.
 */
package com.melnevex.adventure.client.screen;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.client.AdventureKeys;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.rpg.Race;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiScaledScreen;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Race selection. One card per race in a row; the selected race's passive and ability show below.
 * Choosing sends the pick to the server with a chime; once a race is chosen it is locked from level 5.
 */
public final class RaceScreen extends UiScaledScreen {

    /**
     * Cards are 86 wide with a 6 gap, so each starts 92 pixels after the last, from x 8.
     */
    private static final int W = 470, H = 252, CARD_W = 86, CARD_H = 134, GAP = 6, CARD_Y = 36;
    /**
     * One eased highlight value per race, indexed by ordinal and kept between frames.
     */
    private final float[] hover = new float[Race.VALUES.length];
    /**
     * A value of -1 means the pick is not seeded yet. layout replaces it, because body, choose and
     * the button's colour index Race.VALUES with it.
     */
    private int selected = -1;
    private UiButton choose;

    public RaceScreen(Screen parent) {
        super(Component.translatable("gui.melnevex_adventure.race"), parent, W, H, 0xFFFFB319);
    }

    private RpgState state() {
        // With no player or no attached data this returns RpgState.NEW, so the screen still draws
        // with no race held.
        return minecraft.player == null ? RpgState.NEW
                : minecraft.player.getExistingData(RpgData.RPG).orElse(RpgState.NEW);
    }

    /** A chosen race can no longer be changed once the player is level 5 or higher. */
    private boolean locked() {
        // Both parts must hold: with no race held the screen is never locked, and a player without
        // a profile counts as level 0.
        return state().raceOrNull() != null && minecraft.player != null
                && AdventureData.peek(minecraft.player)
                        .map(AdventureProfile::level).orElse(0) >= Race.LOCK_LEVEL;
    }

    /**
     * For card 2: 8 + 2 × 92 = 192.
     */
    private static int cardX(int i) { return 8 + i * (CARD_W + GAP); }

    @Override
    protected void layout() {
        Race current = state().raceOrNull();
        // Seeding only while selected is negative keeps a pick already made if layout runs again.
        // With no race held, the first card starts selected.
        if (selected < 0) selected = current == null ? 0 : current.ordinal();
        // The label starts empty because body sets it on every frame. The colour supplier reads
        // selected when it is called, so it follows later clicks.
        choose = addRenderableWidget(new UiButton(155, 228, 160, 18, Component.empty(),
                UiButton.Style.PRIMARY, () -> Race.VALUES[selected].color(), this::choose));
    }

    private void choose() {
        Race r = Race.VALUES[selected];
        // Only the race id is sent; the card marked as current changes once the attached data
        // does.
        ClientPacketDistributor.sendToServer(new AdventureNetwork.ChooseRace(r.id()));
        minecraft.getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 1f));
        onClose();
    }

    @Override
    protected boolean clickedDesign(double mx, double my) {
        for (int i = 0; i < Race.VALUES.length; i++) {
            // This uses the same half-open rectangle as the hover test in body, so a click selects
            // the card that is highlighted. Clicks outside every card return false.
            if (mx >= cardX(i) && mx < cardX(i) + CARD_W && my >= CARD_Y && my < CARD_Y + CARD_H) {
                selected = i;
                return true;
            }
        }
        return false;
    }

    @Override
    protected void body(GuiGraphicsExtractor g, int mx, int my) {
        Race current = state().raceOrNull();
        boolean locked = locked();
        Race pick = Race.VALUES[selected];
        // The button is enabled only when the race is unlocked and the pick differs from the held
        // race. The label checks the lock first, then whether the pick is the held race.
        choose.active = !locked && pick != current;
        choose.setMessage(locked ? Component.translatable("gui.melnevex_adventure.race.set")
                : pick == current ? Component.translatable("gui.melnevex_adventure.race.current")
                        : Component.translatable("gui.melnevex_adventure.race.become",
                                Component.translatable(pick.langKey())));
        Ui.eyebrow(g, font, title.getString().toUpperCase(Locale.ROOT), 14, 9, 0xFFFFB319);
        Component note = Component.translatable("gui.melnevex_adventure.race."
                + (locked ? "locked_note" : "note"), 5);
        Ui.textRight(g, font, note, W - 32, 10, 0xFFA0937D, false);

        // One card per race.
        for (Race race : Race.VALUES) {
            int i = race.ordinal(), x = cardX(i), y = CARD_Y, color = race.color();
            boolean over = mx >= x && mx < x + CARD_W && my >= y && my < y + CARD_H;
            boolean sel = i == selected;
            // The highlight eases toward 1 while the card is hovered or selected and back toward 0
            // otherwise, at rate 10 scaled by dt. Along the way the border mix runs from 0.15 to
            // 0.75 and the icon grows from 28 to 32.
            hover[i] = Ui.approach(hover[i], over || sel ? 1f : 0f, 10f, dt);
            float hv = hover[i];
            Ui.roundRect(g, x, y, CARD_W, CARD_H, 6, Ui.mix(0xFF0E0C0A, color, 0.15f + 0.6f * hv));
            Ui.roundGradient(g, x + 1, y + 1, CARD_W - 2, CARD_H - 2, 5, Ui.mix(0xFF2A2621, color, 0.06f + 0.08f * hv), 0xFF1C1915);
            AdventureIcons.rpg(g, AdventureIcons.Rpg.race(race), x + CARD_W / 2f, y + 26, 28f + 4f * hv, Ui.shade(color, 1.05f + 0.1f * hv));
            if (race == current) { // current race mark
                Ui.roundRect(g, x + CARD_W - 22, y + 5, 17, 10, 5, Ui.alpha(color, 0.9f));
                g.text(font, "✓", x + CARD_W - 16, y + 6, 0xFF15130F, false);
            }
            Ui.textCentered(g, font, Component.translatable(race.langKey()), x + CARD_W / 2, y + 48, 0xFFF1E6D0, false);
            Ui.rule(g, x + 10, y + 60, CARD_W - 20, Ui.alpha(color, 0.4f));
            int ty = y + 66;
            // Up to four traits; a key without a translation ends the list.
            for (int t = 1; t <= 4; t++) {
                Component trait = Component.translatable(race.langKey() + ".trait" + t);
                // getString returns the key itself when no translation exists, so a match means
                // that trait is absent.
                if (trait.getString().equals(race.langKey() + ".trait" + t)) break;
                for (var line : font.split(trait, CARD_W - 10)) {
                    // Text stops below y + 122, keeping the lines off the card's lower edge.
                    if (ty > y + CARD_H - 12) break;
                    g.text(font, line, x + 6, ty, 0xFFCDBFA5, false);
                    ty += 10;
                }
            }
            tip(x, y, CARD_W, CARD_H, mx, my, color,
                    Component.translatable(race.langKey()).withColor(color),
                    Component.translatable(race.langKey() + ".lore"),
                    Component.translatable("gui.melnevex_adventure.race.click").withColor(0xFFA0937D));
        }

        // The selected race's passive and ability.
        int dy = 178, color = pick.color();
        Ui.roundRect(g, 8, dy, W - 16, 44, 5, Ui.mix(0xFF0E0C0A, color, 0.35f));
        Ui.roundGradient(g, 9, dy + 1, W - 18, 42, 4, 0xFF2A2621, 0xFF231F1B);
        // half is 227, so the passive wraps to 211 pixels on the left and the ability text to 203
        // on the right, each cut to two lines.
        int half = (W - 16) / 2;
        Ui.eyebrow(g, font, Component.translatable("gui.melnevex_adventure.race.passive").getString()
                .toUpperCase(Locale.ROOT), 16, dy + 5, color);
        List<FormattedCharSequence> passive = font.split(Component.translatable(pick.langKey() + ".passive"), half - 16);
        for (int i = 0; i < Math.min(2, passive.size()); i++) g.text(font, passive.get(i), 16, dy + 17 + i * 10, 0xFFCDBFA5, false);
        // The ability heading names its key binding and cooldown.
        AdventureIcons.rpg(g, AdventureIcons.Rpg.ABILITY, 8 + half + 12, dy + 9, 9f, color);
        Component abilityHead = Component.translatable("gui.melnevex_adventure.race.ability",
                Component.translatable(pick.langKey() + ".ability"),
                AdventureKeys.ABILITY.getTranslatedKeyMessage(), pick.cooldownSeconds());
        g.text(font, abilityHead, 8 + half + 20, dy + 5, color, false);
        List<FormattedCharSequence> ability = font.split(Component.translatable(pick.langKey() + ".ability.desc"), half - 24);
        for (int i = 0; i < Math.min(2, ability.size()); i++) g.text(font, ability.get(i), 8 + half + 8, dy + 17 + i * 10, 0xFFCDBFA5, false);
    }
}
