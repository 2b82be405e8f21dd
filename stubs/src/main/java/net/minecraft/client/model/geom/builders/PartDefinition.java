// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.PartDefinition: only what this project calls.
package net.minecraft.client.model.geom.builders;

public class PartDefinition {
}
