// Stand-in for Minecraft's com.mojang.math.Axis: only what this project calls.
package com.mojang.math;

public class Axis {
}
