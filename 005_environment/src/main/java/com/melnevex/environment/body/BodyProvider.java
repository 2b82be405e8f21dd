/*
 * Turns the body's latest assessment into condition entries for one player. Each period, collect
 * reads the stored assessment, skips players the body does not apply to, and calls report once per
 * finding with its "until" text, a vignette strength and, for the thermal findings, the player's
 * thermal resistance. report drops absent findings, builds an environmental origin from what and
 * cause, and puts the condition with extra data holding the cue. what, cause and cue all switch on
 * the kind's path, so they must match the paths of the BodyKinds identifiers; any other path falls
 * to its default.
 */
package com.melnevex.environment.body;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.environment.Units;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistMath;
import com.melnevex.core.resist.Resistances;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Puts the body's last assessment on the melnevex_core condition board, one entry per finding
 * that is present, each with its cause, its way out and a cue for the screen.
 */
public final class BodyProvider implements ConditionProvider {

  public static final Identifier ID = Identifier.fromNamespaceAndPath("melnevex_environment",
      "body");

  @Override
  public Identifier id() {
    return ID;
  }

  @Override
  public int period() {
    // The board asks at the same interval at which BodySystem samples each player.
    return BodySystem.SAMPLE_TICKS;
  }

  public void collect(ServerPlayer player, Sink out) {
    // getExistingDataOrNull rather than getData, so collecting never creates a body for a player
    // who has none.
    Body body = player.getExistingDataOrNull(BodySystem.BODY.get());
    // sample sets last to null once the player is no longer affected, so nothing is reported after
    // that.
    if (body == null || body.last == null || !BodySystem.affected(player)) {
      return;
    }
    Assessment a = body.last;
    double thermal = Resistances.value(player, ResistKind.THERMAL);
    boolean real = a.mode().realistic();

    // Vignette tiers: a blackout gives 1 and stage 3 or more gives 0.6. In realistic mode, stage 2
    // with a felt ppO2 below 0.118 gives 0.3, so a felt 0.11 gives 0.3 while 0.12 gives 0. Every
    // other case gives 0.
    report(out, player, BodyKinds.HYPOXIA, a.hypoxia(), a, hypoxiaUntil(a),
        a.blackout() ? 1 : a.hypoxia().atLeast(3) ? 0.6
            : real && a.hypoxia().atLeast(2) && a.feltPpO2() < 0.118 ? 0.3 : 0, null);
    report(out, player, BodyKinds.MOUNTAIN_SICKNESS, a.mountainSickness(), a,
        key("acute_mountain_sickness.until"), 0, null);
    report(out, player, BodyKinds.NARCOSIS, a.narcosis(), a, key("nitrogen_narcosis.until"),
        a.narcosis().atLeast(4) ? 0.3 : 0, null);
    report(out, player, BodyKinds.OXYGEN_TOXICITY, a.oxygenToxicity(), a,
        key("oxygen_toxicity.until"), a.oxygenToxicity().atLeast(3) ? 0.7 : a.oxygenToxicity().atLeast(2) ? 0.4 : 0, null);
    // A stage 0 decompression finding gets the debt text here, and cause and cue report it as a
    // ceiling rather than as bubbles.
    report(out, player, BodyKinds.DECOMPRESSION, a.decompression(), a,
        key(a.decompression().stage() == 0 ? "decompression_sickness.until.debt"
            : "decompression_sickness.until"), 0, null);

    // The thermal findings carry the player's thermal resistance along with them.
    report(out, player, BodyKinds.HYPOTHERMIA, a.hypothermia(), a, key("hypothermia.until"),
        a.hypothermia().atLeast(3) ? 0.7 : 0, thermal);
    report(out, player, BodyKinds.FROSTBITE, a.frostbite(), a,
        key(a.frostbite().atLeast(2) ? "frostbite.until.rewarm" : "frostbite.until"), 0, thermal);
    report(out, player, BodyKinds.HEAT_EXHAUSTION, a.heatExhaustion(), a,
        key("heat_exhaustion.until"), 0, thermal);
    report(out, player, BodyKinds.HEAT_STROKE, a.heatStroke(), a, key("heat_stroke.until"), 0.5,
        thermal);

    // The acclimatisations are reported as stage 1, with the progress as severity.
    if (a.acclimM() >= 50.0) {
      // Severity is the acclimatised height over 1500 m, so 750 m gives 0.5. The 50 m threshold
      // keeps very small progress off the board.
      report(out, player, BodyKinds.ALTITUDE_ACCLIMATISATION,
          Assessment.Finding.of(1, a.acclimM() / 1500.0), a,
          key("altitude_acclimatisation.until"), 0, null);
    }
    if (a.heatAcclim() >= 0.05) {
      report(out, player, BodyKinds.HEAT_ACCLIMATISATION,
          Assessment.Finding.of(1, a.heatAcclim()), a, key("heat_acclimatisation.until"), 0, null);
    }
  }

