package com.melnevex.tech.electricity;

/** Marker for blocks exposed through {@link ElectricityCapabilities#NODE}. */
public interface ElectricNode {
}
