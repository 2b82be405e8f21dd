// Stand-in for Minecraft's net.minecraft.server.level.ParticleStatus: only what this project calls.
package net.minecraft.server.level;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
