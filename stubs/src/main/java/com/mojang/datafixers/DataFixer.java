// Stand-in for Mojang's codec library (DataFixerUpper): own code written from this project's calls.
package com.mojang.datafixers;

/** Upgrades old saved data; this project only passes it along, so it carries no members. */
public interface DataFixer {
}
