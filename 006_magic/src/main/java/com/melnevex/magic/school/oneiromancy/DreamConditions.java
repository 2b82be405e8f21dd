package com.melnevex.magic.school.oneiromancy;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.magic.glyph.School;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The oneiromancy school's condition kinds and the handlers behind them.
 */
public final class DreamConditions {

    /**
     * The ConditionKind holders below register into this, so it must be registered on the mod bus
     * before they resolve.
     */
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /** Accent of the lucid condition. */
    public static final int LUCID_ACCENT = 0xFFE6DAFF;
    /** Accent of the nightmare condition. */
    public static final int NIGHTMARE_ACCENT = 0xFF7B5EA7;

    /** The warm lantern glow of the ward. */
    public static final int WARD_ACCENT = 0xFFF4E3B0;

    /** The mind resistance at which a nightmare is blocked. */
    public static final double NIGHTMARE_BLOCKED_AT = 60;

    /** The mind resistance at which a lull is blocked. */
    public static final double LULL_BLOCKED_AT = 50;

    /** The reach of a ward upon the phantoms keeping off. */
    public static final double WARD_REACH = 48;

    /** The neutral mark of a dreaming sleeper. */
    public static final DeferredHolder<ConditionKind, ConditionKind> DREAMING = KINDS.register("dreaming", () ->
            ConditionKind.builder(Polarity.NEUTRAL, Family.DREAM)
                    .school(School.ONEIROMANCY.key())
                    .accent(School.ONEIROMANCY.accent())
                    .item(id("dream_thread"))
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .cure(cure("dreaming"))
                    .build());

    /** The lucid dreamer's boon. */
    public static final DeferredHolder<ConditionKind, ConditionKind> LUCID = KINDS.register("lucid", () ->
            ConditionKind.builder(Polarity.BOON, Family.DREAM)
                    .school(School.ONEIROMANCY.key())
                    .accent(LUCID_ACCENT)
                    .item(mc("amethyst_shard"))
                    .stacking(ConditionKind.Stacking.REPLACE) // there is not a "more lucid", only lucid, or not
                    .cure(cure("lucid"))
                    .build());

    /** The dreamer's bane, resisted by the mind. */
    public static final DeferredHolder<ConditionKind, ConditionKind> NIGHTMARE = KINDS.register("nightmare", () ->
            ConditionKind.builder(Polarity.BANE, Family.DREAM)
                    .school(School.ONEIROMANCY.key())
                    .accent(NIGHTMARE_ACCENT)
                    .item(mc("phantom_membrane"))
                    .resist(ResistRule.of(ResistKind.MIND, NIGHTMARE_BLOCKED_AT))
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .cure(cure("nightmare"))
                    .build());

    /**
     * The ward upon a sleeper.
     * Phantoms are denied their spawns, and every second any nearby phantom targeting the holder loses its target.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> WARDED = KINDS.register("warded", () ->
            ConditionKind.builder(Polarity.BOON, Family.DREAM)
                    .school(School.ONEIROMANCY.key())
                    .accent(WARD_ACCENT)
                    .item(mc("lantern"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("warded"))
                    .ticker(20, (level, holder, c) -> turnPhantoms(level, holder))
                    .build());

    /** A warded player spawns no phantoms. */
    private static void phantomsKeepOff(PlayerSpawnPhantomsEvent event) {
        // Denying the event stops that player's phantom spawn entirely, whatever its other
        // conditions.
        if (has(event.getEntity(), WARDED)) event.setResult(PlayerSpawnPhantomsEvent.Result.DENY);
    }

    /** Phantoms within the ward's reach that target the holder lose their target. */
    private static void turnPhantoms(ServerLevel level, LivingEntity holder) {
        // The box is the holder's block grown by WARD_REACH each way, so a cube about 97 blocks
        // across rather than a sphere.
        for (Phantom phantom : level.getEntitiesOfClass(Phantom.class, new AABB(holder.blockPosition()).inflate(WARD_REACH))) {
            // Only phantoms aimed at this holder are turned; their other targets are kept.
            if (phantom.getTarget() == holder) phantom.setTarget(null);
        }
    }

