package com.melnevex.tech.computer.rack;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.computer.net.NetHost;
import com.melnevex.tech.computer.net.NetLinks;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.Reach;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The server rack's block entity. It holds up to four chassis in its bays,
 * powers them from its own buffer and exposes the rack as a device.
 *
 * <p>A chassis of more than two units spans an even bay and the odd bay
 * above it (see {@link #fits(Container, int, ItemStack)}).
 */
public final class ServerRackBlockEntity
    extends BlockEntity implements MenuProvider, ElectricLoad, MachinePowerInfo, Container, NetHost, RackChassis.Rack {
  /**
   * Four bays of two units each; a chassis over two units takes a pair of bays, so the rack holds
   * at most two such chassis.
   */
  public static final int BAYS = 4;
  public static final int UNITS_PER_BAY = 2;

  /** Layout version saved with the rack; older saves are migrated on load. */
  private static final int LAYOUT = 2;

  /** Capacity of the internal buffer, in millijoules. */
  public static final long ENERGY_CAPACITY_MJ = 96_000;
  /** Input resistance presented to the supply, in milliohms. */
  private static final int RESISTANCE_MOHM = 24_000;
  /** Ticks a supply still counts as present after its last delivery. */
  private static final int SUPPLY_WINDOW_TICKS = 12;

  /**
   * Slot index equals bay index, counted from the bottom; chassis[] mirrors it and must be cleared
   * whenever a slot's stack changes.
   */
  private final NonNullList<ItemStack> items = NonNullList.withSize(BAYS, ItemStack.EMPTY);
  /** Power switches, one per bay, all on by default. Persisted. */
  private final boolean[] switches = {true, true, true, true};
  private final RackChassis[] chassis = new RackChassis[BAYS];
  private final EnergyBuffer energy = new EnergyBuffer(ENERGY_CAPACITY_MJ);

  private int suppliedMillivolts;
  private int suppliedMilliamps;
  private int supplyTicksRemaining;
  /** What the chassis actually drew this tick. Not persisted. */
  private long drawMilliwatts;
  /** What the chassis asked for this tick. Not persisted. */
  private long wantMilliwatts;
  /**
   * Guards against dropping the contents twice if removal side effects run more than once.
   */
  private boolean dropping;
  /** The rack's network identity, persisted with the rack. */
  private String deviceId = DeviceIds.fresh();

  /** Values synced to the rack's menu: bay lights, power, energy, switches and setup bits. */
  public final MachineData data = new MachineData()
      .add(() -> light(0).ordinal())
      .add(() -> light(1).ordinal())
      .add(() -> light(2).ordinal())
      .add(() -> light(3).ordinal())
      // Draw in tenths of a watt; stored energy and capacity in joules.
      .clamped(() -> drawMilliwatts / 100)
      .clamped(() -> energy.storedMillijoules() / 1_000)
      .clamped(() -> energy.capacityMillijoules() / 1_000)
      .flag(this::supplied)
      .flag(() -> switches[0])
      .flag(() -> switches[1])
      .flag(() -> switches[2])
      .flag(() -> switches[3])
      .add(() -> this.setup);

  /**
   * Setup bits: supplied, a chassis fitted, and a console reachable.
   * Recomputed every 20 ticks in {@link #serverTick} via {@link Reach}.
   */
  private int setup;

  public ServerRackBlockEntity(BlockPos pos, BlockState state) {
    super(RackContent.RACK_ENTITY.get(), pos, state);
  }

  /** Server-side tick. */
  public void serverTick(ServerLevel level, BlockState state) {
    run();
    for (int bay = 0; bay < BAYS; bay++) {
      RackChassis c = chassis[bay];
      if (c != null) c.sync(level);
    }
    showLights(level, state);
    // Setup bits and a save mark are refreshed only once a second, since the Reach scan looks at
    // neighbouring blocks.
    if (level.getGameTime() % 20 == 0) {
      setChanged();
      boolean fitted = false;
      for (int bay = 0; bay < BAYS; bay++) fitted |= chassis[bay] != null;
      setup = Reach.bits(supplied(), fitted,
          Reach.any(Reach.byData(level, worldPosition, worldPosition.above()),
              ConsoleBlockEntity.class));
    }
  }

  /** Charges the buffer from the supply, pays the chassis' demand from it
   * and ticks every chassis with whether it was paid. */
  public void run() {
    // Charge the buffer while a supply is present.
    if (supplyTicksRemaining > 0) {
      // Millivolts times milliamps gives microwatts; dividing by 1000 gives milliwatts, e.g.
      // 12,000 mV at 2,000 mA yields 24,000 mW. The long cast keeps the product from overflowing
      // int.
      long charge = (long) suppliedMillivolts * suppliedMilliamps / 1_000;
      if (charge > 0) energy.receivePower(charge, 1);
      supplyTicksRemaining--;
    }
    // The chassis draw together: either all of their demand is paid this tick or none.
    wantMilliwatts = 0;
    for (int bay = 0; bay < BAYS; bay++) {
      RackChassis c = chassis(bay);
      if (c != null) wantMilliwatts += c.wantMilliwatts();
    }
    // Demand is all-or-nothing: if the buffer cannot cover the whole sum, every chassis is ticked
    // as unpowered rather than some running on a partial share. Zero demand always counts as
    // booted.
    boolean booted = wantMilliwatts == 0 || energy.consumePower(wantMilliwatts, 1);
    drawMilliwatts = booted ? wantMilliwatts : 0;
    for (int bay = 0; bay < BAYS; bay++) {
      RackChassis c = chassis(bay);
      if (c != null) c.tick(booted);
    }
  }

  /** The bay's chassis, created on demand while the slot holds one;
   * {@code null} for a bay without a chassis. */
  public @Nullable RackChassis chassis(int bay) {
    // The slot decides: a bay whose stack is no longer a chassis drops its cached chassis, so a
    // swapped item never keeps a stale one.
    if (!ChassisItem.isChassis(items.get(bay))) {
      chassis[bay] = null;
      return null;
    }
    if (chassis[bay] == null) chassis[bay] = new RackChassis(this, bay);
    return chassis[bay];
  }

  /** A bay's readings: empty, off, or on. */
  public enum Light {
    EMPTY, OFF, ON
  }

  /** A bay's light: EMPTY without a chassis, ON while its chassis is online,
   * OFF otherwise, including before the chassis is first created. */
  public Light light(int bay) {
    if (!ChassisItem.isChassis(items.get(bay))) return Light.EMPTY;
    RackChassis c = chassis[bay];
    return c != null && c.isOnline() ? Light.ON : Light.OFF;
  }

  /**
   * A half-front's light: the brighter of the two bays it covers.
   */
  private Light halfLight(int half) {
    // Half 0 covers bays 0 and 1, half 1 covers bays 2 and 3; ON beats OFF beats EMPTY.
    Light a = light(half * 2), b = light(half * 2 + 1);
    return a == Light.ON || b == Light.ON ? Light.ON
        : a == Light.OFF || b == Light.OFF ? Light.OFF : Light.EMPTY;
  }

  /** Sets the BAY state of the lower and upper rack blocks from the lights
   * of the lower and upper half-fronts. */
  private void showLights(ServerLevel level, BlockState lower) {
    BlockPos upperPos = worldPosition.above();
    BlockState upper = level.getBlockState(upperPos);
    ServerRackBlock.Bay lowerBay = ServerRackBlock.Bay.of(halfLight(0));
    ServerRackBlock.Bay upperBay = ServerRackBlock.Bay.of(halfLight(1));
    // The block is only updated when its BAY value changes, which avoids a block update every
    // tick.
    if (lower.getValue(ServerRackBlock.BAY) != lowerBay) {
      level.setBlock(worldPosition,
          lower.setValue(ServerRackBlock.BAY, lowerBay), 3);
    }
    // The upper position is checked to still be a rack block before its state is read or set,
    // since it may already be gone.
    if (upper.getBlock() instanceof ServerRackBlock
        && upper.getValue(ServerRackBlock.BAY) != upperBay) {
      level.setBlock(upperPos,
          upper.setValue(ServerRackBlock.BAY, upperBay), 3);
    }
  }

  /** A bay's power switch. */
  public boolean switchOn(int bay) {
    return switches[bay];
  }

  /** Flips a bay's power switch. */
  public void toggle(int bay) {
    switches[bay] = !switches[bay];
    setChanged();
  }

  /** The overworld clock time, or 0 before the rack has a level. */
  public long dayTime() {
    return level == null ? 0 : level.getOverworldClockTime();
  }

  /** The rack's block position. */
  public BlockPos pos() {
    return worldPosition;
  }

  /** True while a supply has delivered power within the last few ticks. */
  public boolean supplied() {
    return supplyTicksRemaining > 0;
  }

  /**
   * The devices the rack reaches: its own, those beside its two blocks on
   * every side but the front, and those on the networks it touches.
   */
  List<Device> reach() {
    List<Device> out = new ArrayList<>();
    out.add(device);
    if (level instanceof ServerLevel server) {
      Direction front = getBlockState().getValue(ServerRackBlock.FACING);
      List<BlockPos> parts = List.of(worldPosition, worldPosition.above());
      for (BlockPos part : parts) {
        for (Direction side : Direction.values()) {
          if (side == front) continue;
          BlockPos at = part.relative(side);
          // Both rack blocks are skipped, as are unloaded positions, so reaching never loads
          // chunks. The capability is asked on the face that points back at the rack.
          if (parts.contains(at) || !server.isLoaded(at)) continue;
          Device d = server.getCapability(DeviceCapabilities.DEVICE, at, side.getOpposite());
          // Devices reachable by several routes appear once, first route winning, with the rack's
          // own device always first.
          if (d != null && !out.contains(d)) out.add(d);
        }
      }
      for (Grid network : networks()) {
        for (Device d : DataNetwork.devices(server, network)) {
          if (!out.contains(d)) out.add(d);
        }
      }
    }
    return out;
  }

  /** The data networks touching the rack's two blocks on any side but the front. */
  public List<Grid> networks() {
    List<Grid> networks = new ArrayList<>(2);
    if (level instanceof ServerLevel server) {
      Direction front = getBlockState().getValue(ServerRackBlock.FACING);
      List<BlockPos> parts = List.of(worldPosition, worldPosition.above());
      for (BlockPos part : parts) {
        for (Direction side : Direction.values()) {
          BlockPos at = part.relative(side);
          if (side == front || parts.contains(at) || !server.isLoaded(at)) continue;
          Grid network = DataNetwork.at(server, at);
          if (network != null && !networks.contains(network)) networks.add(network);
        }
      }
    }
    return networks;
  }

  /** The rack's networks followed by the rack itself. */
  @Override
  public List<Object> segments() {
    List<Object> out = new ArrayList<>(networks());
    out.add(this);
    return out;
  }

  // -- what a chassis asks of its rack (RackChassis.Rack) --------------------------------------

  @Override
  public ItemStack chassisItem(int bay) {
    return items.get(bay);
  }

  @Override
  public void itemChanged() {
    setChanged();
  }

  @Override
  public @Nullable ServerLevel level() {
    return serverLevel();
  }

  @Override
  public @Nullable Level anyLevel() {
    return level;
  }

  /** A standalone rack has no registry key; its chassis go by their kind. */
  @Override
  public String key() {
    return "";
  }

  /** Every device plugged into the rack's data networks, with where it sits. */
  @Override
  public List<DataNetwork.Found> found() {
    List<DataNetwork.Found> out = new ArrayList<>();
    if (level instanceof ServerLevel server) {
      for (Grid network : networks()) out.addAll(DataNetwork.found(server, network));
    }
    return out;
  }

  /** A standalone rack keeps no learned links. */
  @Override
  public @Nullable NetLinks links() {
    return null;
  }

  @Override
  public Nic.Owner cardOwner(RackChassis chassis) {
    return new Nic.Owner() {
      @Override public boolean attached() { return !isRemoved() && level != null; }
      @Override public boolean online() { return chassis.isOnline(); }
      @Override public void arriving(Nic card) { }
    };
  }

  /** A standalone rack ticks every tick; there is nothing to wake. */
  @Override
  public void wake() {
  }

  /** Puts a kept stack back without a change event (a host restoring its copy). */
  public void restoreSlot(int slot, ItemStack stack) {
    items.set(slot, stack);
  }

  /** The rack's level if it is a server level, else {@code null}. */
  @Nullable ServerLevel serverLevel() {
    return level instanceof ServerLevel s ? s : null;
  }

  /** The NICs of every online chassis. */
  @Override
  public List<Nic> nics(@Nullable Direction face) {
    List<Nic> out = new ArrayList<>();
    // Only online chassis contribute NICs, so a chassis switched off or unpowered drops off the
    // network.
    for (RackChassis c : chassis) if (c != null && c.isOnline()) out.addAll(c.nics());
    return out;
  }

  public final Device device = new Device() {
      @Override
      public DeviceInfo info() {
        String fallback = Component.translatable("block.melnevex_tech.server_rack").getString();
        String label = level instanceof ServerLevel server
            ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "server_rack", label);
      }

      @Override
      public String rename(String name) {
        if (!(level instanceof ServerLevel server)) throw new DeviceException("the rack is not in a world");
        String set = NetworkNames.set(server, worldPosition, name);
        return set == null ? info().label() : set;
      }

    /**
     * "status" reports each bay's chassis, units, switch and whether it runs,
     * plus stored energy and supply. "power" sets a bay's switch, the same
     * switch as the rack's screen.
     */
    @Override
    public List<OpSpec> ops() {
      return List.of(
          OpSpec.of("status", "{bays: [{bay, chassis, units, on, running, watts}], "
              + "stored_j, supplied}: what runs in the rack. Bays 1-4 count "
              + "from the bottom; a 4U chassis fills bays 1-2 or 3-4."),
          OpSpec.of("power", "Switches the chassis in a bay (1-4) on or off. "
              + "Off ends what it runs, as a power cut would.", "bay", "on"));
    }
    @Override
    public Object call(String op, List<Object> args) {
      return switch (op) {
        case "status" -> {
          List<Object> bays = new ArrayList<>();
          for (int bay = 0; bay < BAYS; bay++) {
            Map<String, Object> m = new LinkedHashMap<>();
            // The cached chassis field is read directly rather than through chassis(bay), so this
            // report creates no chassis; an uncreated one shows as an empty name and not running.
            com.melnevex.tech.computer.rack.RackChassis c =
                com.melnevex.tech.computer.rack.ServerRackBlockEntity.this.chassis[bay];
            m.put("bay", bay + 1);
            m.put("chassis", c == null ? "" : c.name());
            m.put("units", ChassisItem.unitsOf(
                com.melnevex.tech.computer.rack.ServerRackBlockEntity.this.items.get(bay)));
            m.put("on", com.melnevex.tech.computer.rack.ServerRackBlockEntity.this.switches[bay]);
            m.put("running", c != null && c.isOnline());
            m.put("watts", c == null ? 0.0 : c.watts());
            bays.add(m);
          }
          Map<String, Object> out = new LinkedHashMap<>();
          out.put("bays", bays);
          out.put("stored_j", com.melnevex.tech.computer.rack.ServerRackBlockEntity.this.energy.storedMillijoules() / 1_000.0);
          out.put("supplied", com.melnevex.tech.computer.rack.ServerRackBlockEntity.this.supplied());
          yield out;
        }
        case "power" -> {
          // Arguments arrive as Doubles; bays are numbered 1 to 4 from the caller and converted to
          // 0 to 3 here. A missing or non-number bay becomes -1 and is rejected.
          int bay = !args.isEmpty() && args.getFirst() instanceof Double d ? (int) Math.round(d) - 1 : -1;
          if (bay < 0 || bay >= BAYS) throw new DeviceException("bay is 1 to " + BAYS);
          // A missing or non-boolean second argument means "on".
          boolean on = args.size() < 2 || !(args.get(1) instanceof Boolean b) || b;
          // Toggled only on a real change, so asking for the current state neither flips it nor
          // marks the rack changed.
          if (com.melnevex.tech.computer.rack.ServerRackBlockEntity.this.switches[bay] != on) {
            com.melnevex.tech.computer.rack.ServerRackBlockEntity.this.toggle(bay);
          }
          yield on;
        }
        case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
        default -> throw new DeviceException("the server rack has no operation '" + op + "'");
      };
    }
  };

  /** Power connects only at the back face. */
  public @Nullable ElectricLoad powerTerminal(@Nullable Direction side) {
    return side != null && side == getBlockState().getValue(ServerRackBlock.FACING).getOpposite()
        ? this : null;
  }

  @Override
  public int resistanceMilliohms() {
    return RESISTANCE_MOHM;
  }

  @Override
  public int requestedMilliamps(int sourceMillivolts) {
    if (sourceMillivolts <= 0) return 0;
    // Ask for what the chassis draw, capped at 2000 mA, plus a 400 mA
    // trickle while the buffer is not full.
    int forLoad = (int) Math.min(2000L,
        wantMilliwatts * 1_000 / sourceMillivolts);
    return energy.isFull() ? forLoad : Math.min(2000, forLoad + 400);
  }

  @Override
  public void acceptElectricity(ElectricSupply supply) {
    // A delivery with no voltage or current is ignored, so it neither refreshes the supply window
    // nor zeroes the stored readings.
    if (supply.millivolts() <= 0 || supply.milliamps() <= 0) return;
    suppliedMillivolts = supply.millivolts();
    suppliedMilliamps = supply.milliamps();
    supplyTicksRemaining = SUPPLY_WINDOW_TICKS;
  }

  @Override
  public int supplyMillivolts() {
    return supplied() ? suppliedMillivolts : 0;
  }

  @Override
  public int currentMilliamps() {
    return supplied() ? suppliedMilliamps : 0;
  }

  @Override
  public long powerMilliwatts() {
    return drawMilliwatts;
  }

  @Override
  public long storedMillijoules() {
    return energy.storedMillijoules();
  }

  @Override
  public long capacityMillijoules() {
    return energy.capacityMillijoules();
  }

  @Override
  public String powerStatus() {
    return drawMilliwatts > 0 ? "running"
        : supplied() ? "idle" : energy.isEmpty() ? "empty" : "on battery";
  }

  @Override
  public Component getDisplayName() {
    return Component.translatable("block.melnevex_tech.server_rack");
  }

  @Override
  public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
    return new ServerRackMenu(id, inventory, this, data, worldPosition);
  }

  @Override
  public int getContainerSize() {
    return BAYS;
  }

  @Override
  public boolean isEmpty() {
    return items.stream().allMatch(ItemStack::isEmpty);
  }

  @Override
  public ItemStack getItem(int slot) {
    return items.get(slot);
  }

  @Override
  public ItemStack removeItem(int slot, int amount) {
    ItemStack out = ContainerHelper.removeItem(items, slot, amount);
    // Any removal invalidates the bay's chassis so the next chassis(bay) builds a fresh one for
    // whatever the slot holds.
    chassis[slot] = null;
    setChanged();
    return out;
  }

  @Override
  public ItemStack removeItemNoUpdate(int slot) {
    ItemStack out = ContainerHelper.takeItem(items, slot);
    chassis[slot] = null;
    setChanged();
    return out;
  }

  @Override
  public void setItem(int slot, ItemStack stack) {
    // Setting the same stack instance keeps the chassis; any other stack, including an equal copy,
    // resets it.
    if (stack != items.get(slot)) chassis[slot] = null;
    items.set(slot, stack);
    setChanged();
  }

  @Override
  public boolean canPlaceItem(int slot, ItemStack stack) {
    return fits(this, slot, stack);
  }

  /**
   * Whether a chassis may sit in {@code bay}. A chassis of more than two
   * units takes an even bay whose odd neighbour above is free; a smaller one
   * takes any bay not covered by such a chassis.
   */
  public static boolean fits(Container rack, int bay, ItemStack stack) {
    int units = ChassisItem.unitsOf(stack);
    if (units == 0 || bay < 0 || bay >= BAYS) return false;
    // A large chassis must start on an even bay, 0 or 2, with the bay above empty. A non-chassis
    // has 0 units and never fits.
    if (units > UNITS_PER_BAY) return bay % 2 == 0 && rack.getItem(bay + 1).isEmpty();
    return !covered(rack, bay);
  }

  /** Whether {@code bay} is covered by a chassis of more than two units in
   * the bay below. */
  public static boolean covered(Container rack, int bay) {
    // Only odd bays can be covered, by a large chassis in the even bay just below.
    return bay % 2 == 1 && ChassisItem.unitsOf(rack.getItem(bay - 1)) > UNITS_PER_BAY;
  }

  @Override
  public int getMaxStackSize() {
    return 1;
  }

  @Override
  public boolean stillValid(Player player) {
    return Container.stillValidBlockEntity(this, player);
  }

  @Override
  public void clearContent() {
    // Chassis are not reset here; they are dropped the next time chassis(bay) sees a non-chassis
    // slot.
    items.clear();
  }

  @Override
  public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    if (!dropping && level != null && !level.isClientSide()) {
      dropping = true;
      Containers.dropContents(level, pos, this);
    }
    super.preRemoveSideEffects(pos, state);
  }

  @Override
  protected void saveAdditional(ValueOutput out) {
    super.saveAdditional(out);
    ContainerHelper.saveAllItems(out, items);
    out.putInt("Layout", LAYOUT);
    for (int bay = 0; bay < BAYS; bay++) out.putBoolean("Bay" + (bay + 1) + "On", switches[bay]);
    out.putLong("Energy", energy.storedMillijoules());
    DeviceIds.save(out, deviceId);
  }

  @Override
  protected void loadAdditional(ValueInput in) {
    super.loadAdditional(in);
    items.clear();
    ContainerHelper.loadAllItems(in, items);
    for (int bay = 0; bay < BAYS; bay++) switches[bay] = in.getBooleanOr("Bay" + (bay + 1) + "On", true);
    // Older layouts kept the second chassis in slot 1; move it to slot 2.
    if (in.getIntOr("Layout", 1) < LAYOUT) {
      // Layout 1 put the second chassis in slot 1. Moving it to slot 2 puts each large chassis on
      // an even bay. Bay 1's switch follows it to bay 2, and bays 1 and 3 start on. A save without
      // a Layout counts as 1.
      items.set(2, items.get(1));
      items.set(1, ItemStack.EMPTY);
      switches[2] = switches[1];
      switches[3] = switches[1] = true;
    }
    energy.setStoredMillijoules(in.getLongOr("Energy", 0L));
    deviceId = DeviceIds.load(in, deviceId);
    // Chassis are rebuilt lazily from the loaded items, so nothing cached survives a reload.
    Arrays.fill(chassis, null);
  }
}
