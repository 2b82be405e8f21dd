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
import com.melnevex.tech.reality.GatewayBlockEntity;
import com.melnevex.tech.reality.GatewayMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The gateway's panel: the 5x5 opening frame, the doorway's destination, and the joules held against the next
 * opening.
 */
public final class GatewayScreen extends UiContainerScreen<GatewayMenu> {
	public static final int WIDTH = 236;
	public static final int HEIGHT = 150;

	private static final int FRAME_X = 18, FRAME_Y = 42, CELL = 14; // the 5x5 opening ring
	/**
	 * With a 236 width, the right column is 126 wide.
	 */
	private static final int INFO_X = 100, INFO_W = WIDTH - INFO_X - 10; // the right column: the route, the toll, the hold

	private final UiValue stored = new UiValue();
	private final UiValue watts = new UiValue();
	private float glow; // eased toward 1 while the doorway is open

	public GatewayScreen(GatewayMenu menu, Inventory inv, Component title) {
		super(menu, inv, title, WIDTH, HEIGHT, 0xFF3FD8B0);
	}

	private static Component tr(String key, Object... args) {
		return Component.translatable("gui.melnevex_tech.gateway." + key, args);
	}

	/** The guide topic this panel's help opens. */
	@Override
	protected String helpTopic() {
		return "reality";
	}

	/** This machine's blueprint card: where power and data may enter, what the doorway costs and holds, and each
	 *  setup step's ✓. */
	@Override
	protected UiBlueprint blueprint() {
		return new UiBlueprint()
			.ports(UiBlueprint.Kind.POWER, PortMode.INPUT, UiBlueprint.Face.BOTTOM, UiBlueprint.Face.BACK)
			.ports(UiBlueprint.Kind.DATA, PortMode.BOTH, UiBlueprint.Face.values())
			.spec(Blueprints.label("opening"), UiUnits.joules(10000.0))
			.spec(Blueprints.label("holding"), UiUnits.watts(12.0))
			.spec(Blueprints.label("store"), UiUnits.joules(20000.0))
			.spec(Blueprints.label("grace"), UiUnits.ticks(200L))
			.step(Blueprints.step("gateway", 0), Blueprints.done(menu.get(8), 0))
			.step(Blueprints.step("gateway", 1), Blueprints.done(menu.get(8), 1))
			.step(Blueprints.step("gateway", 2), Blueprints.done(menu.get(8), 2))
			.step(Blueprints.step("gateway", 3), Blueprints.done(menu.get(8), 3))
			.show(SetupTrace::fromCrosshair)
			.note(Blueprints.note("gateway"));
	}

	@Override
	protected UiStatus status() {
		return switch (menu.status()) {
			case NO_FRAME -> new UiStatus(tr("status.no_frame"), tr("status.no_frame.tip"), 0xFFFF4D4D, true);
			case IDLE -> new UiStatus(tr("status.idle"), tr("status.idle.tip"), 0xFFCDBFA5, false);
			case OPENING -> new UiStatus(tr("status.opening"), tr("status.opening.tip"), 0xFF5FB8FF, false);
			case OPEN -> new UiStatus(tr("status.open"), tr("status.open.tip"), 0xFF3FD8B0, false);
			case NO_POWER -> new UiStatus(tr("status.no_power"), tr("status.no_power.tip"), 0xFFFF4D4D, true);
			case BLOCKED -> new UiStatus(tr("status.blocked"), tr("status.blocked.tip"), 0xFFFF6B2C, true);
		};
	}

	@Override
	protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		boolean open = menu.get(5) != 0;
		stored.update(menu.get(1));
		// Slot 6 carries tenths of a watt.
		watts.update(menu.get(6) / 10.0f);
		// The glow eases toward 1 while slot 5 reports the doorway open, and back toward 0 when it
		// closes, at rate 2.5 per second.
		glow = Ui.approach(glow, open ? 1f : 0f, 2.5f, dt);

