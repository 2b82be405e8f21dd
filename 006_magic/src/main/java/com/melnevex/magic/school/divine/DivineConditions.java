/*
 * Registers the divine school's condition kinds and wires up the listeners and the standing
 * provider that use them. Each kind is built in a supplier, so helpers such as ward, asked, cure,
 * mc and id run only when the deferred register fires, after register(modBus) has attached KINDS.
 * Tickers drive the turned and kneeling kinds: flee re-aims a mob every 10 ticks, and moved ends
 * kneeling, whose end hook then sends either the safe road or a broken-kneel message. Standing is
 * polled per player and turns FavourState and Hallows into favour, disfavour and hallowed-ground
 * rows.
 */
package com.melnevex.magic.school.divine;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionEvent;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.witchery.Hexes;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The divine school's condition kinds, and the provider that reports a player's standing
 * with the powers.
 */
public final class DivineConditions {

    /**
     * Every kind below registers into this one register, and none of them exists until
     * register(modBus) attaches it to the mod bus.
     */
    public static final DeferredRegister<ConditionKind> KINDS = DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /**
     * The school identifier each kind is filed under, made from the mod namespace and the school's
     * own id.
     */
    public static final Identifier SCHOOL = Identifier.fromNamespaceAndPath("melnevex_magic", School.DIVINE.id());
    public static final int CANDLE = School.DIVINE.accent();
    /**
     * The accent shared by the plea-spent and disfavour rows.
     */
    public static final int DIM = 0xFFB8AE98; // a cooled wax

    /** Thermal resistance granted by the hearthward. */
    public static final double HEARTHWARD_THERMAL = 40;
    /** Movement slowdown while hallow-struck. */
    public static final double STRUCK_SLOW = 0.3;
    /** How far a turned mob runs from the origin, in blocks. */
    public static final double FLEE = 10.0;

    /**
     * Refresh stacking means a second blessing renews the first rather than adding to it;
     * blessingBlocks spends it.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> BLESSED = ward("blessed", "candle", ConditionKind.Stacking.REFRESH);

    /**
     * The modifier ignores stage and severity, so every application grants the same
     * HEARTHWARD_THERMAL.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> HEARTHWARDED = KINDS.register("hearthwarded", () -> ConditionKind.builder(Polarity.BOON, Family.WARD)
            .school(SCHOOL).accent(Power.HEARTH.accent())
            .item(mc("campfire")).stacking(ConditionKind.Stacking.REFRESH)
            .modifier(ResistKind.THERMAL.attribute(), "", AttributeModifier.Operation.ADD_VALUE, (stage, severity) -> HEARTHWARD_THERMAL)
            .cure(cure("hearthwarded"))
            .build());

    /** Turned mobs drop their target and run from the condition's origin. */
    public static final DeferredHolder<ConditionKind, ConditionKind> TURNED = KINDS.register("turned", () -> ConditionKind.builder(Polarity.BANE, Family.WARD)
            .school(SCHOOL).accent(Power.REST.accent())
            .item(mc("bone")).stacking(ConditionKind.Stacking.REFRESH)
            .ticker(10, (level, holder, c) -> flee(holder, c))
            .build());

    // Slowed, and set alight each second while the holder's allegiance chain is not empty.
    public static final DeferredHolder<ConditionKind, ConditionKind> HALLOW_STRUCK = KINDS.register("hallow_struck", () -> ConditionKind.builder(Polarity.BANE, Family.WARD)
            .school(SCHOOL).accent(Power.REST.accent())
            .item(mc("candle")).stacking(ConditionKind.Stacking.REFRESH)
            .modifier(Attributes.MOVEMENT_SPEED, "slow", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -STRUCK_SLOW)
            .ticker(20, (level, holder, c) -> { if (!Allegiance.chain(holder).isEmpty()) holder.igniteForSeconds(3); })
            .build());

