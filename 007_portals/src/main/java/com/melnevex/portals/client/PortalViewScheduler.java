package com.melnevex.portals.client;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The budget scheduler for portal cameras.
 *
 * <p>This class is the <em>policy</em>: given this frame's wants and the budgets, decide what is
 * rendered and at what cost. The decision is a pure function of its inputs — no GL, no
 * randomness. Resolution scales with estimated screen-space size, and views are ranked by an
 * importance score.
 *
 * <p>A {@code null} or empty request list yields an empty plan rather than throwing.
 */
public final class PortalViewScheduler {

    /**
     * Nominal field of view assumed for the projected-area estimate. This is a <em>scheduling</em>
     * estimate — it ranks views against each other and sizes them — not the rendered camera
     * projection.
     */
    static final double ASSUMED_FOV_DEGREES = 70.0;

    /**
     * The budgets one scheduling pass must respect. Immutable and validated at construction.
     *
     * @param maxViews      concurrent portal cameras rendered this frame
     * @param maxDepth      deepest nested portal a view may be (0 = the source world's own portals)
     * @param baseWidth     resolution granted to a view that fills the whole screen
     * @param baseHeight    see {@code baseWidth}
     * @param minDimension  the smallest width or height a view is given; a view whose remaining
     *                      pixel allowance cannot cover a square of this size is dropped
     * @param maxTotalPixels ceiling on the summed pixel area of all views
     */
    public record Budget(
            int maxViews,
            int maxDepth,
            int baseWidth,
            int baseHeight,
            int minDimension,
            long maxTotalPixels
    ) {
        /**
         * Eight views at most, two nesting levels below the source, 384x216 for a full-screen view
         * with 24 px as the floor, and two million pixels in total.
         */
        public static final Budget DEFAULT = new Budget(8, 2, 384, 216, 24, 2_000_000L);

        public Budget {
            if (maxViews < 1) {
                throw new IllegalArgumentException("maxViews must be at least 1");
            }
            if (maxDepth < 0) {
                throw new IllegalArgumentException("maxDepth must not be negative");
            }
            if (baseWidth < 1 || baseHeight < 1) {
                throw new IllegalArgumentException("base resolution must be positive");
            }
            // Keeping minDimension within the base size means clamping in resolutionFor never
            // raises a view above the base resolution.
            if (minDimension < 1 || minDimension > baseWidth || minDimension > baseHeight) {
                throw new IllegalArgumentException("minDimension must be positive and no larger than the base resolution");
            }
            // This guarantees that at least one minimum-sized view can always fit, so shrink can
            // admit something whenever nothing has been spent yet.
            if (maxTotalPixels < (long) minDimension * minDimension) {
                throw new IllegalArgumentException("maxTotalPixels must admit at least one minimum-sized view");
            }
        }
    }

    /**
     * One portal this frame might want a view of.
     *
     * @param portalId    the portal
     * @param destination the world its view would render
     * @param frame       the portal's mouth
     * @param cameraPos   the pass camera that would look through it
     * @param depth       nesting depth of the portal being looked through (0 for the source world)
     * @param opacity     how much of the view window is actually visible, clamped to 0..1 when
     *                    scored; a fully walled-off portal scores 0
     */
    public record ViewRequest(
            Identifier portalId,
            ResourceKey<Level> destination,
            PortalFrame frame,
            Vec3d cameraPos,
            int depth,
            double opacity
    ) {
        public ViewRequest {
            if (portalId == null || destination == null || frame == null || cameraPos == null) {
                throw new IllegalArgumentException("view request fields must not be null");
            }
            if (depth < 0) {
                throw new IllegalArgumentException("depth must not be negative");
            }
        }
    }

    /**
     * One admitted view: what we will render, at what size, and why it ranked where it did.
     *
     * @param importance the ranking score, exposed for diagnostics
     */
    public record PlannedView(
            Identifier portalId,
            ResourceKey<Level> destination,
            int depth,
            int width,
            int height,
            double distance,
            double importance
    ) {
        public long pixels() {
            return (long) width * height;
        }
    }

    private PortalViewScheduler() {}

