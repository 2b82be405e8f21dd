/*
 * Builds the model layer locations a creature's renderer bakes. Each location is keyed by the
 * creature's id under the melnevex_adventure namespace, and a fixed layer name tells the adult,
 * baby and two collar layers apart.
 */
package com.melnevex.adventure.client.creature;

import com.melnevex.adventure.creature.Creature;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.Identifier;

/** The four model layers of every creature: adult and baby bodies, and their collars. */
public final class CreatureLayers {

    public static ModelLayerLocation adult(Creature<?> creature) {
        return layer(creature, "main");
    }

    public static ModelLayerLocation baby(Creature<?> creature) {
        return layer(creature, "baby");
    }

    public static ModelLayerLocation adultCollar(Creature<?> creature) {
        return layer(creature, "collar");
    }

    public static ModelLayerLocation babyCollar(Creature<?> creature) {
        return layer(creature, "baby_collar");
    }

    /**
     * Every public method goes through here, so two creatures with the same id get equal layer
     * locations.
     */
    private static ModelLayerLocation layer(Creature<?> creature, String name) {
        return new ModelLayerLocation(Identifier.fromNamespaceAndPath("melnevex_adventure", creature.id()), name);
    }

    private CreatureLayers() {
    }
}
