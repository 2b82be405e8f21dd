package com.melnevex.magic.school.mind;

import com.melnevex.core.bond.Bonds;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.magic.cast.CastContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Mind's Command: the creatures bound to a caster within {@link MindRules#COMMAND_REACH} are
 * told to attack one target or to go to one place, and keep to it while {@code commanded}.
 */
public final class Command {

    /** One standing order: a target to attack, or a place to go to. */
    private record Order(UUID target, Vec3 to) {}

    /**
     * This marks a move order, and tick() tells the two kinds of order apart by comparing against
     * it.
     */
    private static final UUID NOBODY = new UUID(0, 0);

    /**
     * Orders are keyed by mob UUID, and a new order replaces the old one. They live in memory
     * only, so after a restart tick() finds no order and ends COMMANDED.
     */
    private static final Map<UUID, Order> ORDERS = new ConcurrentHashMap<>();

    public static void register() {
        // An order dies with its creature.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> ORDERS.remove(e.getEntity().getUUID()));
    }

    /** The mobs bound to the caster within reach. */
    public static List<Mob> yours(ServerPlayer caster) {
        // The reach is a box grown by COMMAND_REACH on every side of the caster's box, not a
        // sphere.
        AABB area = caster.getBoundingBox().inflate(MindRules.COMMAND_REACH);
        List<Mob> out = new ArrayList<>();
        // Every bond kind counts.
        for (Entity e : Bonds.boundTo(caster.level(), caster.getUUID(), area, kind -> true)) {
            if (e instanceof Mob mob && mob.isAlive()) out.add(mob);
        }
        return out;
    }

    /** Sets every one of the caster's mobs on the target. Returns how many took the order. */
    public static int attack(CastContext ctx, ServerPlayer caster, LivingEntity target, double duration) {
        int n = 0;
        for (Mob mob : yours(caster)) {
            // A follower that is itself the target is skipped, so it is never set on itself.
            if (mob == target) continue;
            if (give(ctx, mob, new Order(target.getUUID(), target.position()), duration)) {
                // The target is set only when the condition took, so a mob that resisted keeps its
                // own aim.
                mob.setTarget(target);
                n++;
            }
        }
        return n;
    }

    /** Sends every one of the caster's mobs to stand by a block. Returns how many went. */
    public static int moveTo(CastContext ctx, ServerPlayer caster, BlockPos pos, double duration) {
        // The mob stands on top of the block, at the bottom centre of the space above it: pos (10,
        // 64, 3) gives (10.5, 65, 3.5).
        Vec3 to = Vec3.atBottomCenterOf(pos.above());
        int n = 0;
        for (Mob mob : yours(caster)) {
            if (give(ctx, mob, new Order(NOBODY, to), duration)) {
                // Dropping any target makes the mob walk to the place instead of fighting.
                mob.setTarget(null);
                mob.getNavigation().moveTo(to.x, to.y, to.z, 1.2);
                n++;
            }
        }
        return n;
    }

    private static boolean give(CastContext ctx, Mob mob, Order order, double duration) {
        if (ctx.condition(mob, MindConditions.COMMANDED.get(), 1,
                MindRules.ticks(MindRules.COMMAND_TICKS, duration)).isEmpty()) return false;
        // The order is stored only after COMMANDED took, and tick() ends any commanded mob that
        // has no stored order.
        ORDERS.put(mob.getUUID(), order);
        return true;
    }

    /** Commanded, every 5 ticks: keep to the order; an order fulfilled or lost ends. */
    public static void tick(ServerLevel level, LivingEntity holder, Condition active) {
        Order order = ORDERS.get(holder.getUUID());
        if (!(holder instanceof Mob mob) || order == null) {
            Conditions.end(holder, MindConditions.COMMANDED.getId(), EndReason.REMOVED);
            return;
        }
        if (!order.target().equals(NOBODY)) {
            // Only a loaded, living target keeps the order; otherwise it is removed and COMMANDED
            // ends.
            if (level.getEntity(order.target()) instanceof LivingEntity target && target.isAlive()) {
                if (mob.getTarget() != target) mob.setTarget(target);
            } else {
                ORDERS.remove(holder.getUUID());
                Conditions.end(holder, MindConditions.COMMANDED.getId(), EndReason.REMOVED);
            }
            return;
        }
        // The mob is re-pathed only when it is farther than 1.5 blocks and its last path is done,
        // so a walking mob is not rerouted every 5 ticks.
        if (mob.position().distanceTo(order.to()) > 1.5 && mob.getNavigation().isDone()) {
            mob.getNavigation().moveTo(order.to().x, order.to().y, order.to().z, 1.2);
        }
    }

    private Command() {}
}
