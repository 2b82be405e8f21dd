// Stand-in for Minecraft's net.minecraft.neoforged.bus.api.EventPriority: only what this project calls.
package net.minecraft.neoforged.bus.api;

public class EventPriority {
}
