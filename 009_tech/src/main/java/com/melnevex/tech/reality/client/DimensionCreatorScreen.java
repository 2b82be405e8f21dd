package com.melnevex.tech.reality.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.client.SetupTrace;
import com.melnevex.tech.reality.DimensionCreatorBlockEntity;
import com.melnevex.tech.reality.DimensionCreatorMenu;
import com.melnevex.tech.reality.DimensionCreatorRules;
import com.melnevex.tech.reality.RealityContent;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The dimension creator's panel: the core, the next-world specification, a globe that previews the world about
 * to be born, and the world being charged.
 */
public final class DimensionCreatorScreen extends UiContainerScreen<DimensionCreatorMenu> {
	private static final int LEFT_W = 56, RIGHT_X = 74, RIGHT_W = 152; // columns: core | next world
	private static final int GLOBE_CX = 96, GLOBE_CY = 66;            // the preview globe, inside the right column
	private static final int INFO_X = GLOBE_CX + 32;                   // the spec text clears the globe on its right
	private static final int BAR_Y = 100;
	private static final int ROW_Y = 121; // the worlds-made / doorway row, below the charge bar

	private final UiValue charged = new UiValue();
	private final UiValue watts = new UiValue();
	private float spin; // the globe's continents turn

	public DimensionCreatorScreen(DimensionCreatorMenu menu, Inventory inv, Component title) {
		// 236 by 234 panel, with a teal accent. The same colour marks the core slot and the charge
		// bar.
		super(menu, inv, title, 236, 234, 0xFF3FD8B0);
	}

	private static Component tr(String key, Object... args) {
		return Component.translatable("gui.melnevex_tech.creator." + key, args);
	}

	/** The guide topic this panel's help opens. */
	@Override
	protected String helpTopic() {
		return "reality";
	}

	/** This machine's blueprint card: the feed sides, the charge and rate, the largest world its core allows, the
	 *  store and draw, and the setup steps. */
	@Override
	protected UiBlueprint blueprint() {
		return new UiBlueprint()
			.port(UiBlueprint.Face.BACK, UiBlueprint.Kind.POWER, PortMode.INPUT)
			.ports(UiBlueprint.Kind.DATA, PortMode.BOTH, UiBlueprint.Face.values())
			.spec(Blueprints.label("per_chunk"), UiUnits.joules(4000.0))
			.spec(Blueprints.label("charges_at"), UiUnits.watts(384.0))
			.spec(Blueprints.label("largest"), Component.translatable("gui.melnevex_tech.creator.bp.chunks",
				menu.get(4)))
			.spec(Blueprints.label("store"), UiUnits.joules(20000.0))
			.spec(Blueprints.label("draw"), UiUnits.watts(menu.get(11) / 10.0),
				0xFF3FD8B0)
			.step(Blueprints.step("creator", 0), Blueprints.done(menu.get(15), 0))
			.step(Blueprints.step("creator", 1), Blueprints.done(menu.get(15), 1))
			.step(Blueprints.step("creator", 2), Blueprints.done(menu.get(15), 2))
			.step(Blueprints.step("creator", 3), Blueprints.done(menu.get(15), 3))
			.show(SetupTrace::fromCrosshair)
			.note(Blueprints.note("creator"))
			.note(tr("how.tip"));
	}

	@Override
	protected int slotAccent(Slot slot) { return slot.index == 0 ? 0xFF3FD8B0 : 0; }

	@Override
	protected ItemStack slotExample(Slot slot) {
		// An empty core slot shows the first world core as its example.
		return slot.index == 0
			? new ItemStack(RealityContent.WORLD_CORES.getFirst().get()) : ItemStack.EMPTY;
	}

	@Override
	protected UiStatus status() {
		return switch (menu.status()) {
			case NO_CORE -> new UiStatus(tr("status.no_core"), tr("status.no_core.tip"), 0xFFCDBFA5, false);
			case IDLE -> new UiStatus(tr("status.idle"), tr("status.idle.tip"), 0xFF9BE34A, false);
			case CHARGING -> new UiStatus(tr("status.charging"), tr("status.charging.tip"), 0xFF3FD8B0, false);
			case NO_POWER -> new UiStatus(tr("status.no_power"), tr("status.no_power.tip"), 0xFFFF4D4D, true);
			case BLOCKED -> new UiStatus(tr("status.blocked"), tr("status.blocked.tip"), 0xFFFF6B2C, true);
		};
	}