		// The opening frame: the keystone brightens with the glow, the other ring cells show whether the frame is
		// anchored, and the inner cells tint with the glow.
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 5; col++) {
				// Row 0 is drawn at the bottom, so the keystone at row 0, column 2 sits in the
				// middle of the bottom edge.
				int x = FRAME_X + col * CELL, y = FRAME_Y + (4 - row) * CELL;
				// Only the 16 outer cells form the frame ring. The 3x3 inside is the opening, and
				// its tint rises from 8% to 58% with the glow.
				boolean ring = col == 0 || col == 4 || row == 0 || row == 4;
				if (!ring) {
					Ui.roundRect(g, x, y, CELL - 1, CELL - 1, 1, Ui.mix(0xFF1C1915, 0xFF3FD8B0, 0.08f + 0.5f * glow));
					continue;
				}
				boolean keystone = row == 0 && col == 2;
				int fill = keystone ? Ui.mix(0xFF5A5046, 0xFF3FD8B0, 0.3f + 0.7f * glow)
					: menu.get(4) != 0 ? 0xFF3A342C : Ui.alpha(0xFFFF4D4D, 0.5f);
				Ui.roundRect(g, x, y, CELL - 1, CELL - 1, 2, fill);
			}
		}
		// The ring skips drawing once the glow has all but faded, and restarts every 2s from the
		// middle of the opening.
		if (glow > 0.01f) {
			// A ring that loops every 2s while the doorway glows.
			float t = (Ui.seconds() % 2f) / 2f;
			// Centre x lands mid-column 2. Centre y is the top edge of the middle row, not its
			// centre.
			Ui.ring(g, FRAME_X + CELL * 2 + CELL / 2f, FRAME_Y + CELL * 2, t * CELL * 1.6f, t * CELL * 1.6f + 1f,
				Ui.alpha(0xFF3FD8B0, 0.6f * (1f - t)));
		}

		// The doorway's hold.
		UiBar.draw(g, INFO_X, 104, INFO_W, 7, stored, Math.max(1, menu.get(2)), 0xFF5FB8FF, false,
			menu.status() == GatewayBlockEntity.Status.NO_POWER ? 0.3f + 0.3f * Ui.pulse(1.4f) : 0f, false, 0f, 0);
	}

	@Override
	protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		// Two columns: the frame ring left, the doorway's route, toll and hold right.
		section(g, 10, 30, INFO_X - 20, tr("frame"), 0xFF3FD8B0);
		section(g, INFO_X, 30, INFO_W, tr("doorway"), 0xFF3FD8B0);

		// The destination shows only when slot 7 is set and the world name isn't empty. Otherwise
		// it reads "nowhere".
		boolean aimed = menu.get(7) != 0 && !menu.world().isEmpty();
		Ui.text(g, font, tr("leads"), INFO_X, 44, 0xFFCDBFA5);
		Ui.text(g, font, aimed ? Component.literal(menu.world()) : tr("nowhere"), INFO_X, 55, aimed ? 0xFFF1E6D0 : 0xFFA0937D);
		Ui.text(g, font, tr("cost"), INFO_X, 70, 0xFFA0937D);
		Ui.text(g, font, tr("hold"), INFO_X, 80, 0xFFA0937D);

		// The stored charge.
		Ui.text(g, font, tr("stored"), INFO_X, 94, 0xFFCDBFA5);
		Ui.textRight(g, font, Component.translatable("gui.melnevex_tech.unit.kilojoules",
			String.format(Locale.ROOT, "%.1f", stored.shown / 1000f)), WIDTH - 10, 94, 0xFFF1E6D0, false);

		// The upkeep draw.
		Ui.text(g, font, tr("draw"), INFO_X, 116, 0xFFCDBFA5);
		Ui.textRight(g, font, Component.translatable("gui.melnevex_tech.unit.watts",
			String.format(Locale.ROOT, "%.0f", watts.shown)), WIDTH - 10, 116,
			watts.shown > 0.5f ? 0xFF3FD8B0 : 0xFFA0937D, false);

		Ui.text(g, font, tr("how"), 10, 134, 0xFF3FD8B0);

		tip(10, 40, INFO_X - 20, 72, 0xFF3FD8B0, tr("frame"), tr("frame.tip"));
		tip(INFO_X, 40, INFO_W, 48, 0xFF3FD8B0, tr("doorway"), tr("doorway.tip"));
		tip(INFO_X, 92, INFO_W, 34, 0xFF5FB8FF, tr("stored"), tr("stored.tip"));
		tip(10, 132, WIDTH - 20, 11, 0xFF3FD8B0, tr("how"), tr("how.tip"));
	}
}
