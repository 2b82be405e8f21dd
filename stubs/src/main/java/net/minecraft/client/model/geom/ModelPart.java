// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart: only what this project calls.
package net.minecraft.client.model.geom;

public class ModelPart {
}
