package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.volt.VMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A palette: thirty named colours (RGB) the interface paints with, the sixteen TTY palette colours, and a
 * couple of small switches (wallpaper, flags). {@link #DEFAULT} (Horn) names every token. Colours are plain
 * {@code 0xRRGGBB} ints, handed out as numbers through {@link #fill} and {@link #tokens()}.
 */
public final class Theme {

  /** The token names, in palette-column order. */
  public static final List<String> TOKENS = List.of("desktop", "window", "panel", "raised", "text", "dim",
      "faint", "accent", "accent2", "select", "border", "error", "success", "warning", "ink", "on_accent",
      "well", "bar", "bar_text", "bar_idle", "bar_idle_text", "dock", "dock_text",
      "icon_ink", "icon_body", "icon_accent", "icon_shade",
      "wall", "wall2", "tty_bg");

  /** The wallpapers a theme may name. */
  public static final List<String> WALLPAPERS = List.of("crag", "dots", "grid", "scan", "horizon", "plain");

  private static final Map<String, Integer> HORN = new LinkedHashMap<>();

  private static final int[] HORN_TTY = {
      0x12100D, 0x6FA8DC, 0x9BE34A, 0x5FD4C4,
      0xFF5A4D, 0xD98CFF, 0xFF8A3D, 0xE6D9BF,
      0x7D7262, 0x9CC6F0, 0xC3F07F, 0x93EDE0,
      0xFF8F85, 0xF2B3FF, 0xFFD35C, 0xFFF6E6
  };

  public static final Theme DEFAULT;
  static {
    Object[][] horn = {
        {"desktop", 0x211E1A}, {"window", 0x26221D}, {"panel", 0x2F2A24}, {"raised", 0x3D372F},
        {"text", 0xF1E6D0}, {"dim", 0xC9BCA3}, {"faint", 0x938775}, {"accent", 0xFFB319},
        {"accent2", 0xFF6B2C}, {"select", 0x5C4410}, {"border", 0x0E0C0A}, {"error", 0xFF4D4D},
        {"success", 0x9BE34A}, {"warning", 0xFFB319}, {"ink", 0x0E0C0A}, {"on_accent", 0x1A1206},
        {"well", 0x171410}, {"bar", 0xFFB319}, {"bar_text", 0x1A1206}, {"bar_idle", 0x3D372F},
        {"bar_idle_text", 0xC9BCA3}, {"dock", 0x15130F}, {"dock_text", 0xC9BCA3},
        {"icon_ink", 0x0E0C0A}, {"icon_body", 0xF1E6D0}, {"icon_accent", 0xFFB319},
        {"icon_shade", 0xB5A68A}, {"wall", 0x211E1A}, {"wall2", 0x3A342C}, {"tty_bg", 0x12100D}};
    // The casts assume every row is a String name then an Integer colour; a row of another shape
    // throws at class load.
    for (Object[] t : horn) HORN.put((String) t[0], (Integer) t[1]);
    // Map and array are copied by the constructor, so later edits to HORN or HORN_TTY do not reach
    // DEFAULT, but color() still reads HORN for fallbacks.
    DEFAULT = new Theme("horn", "Horn", HORN, HORN_TTY, "crag", "");
  }

  private final String id;
  private final String name;
  private final Map<String, Integer> colors;
  private final int[] tty;
  private final String wallpaper;
  private final String flags;

  private Theme(String id, String name, Map<String, Integer> colors, int[] tty,
      String wallpaper, String flags) {
    this.id = id;
    this.name = name;
    // Map.copyOf gives an unmodifiable copy and rejects null keys or values, so a parsed map must
    // hold none.
    this.colors = Map.copyOf(colors);
    // Cloned so the caller's array and this palette never share storage; tty() clones again on the
    // way out.
    this.tty = tty.clone();
    this.wallpaper = wallpaper;
    this.flags = flags;
  }

  public String id() { return id; }

  public String name() { return name; }

  public String wallpaper() { return wallpaper; }

  public String flags() { return flags; }

  /**
   * A substring test: "noscanlines" or "scanlines2" in the flags also turns scanlines on.
   */
  public boolean scanlines() { return flags.contains("scanlines"); }

  /** The sixteen TTY palette colours (a copy, in palette order). */
  public int[] tty() { return tty.clone(); }

  /** A token's colour. A token this theme lacks falls back to the Horn value; a token Horn does not know
   *  either paints magenta, so it stands out. */
  public int color(String token) {
    Integer c = colors.get(token);
    // 0xFF00FF is magenta; tokens() and fill() go through here, so an unknown TOKENS entry shows
    // up rather than painting black.
    return c != null ? c : HORN.getOrDefault(token, 0xFF00FF);
  }

  /** The token colours as an int[] in {@link #TOKENS} order. */
  public int[] tokens() {
    int[] out = new int[TOKENS.size()];
    for (int i = 0; i < out.length; i++) out[i] = color(TOKENS.get(i));
    return out;
  }

  /** Fill a destination map with every token's colour. */
  void fill(VMap into) {
    // VMap takes numbers as doubles; an int colour up to 0xFFFFFF converts exactly.
    for (String token : TOKENS) into.put(token, (double) color(token));
  }

  // ---- .theme files ------------------------------------------------------------------------------------

  /**
   * Parse a theme file body. Lenient: anything unknown or malformed is skipped, so whatever the file fails
   * to name keeps the Horn value. Format - one {@code key = value} per line ({@code #} and {@code //}
   * comment lines allowed):
   *
   * <pre>
   * name = Horn
   * text = #F1E6D0
   * tty  = #12100D #6FA8DC
   * wallpaper = crag
   * flags = scanlines
   * </pre>
   *
   * Any of the thirty tokens may be set; {@code tty} takes up to sixteen colours in palette order; the
   * wallpaper must be one of {@link #WALLPAPERS}.
   */
  public static Theme parse(String id, String source) {
    // Starting from a copy of Horn is what lets any token the file omits keep its Horn value.
    Map<String, Integer> colors = new LinkedHashMap<>(HORN);
    int[] tty = HORN_TTY.clone();
    // "dusk" becomes "Dusk"; an empty id becomes "Theme". A "name" line may still override this.
    String name = id.isEmpty() ? "Theme" : Character.toUpperCase(id.charAt(0)) + id.substring(1);
    String wallpaper = "crag", flags = "";
    // Only \n splits; a trailing \r on a line is removed by strip().
    for (String raw : source.split("\n")) {
      String line = raw.strip();
      if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) continue;
      int eq = line.indexOf('=');
      if (eq < 0) continue;
      // Keys match case-insensitively; values other than name keep their case until each case
      // lowers them.
      String key = line.substring(0, eq).strip().toLowerCase(Locale.ROOT);
      String value = line.substring(eq + 1).strip();
      switch (key) {
        // Names are cut to 24 characters; an empty value keeps the earlier name.
        case "name" -> { if (!value.isEmpty()) name = value.length() > 24 ? value.substring(0, 24) : value; }
        case "wallpaper" -> { if (WALLPAPERS.contains(value.toLowerCase(Locale.ROOT))) wallpaper = value.toLowerCase(Locale.ROOT); }
        case "flags" -> flags = value.toLowerCase(Locale.ROOT);
        case "tty" -> {
          // Colours may be split by spaces, commas or both. With fewer than sixteen, the rest keep
          // Horn; past sixteen they are ignored; a bad entry leaves its slot alone but does not
          // shift later ones.
          String[] parts = value.split("[\\s,]+");
          for (int i = 0; i < parts.length && i < 16; i++) {
            Integer c = hex(parts[i]);
            if (c != null) tty[i] = c;
          }
        }
        default -> {
          // break here leaves the switch, so unknown keys are ignored rather than failing the
          // parse.
          if (!TOKENS.contains(key)) break;
          Integer c = hex(value);
          if (c != null) colors.put(key, c);
        }
      }
    }
    return new Theme(id, name, colors, tty, wallpaper, flags);
  }

  /** {@code #RRGGBB}, {@code RRGGBB} or {@code 0xRRGGBB}; anything else is null (the caller skips it). */
  static Integer hex(String s) {
    String t = s.strip();
    if (t.startsWith("#")) t = t.substring(1);
    else if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
    // Exactly six digits: "#FFF" and "#FF00FF80" are both rejected.
    if (t.length() != 6) return null;
    // parseInt also accepts a leading sign, so "+12345" or "-12345" parse as six-character values.
    try { return Integer.parseInt(t, 16); } catch (NumberFormatException e) { return null; }
  }
}
