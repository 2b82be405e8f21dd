// Stand-in for Mojang's Brigadier library (com.mojang.brigadier): own code written from this project's calls.
package com.mojang.brigadier;

/** A text a command error or suggestion tooltip carries. */
public interface Message {
    String getString();
}
