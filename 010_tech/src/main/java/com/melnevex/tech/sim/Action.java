/*
 * Defines the closed set of player and server commands that change one node each, addressed by the
 * node key returned from target(), together with their binary codec. write puts a one-byte tag
 * from 1 to 11 and then the record's fields in declaration order, and read dispatches on that tag
 * to read the same fields back in the same order. The two switches must always be edited together,
 * or streams written by one will misparse in the other.
 */
package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public sealed interface Action {
  record Put(long target, int slot, String item, int count) implements Action {}
  record Take(long target, int slot, int count) implements Action {}
  record SetRecipe(long target, String recipe) implements Action {}
  record SetAvailable(long target, boolean available) implements Action {}
  record SetSupply(long target, long milliwatts) implements Action {}
  record AddRoute(long target, long from, long to, String filter, int perSecond) implements Action {}
  record RemoveRoute(long target, int routeId) implements Action {}
  record SetEnabled(long target, boolean enabled) implements Action {}
  record SelectBlueprint(long target, String blueprint) implements Action {}
  record StartRebuild(long target, int ticks) implements Action {}
  record SetStored(long target, long milliwattTicks) implements Action {}

  /**
   * Every record declares target as its first component, so the record accessor implements this
   * method.
   */
  long target();

  static void write(Action action, DataOutput out) throws IOException {
    // A pattern switch over a sealed interface must be exhaustive, so adding a record without a
    // case here fails to compile.
    switch (action) {
      case Put a -> { out.writeByte(1); out.writeLong(a.target); out.writeInt(a.slot); out.writeUTF(a.item); out.writeInt(a.count); }
      case Take a -> { out.writeByte(2); out.writeLong(a.target); out.writeInt(a.slot); out.writeInt(a.count); }
      case SetRecipe a -> { out.writeByte(3); out.writeLong(a.target); out.writeUTF(a.recipe); }
      case SetAvailable a -> { out.writeByte(4); out.writeLong(a.target); out.writeBoolean(a.available); }
      case SetSupply a -> { out.writeByte(5); out.writeLong(a.target); out.writeLong(a.milliwatts); }
      // A null filter is written as the empty string, so it reads back as "" rather than null;
      // Catalog.passes treats blank and null alike.
      case AddRoute a -> { out.writeByte(6); out.writeLong(a.target); out.writeLong(a.from); out.writeLong(a.to); out.writeUTF(a.filter == null ? "" : a.filter); out.writeInt(a.perSecond); }
      case RemoveRoute a -> { out.writeByte(7); out.writeLong(a.target); out.writeInt(a.routeId); }
      case SetEnabled a -> { out.writeByte(8); out.writeLong(a.target); out.writeBoolean(a.enabled); }
      case SelectBlueprint a -> { out.writeByte(9); out.writeLong(a.target); out.writeUTF(a.blueprint); }
      case StartRebuild a -> { out.writeByte(10); out.writeLong(a.target); out.writeInt(a.ticks); }
      case SetStored a -> { out.writeByte(11); out.writeLong(a.target); out.writeLong(a.milliwattTicks); }
    }
  }

  static Action read(DataInput in) throws IOException {
    // readByte is signed, so tags must stay within 1 to 127 to read back as written.
    int type = in.readByte();
    return switch (type) {
      // Java evaluates constructor arguments left to right, so the reads consume the stream in
      // exactly the order write produced it.
      case 1 -> new Put(in.readLong(), in.readInt(), in.readUTF(), in.readInt());
      case 2 -> new Take(in.readLong(), in.readInt(), in.readInt());
      case 3 -> new SetRecipe(in.readLong(), in.readUTF());
      case 4 -> new SetAvailable(in.readLong(), in.readBoolean());
      case 5 -> new SetSupply(in.readLong(), in.readLong());
      case 6 -> new AddRoute(in.readLong(), in.readLong(), in.readLong(), in.readUTF(), in.readInt());
      case 7 -> new RemoveRoute(in.readLong(), in.readInt());
      case 8 -> new SetEnabled(in.readLong(), in.readBoolean());
      case 9 -> new SelectBlueprint(in.readLong(), in.readUTF());
      case 10 -> new StartRebuild(in.readLong(), in.readInt());
      case 11 -> new SetStored(in.readLong(), in.readLong());
      // A tag outside 1 to 11 means a corrupt stream or an unknown action type, and it fails
      // rather than guessing a layout.
      default -> throw new IOException("unknown action type " + type);
    };
  }
}
