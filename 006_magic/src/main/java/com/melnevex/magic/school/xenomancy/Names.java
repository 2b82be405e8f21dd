package com.melnevex.magic.school.xenomancy;

import java.util.Locale;

import net.minecraft.util.RandomSource;

/**
 * Names built from syllables: a first part, sometimes a middle, and a last
 * part.
 */
public final class Names {
    private static final String[] FIRST = {"vha", "kel", "osk", "mer", "tal", "dru",
            "ish", "vey", "orr", "sel", "quo", "bra", "iv", "noth", "aru"};
    private static final String[] MIDDLE = {"a", "e", "i", "o", "u", "ae", "ei", "ou"};
    private static final String[] LAST = {"run", "mek", "dis", "vane", "rith", "lo",
            "sk", "thal", "om", "rae", "ven", "tuk", "nar", "is"};

    /** Draws a name from {@code random} -- a seeded random gives back the same name. */
    public static String of(RandomSource random) {
        // The draw order, first then the middle roll then last, must stay fixed, or the same seed
        // gives a different name.
        StringBuilder name = new StringBuilder(FIRST[random.nextInt(FIRST.length)]);
        // A third of the time there is a middle.
        if (random.nextInt(3) == 0) {
            name.append(MIDDLE[random.nextInt(MIDDLE.length)]);
        }
        name.append(LAST[random.nextInt(LAST.length)]);
        // Only the first letter is made upper case, using the ROOT locale so the result does not
        // change with the system locale.
        return name.substring(0, 1).toUpperCase(Locale.ROOT)
                + name.substring(1);
    }

    private Names() {
    }
}
