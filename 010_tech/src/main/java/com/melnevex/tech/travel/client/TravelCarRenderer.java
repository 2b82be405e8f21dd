package com.melnevex.tech.travel.client;

import com.melnevex.tech.travel.bell.DivingBell;
import com.melnevex.tech.travel.lift.LiftCar;
import com.melnevex.tech.travel.lift.LiftCarPartBlock;
import com.melnevex.tech.travel.lift.LiftContent;
import com.melnevex.tech.travel.waterlift.BalanceCar;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the diving bell and the water-balance car: two block-model parts of
 * {@link LiftCarPartBlock}, the rope (and for the bell, the hose) up to the
 * car's head, and for a wet bell the water surface inside it.
 */
public final class TravelCarRenderer<T extends LiftCar> extends EntityRenderer<T, TravelCarRenderer.State> {

    private static final BlockDisplayContext CONTEXT = BlockDisplayContext.create();
    private static final Identifier WATER = Identifier.fromNamespaceAndPath("melnevex_tech", "textures/entity/bell_water.png");

    /** How far above and below the camera the rope is drawn. */
    private static final int ROPE_REACH = 64;

    private final BlockModelResolver models;

    public TravelCarRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.models = context.getBlockModelResolver();
        // No shadow is drawn under the car.
        this.shadowRadius = 0.0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /**
     * The box runs from the car's feet up to the taller of its body top and its head, so the rope
     * stays drawn while the car itself is off screen.
     */
    @Override
    protected AABB getBoundingBoxForCulling(T entity, float partialTicks) {
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        return new AABB(x - 0.5, y, z - 0.5,
                x + 0.5, Math.max(y + entity.kind().height(), entity.head().getY()), z + 0.5);
    }

    @Override
    public void extractRenderState(T lift, State state, float partialTicks) {
        super.extractRenderState(lift, state, partialTicks);
        LiftCarPartBlock parts = LiftContent.CAR_PART.get();

        state.height = lift.kind().height();
        if (lift instanceof DivingBell bell) {
            this.models.update(state.lower, parts.part(LiftCarPartBlock.Part.BELL), CONTEXT);
            this.models.update(state.upper, parts.part(LiftCarPartBlock.Part.BELL_CROWN), CONTEXT);
            // The upper part always sits two blocks above the lower one, for both kinds.
            state.upperAt = 2.0;
            state.hose = bell.hose();
            // The surface is only drawn once the water has risen noticeably, and never above the crown.
            double risen = bell.wet() ? bell.pocket().waterRise() : 0.0;
            // NaN marks no surface; 2.48 keeps it under the crown top.
            state.water = risen > 0.02 ? Math.min(risen, 2.48) : Double.NaN;
        } else {
            this.models.update(state.lower, parts.part(LiftCarPartBlock.Part.BALANCE_CAR), CONTEXT);
            this.models.update(state.upper, parts.part(LiftCarPartBlock.Part.BALANCE_TANK), CONTEXT);
            state.upperAt = 2.0;
            state.hose = false;
            state.water = Double.NaN;
        }

        // The rope runs from the top of the body to the head, clamped to
        // ROPE_REACH blocks either side of the camera.
        double overhead = lift.head().getY() - state.y;
        // Without a camera the rope is clamped around the car itself.
        double eye = this.entityRenderDispatcher.camera == null
                ? state.y : this.entityRenderDispatcher.camera.position().y;
        // The lower end skips whole blocks below the camera's reach but never starts under the
        // body top; flooring keeps the skipped part a whole number of blocks, so rope segments
        // stay block-aligned.
        double from = state.height + Math.max(0.0, Math.floor(eye - state.y - ROPE_REACH - state.height));
        // Heights here are relative to the car, so a head 100 blocks up with the camera at the car
        // gives a rope top of 64, not 100.
        double to = Math.min(overhead, eye - state.y + ROPE_REACH);
        state.ropeFrom = from;
        state.ropeTo = to;
        // One light sample per started block: a rope from 2.0 to 5.5 gets four samples, and no
        // rope gets an empty array.
        int blocks = to > from ? (int) Math.ceil(to - from) : 0;
        Vec3 at = new Vec3(state.x, state.y, state.z);
        // Light is sampled in world space from the car's position, while the rope itself is drawn
        // in the car's local space.
        state.ropeLight = blocks == 0 ? new int[0]
                : TravelRopes.light(lift.level(), at.add(0.0, from, 0.0), at.add(0.0, to, 0.0), blocks);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        super.submit(state, pose, nodes, camera);

        piece(pose, nodes, state.lower, state, 0.0);
        piece(pose, nodes, state.upper, state, state.upperAt);

        // NaN compares false with everything, so only isNaN can tell a dry bell apart.
        if (!Double.isNaN(state.water)) {
            float y = (float) state.water;
            // Just under half a block, so the surface stays inside the bell walls instead of lying
            // flush with them.
            float half = 0.49F;
            nodes.submitCustomGeometry(pose, RenderTypes.entityTranslucent(WATER),
                (last, buffer) -> waterSurface(last, buffer, y, half, state.lightCoords));
        }

        // An empty or inverted range draws nothing; the tube would also return early on an empty
        // light array.
        if (state.ropeTo > state.ropeFrom) {
            Vec3 top = new Vec3(0.0, state.ropeFrom, 0.0);
            Vec3 bottom = new Vec3(0.0, state.ropeTo, 0.0);
            nodes.submitCustomGeometry(pose, RenderTypes.entityCutout(TravelRopes.ROPE),
                (last, buffer) -> TravelRopes.tube(last, buffer, top, bottom, 0.035F, state.ropeLight));

            if (state.hose) {
                // The hose runs beside the rope.
                Vec3 hoseTop = new Vec3(0.12, state.ropeFrom - 0.3, 0.0);
                Vec3 hoseBottom = new Vec3(0.12, state.ropeTo, 0.0);
                nodes.submitCustomGeometry(pose, RenderTypes.entityCutout(TravelRopes.HOSE),
                    (last, buffer) -> TravelRopes.tube(last, buffer, hoseTop, hoseBottom, 0.04F, state.ropeLight));
            }
        }
    }