    /**
     * Kneeling holds a petition. Moving or taking a hit breaks it; letting it run its course
     * grants the safe road.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> KNEELING = KINDS.register("kneeling", () -> ConditionKind.builder(Polarity.NEUTRAL, Family.COOLDOWN)
            .school(SCHOOL).accent(Power.ROAD.accent())
            .item(mc("compass")).stacking(ConditionKind.Stacking.REPLACE)
            .ticker(5, (level, holder, c) -> { if (moved(holder, c)) Conditions.end(holder, kneelingId(), EndReason.REMOVED); })
            .onEnd((holder, c, reason) -> {
                // Only a player whose kneeling runs its full course gets the safe road; a removal,
                // whether from the movement ticker or a damaging hit, sends the broken message,
                // and any other end reason does nothing.
                if (reason == EndReason.EXPIRED && holder instanceof ServerPlayer p) Petitions.safeRoadArrives(p);
                else if (reason == EndReason.REMOVED && holder instanceof ServerPlayer p)
                    p.sendOverlayMessage(Component.translatable("message.melnevex_magic.petition.kneel_broken"));
            })
            .build());

    /**
     * One cooldown kind per power, registered as "asked_" plus the power's id; askedOf maps a
     * power back to its holder.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> ASKED_HEARTH = asked(Power.HEARTH);
    public static final DeferredHolder<ConditionKind, ConditionKind> ASKED_HERD = asked(Power.HERD);
    public static final DeferredHolder<ConditionKind, ConditionKind> ASKED_ROAD = asked(Power.ROAD);
    public static final DeferredHolder<ConditionKind, ConditionKind> ASKED_REST = asked(Power.REST);

    /**
     * A bare cooldown marker with no ticker or modifier; replace stacking lets a new application
     * take the old one's place.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> PLEA_SPENT = KINDS.register("plea_spent", () -> ConditionKind.builder(Polarity.NEUTRAL, Family.COOLDOWN)
            .school(SCHOOL).accent(DIM)
            .item(id("prayer_beads")).stacking(ConditionKind.Stacking.REPLACE)
            .build());

    /**
     * The favour row. Its severity is the paying power's favour out of a hundred; its data
     * carries each power's rounded number and the devotion, if any.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> FAVOUR = KINDS.register("favour", () -> ConditionKind.builder(Polarity.NEUTRAL, Family.BOND)
            .school(SCHOOL).accent(CANDLE)
            .item(id("prayer_beads"))
            .build());

    /** Shown while any power's favour is below zero, naming those powers. */
    public static final DeferredHolder<ConditionKind, ConditionKind> DISFAVOUR = KINDS.register("disfavour", () -> ConditionKind.builder(Polarity.BANE, Family.BOND)
            .school(SCHOOL).accent(DIM)
            .item(mc("candle"))
            .cure(cure("disfavour"))
            .build());

    /** Shown while the player stands inside a hallow, naming its power. */
    public static final DeferredHolder<ConditionKind, ConditionKind> HALLOWED_GROUND = ward("hallowed_ground", "candle", ConditionKind.Stacking.REFRESH);

    /**
     * Shared builder for boon wards; the cure text key comes from the id, so "blessed" yields
     * condition.melnevex_magic.blessed.cure.
     */
    private static DeferredHolder<ConditionKind, ConditionKind> ward(String id, String item, ConditionKind.Stacking stacking) {
        return KINDS.register(id, () -> ConditionKind.builder(Polarity.BOON, Family.WARD)
                .school(SCHOOL).accent(CANDLE)
                .item(mc(item)).stacking(stacking)
                .cure(cure(id))
                .build());
    }

    /**
     * Each call registers a new kind, so it is called exactly once per power, through the four
     * fields above.
     */
    private static DeferredHolder<ConditionKind, ConditionKind> asked(Power power) {
        return KINDS.register("asked_" + power.id(), () -> ConditionKind.builder(Polarity.NEUTRAL, Family.COOLDOWN)
                .school(SCHOOL).accent(power.accent())
                .item(id("prayer_beads")).stacking(ConditionKind.Stacking.REPLACE)
                .build());
    }

    /**
     * The switch has no default, so adding a Power constant will not compile until a case is added
     * here.
     */
    public static DeferredHolder<ConditionKind, ConditionKind> askedOf(Power power) {
        return switch (power) {
            case HEARTH -> ASKED_HEARTH;
            case HERD -> ASKED_HERD;
            case ROAD -> ASKED_ROAD;
            case REST -> ASKED_REST;
        };
    }

