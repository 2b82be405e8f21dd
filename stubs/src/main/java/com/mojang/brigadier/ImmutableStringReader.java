// Stand-in for Mojang's Brigadier library (com.mojang.brigadier): own code written from this project's calls.
package com.mojang.brigadier;

/** Read-only view of a {@link StringReader}. */
public interface ImmutableStringReader {
    String getString();

    int getTotalLength();

    int getCursor();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();
}