    private static void piece(PoseStack pose, SubmitNodeCollector nodes, BlockModelRenderState model, State state, double y) {
        pose.pushPose();
        // Block models start at the block corner; centre them on the car.
        pose.translate(-0.5, y, -0.5);
        model.submit(pose, nodes, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        pose.popPose();
    }

    /**
     * Vertex order decides which way each face points; the second quad repeats the corners in
     * reverse with a downward normal.
     */
    private static void waterSurface(PoseStack.Pose pose, VertexConsumer buffer, float y, float half, int light) {
        // An upward and a downward face, so the surface shows from above and below.
        vertex(pose, buffer,  -half, y,  -half, 0, 0, light, 1);
        vertex(pose, buffer,  -half, y,   half, 0, 1, light, 1);
        vertex(pose, buffer,   half, y,   half, 1, 1, light, 1);
        vertex(pose, buffer,   half, y,  -half, 1, 0, light, 1);
        vertex(pose, buffer,   half, y,  -half, 1, 0, light, -1);
        vertex(pose, buffer,   half, y,   half, 1, 1, light, -1);
        vertex(pose, buffer,  -half, y,   half, 0, 1, light, -1);
        vertex(pose, buffer,  -half, y,  -half, 0, 0, light, -1);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, float z, float u, float v, int light, float ny) {
        // Alpha 200 makes the water partly see-through, which needs the translucent render type.
        buffer.addVertex(pose, x, y, z).setColor(255, 255, 255, 200).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0f, ny, 0.0f);
    }

    /** Entity renderers are keyed by entity type; two kinds, one renderer. */
    public static TravelCarRenderer<BalanceCar> balance(EntityRendererProvider.Context context) {
        return new TravelCarRenderer<>(context);
    }

    public static TravelCarRenderer<DivingBell> bell(EntityRendererProvider.Context context) {
        return new TravelCarRenderer<>(context);
    }

    public static final class State extends EntityRenderState {

        public final BlockModelRenderState lower = new BlockModelRenderState();
        public final BlockModelRenderState upper = new BlockModelRenderState();
        public double upperAt;

        /** Body height of the car. */
        public double height;
        /** The ropes to draw, as carrier-local heights, already clamped. */
        public double ropeFrom;
        public double ropeTo;
        public int[] ropeLight = new int[0];

        public boolean hose;
        /** Local height of the water surface, or {@code NaN} for dry. */
        public double water = Double.NaN;
    }
}
