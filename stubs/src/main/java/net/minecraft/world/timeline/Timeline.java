// Stand-in for Minecraft's net.minecraft.world.timeline.Timeline: only what this project calls.
package net.minecraft.world.timeline;

public class Timeline {
}
