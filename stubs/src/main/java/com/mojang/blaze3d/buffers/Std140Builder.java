// Stand-in for Minecraft's com.mojang.blaze3d.buffers.Std140Builder: only what this project calls.
package com.mojang.blaze3d.buffers;

public class Std140Builder {
}
