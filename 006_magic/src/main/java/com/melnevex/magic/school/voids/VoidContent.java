package com.melnevex.magic.school.voids;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.magic.SafeBlink;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.spell.Spell;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * The content registrations of the Void school: the void well and its
 * reagent, the three conditions, and the event hooks that give them effect.
 *
 * <p>{@link #VEILED} hides its holder and makes mobs lose track of it; it
 * ends when the holder attacks or casts a spell without the veil.
 * {@link #SUPPRESSED} refuses spellcasting and cancels every teleport that
 * is not a command, telling a blinking player why.
 */
public final class VoidContent {

    /**
     * All three registers use the "melnevex_magic" namespace; the translation keys built in cure()
     * and the messages assume that same namespace.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_magic");
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    // region The kindler.

    /** The void well's reagent. */
    public static final DeferredItem<Item> NULL_ASH =
            ITEMS.registerSimpleItem("null_ash");

    /** The Void school's practice block; glows faintly while lit. */
    public static final DeferredBlock<VoidWellBlock> VOID_WELL =
            BLOCKS.registerBlock("void_well",
                    VoidWellBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BLACK)
                            .strength(10.0F, 1200.0F)
                            .sound(SoundType.STONE)
                            .requiresCorrectToolForDrops()
                            .lightLevel(s -> s.getValue(PracticeBlock.LIT)
                                    ? 3 : 0));

    /**
     * The item for the well block, registered under the block's own name. It is the stack handed
     * to the creative tab, since the block itself has no item form.
     */
    public static final DeferredItem<BlockItem> VOID_WELL_ITEM =
            ITEMS.registerSimpleBlockItem(VOID_WELL);

    // endregion
    // region The conditions.

    /** Radius, in blocks, within which mobs lose track of a veiled holder. */
    public static final double VEIL_FORGETS = 32.0;

    /**
     * Veiled: the holder is kept invisible every 10 ticks. When the condition
     * ends, the holder stays invisible only if it still has the invisibility
     * effect, so the veil never strips the potion's invisibility.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> VEILED =
            KINDS.register("veiled", () -> ConditionKind.builder(
                            Polarity.BOON, Family.AILMENT)
                    .school(School.VOID.key()).accent(School.VOID.accent())
                    .item(mc("glass_pane"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("veiled"))
                    .ticker(10, (level, holder, c) ->
                            holder.setInvisible(true))
                    .onEnd((holder, c, reason) ->
                            holder.setInvisible(holder.hasEffect(MobEffects.INVISIBILITY)))
                    .build());

    /**
     * Suppressed: the holder cannot cast spells or teleport. Resisted through
     * hex resistance.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> SUPPRESSED =
            KINDS.register("suppressed", () -> ConditionKind.builder(
                            Polarity.BANE, Family.CURSE)
                    .school(School.VOID.key()).accent(School.VOID.accent())
                    .item(mc("structure_void"))
                    .resist(ResistRule.of(ResistKind.HEX, 60.0))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("suppressed"))
                    .build());

    /** The condition belonging to The Hold. */
    public static final DeferredHolder<ConditionKind, ConditionKind> HOLD =
            KINDS.register("hold", () -> ConditionKind.builder(
                            Polarity.NEUTRAL, Family.PACT)
                    .school(School.VOID.key()).accent(School.VOID.accent())
                    .item(mc("ender_chest"))
                    .cure(cure("hold"))
                    .build());

    // endregion
    // region Wiring.

    /**
     * Makes every mob within {@link #VEIL_FORGETS} blocks that is targeting
     * the holder drop its target.
     */
    public static void loseTrack(LivingEntity holder) {
        // The box is centred on the holder's block position and grows by VEIL_FORGETS on every
        // side, so it is a 64-block cube rather than a sphere. A mob near a corner can be up to
        // about 55 blocks away and still forget.
        AABB radius = new AABB(holder.blockPosition())
                .inflate(VEIL_FORGETS);
        // Only mobs whose current target is this exact holder are cleared. Mobs chasing someone
        // else keep their targets.
        for (Mob mob : holder.level().getEntitiesOfClass(Mob.class, radius,
                m -> m.getTarget() == holder)) {
            mob.setTarget(null);
        }
    }

    /** The other half of the veil: you cannot be chosen as a target. */
    private static void forget(LivingChangeTargetEvent event) {
        // The target may be null when a mob is dropping its target. The null check keeps that path
        // open, so loseTrack's setTarget(null) is never cancelled here.
        LivingEntity target = event.getNewAboutToBeSetTarget();
        // The condition is only checked on the server, which keeps client copies out of the
        // decision.
        if (target != null && !target.level().isClientSide()
                && Conditions.has(target, VEILED.getId())) {
            event.setCanceled(true);
        }
    }

    /**
     * Damaging another entity while veiled ends the veil. The damage itself
     * is left untouched.
     */
    private static void attacked(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        // Only a living attacker counts. Indirect or environmental damage with no living source
        // entity, and self-damage, leave the veil in place.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)
                || attacker == event.getEntity()) {
            return;
        }
        // The check comes first so that end is only called while the veil is actually held.
        if (Conditions.has(attacker, VEILED.getId())) {
            Conditions.end(attacker, VEILED.getId(), EndReason.REMOVED);
        }
    }

    /**
     * Why the caster is suppressed, with the seconds left; null when the
     * caster is not suppressed.
     */
    public static @Nullable Component suppressedWhy(LivingEntity caster) {
        // The condition is fetched once and the same object supplies the remaining time, so the
        // two can never disagree.
        Condition c = Conditions.get(caster, SUPPRESSED.getId()).orElse(null);
        if (c == null) return null;
        // This is clamped at zero so a condition at or past its end never reads as negative time.
        // At 20 ticks a second, 37 ticks left shows as "1.8".
        long left = Math.max(0, c.remaining(caster.level().getGameTime()));
        return Component.translatable("message.melnevex_magic.suppressed",
                String.format(Locale.ROOT, "%.1f", left / 20.0));
    }

    /** Suppressed entities cannot teleport. */
    private static void noTeleport(EntityTeleportEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        // Only living entities can hold conditions, so teleports of other entities are never
        // touched.
        if (!(event.getEntity() instanceof LivingEntity living)) return;

        // Command teleports are never blocked.
        if (event instanceof EntityTeleportEvent.TeleportCommand
                || event instanceof EntityTeleportEvent.SpreadPlayersCommand) {
            return;
        }
        // The command check comes before the condition check, so a suppressed entity can still be
        // moved by a command.
        if (!Conditions.has(living, SUPPRESSED.getId())) return;

        // The teleport is cancelled whatever its kind, including ender pearls, chorus fruit and
        // blinks.
        event.setCanceled(true);

        // A blinking player is told why on the overlay.
        if (event instanceof SafeBlink.BlinkEvent blink) {
            Component why = suppressedWhy(living);
            // The message is only null when the condition is gone, which cannot happen here since
            // it was just checked. The test still guards the send.
            if (why != null) blink.getPlayer().sendOverlayMessage(why);
        }
    }

    // endregion

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // The items are added only to the mod's own creative tab. Every other tab's event returns
        // at once.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;

        event.accept(VOID_WELL_ITEM.get());
        event.accept(NULL_ASH.get());
    }

    /**
     * The result is a translation key of the form "condition.melnevex_magic.<kind>.cure". A
     * condition without a matching language entry shows the raw key.
     */
    static Component cure(String kind) {
        return Component.translatable(
                "condition.melnevex_magic." + kind + ".cure");
    }

    /**
     * This resolves vanilla ids such as "glass_pane" for the condition icons.
     */
    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    /**
     * This must run once, with the mod bus, during construction. The deferred registers only
     * attach to the bus here, and the NeoForge game-bus listeners are added alongside them.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        KINDS.register(modBus);
        TheHold.register(modBus);

        modBus.addListener(VoidContent::creative);
        NeoForge.EVENT_BUS.addListener(VoidContent::forget);
        NeoForge.EVENT_BUS.addListener(VoidContent::attacked);
        NeoForge.EVENT_BUS.addListener(VoidContent::noTeleport);

        // Refusal and the veil-ending cast hook are registered together. A suppressed player is
        // refused before any cast can end their veil.
        SpellCaster.hook(new SpellCaster.Hook() {
            @Override
            public @Nullable Component refuse(ServerPlayer caster, Spell spell) {
                return suppressedWhy(caster);
            }

            /** Casting any spell without the veil glyph ends the veil. */
            @Override
            public void cast(ServerPlayer caster, Spell spell) {
                // A spell that itself contains the veil glyph keeps the veil. Otherwise recasting
                // the veil would end the one it is applying.
                if (spell.glyphs().contains(VoidGlyphs.VEIL.get())) return;
                // This ends the veil on any other spell. It is called even when the caster holds
                // no veil, so it relies on end tolerating an absent condition.
                Conditions.end(caster, VEILED.getId(), EndReason.REMOVED);
            }
        });
    }

    private VoidContent() {
    }
}
