package com.melnevex.adventure.client;

import com.melnevex.adventure.MelneVexAdventure;
import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.rpg.Race;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.core.client.ui.Ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The adventure mod's icon strips. */
public final class AdventureIcons {

    private static final Identifier STATS =
            Identifier.fromNamespaceAndPath(MelneVexAdventure.MOD_ID,
                    "textures/gui/stat_icons.png");
    private static final Identifier HUD =
            Identifier.fromNamespaceAndPath(MelneVexAdventure.MOD_ID,
                    "textures/gui/hud_icons.png");

    /** The race, skill and gear icons. */
    private static final Identifier RPG =
            Identifier.fromNamespaceAndPath(MelneVexAdventure.MOD_ID,
                    "textures/gui/rpg_icons.png");

    /** The cells of {@code rpg_icons.png}, in order. */
    public enum Rpg {
        HUMAN, DWARF, ELF, HOOFKIN, CONSTRUCT,
        COMBAT, ARCHERY, MINING, FORAGING, FARMING, ARCANA,
        RING, AMULET, BELT, TUFT, ABILITY, ELITE;

        /**
         * Relies on Race's constants matching the first cells in the same order; a new race must
         * be inserted here before COMBAT.
         */
        public static Rpg race(Race race) { return values()[race.ordinal()]; }

        /**
         * Skills start at the COMBAT cell, so a Skill's constants must follow the COMBAT to ARCANA
         * cells in order; e.g. the fourth skill maps to cell 5 + 3 = 8, FORAGING.
         */
        public static Rpg skill(Skill skill) { return values()[Rpg.COMBAT.ordinal() + skill.ordinal()]; }
    }

    /** The strip fills whole rows of 16 cells, so the draw maths needs the image height. */
    private static final int RPG_HEIGHT = 16 * ((Rpg.values().length + 15) / 16);

    /** A race or skill icon, centred at {@code (cx, cy)}. */
    public static void rpg(GuiGraphicsExtractor g, Rpg icon, float cx, float cy, float size, int color) {
        // The cell index is the enum ordinal, so reordering Rpg moves every icon.
        Ui.cellScaled(g, RPG, 256, RPG_HEIGHT, 16, 16, icon.ordinal(), cx, cy, size, color);
    }

    /** The HUD-bar glyphs. */
    public enum Hud { HEART, FOOD, ARMOR, AIR, MOUNT }

    /** A stat icon drawn at {@code size}, centred at {@code (cx, cy)}. */
    public static void stat(GuiGraphicsExtractor g, AdventureStat stat,
                            float cx, float cy, float size, int color) {
        // The stat strip is one 16-cell row, so AdventureStat may have at most 16 constants.
        Ui.cellScaled(g, STATS, 256, 16, 16, 16, stat.ordinal(), cx, cy, size, color);
    }

    /** A HUD-bar glyph. {@code (x, y)} is the top-left corner. */
    public static void hud(GuiGraphicsExtractor g, Hud icon, int x, int y, int color) {
        // The HUD strip is 88 by 11 with 11-wide, 8-high cells, eight slots, of which Hud uses the
        // first five.
        Ui.cell(g, HUD, 88, 11, 11, 8, icon.ordinal(), x, y, color);
    }

    private AdventureIcons() {
    }
}
