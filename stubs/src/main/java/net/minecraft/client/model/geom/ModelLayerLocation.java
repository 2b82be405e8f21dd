// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelLayerLocation: only what this project calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** Names one layer of a model: the model's id and the layer's name. */
public record ModelLayerLocation(Identifier model, String layer) {
}
