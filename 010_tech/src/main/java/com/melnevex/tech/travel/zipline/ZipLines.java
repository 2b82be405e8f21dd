package com.melnevex.tech.travel.zipline;

import com.melnevex.tech.travel.rope.RopeRules;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Stringing, riding, cutting and describing zip lines between two anchors. A line is strung with
 * rope in two clicks, one on each anchor; it must fall from the upper end at no less than the
 * upper anchor's minimum grade, and span no more than the lower-tier anchor allows. Its length in
 * rope is taken from the player and kept by the upper end.
 */
public final class ZipLines {

    /** The first end each player has clicked with rope, until the second click. */
    private static final Map<UUID, GlobalPos> PENDING = new HashMap<>();

    private ZipLines() {}

    private static void tell(Player player, String key, Object... args) {
        player.sendOverlayMessage(Component.translatable("message.melnevex_tech.zip." + key, args));
    }

    /** Rope on an anchor: the first click marks one end, the second strings the line to it. */
    public static InteractionResult useRope(ServerLevel level, BlockPos pos, ZipAnchorBlockEntity anchor, Player player) {
        // An anchor holds one line at most.
        if (anchor.linked()) {
            tell(player, "already_strung");
            return InteractionResult.FAIL;
        }
        GlobalPos first = PENDING.get(player.getUUID());
        // Any of these makes this click a new first end: nothing pending, another dimension, the
        // same block clicked twice, or the first anchor gone or strung since.
        if (first == null || !first.dimension().equals(level.dimension()) || first.pos().equals(pos)
                || !(level.getBlockEntity(first.pos()) instanceof ZipAnchorBlockEntity other) || other.linked()) {
            PENDING.put(player.getUUID(), GlobalPos.of(level.dimension(), pos.immutable()));
            tell(player, "first_end");
            return InteractionResult.SUCCESS;
        }
        BlockPos otherPos = first.pos();
        // Level ends are refused before the length is checked, so a flat line reports too_flat,
        // not too_long.
        if (otherPos.getY() == pos.getY()) {
            tell(player, "too_flat", String.format(Locale.ROOT, "%.1f", anchor.tier().minGradePercent()));
            return InteractionResult.FAIL;
        }
        // The upper end is the higher anchor, whichever was clicked first.
        boolean here = pos.getY() > otherPos.getY();
        ZipAnchorBlockEntity upper = here ? anchor : other;
        ZipAnchorBlockEntity lower = here ? other : anchor;
        BlockPos upperPos = here ? pos : otherPos;
        BlockPos lowerPos = here ? otherPos : pos;
        Vec3 line = ZipAnchorBlockEntity.tie(lowerPos).subtract(ZipAnchorBlockEntity.tie(upperPos));
        double length = line.length();
        // The weaker tier's span limits the line.
        int span = Math.min(upper.tier().span(), lower.tier().span());
        if (length > span) {
            tell(player, "too_long", span);
            return InteractionResult.FAIL;
        }
        // The grade is the drop over the horizontal run, e.g. 4 down across 8 gives 0.5. A line
        // straight down has no run; the division gives positive infinity, which passes.
        double grade = -line.y / Math.sqrt(line.x * line.x + line.z * line.z);
        if (grade < ZipPhysics.minGrade(upper.tier().friction())) {
            tell(player, "too_flat", String.format(Locale.ROOT, "%.1f", upper.tier().minGradePercent()));
            return InteractionResult.FAIL;
        }
        // Rope is whole metres, rounded up: 8.94 needs 9.
        int metres = (int) Math.ceil(length);
        // Rope is taken only after every check has passed, so a refused line costs nothing.
        if (!RopeRules.take(player, metres)) {
            tell(player, "need_rope", metres);
            return InteractionResult.FAIL;
        }
        // The upper end keeps the offset to the lower end and all the rope. The lower end keeps
        // the way back and no rope.
        upper.link(lowerPos.subtract(upperPos), true, metres);
        lower.link(upperPos.subtract(lowerPos), false, 0);
        // The pending end is cleared only here. After a refused second click the first end stays
        // marked, so the player can try another anchor.
        PENDING.remove(player.getUUID());
        tell(player, "strung", metres);
        return InteractionResult.SUCCESS;
    }

