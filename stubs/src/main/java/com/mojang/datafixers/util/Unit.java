// Stand-in for Mojang's codec library (DataFixerUpper): own code written from this project's calls.
package com.mojang.datafixers.util;

/** The single "nothing" value. */
public enum Unit {
    INSTANCE
}
