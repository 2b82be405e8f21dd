/*
 * Declares the sided block capability that the cables, DataNetwork and the name-tag handler query
 * to find a Device on a block face.
 */
package com.melnevex.tech.computer.bus;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * Capability declarations for the bus.
 */
public final class DeviceCapabilities {

    public static final BlockCapability<Device, Direction> DEVICE =
            BlockCapability.createSided(
                    Identifier.fromNamespaceAndPath("melnevex_tech", "device"),
                    Device.class);

    private DeviceCapabilities() {}
}
