package com.melnevex.magic.school.mind;

import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.glyph.EffectBehaviour;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.school.Say;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * An ability with a nerve price, paid from the caster's nerve. When she cannot pay,
 * the ability is refused before anything happens.
 */
public final class NervePrice {

  /**
   * The cost check the effect runs before it starts. With no player or no price it
   * goes ahead; if the caster cannot pay it is refused, telling her (unless the cast is
   * quiet) the glyph, the price and her current nerve; otherwise the price is paid as
   * part of the effect.
   */
  public static EffectBehaviour.Prepared prepare(CastContext ctx, Glyph glyph, float amount) {
    ServerPlayer caster = ctx.player();
    // A price of zero or less costs nothing, as does a cast with no player.
    if (caster == null || amount <= 0f) {
      return EffectBehaviour.Prepared.GO;
    }
    // Checked up front so a refused cast has no effect at all; the payment itself waits until the
    // effect goes ahead.
    if (!Nerve.canPay(caster, amount)) {
      if (!ctx.quiet()) {
        caster.sendOverlayMessage(Component.translatable(
            "message.melnevex_magic.nerve.short",
            Component.translatable(glyph.langKey()), Say.n(amount), Nerve.points(caster)));
      }
      return EffectBehaviour.Prepared.REFUSE;
    }
    // The payment runs later, with the effect, not during preparation.
    return EffectBehaviour.Prepared.then(() -> pay(caster, glyph, amount));
  }

  /** The payment, with the glyph named as the source and as the origin. */
  public static boolean pay(ServerPlayer caster, Glyph glyph, float amount) {
    Component name = Component.translatable(glyph.langKey());
    // Returns whatever Nerve.pay reports, so the caller can tell whether payment went through.
    return Nerve.pay(caster, amount, glyph.id(),
        Component.translatable("nerve.melnevex_magic.source.price", name),
        Origin.ability(glyph.id(), name, caster));
  }

  /** The line describing what this price takes. */
  public static Component leaves(float amount) {
    return Say.leaves("nerve_price", Say.n(amount));
  }

  private NervePrice() {}
}
