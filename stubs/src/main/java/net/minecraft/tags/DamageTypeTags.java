// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags: only what this project calls.
package net.minecraft.tags;

public class DamageTypeTags {
}
