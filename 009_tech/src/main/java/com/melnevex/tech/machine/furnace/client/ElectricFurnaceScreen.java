/*
 * Draws the furnace GUI each frame from the values the menu syncs. drawBody first steps three
 * smoothers (progress, stored energy, wattage) and the coil heat. It then draws the coil, the idle
 * ring, the power bar and the embers. drawForeground adds section headings, the countdown clock,
 * power readouts and hover tips. Heat, ember debt and the ember list live on the screen instance
 * and advance by the frame delta dt, so they carry across frames but begin again when the screen
 * is reopened. Tier figures are re-read from menu.tier() on every call.
 */
package com.melnevex.tech.machine.furnace.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiTrail;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.machine.furnace.ElectricFurnaceBlockEntity;
import com.melnevex.tech.machine.furnace.ElectricFurnaceMenu;
import com.melnevex.tech.machine.furnace.FurnaceTier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The electric furnace screen: a heater coil over the smelt track, a pulsing
 * ring around the empty input, the power column, and embers rising from the
 * track while smelting.
 */
public final class ElectricFurnaceScreen extends UiContainerScreen<ElectricFurnaceMenu> {

	/**
	 * Shared by the screen accent, the no-power status and the dead-cable text.
	 */
	private static final int RED = 0xFFFF4D4D;
	private static final int TEAL = 0xFF3FD8B0;

	/** Top of the input, output and power columns. */
	private static final int COL_Y = 34;

	/**
	 * The smelt track runs 56 px from TRACK_X0 to TRACK_X1; the coil, trail, arrow, embers,
	 * countdown and heater tip are all placed from these two values.
	 */
	private static final int TRACK_X0 = 56;
	private static final int TRACK_X1 = 112;
	private static final int POWER_X = 154;
	private static final int POWER_W = 60;

	/**
	 * Draw code reads each smoother's .shown value; drawBody sets the targets through update once
	 * per frame.
	 */
	private final UiValue progress = new UiValue();
	private final UiValue stored = new UiValue();
	private final UiValue watts = new UiValue();

	private final List<Ember> embers = new ArrayList<>();
	private final Random random = new Random();

	/**
	 * Coil temperature from 0 to 1, eased toward its target in drawBody.
	 */
	private float heat;
	/**
	 * Fractional embers still owed. Adding dt*6 each frame keeps the spawn rate independent of the
	 * frame rate.
	 */
	private float emberDebt;

	private static final class Ember {
		float x, y, vx, vy, life, max;
	}

