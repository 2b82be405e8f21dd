package com.melnevex.tech.computer.bus;

/**
 * What a device calls itself on the bus.
 *
 * @param id    player-visible handle
 * @param kind  short type tag
 * @param label human description for introspection
 */
public record DeviceInfo(String id, String kind, String label) {}