    /** A trolley on the upper anchor of a strung line: the player rides it down. */
    public static InteractionResult ride(ServerLevel level, BlockPos pos, ZipAnchorBlockEntity anchor, Player player) {
        BlockPos lower = anchor.partnerPos();
        if (lower == null || !stillStrung(level, pos, lower)) {
            tell(player, "not_strung");
            return InteractionResult.FAIL;
        }
        if (!anchor.upper()) {
            tell(player, "ride_from_top");
            return InteractionResult.FAIL;
        }
        // A player already riding something cannot hook on.
        if (player.isPassenger()) return InteractionResult.FAIL;
        // The trolley starts at the upper tie and runs along the vector to the lower tie.
        ZipTrolley trolley = ZipTrolley.hook(level, anchor.tie(),
                ZipAnchorBlockEntity.tie(lower).subtract(anchor.tie()), anchor.tier());
        return player.startRiding(trolley) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    /** Cut the line at either end: both ends untie and the rope drops at the upper one. */
    public static void cut(ServerLevel level, ZipAnchorBlockEntity anchor, Player player) {
        BlockPos other = anchor.partnerPos();
        if (other == null) {
            tell(player, "not_strung");
            return;
        }
        // This is the offset the partner holds if it is still tied to this anchor.
        BlockPos back = anchor.getBlockPos().subtract(other);
        // The partner is untied only when it is loaded and still points back here. An anchor that
        // has been replaced is left alone.
        if (level.isLoaded(other) && level.getBlockEntity(other) instanceof ZipAnchorBlockEntity end && end.holds(back)) {
            end.unlink(true);
        }
        anchor.unlink(true);
        tell(player, "cut");
    }

    /** Say what this anchor holds: its line's length and grade, or that it is untied. */
    public static void describe(ServerLevel level, ZipAnchorBlockEntity anchor, Player player) {
        BlockPos other = anchor.partnerPos();
        if (other == null) {
            tell(player, "untied", anchor.tier().tier().number(), anchor.tier().span());
            return;
        }
        Vec3 line = ZipAnchorBlockEntity.tie(other).subtract(anchor.tie());
        double across = Math.sqrt(line.x * line.x + line.z * line.z);
        // The grade is in percent. A line with no horizontal run reports 0. For example, 4 down
        // over 8 across gives 50.0.
        double grade = across <= 0 ? 0 : Math.abs(line.y) / across * 100.0;
        tell(player, anchor.upper() ? "upper_end" : "lower_end",
                String.format(Locale.ROOT, "%.1f", line.length()), String.format(Locale.ROOT, "%.1f", grade));
    }

    /** Whether the line from {@code upper} to {@code lower} still stands: the upper end holds it. */
    public static boolean stillStrung(Level level, BlockPos upper, BlockPos lower) {
        // Only the upper end's record decides. An unloaded upper end counts as not strung.
        return level.isLoaded(upper) && level.getBlockEntity(upper) instanceof ZipAnchorBlockEntity end
                && end.upper() && end.holds(lower.subtract(upper));
    }

    /** The space a rider hanging 2.2 blocks below the trolley at {@code point} takes. */
    public static AABB riderBox(Vec3 point) {
        // The box is 0.6 wide and runs from 2.2 up to 0.4 below the point. It stays clear of
        // trolleyBox, which reaches only 0.15 below the point.
        return new AABB(point.x - 0.3, point.y - 2.2, point.z - 0.3, point.x + 0.3, point.y - 0.4, point.z + 0.3);
    }

    /** The trolley's own space around {@code point}. */
    public static AABB trolleyBox(Vec3 point) {
        return new AABB(point.x - 0.2, point.y - 0.15, point.z - 0.2, point.x + 0.2, point.y + 0.15, point.z + 0.2);
    }

    /** The first block whose collision shape reaches into {@code box}, or null. */
    public static @Nullable BlockPos collides(Level level, AABB box) {
        // floor, not a cast, so negative coordinates round down: -0.3 gives -1. A face lying
        // exactly on a block boundary takes in the next block too.
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);
        // Blocks are scanned from the lowest layer up, so the block reported is a lowest one that
        // hits.
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    // Unloaded blocks count as open space.
                    if (!level.isLoaded(p)) continue;
                    if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return p;
                }
            }
        }
        return null;
    }
}
