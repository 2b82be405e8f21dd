/*
 * Registers five condition kinds into the ConditionKinds registry when the RegisterEvent fires,
 * each keyed by an identifier in the melnevex_core namespace built through id. Overwhelmed is the
 * only bane: it slows movement and calls NerveSystem::recovered when it ends. The other four are
 * boons sharing ACCENT, and two of them carry attribute modifiers. VIRTUES groups three of the
 * identifiers for callers that handle them together.
 */
package com.melnevex.core.nerve;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The Nerve conditions: Overwhelmed, Found Footing and the three Virtues, each just data (see
 * {@link ConditionKind}).
 */
public final class NerveKinds {

    /** Shared accent for the boons of this system. */
    public static final int ACCENT = 0xFF5ED0B4;

    /** Accent for Overwhelmed. */
    private static final int DIM = 0xFF8FA8A0;

    public static final Identifier OVERWHELMED = id("overwhelmed");
    public static final Identifier FOUND_FOOTING = id("found_footing");

    public static final Identifier STEELED = id("steeled");
    public static final Identifier KINDLED = id("kindled");

    public static final Identifier CLEAR_EYED = id("clear_eyed");
    /** The three Virtues. */
    public static final List<Identifier> VIRTUES = List.of(STEELED, KINDLED, CLEAR_EYED);

    private NerveKinds() {
    }

    static void register(RegisterEvent event) {
        event.register(ConditionKinds.KEY, register -> {
            // ADD_MULTIPLIED_TOTAL with -0.5 scales final movement speed by 0.5, so a speed of 0.1
            // becomes 0.05. The lambda ignores tier and duration, so every application slows by
            // the same amount. KEEP_STRONGEST decides which instance stays when it is applied
            // again.
            register.register(OVERWHELMED, ConditionKind.builder(Polarity.BANE, Family.AFFLICTION)
                    .accent(DIM)
                    .stacking(ConditionKind.Stacking.KEEP_STRONGEST)
                    .modifier(Attributes.MOVEMENT_SPEED, "", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (tier, duration) -> -0.5D)
                    .cure(Component.translatable("condition.melnevex_core.overwhelmed.cure.ally"))
                    .cure(Component.translatable("condition.melnevex_core.overwhelmed.cure.time"))
                    .onEnd(NerveSystem::recovered)
                    .build());
            register.register(FOUND_FOOTING, ConditionKind.builder(Polarity.BOON, Family.AFFLICTION)
                    .accent(ACCENT)
                    .build());

            // Steeled gives a flat +2 armor and +0.5 knockback resistance. Both values are
            // constant whatever the tier or duration.
            register.register(STEELED, ConditionKind.builder(Polarity.BOON, Family.AFFLICTION)
                    .accent(ACCENT)
                    .modifier(Attributes.ARMOR, "", AttributeModifier.Operation.ADD_VALUE,
                            (tier, duration) -> 2.0D)
                    .modifier(Attributes.KNOCKBACK_RESISTANCE, "knockback", AttributeModifier.Operation.ADD_VALUE,
                            (tier, duration) -> 0.5D)
                    .build());
            // Kindled multiplies attack damage by 1.15 after the other modifiers, so 10 damage
            // becomes 11.5.
            register.register(KINDLED, ConditionKind.builder(Polarity.BOON, Family.AFFLICTION)
                    .accent(ACCENT)
                    .modifier(Attributes.ATTACK_DAMAGE, "", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (tier, duration) -> 0.15D)
                    .build());
            // Found Footing and Clear-Eyed carry no modifiers here, only the accent.
            register.register(CLEAR_EYED, ConditionKind.builder(Polarity.BOON, Family.AFFLICTION)
                    .accent(ACCENT)
                    .build());
        });
    }

    /**
     * NerveSources also builds its source identifiers through this, so condition and source ids
     * share one namespace.
     */
    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }
}
