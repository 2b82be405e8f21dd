// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

public class DefaultAttributes {
}
