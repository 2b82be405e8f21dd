/*
 * Registers the hex, poppet ward and bottle ward as condition kinds in a deferred register, then
 * hooks up the rest of their behaviour. register(modBus) must run at mod construction: it attaches
 * KINDS to the mod bus, adds the Wards provider to Conditions, and puts the sleep listener on the
 * game bus. The hex is a refreshing curse that slows digging and swinging until it is cured, for
 * example by sleepLifts. Wards builds both ward entries for each player it is asked about, from
 * Poppets and WitchBottles.
 */
package com.melnevex.magic.school.witchery;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.magic.glyph.School;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Witchery's condition kinds: the hex, the poppet ward and the bottle ward, plus the provider
 * that reports both wards for a player.
 */
public final class WitcheryConditions {

    public static final DeferredRegister<ConditionKind> KINDS =
        DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /**
     * All three kinds share this school id, which is School.WITCHERY's id placed in the
     * melnevex_magic namespace by id().
     */
    public static final Identifier SCHOOL = id(School.WITCHERY.id());

    // ---- hexed -------------------------------------------------------------------------

    /** Hex resistance at which the hex is blocked. */
    public static final double HEX_BLOCKED_AT = 60.0;

    /**
     * The hex turns this into -0.15 with ADD_MULTIPLIED_TOTAL, which scales the final value by 1 -
     * 0.15. A block-break speed of 1.0 becomes 0.85.
     */
    public static final double HEX_DIG = 0.15;

    /**
     * This is applied the same way as HEX_DIG. An attack speed of 4.0 becomes 4.0 × 0.90 = 3.6.
     */
    public static final double HEX_SWING = 0.10;

    /** Accent colour shared by both wards. */
    public static final int WARD_ACCENT = -4663136;

    /**
     * Both modifier lambdas ignore stage and severity, so the slowdown stays constant however the
     * hex is applied. Two cure hints are attached, with the keys hexed.cure and hexed.sleep.cure.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> HEXED =
        KINDS.register("hexed", () -> ConditionKind.builder(Polarity.BANE, Family.CURSE)
            .school(SCHOOL)
            .accent(School.WITCHERY.accent())
            .item(id("taglock"))
            .resist(ResistRule.of(ResistKind.HEX, HEX_BLOCKED_AT))
            .stacking(ConditionKind.Stacking.REFRESH)
            .modifier(Attributes.BLOCK_BREAK_SPEED, "dig",
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -HEX_DIG)
            .modifier(Attributes.ATTACK_SPEED, "swing",
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -HEX_SWING)
            .cure(cure("hexed"))
            .cure(cure("hexed.sleep"))
            .build());

    /**
     * Two stages, because Wards reports stage 2 for a charged poppet and stage 1 otherwise.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> POPPET_WARD =
        KINDS.register("poppet_ward", () -> ConditionKind.builder(Polarity.BOON, Family.WARD)
            .school(SCHOOL)
            .accent(WARD_ACCENT)
            .item(id("protection_poppet"))
            .stages(2)
            .build());

    /**
     * No stages are set here; Wards always reports this ward at stage 1.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> BOTTLE_WARD =
        KINDS.register("bottle_ward", () -> ConditionKind.builder(Polarity.BOON, Family.WARD)
            .school(SCHOOL)
            .accent(WARD_ACCENT)
            .item(id("witch_bottle"))
            .build());

    public static void register(IEventBus modBus) {
        KINDS.register(modBus);
        Conditions.registerProvider(new Wards());
        NeoForge.EVENT_BUS.addListener(WitcheryConditions::sleepLifts);
    }

    /** Waking from a full sleep lifts the hex. */
    private static void sleepLifts(PlayerWakeUpEvent event) {
        // Only server players are handled, because Conditions.has and Conditions.cure take a
        // ServerPlayer.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Nothing is cured when wakeImmediately is true, and the has check skips players who are
        // not hexed.
        if (!event.wakeImmediately() && Conditions.has(player, HEXED.getId())) {
            Conditions.cure(player, HEXED.getId(),
                Component.translatable("condition.melnevex_magic.hexed.slept"));
        }
    }

    /** Reports the ward of the poppet the player carries and of the witch bottle guarding them. */
    private static final class Wards implements ConditionProvider {
        private static final Identifier ID = WitcheryConditions.id("wards");

        @Override
        public Identifier id() {
            return ID;
        }

        @Override
        public void collect(ServerPlayer player, Sink out) {
            // One game-time reading is taken up front, so the charged check and the charge value
            // agree.
            long now = player.level().getGameTime();

            ItemStack poppet = Poppets.best(player, false);
            if (poppet != null) {
                // The stack may lack the poppet component, so binding can be null. That case is
                // still reported, at stage 1 with a value of 0.
                Poppets.Binding binding = poppet.get(WitcheryContent.POPPET.get());
                boolean charged = binding != null && binding.charged(now);
                // Trace of the three cases: a charged binding gives stage 2 with -1.0. An
                // uncharged binding gives stage 1 with binding.charge(now). No binding gives stage
                // 1 with 0.0.
                out.put(POPPET_WARD.getId(), charged ? 2 : 1,
                    charged ? -1.0F : (binding == null ? 0.0F : binding.charge(now)),
                    Component.translatable("condition.melnevex_magic.poppet_ward.until"),
                    Origin.worn(poppet, player));
            }

            // wardFor returns null when no bottle guards the player, and then no bottle ward is
            // reported.
            WitchBottleBlockEntity bottle = WitchBottles.wardFor(player);
            if (bottle != null) {
                // The value is the number caught divided by 5, so a bottle that has caught 2
                // reports 0.4. The until message receives the argument 24.
                out.put(BOTTLE_WARD.getId(), 1, bottle.caught() / 5.0F,
                    Component.translatable("condition.melnevex_magic.bottle_ward.until", 24),
                    Origin.block(bottle.getBlockState().getBlock(), bottle.getBlockPos(), player.level()));
            }
        }
    }

    /**
     * Builds the cure hint key, such as condition.melnevex_magic.hexed.cure.
     */
    static Component cure(String kind) {
        // For example, cure("hexed.sleep") yields the key
        // condition.melnevex_magic.hexed.sleep.cure.
        return Component.translatable("condition.melnevex_magic." + kind + ".cure");
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private WitcheryConditions() { }
}
