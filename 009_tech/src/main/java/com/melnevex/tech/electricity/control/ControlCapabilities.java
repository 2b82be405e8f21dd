/*
 * Defines the sided block capability through which a block exposes a control terminal, queried
 * with the side facing the caller.
 */
package com.melnevex.tech.electricity.control;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class ControlCapabilities {
    public static final BlockCapability<ControlTerminal, Direction> TERMINAL = BlockCapability.createSided(Identifier.fromNamespaceAndPath("melnevex_tech", "control_terminal"), ControlTerminal.class);
    private ControlCapabilities() {}
}
