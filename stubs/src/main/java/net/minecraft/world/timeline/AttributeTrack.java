// Stand-in for Minecraft's net.minecraft.world.timeline.AttributeTrack: only what this project calls.
package net.minecraft.world.timeline;

public class AttributeTrack<T, U> {
}