    public static void register(IEventBus modBus) {
        KINDS.register(modBus);
        Conditions.registerProvider(new Standing());
        // HIGH priority lets the blessing cure a hex before listeners at lower priority react to
        // its application; the kneeling listener sits at LOWEST so that it sees cancellations made
        // by every other listener.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, ConditionEvent.Applied.class, DivineConditions::blessingBlocks);
        // Any damaging hit breaks kneeling.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingIncomingDamageEvent.class, DivineConditions::hitBreaksKneeling);
    }

    /**
     * A blessing spends itself to cure a hex as it lands, and tells the holder which hex it
     * turned away.
     */
    private static void blessingBlocks(ConditionEvent.Applied event) {
        LivingEntity holder = event.getHolder();
        Condition hex = event.getCondition();
        // Only acts while the holder carries a blessing.
        if (!Conditions.has(holder, BLESSED.getId())) return;
        if (!Hexes.isHex(holder, hex)) return;
        // The hex must still be on the holder; if something earlier removed it, the blessing is
        // kept.
        if (!Conditions.has(holder, hex.kind())) return;
        // The cure is credited to the blessing by its display name.
        Conditions.cure(holder, hex.kind(), Component.translatable(ConditionKind.nameKey(BLESSED.getId())));
        // Ending the blessing right after the cure means one blessing turns away exactly one hex.
        Conditions.end(holder, BLESSED.getId(), EndReason.REMOVED);
        // Non-players lose the hex silently; only players are told which one was blocked.
        if (holder instanceof ServerPlayer p)
            p.sendOverlayMessage(Component.translatable("message.melnevex_magic.blessing.blocked",
                    Component.translatable(hex.kind().toLanguageKey("condition"))));
    }

    /** A hit that deals damage ends kneeling. */
    private static void hitBreaksKneeling(LivingIncomingDamageEvent event) {
        LivingEntity holder = event.getEntity();
        // Client-side calls, hits already cancelled and hits of zero or negative damage are
        // ignored, so a fully blocked hit leaves kneeling intact.
        if (holder.level().isClientSide() || event.isCanceled() || event.getAmount() <= 0) return;
        if (Conditions.has(holder, KNEELING.getId()))
            Conditions.end(holder, KNEELING.getId(), EndReason.REMOVED);
    }

