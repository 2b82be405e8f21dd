package com.melnevex.magic.school.divine;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Petitions asked of the powers, paid for in favour.
 *
 * <p>Four petitions, one per power:
 * <ul>
 *   <li><b>HEARTH</b> — allies near the asker are hearthwarded, and players among them regain nerve;</li>
 *   <li><b>HERD</b> — allies near the asker are mended;</li>
 *   <li><b>ROAD</b> — the asker kneels for five seconds, then is taken to their shrine, or their bed;</li>
 *   <li><b>REST</b> — the undead near the asker are turned for a moment.</li>
 * </ul>
 *
 * <p>The last stand is {@link #plead}.</p>
 */
public final class Petitions {
    /** The range of a petition of the hearth and the herd. */
    public static final double REACH = 8;

    /** The range of turning the dead. */
    public static final float MEND_HEAL_PLACEHOLDER_UNUSED = 0;

    /** How long a power will not be asked again: a day. */
    public static final int ASKED_TICKS = 24000;
    /** How long a hearthward lasts. */
    public static final int WARD_TICKS = 2400;
    /** How long the undead stay turned. */
    public static final int TURN_TICKS = 200;
    /** How long the road's petitioner kneels before being taken. */
    public static final int KNEEL_TICKS = 100;
    /** Nerve a hearth's petition gives back to each player. */
    public static final float HEARTH_NERVE = 20f;
    /** How long a plea is spent: a week. */
    public static final int PLEA_TICKS = 7 * 24000;
    /** A plea is only open at or below this share of health. */
    public static final float PLEA_HEALTH = 0.25f;

    /** One power's petition: what it costs in favour and the standing it needs. */
    public record Petition(Power power, float cost, Favour.Rung needs) {
        public Component title() {
            return Component.translatable("petition.melnevex_magic." + power.id());
        }
    }

    /** The last stand: whose favour answers it, and the chance in a hundred it is heard. */
    public record Plea(@Nullable Power power, int chance) {}

    private static final List<Petition> PETITIONS = List.of(
            new Petition(Power.HEARTH, 15f, Favour.Rung.KEPT),
            new Petition(Power.HERD, 15f, Favour.Rung.KEPT),
            new Petition(Power.ROAD, 20f, Favour.Rung.KEPT),
            new Petition(Power.REST, 15f, Favour.Rung.KEPT));

    public static Petition of(Power power) {
        return PETITIONS.get(power.ordinal());
    }

    /** What a petition asks: its cost and the standing it needs. */
    public static Component terms(Petition petition) {
        return Component.translatable("petition.melnevex_magic.terms",
                String.format(Locale.ROOT, "%.0f", petition.cost()), Component.translatable(petition.needs().langKey()));
    }

    /** Why the power will not hear the player now, or null. */
    public static @Nullable Component whyNot(ServerPlayer player, Power power) {
        Petition petition = of(power);
        if (Conditions.has(player, DivineConditions.askedOf(power).getId())) {
            return Component.translatable("message.melnevex_magic.petition.asked", power.title());
        }
        float favour = Favour.of(player, power);
        if (Favour.Rung.of(favour).ordinal() < petition.needs().ordinal()) {
            return Component.translatable("message.melnevex_magic.petition.rung", power.title(),
                    Component.translatable(petition.needs().langKey()));
        }
        if (favour < petition.cost()) {
            return Component.translatable("message.melnevex_magic.petition.favour", power.title(),
                    String.format(Locale.ROOT, "%.0f", petition.cost()));
        }
        return null;
    }

    /** Asks the power's petition: paid in favour, then not again for a day. */
    public static boolean ask(ServerPlayer player, Power power) {
        Component why = whyNot(player, power);
        if (why != null) {
            player.sendOverlayMessage(why);
            return false;
        }
        Petition petition = of(power);
        if (!Favour.spend(player, power, petition.cost())) return false;
        Origin origin = Origin.of(player, player);
        Conditions.apply(player, DivineConditions.askedOf(power).get(), 1, ASKED_TICKS, origin);
        ServerLevel level = player.level();
        switch (power) {
            case HEARTH -> {
                for (LivingEntity ally : allies(player)) {
                    Conditions.apply(ally, DivineConditions.HEARTHWARDED.get(), 1, WARD_TICKS, origin);
                    if (ally instanceof ServerPlayer p) {
                        Nerve.restore(p, HEARTH_NERVE, DivineConditions.HEARTHWARDED.getId(), petition.title(), origin);
                    }
                }
            }
            case HERD -> {
                for (LivingEntity ally : allies(player)) ally.heal(ally.getMaxHealth());
            }
            case ROAD -> {
                CompoundTag at = new CompoundTag();
                at.putDouble("x", player.getX());
                at.putDouble("z", player.getZ());
                Conditions.apply(player, DivineConditions.KNEELING.get(), 1, KNEEL_TICKS, origin);
                Conditions.update(player, DivineConditions.KNEELING.getId(), c -> c.withData(at));
            }
            case REST -> {
                for (LivingEntity dead : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(player.blockPosition()).inflate(REACH),
                        e -> e.getType().is(EntityTypeTags.UNDEAD) && e.isAlive())) {
                    Conditions.apply(dead, DivineConditions.TURNED.get(), 1, TURN_TICKS, origin);
                }
            }
        }
        level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY(1.0), player.getZ(), 12, 0.5, 0.5, 0.5, 0.02);
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.2f);
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.petition.answered", petition.title()));
        return true;
    }

    /** The asker and those allied with them within {@link #REACH}. */
    private static List<LivingEntity> allies(ServerPlayer player) {
        List<LivingEntity> out = new ArrayList<>();
        out.add(player);
        out.addAll(player.level().getEntitiesOfClass(LivingEntity.class, new AABB(player.blockPosition()).inflate(REACH),
                e -> e != player && e.isAlive() && Allegiance.allied(player, e)));
        return out;
    }

    /** The kneeling ran its course: the road takes the petitioner to their shrine, or their bed. */
    public static void safeRoadArrives(ServerPlayer player) {
        var shrine = FavourState.of(player).shrine();
        ServerLevel level = shrine.map(s -> player.level().getServer().getLevel(s.dimension())).orElse(null);
        Vec3 to;
        if (level != null) {
            to = Vec3.atBottomCenterOf(shrine.get().pos().above());
        } else {
            TeleportTransition home = player.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);
            level = home.newLevel();
            to = home.position();
        }
        player.teleport(new TeleportTransition(level, to, Vec3.ZERO, player.getYRot(), player.getXRot(),
                TeleportTransition.DO_NOTHING));
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.petition.road_arrived"));
    }

    /** The plea the player could make: the power they stand best with, and its chance. */
    public static Plea plea(ServerPlayer player) {
        Power power = Favour.payer(player);
        return new Plea(power, power == null ? 0 : Favour.pleaChance(Favour.of(player, power)));
    }

    /** Why no plea can be made now, or null. */
    public static @Nullable Component whyNotPlea(ServerPlayer player) {
        return whyNotPlea(player, plea(player));
    }

    /** Why no plea can be made now, or null, given the plea the player could make. */
    private static @Nullable Component whyNotPlea(ServerPlayer player, Plea plea) {
        if (Conditions.has(player, DivineConditions.PLEA_SPENT.getId())) {
            return Component.translatable("message.melnevex_magic.plea.spent");
        }
        if (player.getHealth() > player.getMaxHealth() * PLEA_HEALTH) {
            return Component.translatable("message.melnevex_magic.plea.not_yet");
        }
        if (plea.power() == null) {
            return Component.translatable("message.melnevex_magic.plea.nobody");
        }
        return null;
    }

    /**
     * The last stand: a plea to the power the player stands best with. Heard when the roll (0-99)
     * falls under its chance; heard or not, it is spent for a week.
     */
    public static boolean plead(ServerPlayer player, int roll) {
        Plea plea = plea(player);
        Component why = whyNotPlea(player, plea);
        if (why != null) {
            player.sendOverlayMessage(why);
            return false;
        }
        Conditions.apply(player, DivineConditions.PLEA_SPENT.get(), 1, PLEA_TICKS, Origin.of(player, player));
        if (roll >= plea.chance()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_magic.plea.unheard"));
            return false;
        }
        player.setHealth(player.getMaxHealth());
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.plea.heard", plea.power().title()));
        return true;
    }

    private Petitions() {}
}
