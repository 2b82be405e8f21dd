// Stand-in for Minecraft's net.minecraft.advancements.triggers.CriteriaTriggers: only what this project calls.
package net.minecraft.advancements.triggers;

public class CriteriaTriggers {
}
