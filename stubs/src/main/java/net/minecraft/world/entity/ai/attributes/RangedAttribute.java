// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.RangedAttribute: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute {
}
