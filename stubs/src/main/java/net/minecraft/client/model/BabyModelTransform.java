// Stand-in for Minecraft's net.minecraft.client.model.BabyModelTransform: only what this project calls.
package net.minecraft.client.model;

public class BabyModelTransform {
}
