package com.melnevex.magic.glyph;

/**
 * What a glyph DOES. Sealed, so a switch over the three kinds is exhaustive.
 */
public sealed interface GlyphBehaviour permits FormBehaviour, EffectBehaviour, AugmentBehaviour {
    /**
     * Sealed, so a switch over the three kinds needs no default branch.
     */
    Glyph.Kind kind();
}