    /** Run from this condition's origin; the ticker re-picks the path. */
    private static void flee(LivingEntity holder, Condition c) {
        if (!(holder instanceof Mob mob)) return;
        // Flees from the centre of the origin block; with no stored position it falls back to the
        // holder's own position, which makes away zero and triggers the fallback below.
        Vec3 from = c.origin().where().map(GlobalPos::pos).map(Vec3::atCenterOf).orElse(holder.position());
        Vec3 away = holder.position().subtract(from);
        // Example: a mob at (5.5, 64.5, 0.5) with its origin block at (0, 64, 0) gets away (5, 0,
        // 0), normalised and scaled to a target at (15.5, 64.5, 0.5).
        if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0); // standing on the origin: any direction will do
        Vec3 to = holder.position().add(away.normalize().scale(FLEE));
        // Clearing the target first stops the mob from pressing an attack while it paths away; 1.3
        // is the speed passed to navigation.
        mob.setTarget(null);
        mob.getNavigation().moveTo(to.x, to.y, to.z, 1.3);
    }

    /** Whether the holder has drifted from the position stored when the condition began. */
    private static boolean moved(LivingEntity holder, Condition c) {
        // The start position is read from the condition's data tag under x and z.
        CompoundTag d = c.data();
        // Without a stored x the holder can never count as moved, so kneeling then only ends by
        // expiry, a hit or another removal.
        if (!d.contains("x")) return false;
        double dx = holder.getX() - d.getDoubleOr("x", 0);
        double dz = holder.getZ() - d.getDoubleOr("z", 0);
        // Only horizontal drift counts; the squared distance is compared to 0.25, so dx 0.4 and dz
        // 0.3 give exactly 0.25 and do not break kneeling.
        return dx * dx + dz * dz > 0.25; // half a block
    }

    /**
     * Lets the kneeling kind's own ticker look up its id when the ticker runs.
     */
    private static Identifier kneelingId() {
        return KNEELING.getId();
    }

    /** The standing ledger: the favour row, a disfavour row for powers in the red, and the
     *  hallowed ground the player stands on. */
    private static final class Standing implements ConditionProvider {
        /**
         * The provider's id in the mod namespace.
         */
        private static final Identifier ID = DivineConditions.id("standing");

        @Override public Identifier id() { return ID; }

        @Override
        public void collect(ServerPlayer player, Sink out) {
            // Rows appear only when the player has a devotion or some power's favour is at least
            // 0.5 in magnitude; favours of 0.3 and -0.4 with no devotion show nothing.
            var s = FavourState.of(player);
            boolean any = s.devotion().isPresent();
            for (Power p : Power.values()) any |= Math.abs(s.of(p)) >= 0.5F;
            if (any) {
                var payer = Favour.payer(player);
                var line = Component.empty();
                var data = new CompoundTag();
                var cold = new ArrayList<Power>();
                for (Power p : Power.values()) {
                    // Math.round rounds halves upward, so a favour of -0.5 passes the check above
                    // yet rounds to 0 and does not count as cold.
                    int f = Math.round(s.of(p));
                    data.putInt(p.id(), f);
                    if (f < 0) cold.add(p);
                    // A double space separates entries, and the power with ordinal 0 gets none
                    // before it.
                    if (p.ordinal() > 0) line.append(Component.literal("  "));
                    // The vowed marker is added only to the power the player is devoted to.
                    line.append(Component.translatable("condition.melnevex_magic.favour.one",
                            p.title(), f, s.devoted().filter(p::equals).isPresent() ? Component.translatable("condition.melnevex_magic.favour.vowed") : Component.empty()));
                }
                // The devotion is stored only when present, so readers of the tag must treat a
                // missing devotion key as none.
                s.devotion().ifPresent(d -> data.putString("devotion", d));
                // Severity is the paying power's favour over a hundred, floored at zero: favour 42
                // gives 0.42, -10 gives 0, and no payer gives 0.
                Condition row = out.put(FAVOUR.getId(), 1, payer == null ? 0 : Math.max(0, s.of(payer)) / 100F, line,
                        Origin.ability(FAVOUR.getId(), Component.translatable(ConditionKind.nameKey(FAVOUR.getId())), player));
                // put returns the row, which is put again carrying the tag of rounded favours.
                out.put(row.withData(data));
                if (!cold.isEmpty()) {
                    var who = Component.empty();
                    // Cold powers are joined with commas in ordinal order.
                    for (int i = 0; i < cold.size(); i++) {
                        if (i > 0) who.append(Component.literal(", "));
                        who.append(cold.get(i).title());
                    }
                    out.put(DISFAVOUR.getId(), 1, -1, Component.translatable("condition.melnevex_magic.disfavour.until", who),
                            Origin.ability(DISFAVOUR.getId(), Component.translatable(ConditionKind.nameKey(DISFAVOUR.getId())), player));
                }
            }
            // The hallow covering the player's position, if any.
            var hallow = Hallows.covering(player.level(), player.blockPosition());
            // The row's origin is the block standing at the hallow's position, not the player.
            if (hallow != null)
                out.put(HALLOWED_GROUND.getId(), 1, -1F,
                        Component.translatable("condition.melnevex_magic.hallowed_ground.until", hallow.power().title()),
                        Origin.block(player.level().getBlockState(hallow.pos()).getBlock(), hallow.pos(), player.level()));
        }
    }

    /**
     * Builds the translation key of a kind's cure text from its id.
     */
    static Component cure(String kind) {
        return Component.translatable("condition.melnevex_magic." + kind + ".cure");
    }

    /**
     * Identifiers in the mod's own namespace.
     */
    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    /**
     * Identifiers in the vanilla namespace, used for the icon items.
     */
    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    /** An ability origin credited to the player, placed where the player stands. */
    static Origin by(ServerPlayer player, LivingEntity target, Identifier what, Component name) {
        // Records the player's id, position and profile name, while the game time is read from the
        // target's level.
        return new Origin(Origin.Type.ABILITY, Optional.of(what), Optional.of(name),
                Optional.of(player.getUUID()), 0, Optional.empty(),
                Optional.of(GlobalPos.of(player.level().dimension(), player.blockPosition())),
                target.level().getGameTime(), Optional.of(Component.literal(player.getGameProfile().name())));
    }

    /**
     * Static holder only.
     */
    private DivineConditions() {}
}
