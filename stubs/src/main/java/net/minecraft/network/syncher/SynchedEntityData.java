// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: only what this project calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
