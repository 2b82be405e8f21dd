package com.melnevex.core.client.ui;

import com.melnevex.core.machine.PortMode;

import java.util.EnumSet;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The machine blueprint: one panel showing the machine's ports as an unfolded
 * net of its six faces (with a legend of the kinds in use), its setup steps,
 * its specs and any custom notes.
 */
public final class UiBlueprint {

	/** Panel width. */
	public static final int WIDTH = 156;
	private static final int CELL = 15;

	/** The six sides of the machine. */
	public enum Face {
		TOP, LEFT, FRONT, RIGHT, BACK, BOTTOM
	}

	/** What a port carries. */
	public enum Kind {
		POWER(0xFFFFB319), ITEM(0xFFF1E6D0), FLUID(0xFF5FB8FF), DATA(0xFF3FE0D0), HEAT(0xFFFF6B2C);

		/** Glyph colour. */
		public final int color;

		Kind(int color) {
			this.color = color;
		}

		public String key() {
			return "gui.melnevex_core.blueprint.kind." + name().toLowerCase(java.util.Locale.ROOT);
		}
	}

	public record Port(Face face, Kind kind, PortMode mode) {}

	public record Spec(Component label, Component value, int color) {}

	/** One piece of wiring a machine needs before it will work. */
	public record Step(Component label, boolean done) {}

	private final java.util.List<Port> ports = new java.util.ArrayList<>();
	private final java.util.List<Spec> specs = new java.util.ArrayList<>();
	private final java.util.List<Component> notes = new java.util.ArrayList<>();
	private final java.util.List<Step> steps = new java.util.ArrayList<>();

	private @org.jspecify.annotations.Nullable Runnable show;
	private int @org.jspecify.annotations.Nullable [] showAt;

	public UiBlueprint port(Face face, Kind kind, PortMode mode) {
		ports.add(new Port(face, kind, mode));
		return this;
	}

	/** Bulk-add: one kind/mode across several faces. */
	public UiBlueprint ports(Kind kind, PortMode mode, Face... faces) {
		for (Face f : faces) {
			port(f, kind, mode);
		}
		return this;
	}

	public UiBlueprint spec(Component label, Component value) {
		return spec(label, value, 0xFFF2F7FF);
	}

	public UiBlueprint spec(Component label, Component value, int color) {
		specs.add(new Spec(label, value, color));
		return this;
	}

	public UiBlueprint step(Component label, boolean done) {
		steps.add(new Step(label, done));
		return this;
	}

	/** Adds a "show" button below the setup steps that runs the given action. */
	public UiBlueprint show(Runnable action) {
		show = action;
		return this;
	}

	/** Runs the show action if the point is on its button; true if the click was handled. */
	public boolean click(double x, double y) {
		int[] r = showAt;
		// The button rectangle is half-open: a point on its right or bottom edge misses. Before
		// the first draw that shows steps, showAt is null and clicks are not handled.
		if (show == null || r == null || x < r[0] || y < r[1] || x >= r[0] + r[2] || y >= r[1] + r[3]) {
			return false;
		}
		show.run();
		return true;
	}

	public int stepsMissing() {
		return (int) steps.stream().filter(s -> !s.done()).count();
	}

	public UiBlueprint note(Component text) {
		notes.add(text);
		return this;
	}

	public boolean isEmpty() {
		return ports.isEmpty() && specs.isEmpty() && notes.isEmpty() && steps.isEmpty();
	}

	/** Draws the panel at x, y with height h; content that does not fit is left out. */
	public void draw(GuiGraphicsExtractor g, Font font, int x, int y, int h) {
		int w = WIDTH;
		Ui.chamfer(g, x + 3, y + 3, w, h, 3, 0x99000000); // drop shadow
		Ui.chamfer(g, x, y, w, h, 3, 0xFF0E0C0A);
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF123E7A);
		// Graph-paper grid, every fourth line brighter.
		for (int gx = x + 4; gx < x + w - 1; gx += 8) {
			// The offset from the first line steps by 8, so every fourth line (offset 0, 32,
			// 64...) is brighter.
			g.fill(gx, y + 1, gx + 1, y + h - 1, Ui.alpha(0xFF3A6CB0, ((gx - x - 4) % 32 == 0) ? 0.7f : 0.3f));
		}
		for (int gy = y + 4; gy < y + h - 1; gy += 8) {
			g.fill(x + 1, gy, x + w - 1, gy + 1, Ui.alpha(0xFF3A6CB0, ((gy - y - 4) % 32 == 0) ? 0.7f : 0.3f));
		}

