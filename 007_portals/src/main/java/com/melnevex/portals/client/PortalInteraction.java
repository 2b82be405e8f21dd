package com.melnevex.portals.client;

import com.melnevex.portals.net.PortalInteractPayload;
import com.melnevex.portals.portal.PortalCrossingDetector;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Re-targets vanilla interaction so the player mines, attacks, places and uses
 * against what their crosshair sees through a portal.
 *
 * <p>When the look ray crosses a linked, open aperture on this side, the ray is
 * mapped to the destination and resolved there against blocks and entities. The
 * resulting hit replaces vanilla's {@code hitResult} and crosshair entity, and
 * the actions taken on it are sent to the server as {@link PortalInteractPayload}s.
 *
 * <p>Breaking a far block is tracked here as well, so the crack overlay can be
 * drawn on the destination level while the attack key is held.
 */
public final class PortalInteraction {

    /** Edge margin passed to the crossing detector. */
    private static final double EDGE_MARGIN = 0.0;
    /** Vanilla block-break overlay range. */
    private static final int CRACK_STAGES = 10;

    /** A redirected ray. Null means this frame hits this side or nothing at all. */
    public record Target(PortalEndpoint source, PortalEndpoint destination,
            PortalTransform transform, Vec3d aperturePoint, HitResult hit) {

        /** {@code true} when the far side resolves to a block rather than an entity or air. */
        public boolean hitsBlock() {
            return hit.getType() == HitResult.Type.BLOCK;
        }

        public Entity entity() {
            return hit instanceof EntityHitResult e ? e.getEntity() : null;
        }
    }

    private static Target target;
    private static int sequence;

    // Local state of a break on the far side, used to drive the crack overlay.
    private static BlockPos breaking;
    private static float breakProgress;
    private static float breakTicks;
    private static int lastSentStage = -1;

    private PortalInteraction() {
    }

    /** The far-side hit for the current frame, or null when there is none. */
    public static Target current() {
        return target;
    }

    /** The redirected hit if it was made through {@code viewSource}, otherwise null. */
    public static HitResult hitFor(PortalEndpoint viewSource) {
        Target t = target;
        if (t == null) return null;
        return t.source().id().equals(viewSource.id()) ? t.hit() : null;
    }

    /** Whether the outline must not be drawn in {@code dimension}. */
    public static boolean hidesOutlineIn(ResourceKey<Level> dimension) {
        Target t = target;
        return t != null && t.source().dimension().equals(dimension);
    }

    /** Per-tick update: refresh the target and advance any far-side break. */
    public static void tick(Minecraft minecraft) {
        refresh(minecraft, 0.0F);
        if (breaking != null) {
            tickBreaking(minecraft);
        }
    }

    /**
     * Re-resolve the target at the given partial tick. A break in progress is
     * aborted when nothing is targeted through a portal any more.
     */
    public static void refresh(Minecraft minecraft, float partialTicks) {
        Target next = resolve(minecraft, partialTicks);
        if (next == null) abort();
        target = next;
    }

    /** Refresh the target for the current render frame and install it as vanilla's hit. */
    public static void install(Minecraft minecraft, float partialTicks) {
        refresh(minecraft, partialTicks);
        applyToHitResult(minecraft);
    }

    /** Replace vanilla's hit result and crosshair entity with the redirected ones. */
    public static void applyToHitResult(Minecraft minecraft) {
        Target t = target;
        if (t == null) return;
        minecraft.hitResult = t.hit();
        minecraft.crosshairPickEntity = t.entity();
    }

    // ---------------------------------------------------------------------
    // Resolution
    // ---------------------------------------------------------------------

