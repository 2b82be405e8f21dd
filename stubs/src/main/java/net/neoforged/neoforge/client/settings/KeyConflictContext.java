// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.KeyConflictContext: only what this project calls.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext {
    UNIVERSAL,
    GUI,
    IN_GAME;
}
