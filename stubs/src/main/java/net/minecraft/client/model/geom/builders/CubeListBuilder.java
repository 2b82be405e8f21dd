// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeListBuilder: only what this project calls.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
}
