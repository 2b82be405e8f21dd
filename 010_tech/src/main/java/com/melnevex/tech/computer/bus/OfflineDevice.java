package com.melnevex.tech.computer.bus;

import java.util.List;

/**
 * A stand-in for a {@link Device} that is not loaded: it keeps the device's info and ops, and every call or rename fails with
 * an offline {@link DeviceException}.
 */
public final class OfflineDevice implements Device {
  private final DeviceInfo info;
  private final List<OpSpec> ops;

  public OfflineDevice(DeviceInfo info, List<OpSpec> ops) {
    this.info = info;
    // The ops list is copied, so later changes to the caller's list do not show here.
    this.ops = List.copyOf(ops);
  }

  /** The offline error message for a device label. */
  public static String error(String label) {
    return "offline: " + label + " is not loaded";
  }

  @Override
  public DeviceInfo info() {
    return info;
  }

  @Override
  public List<OpSpec> ops() {
    return ops;
  }

  @Override
  public Object call(String op, List<Object> args) {
    // Every operation fails the same way regardless of op or arguments.
    throw new DeviceException(error(info.label()));
  }

  @Override
  public String rename(String name) {
    throw new DeviceException(error(info.label()));
  }
}