	/**
	 * The terrain and climate come from menu indices. The globe compares them to the "islands" and
	 * "planet" names, and the foreground builds translation keys from them.
	 */
	private String terrain() { return DimensionCreatorRules.at(DimensionCreatorRules.TERRAINS, menu.get(6)); }
	private String climate() { return DimensionCreatorRules.at(DimensionCreatorRules.CLIMATES, menu.get(7)); }

	@Override
	protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		boolean charging = menu.status() == DimensionCreatorBlockEntity.Status.CHARGING;
		// Any nonzero core tier counts as a core, and it dims the globe to 35% when there is none.
		boolean hasCore = menu.get(14) > 0;
		charged.update(menu.get(10));
		// Menu slot 11 carries tenths of a watt. The blueprint divides the same slot by 10.
		watts.update(menu.get(11) / 10.0f);
		// The spin runs faster while charging. It grows without bound and is only ever used inside
		// sine and cos, through the longitude.
		spin += dt * (charging ? 1.4f : 0.25f);

		// The globe previews the world: its size sets the radius, the core's presence the brightness.
		int size = Math.max(1, menu.get(5));
		// Radius grows by 1.5 per doubling of size: size 1 gives 7, size 4 gives 10, size 16 gives
		// 13. The size is clamped to at least 1 above so the logarithm never sees zero or a
		// negative.
		float radius = 7f + 1.5f * (float) (Math.log(size) / Math.log(2));
		globe(g, GLOBE_CX, GLOBE_CY, radius, hasCore ? 1f : 0.35f);
		if (charging) {
			// An arriving ring while the world charges, looping every 1.6s.
			float t = (Ui.seconds() % 1.6f) / 1.6f;
			Ui.ring(g, GLOBE_CX, GLOBE_CY, radius + 2f + t * 5f, radius + 3f + t * 5f, Ui.alpha(0xFF3FD8B0, 0.7f * (1f - t)));
		}