    /**
     * The lull.
     * A mind-resisted bane that holds its target asleep until it ends or the target is hit.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> LULLED = KINDS.register("lulled", () ->
            ConditionKind.builder(Polarity.BANE, Family.DREAM)
                    .school(School.ONEIROMANCY.key())
                    .accent(School.ONEIROMANCY.accent())
                    .item(mc("white_wool"))
                    .resist(ResistRule.of(ResistKind.MIND, LULL_BLOCKED_AT))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    // movement speed cut to nothing while asleep
                    .modifier(Attributes.MOVEMENT_SPEED, "asleep", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, sev) -> -1.0)
                    .cure(cure("lulled"))
                    .ticker(5, (level, holder, c) -> sleep(level, holder))
                    .onEnd((holder, inst, reason) -> wake(holder))
                    .build());

    /**
     * The kinds registry goes on the mod bus; the game event handlers go on the NeoForge bus.
     */
    public static void register(IEventBus modBus) {
        KINDS.register(modBus);
        // a blow wakes the lulled
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingIncomingDamageEvent.class, DreamConditions::hitWakes);
        NeoForge.EVENT_BUS.addListener(DreamConditions::phantomsKeepOff);
    }

    public static boolean has(LivingEntity holder, DeferredHolder<ConditionKind, ConditionKind> kind) {
        // Looks up by the holder's registry id, so the holder need not be resolved yet.
        return Conditions.has(holder, kind.getId());
    }

    /**
     * The sleeper sleeps: held in the sleeping pose, a mob's navigation and target dropped, and an occasional note shown.
     */
    private static void sleep(ServerLevel level, LivingEntity holder) {
        // A riding entity is not posed asleep, so it keeps its seated pose.
        if (holder.getPose() != Pose.SLEEPING && !holder.isPassenger()) {
            // set only when not already sleeping
            holder.setPose(Pose.SLEEPING);
        }
        // Navigation and target are cleared every tick of the ticker, since a mob's AI would
        // otherwise pick them up again.
        if (holder instanceof Mob m) { // only the motion and the attention are suspended
            m.getNavigation().stop();
            // Setting only when a target exists avoids firing target changes needlessly.
            if (m.getTarget() != null) m.setTarget(null);
        }
        // an occasional note over the sleeper
        if (level.getGameTime() % 30 == 0) {
            // The note is placed half a block above the head. With the ticker running every 5
            // ticks, this shows only on ticks that are also multiples of 30, that is every 30
            // ticks.
            level.sendParticles(ParticleTypes.NOTE, holder.getX(), holder.getY() + holder.getBbHeight() + 0.5, holder.getZ(), 1, 0.2, 0.1, 0.2, 0.0);
        }
    }

    /** Stands the holder back up when the lull ends, unless they are sleeping in a bed */
    private static void wake(LivingEntity holder) {
        // isSleeping is true for a real bed sleep, which is left alone so the lull's end does not
        // pull a player out of bed.
        if (holder.getPose() == Pose.SLEEPING && !holder.isSleeping()) holder.setPose(Pose.STANDING);
    }

    /** Being hit ends a lull */
    private static void hitWakes(LivingIncomingDamageEvent event) {
        LivingEntity holder = event.getEntity();
        // A cancelled hit deals no blow, so it does not wake the sleeper.
        if (holder.level().isClientSide() || event.isCanceled()) return;
        // Ended as removed rather than expired, so the onEnd wake runs with that reason.
        if (has(holder, LULLED)) Conditions.end(holder, LULLED.getId(), EndReason.REMOVED);
    }

    /** The translated cure hint for a condition */
    static Component cure(String kind) { return Component.translatable("condition.melnevex_magic." + kind + ".cure"); }

    /**
     * Items from this mod's namespace.
     */
    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("melnevex_magic", path); }
    /**
     * Items from the game's own namespace.
     */
    private static Identifier mc(String path) { return Identifier.withDefaultNamespace(path); }

    private DreamConditions() {}
}