    /**
     * Plans which views to render and at what resolution.
     *
     * <p>A view is dropped when it is beyond {@code maxDepth} or its estimated screen fraction is
     * below 0.0025. Survivors are ranked by {@code screenArea * opacity * depthDecay * distanceDecay},
     * then admitted highest-first under the view count and total pixel budgets; the ones that do
     * not fit are shrunk to what remains or dropped. The result is ordered deepest first, then
     * nearest first.
     *
     * @param requests     this frame's wants; {@code null} or empty yields an empty plan
     * @param budget       the governing budgets
     * @param screenWidth  render width of the main screen (currently unused)
     * @param screenHeight render height of the main screen (currently unused)
     */
    public static List<PlannedView> plan(List<ViewRequest> requests, Budget budget, int screenWidth, int screenHeight) {
        // A null or empty list returns an immutable empty plan without touching the budget.
        if (requests == null || requests.isEmpty()) {
            return List.of();
        }

        // 1. Judge every request on its own merits.
        List<PlannedView> candidates = new ArrayList<>();
        for (ViewRequest request : requests) {
            // Depth is checked before any geometry is computed, so a request that is too deep
            // costs nothing.
            if (request.depth() > budget.maxDepth()) {
                continue;
            }
            // The distance is floored at 0.001 so a camera sitting on the frame centre never
            // divides by zero in projectedArea or the distance penalty.
            double distance = Math.max(0.001, request.cameraPos().subtract(request.frame().center()).length());
            double screenFraction = Math.min(1.0, projectedArea(request.frame(), distance));
            // Importance is computed before the size cull, but it is only used for views that pass
            // the cull.
            double importance = importance(screenFraction, distance, request.depth(), request.opacity());
            // A quarter of one percent of the screen is a cutoff, not a score, so low opacity
            // never removes a view here.
            if (screenFraction < 0.0025) {
                continue;
            }

            int[] resolution = resolutionFor(screenFraction, budget);
            candidates.add(new PlannedView(
                    request.portalId(), request.destination(), request.depth(),
                    resolution[0], resolution[1], distance, importance));
        }

        // 2. Rank once, up front, most important first.
        candidates.sort(Comparator.comparingDouble(PlannedView::importance).reversed());

        // 3. Admit in ranked order under the budgets.
        List<PlannedView> admitted = new ArrayList<>();
        long pixelsUsed = 0;
        // Candidates are walked in ranked order, so a view that overflows the budget is shrunk to
        // the remainder while cheaper, lower-ranked views may still fit after it.
        for (PlannedView candidate : candidates) {
            // Shrunk views count toward maxViews the same as full-size ones.
            if (admitted.size() >= budget.maxViews()) {
                break;
            }
            // The pixel sum uses long arithmetic, so many large views cannot overflow int.
            if (pixelsUsed + candidate.pixels() > budget.maxTotalPixels()) {
                // The remainder is positive here because pixelsUsed never exceeds maxTotalPixels.
                PlannedView shrunk = shrink(candidate, budget, budget.maxTotalPixels() - pixelsUsed);
                if (shrunk != null) {
                    admitted.add(shrunk);
                    pixelsUsed += shrunk.pixels();
                }
                // When the view cannot shrink to the minimum, it is skipped rather than ending the
                // loop, so later candidates still get a chance.
                continue;
            }
            admitted.add(candidate);
            pixelsUsed += candidate.pixels();
        }

        // Render order: deepest first, then nearest first.
        admitted.sort(Comparator.comparingInt(PlannedView::depth).reversed()
                .thenComparingDouble(PlannedView::distance));
        // An immutable copy is returned so callers cannot reorder the plan after it is ranked.
        return List.copyOf(admitted);
    }

    /**
     * Fraction of the screen a portal would cover, from a pinhole estimate, capped at 1.
     */
    static double projectedArea(PortalFrame frame, double distance) {
        double halfTan = Math.tan(Math.toRadians(ASSUMED_FOV_DEGREES) * 0.5);
        // Each axis is the frame extent divided by the visible extent at this distance. At 70
        // degrees halfTan is about 0.700, so a 2-wide frame at distance 1 gives 2 / 1.4, about
        // 1.43, and is capped.
        double widthFraction = frame.width() / (2.0 * distance * halfTan);
        double heightFraction = frame.height() / (2.0 * distance * halfTan);
        return Math.min(1.0, widthFraction * heightFraction);
    }

    static double importance(double screenFraction, double distance, int depth, double opacity) {
        double occlusion = Math.max(0.0, Math.min(1.0, opacity));
        double depthPenalty = 1.0 / (1.0 + depth);
        double distancePenalty = 1.0 / (1.0 + distance / 16.0);
        return screenFraction * occlusion * depthPenalty * distancePenalty;
    }

    static int[] resolutionFor(double screenFraction, Budget budget) {
        // The square root splits an area fraction across two axes. A 0.25 screen fraction gives
        // scale 0.5, so the default budget yields 192x108.
        double scale = Math.sqrt(Math.max(0.0, screenFraction));
        int width = (int) Math.round(budget.baseWidth() * scale);
        int height = (int) Math.round(budget.baseHeight() * scale);
        return new int[] {
                Math.max(budget.minDimension(), Math.min(budget.baseWidth(), width)),
                Math.max(budget.minDimension(), Math.min(budget.baseHeight(), height))
        };
    }

    private static PlannedView shrink(PlannedView view, Budget budget, long pixelAllowance) {
        // An allowance that cannot fit a minDimension square yields null, and the caller drops the
        // view.
        if (pixelAllowance < (long) budget.minDimension() * budget.minDimension()) {
            return null;
        }
        // Math.max(1, ...) keeps the divisor non-zero, although minDimension already keeps pixels
        // at 1 or above.
        double ratio = Math.sqrt((double) pixelAllowance / Math.max(1, view.pixels()));
        // Floor keeps the scaled size within the allowance, but the minDimension clamp can push a
        // very elongated view slightly past it.
        int width = Math.max(budget.minDimension(), (int) Math.floor(view.width() * ratio));
        int height = Math.max(budget.minDimension(), (int) Math.floor(view.height() * ratio));
        return new PlannedView(view.portalId(), view.destination(), view.depth(),
                width, height, view.distance(), view.importance());
    }
}