	public ElectricFurnaceScreen(ElectricFurnaceMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, 224, 196, RED);
	}

	private boolean smelting() {
		return menu.status() == ElectricFurnaceBlockEntity.Status.SMELTING;
	}

	/** Y of the first lane, where the smelt track is drawn. */
	private int laneY() {
		return ElectricFurnaceMenu.laneY(0, menu.tier().lanes());
	}

	@Override
	protected String helpTopic() {
		return "power";
	}

	@Override
	protected UiBlueprint blueprint() {
		FurnaceTier tier = menu.tier();
		return new UiBlueprint()
				.port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
				.ports(UiBlueprint.Kind.ITEM, PortMode.BOTH,
						UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT,
						UiBlueprint.Face.TOP, UiBlueprint.Face.BOTTOM)
				.spec(Blueprints.label("lanes"), Component.literal(Integer.toString(tier.lanes())))
				.spec(Blueprints.label("per_item"), UiUnits.ticks(tier.ticksPerItem()))
				.spec(Blueprints.label("energy_item"), UiUnits.joules(tier.joulesPerItem()))
				.spec(Blueprints.label("draw"), UiUnits.watts(tier.milliwattsPerLane() * tier.lanes() / 1000.0))
				.spec(Blueprints.label("pace"), UiUnits.rate(tier.itemsPerMinute() / 60.0, "items"))
				.spec(Blueprints.label("store"), UiUnits.joules(menu.capacityJoules()))
				.note(Blueprints.note("furnace"));
	}

	@Override
	protected UiStatus status() {
		return switch (menu.status()) {
			case SMELTING -> status("smelting", 0xFF9BE34A, false);
			case NO_POWER -> status("no_power", RED, true);
			case OUTPUT_FULL -> status("output_full", 0xFFFFB319, true);
			case PAUSED -> status("paused", 0xFF5FB8FF, false);
			case IDLE -> status("idle", 0xFFCDBFA5, false);
		};
	}

	private static UiStatus status(String key, int color, boolean pulse) {
		return new UiStatus(
				Component.translatable("gui.melnevex_tech.furnace.status." + key),
				Component.translatable("gui.melnevex_tech.furnace.status." + key + ".tip"),
				color, pulse);
	}

	/** Example stack shown in each lane's input slot: raw iron. */
	@Override
	protected ItemStack slotExample(Slot slot) {
		// For the first lanes*2 slots, each lane owns a pair: the even index is its input and the
		// odd index its output. With 3 lanes, indices 0, 2 and 4 show raw iron, and any index from
		// 6 up shows nothing.
		return slot.index < menu.tier().lanes() * 2 && slot.index % 2 == 0
				? new ItemStack(Items.RAW_IRON) : ItemStack.EMPTY;
	}

	/** The two lane columns read as different things: input and output. */
	@Override
	protected int slotAccent(Slot slot) {
		// Slots outside the lane pairs get 0 instead of an accent colour.
		if (slot.index >= menu.tier().lanes() * 2) {
			return 0;
		}
		return slot.index % 2 == 0 ? TEAL : 0xFFFFB319;
	}

	// ======================================================================
	// Body: heater coil, empty-slot hint, the power column, the embers.
	// ======================================================================

	@Override
	protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		// The smoothers are updated before any drawing so the four helpers below all read this
		// frame's .shown values.
		progress.update((float) menu.progress() / menu.total());
		stored.update(menu.storedJoules());
		watts.update(menu.watts());
		// Heat climbs toward 1 at rate 2.5 while smelting and falls toward 0 at rate 0.9
		// otherwise, so the coil warms faster than it cools.
		heat = Ui.approach(heat, smelting() ? 1f : 0f, smelting() ? 2.5f : 0.9f, dt);

		heater(g);
		emptyHint(g);
		power(g);
		embers(g);
	}

	/**
	 * The heater coil above the smelt track, with the progress trail and an
	 * arrow into the output below it. The coil's colour follows heat, which
	 * warms up while smelting and cools more slowly afterwards.
	 */
	private void heater(GuiGraphicsExtractor g) {
		int y = laneY() + 4;
		int x0 = TRACK_X0;
		int x1 = TRACK_X1;
		int w = x1 - x0;
		// At heat 0 the coil is the dark base colour. At heat 1 it is orange pushed 60% toward
		// pale yellow.
		int coil = Ui.mix(0xFF3A2622, Ui.mix(0xFFFF6B2C, 0xFFFFE0A0, heat * 0.6f), heat);
		int cy = y - 7;
		// Builds a zig-zag in 3 px steps. Each step draws a short bar alternately 1.5 px above or
		// below cy, joined by a vertical bar spanning cy±1.5. With w = 56, i runs 0, 3 … 51,
		// giving 18 steps.
		for (int i = 0; i < w - 2; i += 3) {
			float up = ((i / 3) % 2 == 0) ? -1.5f : 1.5f;
			Ui.fillF(g, x0 + 1 + i, cy + up - 0.6f, x0 + 4 + i, cy + up + 0.6f, coil);
			Ui.fillF(g, x0 + 3.4f + i, cy - 1.5f, x0 + 4.6f + i, cy + 1.5f, coil);
		}
		UiTrail.draw(g, x0 + 1, y + 1, w - 2, progress.shown, Ui.mix(0xFFFF6B2C, 0xFFFFB319, 0.35f), smelting());
		int ax = x1 + 1;
		int ay = y + 4;
		// Four 1 px columns of height 7, 5, 3 and 1 form a right-pointing arrowhead. It turns
		// bright only once the shown progress passes 0.98.
		for (int i = 0; i < 4; i++) {
			g.fill(ax + i, ay - 3 + i, ax + i + 1, ay + 4 - i,
					Ui.alpha(progress.shown > 0.98f ? 0xFFFFB319 : 0xFF5A5046, 0.9f));
		}
	}

	/**
	 * A pulsing ring around the first input slot, shown while the furnace is
	 * idle with nothing to smelt.
	 */
	private void emptyHint(GuiGraphicsExtractor g) {
		// The ring appears only when the first input is empty and the status is IDLE; this matches
		// the add-items prompt in drawForeground.
		if (!menu.input(0).isEmpty() || menu.status() != ElectricFurnaceBlockEntity.Status.IDLE) {
			return;
		}
		float p = Ui.pulse(1.8f);
		int x = 8 + 24;
		int y = laneY() - 2;
		// The outline sits 1 px outside a 22 px square, and its alpha is 0.25 plus half the pulse.
		Ui.roundOutline(g, x - 1, y - 1, 22, 22, 5, Ui.alpha(TEAL, 0.25f + 0.5f * p));
	}

	private void power(GuiGraphicsExtractor g) {
		// The max with 1 keeps the bar's full-scale value positive even if the capacity is
		// reported as 0.
		int capacity = Math.max(1, menu.capacityJoules());
		// The low-power blink is nonzero only in NO_POWER; every other status passes 0.
		float low = menu.status() == ElectricFurnaceBlockEntity.Status.NO_POWER
				? 0.35f + 0.35f * Ui.pulse(1.4f) : 0f;
		UiBar.draw(g, POWER_X + 2, COL_Y + 32, POWER_W - 4, 10, stored, capacity,
				0xFF5FB8FF, false, low, menu.supplied() && smelting(), 0, 0);
	}

	/** Embers rise from the track while smelting, about six a second. */
	private void embers(GuiGraphicsExtractor g) {
		int y = laneY() - 3;
		if (smelting()) {
			// At 60 fps, dt is about 0.0167, so the debt gains 0.1 per frame and one ember spawns
			// every ten frames. On a slow frame the while loop can spawn several at once.
			emberDebt += dt * 6f;
			while (emberDebt >= 1f) {
				emberDebt--;
				Ember e = new Ember();
				e.x = TRACK_X0 + random.nextFloat() * (TRACK_X1 - TRACK_X0);
				e.y = y;
				e.vx = (random.nextFloat() - 0.5f) * 6f;
				e.vy = -8f - random.nextFloat() * 10f;
				// Lifetimes span 0.5 to 1.1 s; vy is always negative, so embers drift upward.
				e.max = e.life = 0.5f + random.nextFloat() * 0.6f;
				embers.add(e);
			}
		} else {
			// Dropping the debt stops a burst of embers when smelting resumes; embers already
			// alive still finish their lives.
			emberDebt = 0;
		}
		// The loop runs backwards so that remove(i) does not skip the element that shifts into
		// slot i.
		for (int i = embers.size() - 1; i >= 0; i--) {
			Ember e = embers.get(i);
			e.life -= dt;
			if (e.life <= 0) {
				embers.remove(i);
				continue;
			}
			e.x += e.vx * dt;
			e.y += e.vy * dt;
			// a falls from 1 to 0 over an ember's life, driving its colour from pale to orange,
			// its radius from 0.9 to 0.5 and its alpha to 0.
			float a = e.life / e.max;
			int c = Ui.mix(0xFFFF6B2C, 0xFFFFE0A0, a);
			Ui.disk(g, e.x, e.y, 0.5f + 0.4f * a, Ui.alpha(c, a));
		}
	}

	// ======================================================================
	// Foreground
	// ======================================================================

	@Override
	protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		FurnaceTier tier = menu.tier();
		int ly = laneY();
		int inCx = 42;
		int outCx = 126;

		section(g, 8 + 2, COL_Y, 52, Component.translatable("gui.melnevex_tech.furnace.input"), TEAL);
		section(g, 94 + 2, COL_Y, 52, Component.translatable("gui.melnevex_tech.furnace.output"), 0xFFFFB319);
		section(g, POWER_X, COL_Y, POWER_W, Component.translatable("gui.melnevex_tech.furnace.power"), 0xFF5FB8FF);

		// Prompt to add items while the furnace is idle and empty.
		if (menu.input(0).isEmpty() && menu.status() == ElectricFurnaceBlockEntity.Status.IDLE) {
			int color = Ui.mix(0xFFCDBFA5, TEAL, Ui.pulse(1.8f));
			Ui.textCentered(g, font, Component.translatable("gui.melnevex_tech.furnace.add_items"),
					inCx, ly + 24, color, false);
		}

		int trackCx = (TRACK_X0 + TRACK_X1) / 2;
		// The clock stays visible whenever progress is held above 0, even outside SMELTING.
		if (menu.progress() > 0 || smelting()) {
			// The max with 0 keeps the clock from going negative if progress ever exceeds total.
			int left = Math.max(0, menu.total() - menu.progress());
			Ui.textCentered(g, font, Component.literal(clock(left)), trackCx, ly + 18,
					smelting() ? 0xFFF1E6D0 : 0xFFCDBFA5, false);
		}

		Component w = Component.translatable("gui.melnevex_tech.unit.watts", number(watts.shown));
		Ui.textScaledCentered(g, font, w, 184f, 48f, 1.5f, smelting() ? 0xFFF1E6D0 : 0xFFA0937D, false);
		// The stored figure is the rounded smoothed value, while the capacity is read directly
		// from the menu.
		Component joules = Component.translatable("gui.melnevex_tech.generator.stored_of",
				Math.round(stored.shown), menu.capacityJoules());
		UiBar.label(g, font, joules, 184, 67, 0xFFF1E6D0);
		Component cable = Component.translatable(menu.supplied()
				? "gui.melnevex_tech.furnace.cable_live" : "gui.melnevex_tech.furnace.cable_dead");
		Ui.textCentered(g, font, cable, 184, 82, menu.supplied() ? 0xFFCDBFA5 : RED, false);

		tip(8, COL_Y - 2, 56, 66, TEAL, new Component[]{
				Component.translatable("gui.melnevex_tech.furnace.input"),
				Component.translatable("gui.melnevex_tech.furnace.input.tip")});

		tip(TRACK_X0 - 2, ly - 12, TRACK_X1 - TRACK_X0 + 8, 44, 0xFFFF6B2C, new Component[]{
				Component.translatable("gui.melnevex_tech.furnace.heater"),
				Component.translatable("gui.melnevex_tech.furnace.heater.tip",
						number(tier.ticksPerItem() / 20f), Math.round(tier.joulesPerItem()),
						number(tier.milliwattsPerLane() / 1000f)),
				Component.translatable("gui.melnevex_tech.furnace.pace", number((float) tier.itemsPerMinute()))});

		tip(94, COL_Y - 2, 56, 66, 0xFFFFB319, new Component[]{
				Component.translatable("gui.melnevex_tech.furnace.output"),
				Component.translatable("gui.melnevex_tech.furnace.output.tip")});

		tip(POWER_X - 4, COL_Y - 2, POWER_W + 8, 64, 0xFF5FB8FF, new Component[]{
				Component.translatable("gui.melnevex_tech.furnace.power"),
				Component.translatable("gui.melnevex_tech.furnace.power.tip",
						number(tier.milliwattsPerLane() * tier.lanes() / 1000f))});

		section(g, 8 + 2, 98, imageWidth - 20, playerInventoryTitle, 0xFFA0937D);
	}

	/** Ticks as an hh:mm:ss clock, rounded up so "00:00:00" only ever means done. */
	private static String clock(long ticks) {
		// Adding 19 before dividing rounds up to whole seconds: 0 ticks gives 0 s, 1 to 20 ticks
		// give 1 s, and 21 ticks give 2 s. For example, 3725 s formats as 01:02:05.
		long seconds = (ticks + 19L) / 20L;
		return String.format(Locale.ROOT, "%02d:%02d:%02d",
				seconds / 3600L, (seconds / 60L) % 60L, seconds % 60L);
	}

	private static String number(float value) {
		// Values within 0.05 of a whole number print as integers. So 8.0 prints "8" and 6.96
		// prints "7", while 6.5 prints "6.5".
		return Math.abs(value - Math.round(value)) < 0.05f
				? Integer.toString(Math.round(value))
				: String.format(Locale.ROOT, "%.1f", value);
	}
}