    private static Target resolve(Minecraft minecraft, float partialTicks) {
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (player == null || level == null || minecraft.gameMode == null) return null;

        double range = player.blockInteractionRange();
        // The negated test also rejects NaN, which a plain range <= 0 check would let through.
        if (!(range > 0)) return null;

        Vec3d eye = Vec3d.of(player.getEyePosition(partialTicks));
        Vec3d look = Vec3d.of(player.getViewVector(partialTicks));
        Vec3d end = eye.add(look.scale(range));

        // The nearest aperture on this side wins. Iterate over a snapshot of the endpoints.
        PortalEndpoint source = null;
        PortalCrossingDetector.Hit crossing = null;
        double nearest = Double.MAX_VALUE;
        // Copying first means a change to the endpoint set during the loop cannot disturb the
        // iteration.
        for (PortalEndpoint e : List.copyOf(PortalClient.worlds().endpoints())) {
            if (!e.open() || !e.isLinked() || !e.dimension().equals(level.dimension())) continue;
            Optional<PortalCrossingDetector.Hit> hit =
                    PortalCrossingDetector.detect(e.frame(), eye, end, EDGE_MARGIN);
            if (hit.isEmpty()) continue;

            // Squared distances order the same as real ones, so the square root is taken only
            // once, after the loop.
            double distance = hit.get().entryPosition().subtract(eye).lengthSquared();
            if (distance < nearest) {
                nearest = distance;
                source = e;
                crossing = hit.get();
            }
        }
        // Both are always set together, so checking either one would be enough.
        if (source == null || crossing == null) return null;

        PortalEndpoint destination = PortalClient.worlds().partnerOf(source.id()).orElse(null);
        if (destination == null || !destination.open()) return null;

        // A null context means the client holds no level for the destination dimension.
        PortalWorldRuntime.Context farside = PortalClient.runtime().get(destination.dimension());
        // We cannot see inside a world we do not hold, so we cannot target it.
        if (farside == null) return null;

        // A block or the picked entity on this side, short of the aperture, wins
        // over the redirect.
        if (blockedOnThisSide(minecraft, level, player, eye, look, range, Math.sqrt(nearest))) return null;

        PortalTransform transform = PortalTransform.between(source.frame(), destination.frame());
        double planeDistance = Math.sqrt(nearest);
        // Only non-negative reach is used below, because Math.max clamps it at zero.
        double remaining = range - planeDistance;

        // Map the ray to the destination: keep the direction and spend whatever
        // reach is left past the plane.
        Vec3d exitEye = transform.mapPosition(eye);
        Vec3d exitLook = transform.mapLook(look);
        // The ray starts at the mapped eye, so the first planeDistance of its length reaches the
        // exit plane. For example, with a reach of 4.5 and the plane at 1.5, the ray is 1.5 + 3.0
        // = 4.5 long.
        Vec3d exitEnd = exitEye.add(exitLook.scale(planeDistance + Math.max(0, remaining)));

        BlockHitResult block = farside.level.clip(new ClipContext(
                exitEye.add(exitLook.scale(planeDistance)).toMinecraft(), exitEnd.toMinecraft(),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // A miss counts as infinitely far, so any entity hit beats it.
        double blockDistance = block.getType() == HitResult.Type.MISS
                ? Double.MAX_VALUE
                : block.getLocation().distanceToSqr(exitEye.toMinecraft());

        // The entity reach left after the crossing is measured from the plane.
        double entityReach = player.entityInteractionRange() - planeDistance;
        // Entities are searched only from the exit plane onward, so nothing behind the exit frame
        // can be picked.
        Vec3d planePoint = exitEye.add(exitLook.scale(planeDistance));
        EntityHitResult entity = entityReach > 0
                ? pickEntity(player, farside.level, planePoint, planePoint.add(exitLook.scale(entityReach)))
                : null;

        HitResult hit = block;
        // Both distances are squared and measured from the mapped eye, so they compare directly.
        if (entity != null && entity.getLocation().distanceToSqr(exitEye.toMinecraft()) < blockDistance) {
            hit = entity;
        }

        // A miss is turned into a block miss at the far end of the ray, so vanilla still gets a
        // non-null hit result.
        if (hit.getType() == HitResult.Type.MISS) {
            // Report the miss at the end of the mapped ray, facing the look direction.
            BlockPos far = BlockPos.containing(exitEnd.x(), exitEnd.y(), exitEnd.z());
            hit = BlockHitResult.miss(exitEnd.toMinecraft(),
                    Direction.getApproximateNearest(exitLook.x(), exitLook.y(), exitLook.z()), far);
        }

        return new Target(source, destination, transform, crossing.entryPosition(), hit);
    }

    /** Whether this side's own level wins the ray out to its aperture. */
    private static boolean blockedOnThisSide(Minecraft minecraft, ClientLevel level, LocalPlayer player,
            Vec3d eye, Vec3d look, double range, double apertureDistance) {
        Vec3 startPos = eye.toMinecraft();
        double apertureDistanceSqr = apertureDistance * apertureDistance;
        // This clip uses the same full range as the far side, and is then compared against the
        // aperture distance.
        BlockHitResult hit = level.clip(new ClipContext(startPos, eye.add(look.scale(range)).toMinecraft(),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.MISS
                && hit.getLocation().distanceToSqr(startPos) < apertureDistanceSqr) {
            return true;
        }

        // An entity vanilla already picked on this side, short of the aperture, also wins.
        Entity locked = minecraft.crosshairPickEntity;
        // Only an entity in this same level that is still alive counts, and its box distance is
        // used instead of a clip point.
        return locked != null && locked.level() == level && locked.isAlive()
                && locked.getBoundingBox().distanceToSqr(startPos) < apertureDistanceSqr;
    }

    private static EntityHitResult pickEntity(LocalPlayer player, ClientLevel level, Vec3d from, Vec3d to) {
        // The box is inflated by 1 so that entities whose boxes poke slightly out of the ray's
        // bounds are still found.
        AABB box = new AABB(from.toMinecraft(), to.toMinecraft()).inflate(1.0);
        EntityHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity candidate : level.getEntities(player, box, EntitySelector.CAN_BE_PICKED)) {
            // The pick radius widens small targets the same way vanilla picking does.
            Optional<Vec3> clip = candidate.getBoundingBox().inflate(candidate.getPickRadius())
                    .clip(from.toMinecraft(), to.toMinecraft());
            if (clip.isEmpty()) continue;

            double d = from.toMinecraft().distanceToSqr(clip.get());
            if (d < bestDistance) {
                bestDistance = d;
                best = new EntityHitResult(candidate, clip.get());
            }
        }
        return best;
    }

    // ---------------------------------------------------------------------
    // Sending
    // ---------------------------------------------------------------------

    private static boolean send(PortalInteractPayload.Action action, BlockPos position, Direction face,
            Vec3 exact, InteractionHand hand, UUID entityId) {
        Target t = target;
        // Nothing is sent without a target, even when abort passes a valid position.
        if (t == null || position == null) return false;

        ClientPacketDistributor.sendToServer(new PortalInteractPayload(
                ++sequence, t.source().id(), action, position, face, Vec3d.of(exact), hand, entityId));
        return true;
    }

    /** Start breaking the far side's block. */
    public static boolean startDestroy() {
        Target t = target;
        if (t == null || !t.hitsBlock()) return false;

        BlockHitResult block = (BlockHitResult) t.hit();
        send(PortalInteractPayload.Action.START_DESTROY, block.getBlockPos(), block.getDirection(),
                block.getLocation(), InteractionHand.MAIN_HAND, PortalInteractPayload.NONE_ENTITY);

        // The break is tracked locally only after the start payload has been sent.
        breaking = block.getBlockPos();
        breakProgress = 0;
        breakTicks = 0;
        lastSentStage = -1;
        return true;
    }

    /**
     * Keep a far-side break going while the same block is targeted and the
     * attack key is held; abort it otherwise.
     */
    public static boolean continueDestroy(BlockPos desired) {
        if (breaking == null) return false;
        // A different block ends the break in progress.
        if (!breaking.equals(desired)) {
            abort();
            return false;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (!minecraft.options.keyAttack.isDown()) {
            abort();
            // This returns true even though the break was aborted, so the caller still treats the
            // input as handled.
            return true;
        }
        return true;
    }

    /** Stop breaking, clear the overlay and tell the server. Does nothing when not breaking. */
    public static void abort() {
        if (breaking == null) return;

        // The state is cleared before sending, so a repeat call returns early.
        BlockPos pos = breaking;
        breaking = null;
        breakProgress = 0;
        breakTicks = 0;
        lastSentStage = -1;

        Minecraft minecraft = Minecraft.getInstance();
        // This resolves through the current target; when that is null the overlay is not cleared,
        // but the send also does nothing.
        ClientLevel level = destinationLevel();
        if (level != null && minecraft.player != null) {
            // A stage of -1 removes the crack overlay.
            level.destroyBlockProgress(minecraft.player.getId(), pos, -1);
        }
        send(PortalInteractPayload.Action.ABORT_DESTROY, pos, Direction.DOWN,
                Vec3.atCenterOf(pos), InteractionHand.MAIN_HAND, PortalInteractPayload.NONE_ENTITY);
    }

    public static boolean useItemOn(InteractionHand hand) {
        Target t = target;
        if (t == null || !t.hitsBlock()) return false;

        BlockHitResult block = (BlockHitResult) t.hit();
        return send(PortalInteractPayload.Action.USE_ITEM_ON, block.getBlockPos(), block.getDirection(),
                block.getLocation(), hand, PortalInteractPayload.NONE_ENTITY);
    }

    public static boolean attackEntity(Entity vanillaTarget) {
        Entity far = targetedEntity();
        // The action applies only when vanilla's chosen entity is the same instance as the
        // redirected one.
        if (far == null || far != vanillaTarget) return false;

        return send(PortalInteractPayload.Action.ATTACK_ENTITY, far.blockPosition(), Direction.UP,
                far.position(), InteractionHand.MAIN_HAND, far.getUUID());
    }

    public static boolean useEntity(InteractionHand hand) {
        Entity far = targetedEntity();
        if (far == null) return false;

        return send(PortalInteractPayload.Action.USE_ENTITY, far.blockPosition(), Direction.UP,
                far.position(), hand, far.getUUID());
    }

    private static Entity targetedEntity() {
        Target t = target;
        return t == null ? null : t.entity();
    }

    // ---------------------------------------------------------------------
    // Breaking animation
    // ---------------------------------------------------------------------

    /** Advance the local crack overlay on the far block by one tick. */
    private static void tickBreaking(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        ClientLevel level = destinationLevel();
        if (player == null || level == null) {
            abort();
            return;
        }

        BlockPos pos = breaking;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            // The block is gone, so there is nothing left to break.
            abort();
            return;
        }

        // Progress per tick comes from vanilla's destroy speed, so 1.0 means the block is broken.
        breakProgress += state.getDestroyProgress(player, level, pos);
        breakTicks++;

        // For example, a progress of 0.37 gives stage 3; the overlay is updated only when the
        // stage changes.
        int stage = breakProgress > 0 ? (int) (breakProgress * CRACK_STAGES) : -1;
        if (stage != lastSentStage) {
            lastSentStage = stage;
            // The stage is capped at 9, since a progress of 1.0 would otherwise produce stage 10.
            level.destroyBlockProgress(player.getId(), pos, Math.min(stage, CRACK_STAGES - 1));
        }

        if (breakProgress >= 1) {
            // Only clear the overlay; the block itself is left to the server.
            breaking = null;
            breakProgress = 0;
            breakTicks = 0;
            lastSentStage = -1;
            level.destroyBlockProgress(player.getId(), pos, -1);
        }
    }

    private static ClientLevel destinationLevel() {
        Target t = target;
        if (t == null) return null;

        PortalWorldRuntime.Context context = PortalClient.runtime().get(t.destination().dimension());
        return context == null ? null : context.level;
    }

    // ---------------------------------------------------------------------
    // Policy hooks
    // ---------------------------------------------------------------------

    /** Whether the crosshair is redirected at all this frame. */
    public static boolean aimingThroughPortal() {
        return target != null;
    }

    /** Whether the redirected hit is a block. */
    public static boolean hitsBlockThroughPortal() {
        Target t = target;
        return t != null && t.hitsBlock();
    }

    /**
     * This clears all state, including the sequence counter, with no network traffic and no
     * overlay removal.
     */
    public static void reset() {
        target = null;
        breaking = null;
        breakProgress = 0;
        breakTicks = 0;
        lastSentStage = -1;
        sequence = 0;
    }

    /** A collision context for the local player. */
    public static CollisionContext collisionContext() {
        return CollisionContext.of(Minecraft.getInstance().player);
    }
}
