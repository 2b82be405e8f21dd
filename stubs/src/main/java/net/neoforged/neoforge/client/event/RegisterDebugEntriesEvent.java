// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterDebugEntriesEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RegisterDebugEntriesEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final java.util.Map<net.minecraft.resources.Identifier, net.minecraft.client.gui.components.debug.DebugScreenEntry> entries = new java.util.LinkedHashMap<>();
    private final java.util.Map<net.minecraft.resources.Identifier, net.minecraft.client.gui.components.debug.DebugScreenEntryStatus> defaults = new java.util.LinkedHashMap<>();

    public RegisterDebugEntriesEvent() { }

    public void register(net.minecraft.resources.Identifier id, net.minecraft.client.gui.components.debug.DebugScreenEntry entry) { entries.put(id, entry); net.minecraft.client.gui.components.debug.DebugScreenEntries.register(id, entry); }

    /**
     * Ignores the profile: one status per id is kept, a later call overwriting it, whereas
     * NeoForge records the status per profile.
     */
    public void includeInProfile(net.minecraft.resources.Identifier id, net.minecraft.client.gui.components.debug.DebugScreenProfile profile,
                                 net.minecraft.client.gui.components.debug.DebugScreenEntryStatus status) { defaults.put(id, status); }

    public java.util.Map<net.minecraft.resources.Identifier, net.minecraft.client.gui.components.debug.DebugScreenEntry> entries() { return entries; }
}
