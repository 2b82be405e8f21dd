package com.melnevex.magic.school.time;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.glyph.School;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Stasis: living things around a point stop for a time. A stopped body does not move, and the
 * hits it takes are banked and land all at once when it is released.
 */
public final class Stasis {

    /** Stasis ticks per unit of duration: three seconds. */
    public static final int TICKS_PER_DURATION = 60;

    /** One stopped body: where it stands, when it goes, and the hits it owes. */
    private record Stopped(ServerLevel level, Vec3 at, long until, List<Banked> banked) {}

    /**
     * A hit is kept with its source, so it lands later as the same kind of damage.
     */
    private record Banked(DamageSource source, float amount) {}

    /**
     * Keyed by UUID so the holder can be found again in its level. The concurrent map lets tick
     * iterate a copy while entries come and go.
     */
    private static final Map<UUID, Stopped> STOPPED = new ConcurrentHashMap<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener(Stasis::bank);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> tick(e.getServer()));
    }

    /** The stasis length for a duration factor, in ticks. */
    public static int ticks(double duration) {
        // A negative duration gives 0 ticks. For example, 1.5 gives 90 ticks, 4.5 seconds.
        return (int) Math.round(TICKS_PER_DURATION * Math.max(0, duration));
    }

    /** Stops every living thing but the caster within {@code reach} of {@code point}. */
    public static int begin(ServerPlayer caster, Vec3 point, double reach, int ticks) {
        ServerLevel level = caster.level();
        // until is an absolute game time in the caster's level, which tick compares against.
        long until = level.getGameTime() + ticks;
        int n = 0;
        // The box is a quick pre-filter; the distance check makes the reach a sphere.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(point, point).inflate(reach),
                e -> e != caster && e.isAlive() && e.position().distanceTo(point) <= reach)) {
            Stopped prior = STOPPED.get(e.getUUID());
            // Stopping an already stopped body moves its anchor and end time, but its banked hits
            // carry over.
            STOPPED.put(e.getUUID(), new Stopped(level, e.position(), until,
                    prior != null ? prior.banked() : new ArrayList<>()));
            e.setDeltaMovement(Vec3.ZERO);
            // STILLED lasts as long as the stasis, so it shows on the body.
            Conditions.apply(e, TimeContent.STILLED.get(), 1, ticks,
                    Origin.spell(TimeGlyphs.STASIS.getId(), Component.translatable(TimeGlyphs.STASIS.get().langKey()),
                            caster, e));
            n++;
        }
        if (n > 0) Progression.met(caster, School.TIME);
        return n;
    }

    /** Whether the entity is held in a stasis now. */
    public static boolean stopped(Entity entity) {
        return STOPPED.containsKey(entity.getUUID());
    }

    /** Releases one body: its banked hits land. */
    public static void release(LivingEntity entity) {
        // The entry is removed first. Otherwise bank would catch the hits landing below and bank
        // them again.
        Stopped s = STOPPED.remove(entity.getUUID());
        if (s == null) return;
        for (Banked hit : s.banked()) {
            if (!entity.isAlive()) break;
            // The hurt cooldown is cleared before each hit, so banked hits land one after another
            // instead of being swallowed.
            entity.invulnerableTime = 0;
            entity.hurtServer(s.level(), hit.source(), hit.amount());
        }
        Conditions.end(entity, TimeContent.STILLED.getId(), EndReason.EXPIRED);
    }

    /** Releases every stopped body on the server. */
    public static void releaseAll(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            // The key set is copied because release removes entries while this loops.
            for (UUID id : List.copyOf(STOPPED.keySet())) {
                if (level.getEntity(id) instanceof LivingEntity e) release(e);
            }
        }
        // Bodies not found in any level are dropped along with their hits.
        STOPPED.clear();
    }

    /** Hits on a stopped body are banked instead. */
    private static void bank(LivingIncomingDamageEvent event) {
        Stopped s = STOPPED.get(event.getEntity().getUUID());
        if (s == null) return;
        s.banked().add(new Banked(event.getSource(), event.getAmount()));
        // The hit is cancelled now; it lands on release.
        event.setCanceled(true);
    }

    /** Holds stopped bodies in place and releases those whose time is up. */
    private static void tick(MinecraftServer server) {
        // Nothing stopped, the usual case: no copy to make this tick.
        if (STOPPED.isEmpty()) return;
        // A copy, so bodies stopped or released while this runs wait for the next tick.
        for (Map.Entry<UUID, Stopped> entry : List.copyOf(STOPPED.entrySet())) {
            Stopped s = entry.getValue();
            Entity e = s.level().getEntity(entry.getKey());
            // A body that is gone or dead is dropped, and its banked hits never land.
            if (!(e instanceof LivingEntity living) || !living.isAlive()) {
                STOPPED.remove(entry.getKey());
                continue;
            }
            if (s.level().getGameTime() >= s.until()) {
                release(living);
            } else {
                living.setDeltaMovement(Vec3.ZERO);
                // Velocity is zeroed and the body is put back at its anchor every tick, so nothing
                // moves it.
                living.teleportTo(s.at().x, s.at().y, s.at().z);
            }
        }
    }

    private Stasis() {}
}