		int cy = y + 8;
		if (!ports.isEmpty()) {
			cy = drawPorts(g, font, x + 8, cy, w - 16) + 6;
		}
		// The show button is drawn inside drawSteps, so with no steps it never appears and clicks
		// on its area are not handled.
		if (!steps.isEmpty()) {
			cy = drawSteps(g, font, x + 8, cy, w - 16) + 4;
		}
		for (Spec s : specs) {
			// A spec needs 10 px above a 4 px bottom margin; the first one that does not fit ends
			// the list, so later specs are dropped, not squeezed.
			if (cy + 10 > y + h - 4) {
				break;
			}
			drawSpec(g, font, s, x + 8, cy, w - 16);
			cy += 11;
		}
		if (!notes.isEmpty() && cy + 12 < y + h - 4) {
			cy += 3;
			g.fill(x + 8, cy, x + w - 8, cy + 1, 0xFF3A6CB0); // divider above the notes
			cy += 5;
			for (Component note : notes) {
				java.util.List<net.minecraft.util.FormattedCharSequence> lines = font.split(note, w - 16);
				// A note is drawn whole or not at all: its wrapped lines at 10 px each, minus the
				// last line's gap, must fit, else it and all later notes are dropped.
				if (cy + lines.size() * 10 - 1 > y + h - 4) {
					break;
				}
				for (net.minecraft.util.FormattedCharSequence line : lines) {
					g.text(font, line, x + 8, cy, 0xFFA9C4EA, false);
					cy += 10;
				}
				cy += 2;
			}
		}
	}

	private int drawSteps(GuiGraphicsExtractor g, Font font, int x, int y, int w) {
		int missing = stepsMissing();
		String head = net.minecraft.network.chat.Component.translatable("gui.melnevex_core.blueprint.setup")
				.getString().toUpperCase(java.util.Locale.ROOT);
		int hw = Ui.eyebrow(g, font, head, x, y, missing > 0 ? 0xFFFFB319 : 0xFFF2F7FF);
		String count = (steps.size() - missing) + "/" + steps.size();
		g.text(font, count, x + w - font.width(count), y, missing > 0 ? 0xFFFFB319 : 0xFF9BE34A, false);
		g.fill(x + hw + 3, y + 3, x + w - font.width(count) - 3, y + 4, 0xFF3A6CB0);
		int cy = y + 12;
		for (Step s : steps) {
			if (s.done()) {
				// Check mark.
				g.fill(x + 1, cy + 4, x + 2, cy + 6, 0xFF9BE34A);
				g.fill(x + 2, cy + 5, x + 3, cy + 7, 0xFF9BE34A);
				for (int i = 0; i < 4; i++) {
					g.fill(x + 3 + i, cy + 5 - i, x + 4 + i, cy + 6 - i, 0xFF9BE34A);
				}
			} else {
				// Empty box.
				g.fill(x, cy + 1, x + 7, cy + 8, 0xFFFFB319);
				g.fill(x + 1, cy + 2, x + 6, cy + 7, 0xFF0B2C59);
			}
			for (net.minecraft.util.FormattedCharSequence line : font.split(s.label(), w - 11)) {
				g.text(font, line, x + 11, cy, s.done() ? 0xFFA9C4EA : 0xFFF2F7FF, false);
				cy += 10;
			}
		}
		if (show != null) { // the show button; its bounds are kept for click()
			net.minecraft.network.chat.Component label =
					net.minecraft.network.chat.Component.translatable("gui.melnevex_core.blueprint.show");
			int lw = font.width(label) + 8;
			g.fill(x, cy + 1, x + lw, cy + 12, 0xFFF2F7FF);
			g.fill(x + 1, cy + 2, x + lw - 1, cy + 11, 0xFF0B2C59);
			g.text(font, label, x + 4, cy + 3, 0xFFF2F7FF, false);
			// Bounds are recorded only while drawing, so click() tests where the button was last
			// drawn; if the panel moves, clicks hit the old spot until the next draw.
			showAt = new int[] {x, cy + 1, lw, 11};
			cy += 14;
		}
		return cy;
	}

	private static void drawSpec(GuiGraphicsExtractor g, Font font, Spec s, int x, int y, int w) {
		int vw = font.width(s.value());
		String label = Ui.clip(font, s.label().getString(), w - vw - 10);
		int lw = font.width(label);
		g.text(font, label, x, y, 0xFFA9C4EA, false);
		g.text(font, s.value(), x + w - vw, y, s.color(), false);
		for (int dx = x + lw + 3; dx < x + w - vw - 3; dx += 3) { // dotted line between label and value
			g.fill(dx, y + 7, dx + 1, y + 8, 0xFF3A6CB0);
		}
	}

	/**
	 * Draws the unfolded net of faces with its legend; returns the y below it.
	 */
	private int drawPorts(GuiGraphicsExtractor g, Font font, int x, int y, int w) {
		// Positions within the net (col, row), indexed by face ordinal.
		int[][] at = {{1, 0}, {0, 1}, {1, 1}, {2, 1}, {3, 1}, {1, 2}};
		for (Face face : Face.values()) {
			int fx = x + at[face.ordinal()][0] * CELL;
			int fy = y + at[face.ordinal()][1] * CELL;
			g.fill(fx, fy, fx + CELL + 1, fy + CELL + 1, 0xFFF2F7FF);
			g.fill(fx + 1, fy + 1, fx + CELL, fy + CELL, 0xFF0B2C59);

			java.util.List<Port> here = new java.util.ArrayList<>();
			for (Port p : ports) {
				if (p.face() == face) {
					here.add(p);
				}
			}
			if (face == Face.FRONT && here.isEmpty()) {
				// A front face without ports shows an eye.
				UiEye.draw(g, fx + 3, fy + 4, 1, UiEye.Mood.AWAKE, 0xFF0B2C59, 3);
				continue;
			}
			if (face == Face.FRONT) {
				g.fill(fx + 2, fy + 2, fx + 5, fy + 3, 0xFFF2F7FF); // front-face marker
			}
			int n = here.size();
			for (int i = 0; i < n; i++) {
				// One port is centred at a 7 px size; more ports tile a 2x2 grid of 6 px glyphs, 7
				// px apart. A fifth port or more falls below the cell.
				int gx = fx + 1 + (n == 1 ? 3 : (i % 2) * 7);
				int gy = fy + 1 + (n <= 2 ? 3 : (i / 2) * 7);
				glyph(g, gx, gy, n == 1 ? 7 : 6, here.get(i).kind(), here.get(i).mode());
			}
		}

		// Legend: only the kinds that are used.
		EnumSet<Kind> kinds = EnumSet.noneOf(Kind.class);
		for (Port p : ports) {
			kinds.add(p.kind());
		}
		int ly = y + 2;
		// The legend starts 6 px right of the net's four columns (4 * 15 = 60 px).
		int lx = x + 4 * CELL + 6;
		for (Kind k : kinds) {
			glyph(g, lx, ly, 7, k, PortMode.INPUT);
			g.text(font, net.minecraft.network.chat.Component.translatable(k.key()),
					lx + 10, ly, 0xFFF2F7FF, false);
			ly += 10;
		}
		// The in/out line sits under the net's three rows, so the returned y ignores how tall the
		// legend runs; more than four kinds can overlap the text below.
		int under = y + 3 * CELL + 4;
		g.text(font, net.minecraft.network.chat.Component.translatable("gui.melnevex_core.blueprint.in_out"),
				x, under, 0xFFA9C4EA, false);
		return under + 9;
	}

	/** A port glyph of size s: shape = kind, fill = mode. */
	public static void glyph(GuiGraphicsExtractor g, int x, int y, int s, Kind kind, PortMode mode) {
		int c = kind.color;
		boolean fill = mode.allowsInput;
		boolean hollow = mode.allowsOutput && !mode.allowsInput;
		switch (kind) {
			case POWER -> {
				// POWER: a solid disk for input, a ring for output, and a ring with its right half
				// masked for BOTH.
				float r = s / 2f;
				Ui.disk(g, x + r, y + r, r, c);
				if (!fill || mode == PortMode.BOTH) {
					Ui.disk(g, x + r, y + r, r - 1.5f, mode == PortMode.BOTH ? c : 0xFF0B2C59);
				}
				if (mode == PortMode.BOTH) {
					Ui.fillF(g, x + r, y + 1, x + s - 1, y + s - 1, 0xFF0B2C59);
				}
			}
			case ITEM -> {
				g.fill(x, y, x + s, y + s, c);
				if (hollow) {
					g.fill(x + 1, y + 1, x + s - 1, y + s - 1, 0xFF0B2C59);
				}
				if (mode == PortMode.BOTH) {
					g.fill(x + s / 2, y + 1, x + s - 1, y + s - 1, 0xFF0B2C59);
				}
			}
			case FLUID -> {
				for (int i = 0; i < s; i++) {
					// FLUID tapers to a drop: width grows slowly over the top half, then narrows,
					// never below 1 px each side.
					int half = i < s / 2 ? i / 2 : Math.max(1, s - i - 1);
					int mid = x + s / 2;
					g.fill(mid - half, y + i, mid + half + 1, y + i + 1, c);
					if (hollow && half > 0 && i > 0 && i < s - 1) {
						g.fill(mid - half + 1, y + i, mid + half, y + i + 1, 0xFF0B2C59);
					}
				}
			}
			case DATA -> {
				for (int i = 0; i < s; i++) {
					// DATA is a diamond widest at the middle row.
					int half = i <= s / 2 ? i : s - 1 - i;
					int mid = x + s / 2;
					g.fill(mid - half, y + i, mid + half + 1, y + i + 1, c);
					if (hollow && half > 0) {
						g.fill(mid - half + 1, y + i, mid + half, y + i + 1, 0xFF0B2C59);
					}
				}
			}
			case HEAT -> {
				for (int i = 0; i < s; i++) {
					int half = i / 2;
					int mid = x + s / 2;
					g.fill(mid - half, y + i, mid + half + 1, y + i + 1, c);
					if (hollow && half > 0 && i < s - 1) {
						g.fill(mid - half + 1, y + i, mid + half, y + i + 1, 0xFF0B2C59);
					}
				}
			}
		}
		// OFF is drawn over the kind's shape, so the kind stays readable under the red slash.
		if (mode == PortMode.OFF) {
			for (int i = 0; i < s; i++) { // red diagonal: port switched off
				g.fill(x + i, y + i, x + i + 1, y + i + 1, 0xFFFF4D4D);
			}
		}
	}
}
