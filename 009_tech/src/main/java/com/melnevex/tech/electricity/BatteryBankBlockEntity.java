/*
 * Stores electrical energy in a fixed-capacity buffer and works both as a source that discharges
 * into its wire network and as a load that charges from it. serverTick counts down the charge and
 * supply windows, runs cycle on one tick in five, and updates the block's charge and flow
 * properties. discharge and acceptElectricity move energy and reopen a window when called. The
 * windows and the recorded flow feed status, the power getters, the synced data read by
 * BatteryBankMenu and the "status" device call. Stored energy is saved with the block and moves
 * onto the dropped item as a data component.
 */
package com.melnevex.tech.electricity;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class BatteryBankBlockEntity extends BlockEntity implements MenuProvider, Device, ElectricStorage, MachinePowerInfo {
	public static final int NOMINAL_MV = 24_000;
	public static final int CHARGE_MA = 2_000;
	public static final int DISCHARGE_MA = 4_000;
	/**
	 * 200,000,000 mJ is 200,000 J, which syncs as 20,000 units of SYNC_JOULES.
	 */
	public static final long CAPACITY_MJ = 200_000_000;
	/** Joules per unit of the synced stored-energy and capacity values read by {@code BatteryBankMenu}. */
	public static final int SYNC_JOULES = 10;

	public enum Status { CHARGING, SUPPLYING, FULL, IDLE, EMPTY, NO_WIRE }
	public enum Link { NONE, SOURCE, BANKS }

	private final EnergyBuffer energy = new EnergyBuffer(CAPACITY_MJ);
	private int flowMillivolts;
	private int flowMilliamps;
	/**
	 * Ticks left in which the bank reports charging. acceptElectricity sets it to FLOW_TICKS and
	 * clears supplyWindow, and discharge does the reverse, so each transfer leaves only one window
	 * open.
	 */
	private int chargeWindow;
	private int supplyWindow;
	private long flowMilliwatts;
	private Link link = Link.NONE;
	private String deviceId = DeviceIds.fresh();
	/**
	 * Eight ticks outlast the five-tick CYCLE, so a bank that is fed or drawn every cycle keeps
	 * reporting flow between cycles.
	 */
	private static final int FLOW_TICKS = 8;
	static final int CYCLE = 5;

	/**
	 * Slot order must match the index constants in BatteryBankMenu: status, stored, capacity,
	 * deciwatts in, deciwatts out, link. The single flowMilliwatts value is sent to whichever
	 * direction has its window open.
	 */
	public final MachineData data = new MachineData()
		.add(() -> status().ordinal())
		// Stored and capacity in SYNC_JOULES units; flow in and out in deciwatts.
		.clamped(() -> syncJoules(energy.storedMillijoules()))
		.clamped(() -> syncJoules(CAPACITY_MJ))
		.clamped(() -> chargeWindow > 0 ? flowMilliwatts / 100L : 0)
		.clamped(() -> supplyWindow > 0 ? flowMilliwatts / 100L : 0)
		.add(() -> link.ordinal());

	public BatteryBankBlockEntity(BlockPos pos, BlockState state) {
		super(ElectricityContent.BATTERY_BANK_ENTITY.get(), pos, state);
	}

	/**
	 * Rounds to the nearest SYNC_JOULES, with halves rounding up: 14,999 mJ gives 1 unit and
	 * 15,000 mJ gives 2.
	 */
	private static long syncJoules(long millijoules) {
		return (millijoules + (SYNC_JOULES * 500L)) / (SYNC_JOULES * 1_000L);
	}

	/**
	 * Open flow windows take priority over wiring and charge level, so a bank that just moved
	 * power reports that even if its wire has since gone.
	 */
	public Status status() {
		if (chargeWindow > 0) return Status.CHARGING;
		if (supplyWindow > 0) return Status.SUPPLYING;
		if (link == Link.NONE) return Status.NO_WIRE;
		if (full()) return Status.FULL;
		return energy.isEmpty() ? Status.EMPTY : Status.IDLE;
	}

	public Link link() { return link; }

	/**
	 * At 24 V the request works out to room/6 mA, so the bank counts as full once less than 6 mJ
	 * of room remains.
	 */
	public boolean full() { return requestedMilliamps(NOMINAL_MV) == 0; }

	public void setStoredMillijoules(long millijoules) {
		energy.setStoredMillijoules(millijoules);
		setChanged();
	}

	public void serverTick(ServerLevel level, BlockState state) {
		if (chargeWindow > 0) chargeWindow--;
		if (supplyWindow > 0) supplyWindow--;
		// floorMod of the packed position gives this bank a fixed, non-negative tick out of every
		// five, which spreads banks across ticks.
		if (level.getGameTime() % CYCLE == Math.floorMod(worldPosition.asLong(), CYCLE)) cycle(level);
		showState(level, state);
	}

	private void cycle(ServerLevel level) {
		// Drops what the previous cycle remembered before rescanning, so loads and wires that have
		// left the network are not carried over.
		ElectricityRuntime.clearSourceLoads(level, worldPosition);
		ElectricityRuntime.clearSourceWires(level, worldPosition);
		var network = SourceNetwork.scan(level, worldPosition, sourceEnabled(), true);
		// No wires gives NONE, wires with no primary source give BANKS, and anything else gives
		// SOURCE.
		link = network.wires().isEmpty() ? Link.NONE : network.primary().isEmpty() ? Link.BANKS : Link.SOURCE;
		// Only the owning position delivers; other banks stop here once link is refreshed.
		if (!network.ownedBy(worldPosition)) return;
		ElectricityRuntime.rememberSourceLoads(level, worldPosition, network.loads().values());
		// Switch every load off before this cycle's delivery.
		for (var load : network.loads().values()) load.acceptElectricity(ElectricSupply.OFF);
		// Deliver only while some load on the network asks for power.
		if (network.hasDemand(NOMINAL_MV)) SourceNetwork.deliver(level, worldPosition, network, NOMINAL_MV, 0);
		ElectricityRuntime.sustainWireBackup(level);
	}

	private void showState(ServerLevel level, BlockState state) {
		// Ceiling of the stored energy in fifths, at least 1 while any energy remains: 1 mJ shows
		// 1, 40,000,001 mJ shows 2, and a full bank shows 5.
		int charge = energy.isEmpty()
			? 0
			: Math.clamp((energy.storedMillijoules() * 5 + CAPACITY_MJ - 1) / CAPACITY_MJ, 1, 5);
		BatteryBankBlock.Flow flow = chargeWindow > 0
			? BatteryBankBlock.Flow.CHARGING
			: supplyWindow > 0 ? BatteryBankBlock.Flow.SUPPLYING : BatteryBankBlock.Flow.IDLE;
		// Writing only on change avoids a block update every tick; flag 2 sends the new state to
		// clients.
		if (state.getValue(BatteryBankBlock.CHARGE) == charge && state.getValue(BatteryBankBlock.FLOW) == flow) return;
		level.setBlock(worldPosition, state.setValue(BatteryBankBlock.CHARGE, charge)
			.setValue(BatteryBankBlock.FLOW, flow), 2);
	}

	@Override public int sourceMillivolts() { return NOMINAL_MV; }
	@Override public int maximumMilliamps() { return dischargeMilliamps(NOMINAL_MV); }
	@Override public boolean sourceEnabled() { return dischargeMilliamps(NOMINAL_MV) > 0; }

	@Override public int dischargeMilliamps(int millivolts) {
		if (millivolts <= 0) return 0;
		// Gives the current the stored energy can hold at this voltage for one 5-tick CYCLE at 20
		// ticks per second. At 24,000 mV this is stored/6, so the 4,000 mA cap applies from 24,000
		// mJ, and below 6 mJ the result is 0, which turns sourceEnabled off.
		long affordable = energy.storedMillijoules() * 20L * 1_000L / (CYCLE * (long) millivolts);
		return (int) Math.clamp(affordable, 0L, (long) DISCHARGE_MA);
	}

	@Override public void discharge(ElectricSupply supply, int ticks) {
		long milliwatts = Math.max(0L, supply.milliwatts());
		if (milliwatts == 0 || ticks <= 0) return;
		// When consumePower returns false, the stored energy is set to zero.
		if (!energy.consumePower(milliwatts, ticks)) energy.setStoredMillijoules(0L);
		flow(supply, milliwatts);
		chargeWindow = 0;
		supplyWindow = FLOW_TICKS;
	}

	@Override public int requestedMilliamps(int sourceMillivolts) {
		long room = CAPACITY_MJ - energy.storedMillijoules();
		if (room <= 0) return 0;
		// Applies the same cycle energy formula to the free room; max(1, ...) avoids dividing by
		// zero for a non-positive voltage. At 24 V the 2,000 mA cap holds while at least 12,000 mJ
		// of room is left.
		long fits = room * 20L * 1_000L / (CYCLE * (long) Math.max(1, sourceMillivolts));
		return (int) Math.min((long) CHARGE_MA, fits);
	}

	@Override
	public int resistanceMilliohms() {
		int ma = requestedMilliamps(NOMINAL_MV);
		return ma <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, (long) NOMINAL_MV * 1_000L / ma);
	}

	@Override public void acceptElectricity(ElectricSupply supply) {
		// Ignoring non-positive supplies keeps an OFF supply from reopening the charge window.
		if (supply.milliwatts() <= 0 || supply.milliamps() <= 0) return;
		// Credits the power over a whole CYCLE, the same span requestedMilliamps sizes its request
		// for.
		energy.receivePower(supply.milliwatts(), CYCLE);
		flow(supply, supply.milliwatts());
		supplyWindow = 0;
		chargeWindow = FLOW_TICKS;
	}

	private void flow(ElectricSupply supply, long milliwatts) {
		flowMillivolts = supply.millivolts();
		flowMilliamps = supply.milliamps();
		flowMilliwatts = milliwatts;
		setChanged();
	}

	/**
	 * The getters return zero once both windows have run out, even though the last flow values are
	 * still stored.
	 */
	private boolean flowing() { return chargeWindow > 0 || supplyWindow > 0; }
	@Override public int supplyMillivolts() { return flowing() ? flowMillivolts : 0; }
	@Override public int currentMilliamps() { return flowing() ? flowMilliamps : 0; }
	@Override public long powerMilliwatts() { return flowing() ? flowMilliwatts : 0L; }
	@Override public long storedMillijoules() { return energy.storedMillijoules(); }
	@Override public long capacityMillijoules() { return CAPACITY_MJ; }

	@Override public String powerStatus() { return status().name().toLowerCase(Locale.ROOT); }

	@Override public DeviceInfo info() {
		String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
		// Outside a server level, the translated block name is used as the label.
		String label = level instanceof ServerLevel server
			? NetworkNames.getOr(server, worldPosition, fallback)
			: fallback;
		return new DeviceInfo(deviceId, "battery_bank", label);
	}

	@Override public String rename(String name) {
		if (!(level instanceof ServerLevel server)) {
			throw new DeviceException("the battery bank is not in a world");
		}
		String set = NetworkNames.set(server, worldPosition, name);
		// A null result from set falls back to the current label.
		return set == null ? info().label() : set;
	}

	@Override public List<OpSpec> ops() {
		return List.of(OpSpec.of("status",
			"{status, stored_j, capacity_j, percent, watts_in, watts_out, wire}: its charge and what it is doing."));
	}

	@Override public Object call(String op, List<Object> args) {
		return switch (op) {
			case "status" -> {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("status", powerStatus());
				m.put("stored_j", energy.storedMillijoules() / 1000.0);
				m.put("capacity_j", CAPACITY_MJ / 1000.0);
				// Percent is floored to one decimal: 123,456,789 mJ gives 617.28 tenths, which
				// floors to 61.7.
				m.put("percent", Math.floor(energy.storedMillijoules() * 1000.0 / CAPACITY_MJ) / 10.0);
				m.put("watts_in", chargeWindow > 0 ? flowMilliwatts / 1000.0 : 0.0);
				m.put("watts_out", supplyWindow > 0 ? flowMilliwatts / 1000.0 : 0.0);
				m.put("wire", link.name().toLowerCase(Locale.ROOT));
				yield m;
			}
			// With no argument the name is the empty string; otherwise the first argument goes
			// through String.valueOf.
			case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
			default -> throw new DeviceException("the battery bank has no operation '" + op + "'");
		};
	}

	@Override public Component getDisplayName() {
		return Component.translatable(getBlockState().getBlock().getDescriptionId());
	}

	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
		// The menu reads the live data object, and the level access lets stillValid check the bank
		// and the player's distance.
		return new BatteryBankMenu(id, data, ContainerLevelAccess.create(inv.player.level(), worldPosition));
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		out.putLong("energy_mj", energy.storedMillijoules());
		// Only the incoming remainder is saved; loading resets the other remainder to 0.
		out.putInt("energy_in_remainder", energy.incomingRemainder());
		DeviceIds.save(out, deviceId);
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		// Missing keys load as zero, and a missing id keeps the one generated at construction.
		energy.setStoredMillijoules(in.getLongOr("energy_mj", 0L));
		energy.setRemainders(in.getIntOr("energy_in_remainder", 0), 0);
		deviceId = DeviceIds.load(in, deviceId);
	}

	@Override
	protected void collectImplicitComponents(DataComponentMap.Builder components) {
		super.collectImplicitComponents(components);
		long stored = energy.storedMillijoules();
		// An empty bank adds no component, so its item carries no stored energy.
		if (stored > 0) components.set(ElectricityContent.STORED_ENERGY.get(), stored);
	}

	@Override
	protected void applyImplicitComponents(DataComponentGetter components) {
		super.applyImplicitComponents(components);
		Long stored = components.get(ElectricityContent.STORED_ENERGY.get());
		if (stored != null) energy.setStoredMillijoules(stored);
	}

	@Override
	public void removeComponentsFromTag(ValueOutput output) {
		super.removeComponentsFromTag(output);
		// Stored energy travels as the component, so the raw save keys are removed from the item's
		// tag.
		output.discard("energy_mj");
		output.discard("energy_in_remainder");
	}

	// Drop this bank's remembered loads and wires from the runtime when it goes away.
	@Override
	public void setRemoved() {
		if (level instanceof ServerLevel server) {
			ElectricityRuntime.clearSourceLoads(server, worldPosition);
			ElectricityRuntime.clearSourceWires(server, worldPosition);
		}
		super.setRemoved();
	}
}
