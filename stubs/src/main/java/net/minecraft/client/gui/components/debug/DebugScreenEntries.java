// Stand-in for Minecraft's net.minecraft.client.gui.components.debug.DebugScreenEntries: only what this project calls.
package net.minecraft.client.gui.components.debug;

/** The client's debug screen entries, by id (NeoForge's RegisterDebugEntriesEvent adds to them). */
public class DebugScreenEntries {
    private static final java.util.Map<net.minecraft.resources.Identifier, DebugScreenEntry> ENTRIES = new java.util.LinkedHashMap<>();
    public static net.minecraft.resources.Identifier register(net.minecraft.resources.Identifier id, DebugScreenEntry entry) { ENTRIES.put(id, entry); return id; }
    /** The entry of an id, or null. */
    public static DebugScreenEntry getEntry(net.minecraft.resources.Identifier id) { return ENTRIES.get(id); }
}