		// The charge bar.
		float cost = Math.max(1, menu.get(9));
		UiBar.draw(g, 10, BAR_Y + 10, imageWidth - 20, 7, charged, cost, 0xFF3FD8B0, false,
			menu.status() == DimensionCreatorBlockEntity.Status.NO_POWER ? 0.3f + 0.3f * Ui.pulse(1.4f) : 0f, false, 0f, 0);
	}

	/** The spinning terrain globe: a sum of sine waves over latitude and longitude finds the land, the sea level
	 *  draws the shores. */
	private void globe(GuiGraphicsExtractor g, float cx, float cy, float r, float strength) {
		String climate = climate();
		boolean moon = climate.equals("planet");
		// Islands multiply every wave frequency by 2.2, which breaks the land into smaller, more
		// numerous patches.
		double frequency = terrain().equals("islands") ? 2.2 : 1.0;
		double sea = menu.get(8) / 100.0;
		int cell = 2;
		for (float y = -r; y < r; y += cell) {
			for (float x = -r; x < r; x += cell) {
				float sx = x + cell / 2f, sy = y + cell / 2f;
				// The squared distance is measured at the cell's centre, normalised by the radius,
				// so a cell is drawn only when its centre falls inside the disc.
				double d2 = (sx * sx + sy * sy) / (r * r);
				if (d2 > 1) continue;
				double z = Math.sqrt(1 - d2);                                 // the depth of this point on the sphere
				double lat = Math.asin(-sy / r);
				// Longitude comes from the visible hemisphere: atan2 of the screen x against the
				// depth z, so the disc's edge sits at ±90 degrees before the spin is added.
				double lon = Math.atan2(sx / r, z) + spin;                   // longitude turns with the spin
				double height = Math.sin(3 * frequency * lon) * Math.cos(2 * frequency * lat)
					+ 0.6 * Math.sin(5 * frequency * lon + 1.7) * Math.sin(3 * frequency * lat + 0.4);
				// The sea level percent maps onto the wave heights: 50 puts the shore at height 0,
				// 0 at -1.1 and 100 at +1.1. The two waves together reach about ±1.6, so even the
				// ends of the range leave some land and some sea.
				boolean land = height > (sea - 0.5) * 2.2;
				int color = land ? landColor(climate, lat) : 0xFF2A5FB8;      // ocean
				// Ice caps cover the land and the sea alike, above 62 degrees of latitude, and
				// only for the "planet" climate.
				if (moon && Math.abs(lat) > Math.toRadians(62)) color = 0xFFEEF4FA; // the planet's ice caps
				// Light falls from the upper left and toward the viewer. Because of the 0.45
				// floor, the unlit side is dimmed but never black.
				double light = 0.45 + 0.55 * Math.max(0, -0.45 * sx / r - 0.55 * sy / r + 0.7 * z);
				color = Ui.shade(color, (float) (light * strength));
				Ui.fillF(g, cx + x, cy + y, cx + x + cell, cy + y + cell, color);
			}
		}
		Ui.ring(g, cx, cy, r, r + 1f, Ui.alpha(0xFF5A5046, 0.6f)); // atmosphere rim
	}

	/** Land by climate: the world's namesake tints, or, for any other climate, a latitude belt. */
	private static int landColor(String climate, double lat) {
		return switch (climate) {
			case "tropical" -> 0xFFD8A850;
			case "warm" -> 0xFFB5B25A;
			case "temperate" -> 0xFF6FAE4A;
			case "cold" -> 0xFF3E6E58;
			case "frozen" -> 0xFFE4ECF2;
			default -> {
				double a = Math.toDegrees(Math.abs(lat));
				// Belts by absolute latitude: under 14 degrees, 14–34, 34–52, and 52 and up.
				yield a < 14 ? 0xFF3E8E2E : a < 34 ? 0xFFD8A850 : a < 52 ? 0xFF6FAE4A : 0xFF3E6E58;
			}
		};
	}

	@Override
	protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		int tier = menu.get(14);
		int maxDim = menu.get(4);

		// Columns: the core and the next-world card.
		int coreX = 10 + LEFT_W / 2;
		section(g, 10, 30, LEFT_W, tr("core"), 0xFF3FD8B0);
		section(g, RIGHT_X, 30, RIGHT_W, tr("next"), 0xFF3FD8B0);

		// Tier 0 means no core. Any other value picks a tier-numbered translation key.
		Component coreName = tier == 0 ? tr("core.none") : tr("core.tier" + tier);
		Ui.textCentered(g, font, coreName, coreX, 66, tier == 0 ? 0xFFA0937D : 0xFFF1E6D0, false);
		if (maxDim > 0) {
			Ui.textCentered(g, font, tr("core.upto"), coreX, 77, 0xFFA0937D, false);
			Ui.textCentered(g, font, tr("core.max", maxDim, maxDim), coreX, 87, 0xFFCDBFA5, false);
		}

		int size = menu.get(5);
		int y = 41;
		Ui.text(g, font, tr("size", size, size), INFO_X, y, 0xFFF1E6D0);
		// One chunk spans 16 blocks, so size 4 reads as 64 blocks.
		Ui.text(g, font, tr("blocks", size * 16), INFO_X, y + 10, 0xFFA0937D);
		Ui.text(g, font, tr("terrain." + terrain()), INFO_X, y + 23, 0xFFCDBFA5);
		Ui.text(g, font, tr("climate." + climate()), INFO_X, y + 33, 0xFFCDBFA5);
		Ui.text(g, font, tr("sea", menu.get(8)), INFO_X, y + 43, 0xFFCDBFA5);

		// The charge bar's captions.
		Ui.text(g, font, tr("charge"), 10, BAR_Y, 0xFFCDBFA5);
		Ui.textRight(g, font, tr("charge.of", String.format(Locale.ROOT, "%.1f", charged.shown),
			menu.get(9)), imageWidth - 10, BAR_Y, 0xFFF1E6D0, false);
		Ui.textCentered(g, font, Component.translatable("gui.melnevex_tech.unit.watts",
			String.format(Locale.ROOT, "%.0f", watts.shown)), imageWidth / 2, BAR_Y,
			watts.shown > 0.5f ? 0xFF3FD8B0 : 0xFFA0937D, false);

		Ui.text(g, font, tr("worlds", menu.get(13)), 10, ROW_Y, 0xFFA0937D);
		Ui.textRight(g, font, tr("doorway.gateway"), imageWidth - 10, ROW_Y, 0xFFA0937D, false);

		tip(10, 38, LEFT_W, 58, 0xFF3FD8B0, tr("core"), tr("core.tip"));
		tip(RIGHT_X, 38, RIGHT_W, 58, 0xFF3FD8B0, tr("next"), tr("next.tip"));
		tip(10, BAR_Y - 2, imageWidth - 20, 20, 0xFF3FD8B0, tr("charge"), tr("charge.tip"));
		tip(10, ROW_Y - 2, imageWidth - 20, 11, 0xFF3FD8B0, tr("doorway"), tr("doorway.tip"));
	}
}