  private static void report(Sink out, ServerPlayer player, Identifier kind, Assessment.Finding f,
      Assessment a, Component until, double vignette, Double thermal) {
    // An absent finding produces no entry.
    if (!f.present()) {
      return;
    }
    Origin origin = Origin.environment(what(kind, a), cause(kind, a), player);
    // The condition is put once to obtain it. It is put again at the end with its data attached
    // through withData.
    Condition c = out.put(kind, f.stage(), f.severity(), until, origin);
    CompoundTag data = new CompoundTag();
    data.putString("cue", cue(kind, a));
    // The vignette key is written only for a positive strength, so a zero leaves it out of the
    // data.
    if (vignette > 0) {
      data.putFloat("vignette", (float) vignette);
    }
    if (thermal != null) {
      CompoundTag landed = new CompoundTag();
      landed.putString("resistance", ResistKind.THERMAL.id());
      landed.putDouble("value", thermal);
      // The resistance is sent both as its raw value and as the percent ResistMath derives from
      // it.
      landed.putInt("percent", ResistMath.percent(thermal));
      data.put("melnevex_core.resist", landed);
    }
    out.put(c.withData(data));
  }

  /**
   * In thin air, hypoxia lasts until the player is below the hypoxia ceiling, rounded down to
   * whole fifties of metres; otherwise it lasts as long as the gas.
   */
  private static Component hypoxiaUntil(Assessment a) {
    if (thinAir(a)) {
      // Rounds down, so a ceiling of 3280 m shows as floor(65.6) * 50 = 3250 m.
      return Component.translatable("condition.melnevex_environment.hypoxia.until",
          Units.altitude(Math.floor(a.hypoxiaCeilingM() / 50) * 50));
    }
    return key("hypoxia.until.gas");
  }

  /** Out of the water and below normal surface pressure. */
  static boolean thinAir(Assessment a) {
    // Immersion, or a pressure of 0.99 atm or more, counts as gas rather than altitude.
    return !a.immersed() && a.ambientAtm() < 0.99;
  }

  private static Identifier what(Identifier kind, Assessment a) {
    // Picks the subject of the origin: altitude or gas for the thin-air kinds, tissues for
    // decompression, and water or air for the thermal kinds.
    String path = switch (kind.getPath()) {
      case "hypoxia", "acute_mountain_sickness", "altitude_acclimatisation" ->
          thinAir(a) ? "altitude" : "gas";
      case "nitrogen_narcosis", "oxygen_toxicity" -> "gas";
      case "decompression_sickness" -> "tissues";
      default -> a.immersed() ? "water" : "air";
    };
    return Identifier.fromNamespaceAndPath("melnevex_environment", path);
  }

