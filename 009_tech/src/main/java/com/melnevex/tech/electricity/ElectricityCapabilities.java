/*
 * Declares the sided block capability through which blocks expose an ElectricNode, looked up by
 * position and by the face being queried.
 */
package com.melnevex.tech.electricity;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class ElectricityCapabilities {
    public static final BlockCapability<ElectricNode, Direction> NODE = BlockCapability.createSided(
            Identifier.fromNamespaceAndPath("melnevex_tech", "electric_node"), ElectricNode.class
    );

    private ElectricityCapabilities() {
    }
}