  static Component cause(Identifier kind, Assessment a) {
    return switch (kind.getPath()) {
      case "hypoxia" ->
          thinAir(a) ? cause("thin_air", Units.altitude(a.altitudeM()),
              Units.atmospheres(a.ambientAtm()), Units.atmospheres(a.ppO2()))
              : cause("thin_gas", Units.atmospheres(a.ppO2()));
      case "acute_mountain_sickness" ->
          cause("climb", Units.altitude(a.oxygenAltitudeM()), Units.altitude(a.acclimM()));
      case "heat_acclimatisation" ->
          cause("heat_acclimatised", whole(a.heatAcclim() * 100));
      case "altitude_acclimatisation" -> cause("acclimatised", Units.altitude(a.acclimM()));
      case "nitrogen_narcosis" ->
          cause("deep_air", Units.atmospheres(a.ambientAtm()), Units.metres(a.narcoticDepthM()));
      case "oxygen_toxicity" ->
          cause("oxygen", Units.atmospheres(a.ppO2()), whole(a.cnsPct()));
      case "decompression_sickness" -> a.decompression().stage() == 0
          // Under water the debt is shown as a ceiling depth, on land as a safe altitude.
          ? a.immersed() ? cause("ceiling", Units.metres(Math.max(0, a.ceilingDepthM())))
              : cause("safe_altitude", Units.altitude(a.safeAltitudeM()))
          : cause("bubbles", whole(a.supersaturation() * 100));
      case "hypothermia" -> a.immersed()
          ? cause("cold_water", Units.celsius(a.waterC()), Units.celsius(a.coreC()))
          : cause("cold_air", Units.celsius(a.airC()), Units.celsius(a.feltC()),
              Units.celsius(a.coreC()));
      case "frostbite" -> cause("wind_chill", Units.celsius(a.skinWctC()));
      case "heat_exhaustion", "heat_stroke" -> a.immersed()
          ? cause("hot_water", Units.celsius(a.waterC()), Units.celsius(a.coreC()))
          : cause("humid_heat", Units.celsius(a.airC()), Units.celsius(a.wetBulbC()),
              Units.celsius(a.wetBulbLimitC()), Units.celsius(a.coreC()));

      // Kinds with no cause of their own get an empty component.
      default -> Component.empty();
    };
  }

  /** A short word naming what brought the condition on, for the screen to pick its look by. */
  static String cue(Identifier kind, Assessment a) {
    return switch (kind.getPath()) {
      case "hypoxia" -> thinAir(a) ? "thin_air" : "thin_gas";
      case "acute_mountain_sickness" -> "climb";
      case "altitude_acclimatisation" -> "acclimatised";
      case "heat_acclimatisation" -> "heat_acclimatised";
      case "nitrogen_narcosis" -> "deep_air";
      case "oxygen_toxicity" -> "oxygen";
      case "decompression_sickness" -> a.decompression().stage() == 0 ? "ceiling" : "bubbles";
      // In air, a felt temperature more than 1 degree below the air temperature picks wind_chill.
      // With air at -5 °C, a felt -8 °C gives wind_chill, while a felt -5.5 °C gives cold_air.
      case "hypothermia" ->
          a.immersed() ? "cold_water" : a.feltC() < a.airC() - 1 ? "wind_chill" : "cold_air";
      case "frostbite" -> "wind_chill";
      case "heat_exhaustion", "heat_stroke" -> a.immersed() ? "hot_water" : "humid_heat";
      default -> "none";
    };
  }

  private static Component cause(String key, Object... args) {
    // The arguments fill the placeholders of the translation under the cause.melnevex_environment
    // prefix.
    return Component.translatable("cause.melnevex_environment." + key, args);
  }

  private static Component key(String path) {
    return Component.translatable("condition.melnevex_environment." + path);
  }

  private static String whole(double v) {
    // Rounds half up to a whole number, so 0.456 * 100 = 45.6 gives "46". Locale.ROOT keeps the
    // digits the same whatever the server's locale.
    return String.format(Locale.ROOT, "%d", Math.round(v));
  }
}
